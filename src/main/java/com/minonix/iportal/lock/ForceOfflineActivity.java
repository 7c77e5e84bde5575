/*
 * Full-screen prompt shown after the account signs in on another phone, offering to leave or to
 * sign in again. startSelfActivity packs the time and device name into the intent for dealIntent
 * to show. Each button hides the prompt, runs an ExitUtil clean-up for the stored user id and
 * navigates only from that clean-up's done callback.
 */
package com.minonix.iportal.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.SeuMobileUtil;

public class ForceOfflineActivity extends Activity {
	private TextView forceOfflineTipView;
	private TextView exitView;
	private TextView reloginView;
	private String date;
	private String fromDeviceName;
	private long userId;
	private LinearLayout offlineLayout;
	/**
	 * Busy flags that drop repeated taps while a clean-up is still running; each is reset in its
	 * done callback.
	 */
	private boolean isExiting = false;
	private boolean isRelogining = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before the views are built so both button handlers have the id to clear.
		this.userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		initView(savedInstanceState);
		dealIntent();
	}

	private void dealIntent() {
		Intent intent = getIntent();
		// Both extras must be present; otherwise the tip keeps the layout's own text.
		if (intent.getStringExtra("date") != null && intent.getStringExtra("fromDeviceName") != null) {
			this.date = intent.getStringExtra("date");
			this.fromDeviceName = intent.getStringExtra("fromDeviceName");
			String forceOfflineTip = "您的账号" + "于" + this.date + "在另一台" + this.fromDeviceName + "手机登录。";
			this.forceOfflineTipView.setText(forceOfflineTip);
		}
	}

	private void initView(Bundle savedInstanceState) {
		// The superclass onCreate runs here rather than in onCreate, so onCreate must call this
		// method before anything else that touches the views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.exitView = (TextView) this.findViewById(R.id.exit_view);
		this.reloginView = (TextView) this.findViewById(R.id.relogin_view);
		this.offlineLayout = (LinearLayout) this.findViewById(R.id.offline_layout);
		this.forceOfflineTipView = (TextView) this.findViewById(R.id.force_offline_tip_view);
		this.exitView.setOnClickListener(exitListener);
		this.reloginView.setOnClickListener(reloginListener);
	}

	private View.OnClickListener exitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isExiting) {
				offlineLayout.setVisibility(View.GONE);
				isExiting = true;
				ExitUtil exitUtil = new ExitUtil(ForceOfflineActivity.this);
				exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {

					@Override
					public void onDone() {
						isExiting = false;
						Intent intent = new Intent(ForceOfflineActivity.this, MainActivity.class);
						// MainActivity.showType is a static field, so it must be assigned before
						// the new activity starts.
						MainActivity.showType = 2;
						startActivity(intent);
						ForceOfflineActivity.this.finish();
					}
				});
				exitUtil.exitClear(userId);
			}
		}
	};

	private View.OnClickListener reloginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isRelogining) {
				offlineLayout.setVisibility(View.GONE);
				isRelogining = true;
				ExitUtil exitUtil = new ExitUtil(ForceOfflineActivity.this);
				exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {

					@Override
					public void onDone() {
						isRelogining = false;
						// Login type 1 opens OauthLoginActivity and any other value opens
						// LoginActivity; either gets fromOffline set to true.
						ForceOfflineActivity.this.finish();
						// 统一认证重登录 需特殊处理
						Intent intent;
						if (SeuMobileUtil.getLoginType(ForceOfflineActivity.this) == 1) {
							intent = new Intent(ForceOfflineActivity.this, OauthLoginActivity.class);
						} else {
							intent = new Intent(ForceOfflineActivity.this, LoginActivity.class);
						}
						intent.putExtra("fromOffline", true);
						startActivity(intent);
					}
				});
				exitUtil.offlineRelogExitClear(userId);
			}
		}
	};

	/**
	 * Left empty so the back key cannot dismiss the prompt.
	 */
	@Override
	public void onBackPressed() {
	}

	// 需要记录从那个手机登录的 跟时间
	public static void startSelfActivity(Context context, String date, String fromDeviceName) {
		Intent intent = new Intent(context, ForceOfflineActivity.class);
		intent.putExtra("date", date);
		intent.putExtra("fromDeviceName", fromDeviceName);
		// Needed because the caller's context may not be an activity, and Android requires a new
		// task to start one from such a context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
