/*
 * Settings screen that turns the gesture lock on or off for the logged-in user. The switch state
 * is the openClose field of a JSON record stored in shared preferences under "gestureLock_" plus
 * the user id. onCreate reads it to set the toggle and show or hide the change-pattern row, and
 * each toggle change writes the new value back through setLockConfig. The change-pattern row opens
 * LockRegisterActivity.
 */
package com.minonix.iportal.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

import org.json.JSONException;
import org.json.JSONObject;

public class LockSettingActivity extends SherlockActivity {
	private ToggleButton myBtn;
	private long userID;
	/**
	 * Values written to openClose: 1 for on, 0 for off.
	 */
	private final int TYPE_ON = 1;
	private final int TYPE_OFF = 0;
	private LinearLayout changeGestureLockLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_locksetting_manage);
		this.changeGestureLockLayout = (LinearLayout) this.findViewById(R.id.change_gesture_lock);
		this.changeGestureLockLayout.setOnClickListener(this.changeGestureLockListener);
		initActionBar();//初始化actionBar		
		myBtn = (ToggleButton) this.findViewById(R.id.slipBtn_lock);
		// Attached before the stored state is applied below, so setting the toggle there also runs
		// this listener when the state changes and writes the same value back.
		myBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				myBtn.setChecked(isChecked);
				int type = 0;
				if (isChecked) {
					type = TYPE_ON;
					changeGestureLockLayout.setVisibility(View.VISIBLE);
				} else {
					type = TYPE_OFF;
					changeGestureLockLayout.setVisibility(View.GONE);
				}
				setLockConfig(type);
			}
		});
		
		this.userID = 0;
		String lockJson;//从本地获取手势锁信息
		long receiveConfig = 0;//手势锁开关
		this.userID = SeuMobileUtil.getLoginUserId(this);
		lockJson = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "gestureLock_" + userID);
		// No record, or one of at most one character, leaves receiveConfig at 0 and the switch
		// off.
		if (lockJson == null || lockJson.length() <= 1) {			
		} else {
			try {
				JSONObject obj = new JSONObject(lockJson);
				// An empty openClose string counts as 0, and a missing key throws JSONException,
				// which is caught and leaves 0. Example: {"openClose":1} gives 1.
				receiveConfig = Long.parseLong(obj.get("openClose").toString().length() > 0 ? obj.get("openClose").toString() : "0");			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Values other than 0 and 1 leave the toggle and the row unchanged.
		if (receiveConfig == 0) {
			myBtn.setChecked(false);	
			this.changeGestureLockLayout.setVisibility(View.GONE);
		} else if (receiveConfig == 1) {
			myBtn.setChecked(true);	
			this.changeGestureLockLayout.setVisibility(View.VISIBLE);
		}
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("手势密码锁定", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);

		barView.init(builder);
		// 确定actionbar样式
		CommonActionBar
				.getInstance()
				.setActionBar(
						this,
						barView,
						this.getResources().getDrawable(
								R.drawable.actionbar_bg_my));
	}
	
	/**
	 * 后退按钮监听
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	// 保存手势锁开关
	private void setLockConfig(int type) {
		String lockJson;
		lockJson = SeuMobileUtil.getStringFromSharedPreferences(
				getApplicationContext(), "gestureLock_"
						+ userID);
		// Without an existing record nothing is saved, so the switch only persists once a pattern
		// record exists for this user.
		if (lockJson == null || lockJson.length() <= 1) {
		} else {
			try {
				JSONObject obj = new JSONObject(lockJson);
				// Only openClose is replaced; the record's other fields are written back
				// unchanged.
				obj.put("openClose", type);
				SeuMobileUtil.putStringFromSharedPreferences(
						getApplicationContext(), "gestureLock_"
								+ userID, obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private View.OnClickListener changeGestureLockListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LockSettingActivity.this, LockRegisterActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);			
		}
	};
	
}
