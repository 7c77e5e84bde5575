/*
 * Builds and sends a friend request for the userId passed in the intent. onCreate fills in
 * defaults: the group "我的好友" with groupId -1, and the message "我是" followed by the current user's
 * name. showName finds the target's name in the local User table, then in the Friend table, and
 * only then asks the server. The group row opens MsgGroupManageActivity as a picker, and its
 * result updates groupId and the label. The action bar's send button calls send, which posts
 * act=apply and closes the screen on a "1" reply.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送好友请求。extras: userId（对方用户 id），from（来源页名）。写验证信息、选分组，
 * 发送到 updateFriend act=apply。
 */
public class MsgFriendsAddConfirmActivity extends SherlockActivity {

	/**
	 * Target user; 0 when the intent has no userId extra.
	 */
	private long userId;
	/**
	 * -1 goes with the default label set in onCreate; onActivityResult replaces it with the picked
	 * group's id.
	 */
	private long groupId = -1;
	private TextView nameView;
	private EditText messageView;
	private TextView groupView;
	/**
	 * Cleared by send and set again by either reply handler, so taps while a request is in flight
	 * are ignored.
	 */
	private boolean clickable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_friends_add_confirm);
		userId = getIntent().getLongExtra("userId", 0);
		FriendScreens.initActionBar(this, "加好友", "发送", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickable) {
					send();
				}
			}
		});
		nameView = (TextView) findViewById(R.id.friend_add_name);
		messageView = (EditText) findViewById(R.id.friend_add_message);
		groupView = (TextView) findViewById(R.id.friend_add_group_text);
		groupView.setText("我的好友");
		User me = SeuMobileUtil.getCurrentUser();
		// If there is no current user or no name, the message starts as just "我是".
		messageView.setText("我是" + (me != null && me.getUserName() != null ? me.getUserName() : ""));
		findViewById(R.id.friend_add_group_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MsgFriendsAddConfirmActivity.this, MsgGroupManageActivity.class);
				// Passes the current choice so the picker can tick the matching row.
				intent.putExtra("groupId", groupId);
				startActivityForResult(intent, SettingManager.MsgGroupManageActivity_ForResult);
			}
		});
		showName();
	}

	/** 对方姓名：本地通讯录或好友表，没有时问服务器 */
	private void showName() {
		// Both local lookups share one try, so a database error skips straight to the server
		// query.
		try {
			DBHelper helper = DBHelper.getInstance(getApplicationContext());
			User user = helper.getUserDao().queryForId(userId);
			if (user != null) {
				nameView.setText(user.getUserName());
				return;
			}
			// The code reaches the server request below only when neither local table knows the
			// id, or when a lookup threw.
			Friend friend = helper.getFriendDao().queryBuilder().where().eq("userId", userId).queryForFirst();
			if (friend != null) {
				nameView.setText(friend.getUserName());
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Query_User_By_Id_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// optString never throws here; a reply other than "1" or one without data leaves
				// the name blank.
				if (response != null && "1".equals(response.optString("result"))) {
					JSONObject data = response.optJSONObject("data");
					if (data != null) {
						nameView.setText(data.optString("userName"));
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with data from the picker changes the group, so backing out keeps the
		// previous choice; a missing groupId extra gives -1.
		if (requestCode == SettingManager.MsgGroupManageActivity_ForResult && resultCode == RESULT_OK && data != null) {
			groupId = data.getLongExtra("groupId", -1);
			groupView.setText(data.getStringExtra("groupName"));
		}
	}

	private void send() {
		// Cleared before posting; onFailure and onSuccess both set it back, so sending is possible
		// again only after a reply.
		clickable = false;
		RequestParams params = new RequestParams();
		params.put("act", "apply");
		params.put("userId", userId);
		params.put("groupId", groupId);
		// Trimmed, so a message made only of spaces is sent as an empty string.
		params.put("message", messageView.getText().toString().trim());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Update_Friend_By_Id_URL, params, new SudyJsonHttpResponseHandler() {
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
						if ("1".equals(response.getString("result"))) {
							Toast.makeText(getApplicationContext(), "好友请求已发送", Toast.LENGTH_SHORT).show();
							// The request is done, so the screen closes without setting a result.
							finish();
						} else {
							String reason = response.getString("reason");
							SeuLogUtil.error(MsgFriendsAddConfirmActivity.class.getName(), reason);
							// The server's reason is both logged and shown, and the screen stays
							// open for another try.
							Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						SeuLogUtil.error(MsgFriendsAddConfirmActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
