/*
 * Builds an advanced settings screen. onCreate reads the saved login user JSON to decide the login
 * state, then wires rows for component config, message settings, gesture lock, home-page row count
 * and, when the stored "supportMutiDevice" flag is "1", device management. The message, gesture
 * lock and device rows send a logged-out user to login first, and a successful login result reruns
 * onCreate to rebuild the screen. The cache row shows the combined size of four directories and
 * clears them along with several stored timestamps. The login state is mirrored into
 * MainActivity.isLogin and saved across instance state.
 */
package com.minonix.iportal.my;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.kbeanie.imagechooser.api.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.componment.ComponmentConfigActivity;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.lock.LockSettingActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SeniorSettingActivity extends SherlockActivity {

	private RelativeLayout settingView;
	private RelativeLayout clearView;
	private RelativeLayout hpSetView;
	private RelativeLayout gestureLockView;
	private RelativeLayout deviceManageView;
	private RelativeLayout indexAppRowsView;
	private ProgressDialog progressDialog = null;
	private TextView clearSizeView;
	private TextView indexAppRowsNumView;
	/**
	 * Parsed from the login JSON and used to key the group message timestamp that the cache row
	 * resets; it stays 0 if parsing never succeeds.
	 */
	private long userId;
	/**
	 * Set by initView and checked by the message settings, gesture lock and device row listeners
	 * before they open their screens.
	 */
	private boolean isLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_senior_setting);
		// An empty or missing "login_user" value is what initView treats as logged out.
		String userJson = SeuMobileUtil.getStringFromSharedPreferences(this.getApplicationContext(), "login_user");
		initView(userJson);
		// Publishes the state computed here through the static MainActivity.isLogin, which
		// onSaveInstanceState later reads.
		MainActivity.isLogin = isLogin;
		initActionBar();
		//初始化组件配置
		hpSetView = (RelativeLayout) findViewById(R.id.my_hp_setting);
		hpSetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SeniorSettingActivity.this,ComponmentConfigActivity.class);
				startActivity(intent);
			}
		});
		hpSetView.setVisibility(View.VISIBLE);
		
		// 初始化清理缓存
		clearView = (RelativeLayout) findViewById(R.id.my_clear);
		clearView.setOnClickListener(clearlistener);
		clearSizeView = (TextView) findViewById(R.id.content_detail_my2);

		settingView = (RelativeLayout) findViewById(R.id.my_setting);
		settingView.setOnClickListener(settingListener);
		
		View up = findViewById(R.id.spec_msg_up);
		View middle = findViewById(R.id.spec_msg_middle);
		View down = findViewById(R.id.spec_msg_down);
		
		settingView.setVisibility(View.VISIBLE);
		up.setVisibility(View.VISIBLE);
		middle.setVisibility(View.VISIBLE);
		down.setVisibility(View.VISIBLE);
		//设置手势密码
		gestureLockView = (RelativeLayout) findViewById(R.id.gesture_lock_setting);
		gestureLockView.setOnClickListener(gestureLockSettingListener);
		indexAppRowsView = (RelativeLayout) findViewById(R.id.index_rows_setting);
		indexAppRowsNumView = (TextView) findViewById(R.id.index_rows_setting_detail);
		// The row count is shown as text and later passed to the row editor as the current
		// value.
		indexAppRowsNumView.setText(SeuMobileUtil.getIndexAppRows(getApplicationContext())+"");
		indexAppRowsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent abIntent = new Intent(getApplicationContext(), UserIndexAppRowsEditActivity.class);
				abIntent.putExtra("indexAppRows", indexAppRowsNumView.getText().toString());
				// Request code 3040 is matched in onActivityResult to refresh this label after the
				// editor returns.
				startActivityForResult(abIntent, 3040);
			}
		});		
		
		//多设备管理设置
		deviceManageView = (RelativeLayout) findViewById(R.id.my_device_setting);
		View v = findViewById(R.id.spec_devide_line);
		// ss is true only when the stored flag is exactly "1"; any other value hides both the row
		// and its divider line.
		boolean ss = SeuMobileUtil.getStringFromSharedPreferences(this.getApplicationContext(),"supportMutiDevice").equals("1")?true:false;
		if(ss){
			deviceManageView.setVisibility(View.VISIBLE);
			v.setVisibility(View.VISIBLE);
			deviceManageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SeniorSettingActivity.this,UserDeviceManageActivity.class);
					// The intent is built up front but started only on the logged-in branch.
					if (!isLogin) {
						SeuMobileUtil.startLoginActivityForResult(SeniorSettingActivity.this);
					} else {
						startActivity(intent);
					}
				}
			});
		}else{
			deviceManageView.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
		}
		
		// The size covers the image loader cache, the crop directory, the app cache directory and
		// the fixed download folder, the same four that clearlistener empties.
		File cacheFile = StorageUtils.getCacheDirectory(this);
		String cropFilePath = FileUtils.getDirectory(SeuUtil.SUDY_TAG);
		File cropFile = new File(cropFilePath);
		File tempFile = this.getCacheDir();
		File downFile = new File("/sdcard/com.minonix.iportal/");
		// Size is computed only when external storage is mounted; otherwise a toast appears and
		// the label shows "0KB".
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String size = SeuUtil.getFileSizeStr(cacheFile, cropFile, tempFile,downFile);
			clearSizeView.setText(size);
		} else {
			Toast.makeText(getApplicationContext(), "内存卡不可用！", Toast.LENGTH_SHORT).show();
			clearSizeView.setText("0KB");
		}
	}

	private void initView(String userJson) {
		// A non-empty string counts as logged in, then the JSON must also yield userId. For
		// example {"userId":42} gives isLogin true and userId 42, while a string without userId
		// throws JSONException and resets isLogin to false.
		if (userJson != null && userJson.length() > 0) {
			isLogin = true;
		} else {
			isLogin = false;
		}
		try {
			// toString before parsing lets both numeric and quoted userId values go through
			// Long.parseLong.
			userId = Long.parseLong((new JSONObject(userJson).get("userId").toString()));
		} catch (JSONException e) {
			e.printStackTrace();
			isLogin = false;
		}
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("高级设置", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, this.getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private View.OnClickListener settingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isLogin) {
				SeuMobileUtil.startLoginActivityForResult(SeniorSettingActivity.this);
			} else {
				Intent intent = new Intent(SeniorSettingActivity.this, MsgSettingManagerActivity.class);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * 手势密码设置监听
	 */
	private View.OnClickListener gestureLockSettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isLogin) {
				SeuMobileUtil.startLoginActivityForResult(SeniorSettingActivity.this);
			} else {
				// 判断是否启用手势密码
				String lockPD = null;

				long userID = SeuMobileUtil.getLoginUserId(getApplicationContext());
				// A user id of 0 skips the lookup, so the user is sent to lock registration.
				if (userID != 0) {
					// Lock records are keyed per user, for example "gestureLock_42" for user 42.
					String lockJson = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "gestureLock_" + userID);
					if (lockJson != null && lockJson.length() > 1) {
						try {
							lockPD = new JSONObject(lockJson).get("password").toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				if(lockPD == null){
					Intent intent = new Intent(SeniorSettingActivity.this, LockRegisterActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(SeniorSettingActivity.this, LockSettingActivity.class);
					startActivity(intent);
				}
			}
		}
	};

	private View.OnClickListener clearlistener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The dialog is created and dismissed within this one click handler, after all
			// clearing steps have run.
			progressDialog = CommonProgressDialog.createCommonProgressDialog(SeniorSettingActivity.this, progressDialog, "正在清理缓存。。。");
			File cacheFile = StorageUtils.getCacheDirectory(SeniorSettingActivity.this);
			String cropFilePath = FileUtils.getDirectory(SeuUtil.SUDY_TAG);
			File cropFile = new File(cropFilePath);
			File tempFile = getApplicationContext().getCacheDir();
			File downFile = new File("/sdcard/com.minonix.iportal/");
			SeuUtil.clearFiles(cacheFile, cropFile, tempFile, downFile);
			// 其它信息清空
			SeuMobileUtil.putLongFromSharedPreferences(SeniorSettingActivity.this, "group_message_time_" + userId, 0L);
			ImageLoader.getInstance().clearDiskCache();
			ImageLoader.getInstance().clearMemoryCache();
			SeuMobileUtil.putLongFromSharedPreferences(SeniorSettingActivity.this, "App_Category_Time", 0L);
			SeuMobileUtil.putLongFromSharedPreferences(getApplicationContext(), "getDefaultDiteFromNet", 0L);
			progressDialog.dismiss();
			// The size is recomputed after clearing so the label shows what remains in the four
			// directories.
			String size = SeuUtil.getFileSizeStr(cacheFile, cropFile, tempFile,downFile);
			clearSizeView.setText(size);
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == SettingManager.LoginActivity_ForResult) {
				// Passing null reruns the whole setup, which rereads the login JSON, rebinds
				// listeners and recomputes the cache size with the new login state.
				onCreate(null);
			}
			if (requestCode == 3040) {
				// The count is reread from storage rather than taken from the returned intent.
				indexAppRowsNumView.setText(SeuMobileUtil.getIndexAppRows(getApplicationContext())+"");
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the static flag, not the instance field, and onRestoreInstanceState writes it back
		// into MainActivity.isLogin.
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
	}

}
