/*
 * Edits the user's mobile number, starting from the "mobilePhone" extra. The right action-bar
 * button checks the text with SeuUtil.isMobileNO and, if it passes, posts it to the update URL.
 * Only a reply whose "result" is "1" rewrites the cached "login_user" JSON in shared preferences
 * and closes with RESULT_OK. A refusal or an unparsable reply is only logged, and the screen stays
 * open. Back may first only hide the keyboard. After that it finishes without setting a result, so
 * the caller gets RESULT_CANCELED.
 */
package com.minonix.iportal.my;

import android.app.Activity;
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

public class UserPhoneEditActivity extends SherlockActivity {

	private String mobilePhone = "";
	private EditText phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_edit);
		
		Intent intent = getIntent();
		mobilePhone = intent.getExtras().getString("mobilePhone");

		phoneNumber = (EditText) findViewById(R.id.phone_number_edit);
		
		phoneNumber.setText(mobilePhone);
		phoneNumber.setSelection(phoneNumber.length()); 
		initActionBar();
	}

	
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);

		// 左边返回按钮
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		// 中间部分
		builder.centerViewOptions(0, null);
		// 中间标题文字
		builder.centerTextViewOptions("修改联系方式", 0);

		// 右边logo、文字
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("修改", 0);

		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);

		CommonActionBar.getInstance().setActionBar(
				this,
				actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	/**
	 * Once a back tap clears this, it stays false, so every later back tap finishes the screen.
	 */
	boolean isOpen = true;

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isOpen) {
				isOpen = getWindow().getAttributes().softInputMode == 0;
			}
			if (isOpen) {
				isOpen=false;
				SoftInputUtil.hideSoftInput(v);
			} else {
				exitActivity();
			}
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			// An invalid number only shows a toast. No request is sent and the screen stays open.
			if(SeuUtil.isMobileNO(phoneNumber.getText().toString())){
				getLoginedUserFromNet(phoneNumber.getText().toString());
			}else{
				Toast.makeText(getApplicationContext(), "您输入的手机号不正确", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 退出Activity
	 */
	private void exitActivity() {
		// No result is set here, unlike the save path, so the caller can tell leaving apart from a
		// saved change.
		finish();
	}
	
	
	/**
	 * The parameter shadows the field of the same name, so the handler writes the newly submitted
	 * number, not the one the screen opened with. It is final so the anonymous handler can capture
	 * it.
	 */
	private void getLoginedUserFromNet(final String mobilePhone) {

		RequestParams params = new RequestParams();
		params.put("mobilePhone", mobilePhone);
		params.setNeedLogin(true);

		SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// A missing "result" or "reason" key throws JSONException, which the catch
						// below logs instead of crashing.
						if (response.getString("result").equals("1")) {
							// The cached user is updated before finish, so a caller reacting to
							// RESULT_OK reads the new number from preferences.
							String userJson =  SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "login_user");
							JSONObject obj = new JSONObject(userJson); 
							obj.put("mobilePhone", mobilePhone);
							SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "login_user", obj.toString());
							setResult(Activity.RESULT_OK, null);
							finish();
						} else {
							SeuLogUtil.error(UserPhoneEditActivity.class
									.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(UserPhoneEditActivity.class.getName(), "解析json数据失败", e);
						
					}
				}
				// The parent handler runs after this handling, on the saved, refused and
				// unparsable paths alike.
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
}
