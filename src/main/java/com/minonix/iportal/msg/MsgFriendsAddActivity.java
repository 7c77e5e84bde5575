/*
 * Searches the server for people matching a typed keyword and lists them, with an add action on
 * each row that passes that person's uid to MsgFriendsAddConfirmActivity. A button click trims the
 * edit text and calls search. On a "1" reply, search replaces the shared results list and tells
 * ResultAdapter to redraw, and the adapter reads that same list. myId is read once at creation and
 * hides the add action on the user's own row.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加好友：按姓名/账号/电话在服务器上找人（searchUser18），对找到的人发好友请求。
 */
public class MsgFriendsAddActivity extends SherlockActivity {

	private EditText keywordView;
	private TextView emptyView;
	/**
	 * Rows as the server returned them, one JSON object per person; only the success path of
	 * search rewrites this list, and the adapter reads it directly.
	 */
	private List<JSONObject> results = new ArrayList<JSONObject>();
	private ResultAdapter adapter;
	/**
	 * Logged-in user's id, compared with each row's uid so that nobody is offered to add
	 * themselves.
	 */
	private long myId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_friends_add);
		FriendScreens.initActionBar(this, "添加好友", null, null);
		myId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		keywordView = (EditText) findViewById(R.id.friend_search_edit);
		emptyView = (TextView) findViewById(R.id.friend_search_empty);
		ListView listView = (ListView) findViewById(R.id.friend_search_listview);
		// The empty view also serves as a status line: search sets it to the searching tip and
		// then to the not-found text once a reply arrives, and ListView shows it only while
		// results is empty.
		listView.setEmptyView(emptyView);
		adapter = new ResultAdapter();
		listView.setAdapter(adapter);
		findViewById(R.id.friend_search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(keywordView.getText().toString().trim());
			}
		});
	}

	private void search(String keyword) {
		// A keyword that is empty after the caller's trim sends no request and only shows a tip.
		if (keyword.length() == 0) {
			Toast.makeText(this, getString(R.string.tip_contact_search_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		emptyView.setText(getString(R.string.tip_contact_http_searching));
		RequestParams params = new RequestParams();
		params.put("keyword", keyword);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Set before parsing so the not-found text is already in place if the list stays
				// empty; when rows are present, the ListView hides this view anyway.
				emptyView.setText("没有找到此人");
				if (response != null) {
					try {
						// Only result "1" replaces the rows; any other result keeps the previous
						// rows and logs the server's reason.
						if ("1".equals(response.getString("result"))) {
							JSONArray array = response.getJSONArray("data");
							// Cleared here rather than before the request, so an error reply
							// leaves the last results on screen.
							results.clear();
							for (int i = 0; i < array.length(); i++) {
								results.add(array.getJSONObject(i));
							}
							adapter.notifyDataSetChanged();
						} else {
							SeuLogUtil.error(MsgFriendsAddActivity.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(MsgFriendsAddActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private class ResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every text, visibility and listener below is set again on each
			// call rather than only when the row is inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(MsgFriendsAddActivity.this).inflate(R.layout.item_friend_search, parent,
						false);
			}
			final JSONObject user = results.get(position);
			((TextView) convertView.findViewById(R.id.item_friend_search_name)).setText(user.optString("uname"));
			((TextView) convertView.findViewById(R.id.item_friend_search_dept)).setText(user.optString("oname"));
			TextView addView = (TextView) convertView.findViewById(R.id.item_friend_search_add);
			// A missing uid falls back to "0" and so to 0L; a uid of "1024" becomes 1024L, which
			// is then compared with myId.
			final long uid = Long.parseLong(user.optString("uid", "0"));
			// Visibility is set in both directions because a recycled row may have belonged to the
			// user's own entry before.
			addView.setVisibility(uid == myId ? View.GONE : View.VISIBLE);
			addView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MsgFriendsAddActivity.this, MsgFriendsAddConfirmActivity.class);
					intent.putExtra("userId", uid);
					// Records this page's name in the from extra for the confirm screen.
					intent.putExtra("from", "MsgFriendsAddActivity");
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
}
