/*
 * Lets the user write a notice, send it to the receivers in
 * GroupMessageSelectReceiverActivity.dataOption, and see past notices listed below. dataOption is
 * a static list that the selection and contact screens also change, so the receiver line is
 * re-read in onResume and onNewIntent. send checks the input, turns dataOption into a JSON
 * receivers array and posts it. On success it clears the text and dataOption and reloads the sent
 * list through loadSent.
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
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群发通知第二步：写内容并发给 GroupMessageSelectReceiverActivity.dataOption 里的接收人
 * （groupSendServlet act=send），下方列出已发的通知（act=query）。“添加接收人”打开常用联系人，
 * 其“确定”按 CLEAR_TOP 回到本页。
 */
public class GroupMessageEditContentActivity extends SherlockActivity {

	private TextView receiversView;
	private EditText contentView;
	/**
	 * Raw objects from the query response; SentAdapter reads content, time and receiverNames with
	 * optString, so a missing key shows as empty text.
	 */
	private List<JSONObject> sent = new ArrayList<JSONObject>();
	private SentAdapter adapter;
	/**
	 * Blocks repeated sends: it is set false when a request starts and set true again in both the
	 * success and failure callbacks.
	 */
	private boolean clickable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_message_edit_content);
		FriendScreens.initActionBar(this, "群发通知", "发送", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickable) {
					send();
				}
			}
		});
		receiversView = (TextView) findViewById(R.id.group_edit_receivers);
		contentView = (EditText) findViewById(R.id.group_edit_content);
		ListView listView = (ListView) findViewById(R.id.group_edit_sent_listview);
		adapter = new SentAdapter();
		listView.setAdapter(adapter);
		findViewById(R.id.group_edit_add_receiver).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupMessageEditContentActivity.this, GeneralContactActivity.class);
				intent.putExtra("fromType", "1");
				intent.putExtra("fromSource", 1);
				startActivityForResult(intent, SettingManager.GroupMessageEditContentActivity_ForResult);
			}
		});
		loadSent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showReceivers();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showReceivers();
	}

	/**
	 * Joins names with "、", so items A and B give "A、B"; an empty selection shows a prompt
	 * instead.
	 */
	private void showReceivers() {
		StringBuilder sb = new StringBuilder();
		for (ContactItem item : GroupMessageSelectReceiverActivity.dataOption) {
			if (sb.length() > 0) {
				sb.append("、");
			}
			sb.append(item.getName());
		}
		receiversView.setText(sb.length() == 0 ? "未选择接收人" : sb.toString());
	}

	private void send() {
		String content = contentView.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(this, "请输入通知内容", Toast.LENGTH_SHORT).show();
			return;
		}
		if (GroupMessageSelectReceiverActivity.dataOption.isEmpty()) {
			Toast.makeText(this, "请选择接收人", Toast.LENGTH_SHORT).show();
			return;
		}
		// Each receiver becomes an object with id, type and name; type is "uc_o" for a department
		// and "uc_u" for a person.
		JSONArray receivers = new JSONArray();
		try {
			for (ContactItem item : GroupMessageSelectReceiverActivity.dataOption) {
				JSONObject r = new JSONObject();
				r.put("id", item.getId());
				r.put("type", item.isDept() ? "uc_o" : "uc_u");
				r.put("name", item.getName());
				receivers.put(r);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		clickable = false;
		RequestParams params = new RequestParams();
		params.put("act", "send");
		params.put("receivers", receivers.toString());
		params.put("content", content);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GroupSend_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				clickable = true;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				clickable = true;
				if (response != null) {
					try {
						// The server marks success with result "1"; any other value is treated as
						// a failure, and its reason is logged and shown as a toast.
						if ("1".equals(response.getString("result"))) {
							Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
							contentView.setText("");
							// Clearing the shared selection also empties the choices on the
							// selection screen when the user goes back to it.
							GroupMessageSelectReceiverActivity.dataOption.clear();
							showReceivers();
							loadSent();
						} else {
							String reason = response.getString("reason");
							SeuLogUtil.error(GroupMessageEditContentActivity.class.getName(), reason);
							Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						SeuLogUtil.error(GroupMessageEditContentActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * Replaces the sent list only when result is "1"; on a failed request or any other result, the
	 * earlier entries stay.
	 */
	private void loadSent() {
		RequestParams params = new RequestParams();
		params.put("act", "query");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.QueryGroupMessage_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if ("1".equals(response.getString("result"))) {
							JSONArray array = response.getJSONArray("data");
							sent.clear();
							for (int i = 0; i < array.length(); i++) {
								sent.add(array.getJSONObject(i));
							}
							adapter.notifyDataSetChanged();
						} else {
							SeuLogUtil.error(GroupMessageEditContentActivity.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(GroupMessageEditContentActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private class SentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return sent.size();
		}

		@Override
		public Object getItem(int position) {
			return sent.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(GroupMessageEditContentActivity.this)
						.inflate(R.layout.item_group_message, parent, false);
			}
			JSONObject msg = sent.get(position);
			((TextView) convertView.findViewById(R.id.item_group_message_content)).setText(msg.optString("content"));
			((TextView) convertView.findViewById(R.id.item_group_message_info))
					.setText(msg.optString("time") + "  发给 " + msg.optString("receiverNames"));
			return convertView;
		}
	}
}
