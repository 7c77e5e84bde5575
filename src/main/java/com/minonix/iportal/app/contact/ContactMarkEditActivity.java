/*
 * Edits one remark, saves it on the server first and then mirrors it into the local database. The
 * bar's save button calls save, which picks the endpoint and parameters by userMode. Only a
 * response with result "1" leads to saveLocal and a RESULT_OK finish carrying the remark.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改备注。extras: userId, remark, fromType。fromType 为 "user" 时 userId 是用户 id，备注存到
 * addUserRemark；否则 userId 是本地好友记录 id，备注存到 updateFriend。保存成功后写本地库，
 * RESULT_OK 带回 remark。
 */
public class ContactMarkEditActivity extends SherlockActivity {

	private EditText remarkView;
	private long id;
	/**
	 * True when fromType is "user"; it decides both the endpoint and which local rows saveLocal
	 * updates.
	 */
	private boolean userMode;
	/**
	 * Cleared while a request is in flight and set again on either response, so repeated taps send
	 * only one request.
	 */
	private boolean clickable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_mark_edit);
		Intent intent = getIntent();
		id = intent.getLongExtra("userId", 0);
		userMode = "user".equals(intent.getStringExtra("fromType"));
		String remark = intent.getStringExtra("remark");
		// The placeholder label counts as no remark, so the field starts empty instead of showing
		// that label as text.
		if (remark == null || "设置备注".equals(remark)) {
			remark = "";
		}
		remarkView = (EditText) findViewById(R.id.contact_mark_edittext);
		remarkView.setText(remark);
		// Places the cursor at the end of the existing remark.
		remarkView.setSelection(remark.length());
		initActionBar();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("设置备注", 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoftInputUtil.hideSoftInput(v);
				if (clickable) {
					save(remarkView.getText().toString().trim());
				}
			}
		});
		builder.rightTextViewOptions("保存", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private void save(final String remark) {
		clickable = false;
		RequestParams params = new RequestParams();
		String url;
		// The two endpoints name their fields differently: userId and remark for a user, and
		// act=note, id and noteName for a friend record.
		if (userMode) {
			url = Urls.AddUserRemark_URL;
			params.put("userId", id);
			params.put("remark", remark);
		} else {
			url = Urls.Update_Friend_By_Id_URL;
			params.put("act", "note");
			params.put("id", id);
			params.put("noteName", remark);
		}
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				clickable = true;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				clickable = true;
				// A null body only re-enables the button and leaves the screen open.
				if (response != null) {
					try {
						if ("1".equals(response.getString("result"))) {
							// The local copy is written only after the server accepts the change.
							// The result is still OK if the local write fails, because saveLocal
							// only prints the error.
							saveLocal(remark);
							Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
							Intent data = new Intent();
							data.putExtra("remark", remark);
							setResult(RESULT_OK, data);
							finish();
						} else {
							// Any other result shows the server's reason and keeps the screen open
							// for another try; a missing key lands in the JSON catch and is only
							// logged.
							String reason = response.getString("reason");
							SeuLogUtil.error(ContactMarkEditActivity.class.getName(), reason);
							Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						SeuLogUtil.error(ContactMarkEditActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/** 备注写入本地用户表及好友表 */
	private void saveLocal(String remark) {
		try {
			DBHelper helper = DBHelper.getInstance(getApplicationContext());
			if (userMode) {
				long myId = SeuMobileUtil.getLoginUserId(getApplicationContext());
				// In user mode both the user row and the login user's own friend row for that user
				// are updated, so both lists show the new remark.
				helper.getUserDao().executeRaw("update t_m_user set remark=? where id=?", remark, String.valueOf(id));
				helper.getFriendDao().executeRaw("update t_m_friend set remark=? where userId=? and ownerId=?", remark,
						String.valueOf(id), String.valueOf(myId));
			} else {
				// Here id is the friend row's own id.
				helper.getFriendDao().executeRaw("update t_m_friend set remark=? where id=?", remark, String.valueOf(id));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
