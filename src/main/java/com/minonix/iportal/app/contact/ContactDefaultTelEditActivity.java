/*
 * Screen for editing the user's default telephone number, prefilled from the "defaultTel" intent
 * extra. The action bar's right button posts the trimmed text to the update-phone URL; on a result
 * of "1" the new number is returned to the caller with RESULT_OK and the screen closes. The
 * clickable flag blocks a second submission while a request is in flight. The back button first
 * tries to hide the soft keyboard and only finishes on a later press.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactDefaultTelEditActivity extends SherlockActivity {

	private String defaultTel = "";

	private EditText defaultTelView;

	/**
	 * Cleared when a request starts and set again on a failure or any non-null success response,
	 * so taps in between are ignored.
	 */
	private boolean clickable = true;
	/**
	 * 点击返回时是否先收起输入法，而不是直接退出
	 */
	private boolean isOpen = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_default_tel_edit);

		Intent intent = getIntent();
		// getExtras() is called directly, so the launching intent must carry extras.
		defaultTel = intent.getExtras().getString("defaultTel");

		defaultTelView = (EditText) findViewById(R.id.editText_default_tel);
		defaultTelView.setText(defaultTel);
		// Puts the cursor after the last character; a null number gives position 0.
		defaultTelView.setSelection(defaultTel == null ? 0 : defaultTel
				.length());

		initActionBar();
	}

	private void initActionBar() {

		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("修改默认电话", 0);
		builder.rightViewOptions(R.drawable.app_bg,
				rightListener);
		builder.rightTextViewOptions("修改", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView actionView = new SeuActionBarView(this, null);
		actionView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));

	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The keyboard is treated as open only while the window's softInputMode is
			// SOFT_INPUT_STATE_UNSPECIFIED; any other mode clears isOpen, and that same press
			// exits.
			if (isOpen) {
				isOpen = (getWindow().getAttributes().softInputMode
						== WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
			}

			if (isOpen) {
				// After one press that hides the keyboard, isOpen stays false, so the next back
				// press finishes the activity.
				isOpen = false;
				SoftInputUtil.hideSoftInput(v);
			} else {
				exitActivity();
			}
		}
	};
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The keyboard is hidden even when a submission is already pending.
			SoftInputUtil.hideSoftInput(v);

			if (clickable) {
				clickable = false;
				updateDefaultTel(defaultTelView.getText().toString().trim());
			}

		}
	};

	private void exitActivity() {

		finish();
	}

	private void updateDefaultTel(final String content) {
		RequestParams params = new RequestParams();
		params.put("telephone", content);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
						if (response != null) {
							clickable = true;
							try {
								// The Intent returned through setResult carries the trimmed text
								// exactly as sent, so the caller can show it without reloading.
								if (response.getString("result").equals("1")) {

									Toast.makeText(getApplicationContext(),
											"修改成功", Toast.LENGTH_SHORT).show();

									Intent intent = new Intent();
									intent.putExtra("defaultTel", content);
									setResult(RESULT_OK, intent);
									finish();

								} else {
									SeuLogUtil.error(
											ContactDefaultTelEditActivity.class
													.getName(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(
										ContactDefaultTelEditActivity.class
												.getName(), "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// Re-enables the button so the user can retry after a failed request.
						clickable = true;
					}
				});

	}

}
