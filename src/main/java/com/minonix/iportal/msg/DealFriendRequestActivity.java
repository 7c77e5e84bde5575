/*
 * Loads the current user's incoming friend requests into a list and lets pending ones be accepted.
 * Tapping a row opens the requester's profile. The requests list is the only data store: load
 * replaces its contents on a successful reply, accept changes one JSONObject in place, and
 * RequestAdapter renders straight from it. Every change must therefore be followed by
 * notifyDataSetChanged. Both server calls post to the same friend-update URL, are told apart by
 * the act parameter, and require login.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新的朋友：别人发给我的好友请求（updateFriend act=requests），未处理的可接受（act=accept），
 * 接受后同步好友列表。点一行打开请求人的名片（fromActivity "DealFriendRequestActivity"）。
 */
public class DealFriendRequestActivity extends SherlockActivity {

	/**
	 * Backing list for the adapter, holding the raw request objects from the server's data array.
	 * List positions equal indices here because the ListView has no header.
	 */
	private List<JSONObject> requests = new ArrayList<JSONObject>();
	private RequestAdapter adapter;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_friend_request);
		FriendScreens.initActionBar(this, "新的朋友", null, null);
		ListView listView = (ListView) findViewById(R.id.deal_request_listview);
		emptyView = (TextView) findViewById(R.id.deal_request_empty);
		listView.setEmptyView(emptyView);
		adapter = new RequestAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject req = requests.get(position);
				Intent intent = new Intent(DealFriendRequestActivity.this, ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "DealFriendRequestActivity");
				intent.putExtra("userName", req.optString("fromUserName"));
				// optLong yields 0 when fromUserId is absent or not numeric, so the detail screen
				// then receives user 0.
				intent.putExtra("user", req.optLong("fromUserId"));
				startActivityForResult(intent, SettingManager.ContactSomeOneDetailActivity_ForResult);
			}
		});
		load();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onCreate does not run again when a new intent reaches a running instance, so the list is
		// reloaded here.
		load();
	}

	private void load() {
		// The empty view doubles as a status line: loading text now, then failure or no-requests
		// text once the reply arrives.
		emptyView.setText("加载中…");
		RequestParams params = new RequestParams();
		params.put("act", "requests");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Update_Friend_By_Id_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				emptyView.setText("加载失败");
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				emptyView.setText("暂无好友请求");
				if (response != null) {
					try {
						// Only a result of "1" replaces the list. Any other result keeps the old
						// rows and only logs the reason.
						if ("1".equals(response.getString("result"))) {
							JSONArray array = response.getJSONArray("data");
							// Clearing happens inside the success branch, so a failed request
							// leaves the previous rows on screen.
							requests.clear();
							for (int i = 0; i < array.length(); i++) {
								requests.add(array.getJSONObject(i));
							}
							adapter.notifyDataSetChanged();
						} else {
							SeuLogUtil.error(DealFriendRequestActivity.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(DealFriendRequestActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private void accept(final JSONObject req) {
		RequestParams params = new RequestParams();
		params.put("act", "accept");
		// The request is identified by its own id field, not by the sender's user id.
		params.put("requestId", req.optString("id"));
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Update_Friend_By_Id_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if ("1".equals(response.getString("result"))) {
							// Setting status to "1" on the same object the adapter shows turns the
							// row's accept button into the added label without a reload.
							req.put("status", "1");
							adapter.notifyDataSetChanged();
							Toast.makeText(getApplicationContext(), "已添加为好友", Toast.LENGTH_SHORT).show();
							// Refreshes the local friend list from the server so the new friend
							// appears in the rest of the app.
							FriendUtil.initFriendFromNet(getApplicationContext());
						} else {
							String reason = response.getString("reason");
							SeuLogUtil.error(DealFriendRequestActivity.class.getName(), reason);
							Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						SeuLogUtil.error(DealFriendRequestActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * Adapter reading straight from requests; the item id is just the position.
	 */
	private class RequestAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return requests.size();
		}

		@Override
		public Object getItem(int position) {
			return requests.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(DealFriendRequestActivity.this).inflate(R.layout.item_friend_request,
						parent, false);
			}
			final JSONObject req = requests.get(position);
			((TextView) convertView.findViewById(R.id.friend_request_name)).setText(req.optString("fromUserName"));
			((TextView) convertView.findViewById(R.id.friend_request_message)).setText(req.optString("message"));
			TextView acceptView = (TextView) convertView.findViewById(R.id.friend_request_accept);
			TextView stateView = (TextView) convertView.findViewById(R.id.friend_request_state);
			// Status "0" means pending and shows the accept button. "1" shows the added label, and
			// any other value, for example "2", is shown as rejected.
			if ("0".equals(req.optString("status"))) {
				acceptView.setVisibility(View.VISIBLE);
				stateView.setVisibility(View.GONE);
				// The listener is set on every bind because rows are recycled and must capture the
				// request now at this position.
				acceptView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						accept(req);
					}
				});
			} else {
				acceptView.setVisibility(View.GONE);
				stateView.setVisibility(View.VISIBLE);
				stateView.setText("1".equals(req.optString("status")) ? "已添加" : "已拒绝");
			}
			return convertView;
		}
	}
}
