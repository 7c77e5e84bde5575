/*
 * Lets the signed-in user change their email address. The current address arrives in the launching
 * Intent's "email" extra and is shown for editing. The action bar's right button checks the
 * trimmed input and posts it to the server. A reply whose "result" is "1" rewrites the email
 * inside the cached "login_user" JSON in shared preferences, and the screen then closes with
 * RESULT_OK. The back button shares the isOpen flag across presses, so its first press may only
 * hide the keyboard.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改邮箱
 * @ClassName: UserEmailEditActivity
 */
public class UserEmailEditActivity extends SherlockActivity {
	//EditText对象
	private EditText emailEditText;
	//邮箱信息
	private String email = "";
	/**
	 * Starts true and never returns to true once cleared, so after it goes false every back press
	 * closes the screen.
	 */
	boolean isOpen = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_edit_email);
		//获取Intent
		Intent intent = getIntent();
		//读取邮箱信息
		email = intent.getExtras().getString("email");
		//初始化输入框
		emailEditText = (EditText) findViewById(R.id.email_edit);
		//显示邮箱信息
		emailEditText.setText(email);
		//将光标默认位置放在最后
		emailEditText.setSelection(email != null ? email.length() : 0);
		initActionBar();
	}
	/**
	 * 初始化标题面板
	 */
	private void initActionBar() {
		// Left back button, centered title, and a right text button that starts the save.
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("修改邮箱地址", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("修改", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	/* 
	 * 返回监听：软键盘打开时先收起键盘，否则关闭当前页面
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isOpen){
				// Only the first press reads softInputMode. With mode 0, isOpen stays true, so
				// this press hides the keyboard and clears the flag, and the next press finishes.
				// With any other mode the first press finishes at once.
				isOpen = getWindow().getAttributes().softInputMode == 0;
			}
			if(isOpen){
				isOpen = false;
				SoftInputUtil.hideSoftInput(v);
			}else{
				exitActivity();
			}
		}
	};
	/*
	 * 关闭Activity
	 */
	private void exitActivity(){
		UserEmailEditActivity.this.finish();
	}

	/*
	 * 修改监听方法
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The keyboard is hidden before validation, so it closes whether the address is
			// accepted or rejected.
			SoftInputUtil.hideSoftInput(v);
			//判断用户输入的邮箱是否正确
			if(SeuUtil.isEmailAddress(emailEditText.getText().toString().trim())){
				//调用网络接口更新用户邮箱，并更新到本地
				getLoginedUserFromNet();
			} else{
				// A rejected address leaves the box untouched so the user can correct it.
				Toast.makeText(getApplicationContext(), "您输入的邮箱格式不正确", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * 修改用户邮箱接口
	 */
	private void getLoginedUserFromNet() {
		RequestParams params = new RequestParams();			
		//将邮箱信息封装在params里传递	
		params.put("email", emailEditText.getText().toString().trim());
		// Marks the request as one that needs a logged-in session.
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
							// getString throws JSONException when "result" is missing, which lands
							// in the catch below and leaves the screen open.
							if (response.getString("result").equals("1")){
								//修改信息成功后，获取当前用户信息，并将其中的邮箱信息修改
								String userJson = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "login_user");
									// Reads the box again rather than a saved copy, so it stores
									// whatever the box holds when the reply arrives.
									JSONObject obj = new JSONObject(userJson);
									obj.put("email", emailEditText.getText().toString().trim());
									SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "login_user", obj.toString());
									// The caller gets RESULT_OK with no data and has to re-read
									// the cached user to see the new address.
									UserEmailEditActivity.this.setResult(RESULT_OK, null);
									finish();
							} else {
								// Any other result only logs the server's "reason". The user sees
								// no message and stays on the screen.
								SeuLogUtil.error(UserPhoneEditActivity.class.getName(), response.getString("reason"));
							}
							} catch (JSONException e) {
								SeuLogUtil.error(UserPhoneEditActivity.class.getName(), "解析json数据失败", e);
							}	
						}
						super.onSuccess(statusCode, headers, response);
					}
					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}	
}
