/*
 * Unlock screen that asks for the stored gesture pattern before the main screen opens. Each
 * completed pattern is checked through GestureLockView: a match goes to MainActivity, and a miss
 * spends one of five tries. The last miss runs reLogin. reLogin and anonyVisit both run an
 * ExitUtil clean-up for the current user and navigate only from its done callback; reLogin also
 * erases the saved pattern record first.
 */
package com.minonix.iportal.lock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.AnimationUtil;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.GestureLockView;

public class LockLoginActivity extends Activity {
	private GestureLockView gestureLockView;
	private long userId;
	private TextView tipRed;
	private TextView tipBlack;
	private TextView forgetPwd;
	private TextView anonyVisit;
	/**
	 * Tries left; decremented only on a wrong non-empty pattern and never reset while this
	 * activity lives.
	 */
	private int count = 5;//验证次数
	private ImageView iconHead;
	private DisplayImageOptions options;

	@Override
	public void onResume() {
		super.onResume();
		// ImageLoader is resumed and paused together with the activity, so avatar loading is held
		// while the screen is in the background.
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.setContentView(R.layout.activity_lock_login);
		this.tipRed = (TextView) findViewById(R.id.lock_log_tip_red);
		this.tipBlack = (TextView) findViewById(R.id.lock_log_tip_black);
		this.forgetPwd = (TextView) findViewById(R.id.forget_pwd);
		this.forgetPwd.setOnClickListener(forgetLockListener);
		this.anonyVisit = (TextView) findViewById(R.id.anony_visit);
		this.anonyVisit.setOnClickListener(anonyVisitListener);
		this.userId = SeuMobileUtil.getLoginUserId(this);
				
		this.iconHead = (ImageView) findViewById(R.id.lock_icon_head);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		
		User currentUser = SeuMobileUtil.getCurrentUser();
		ShowHeadUtil.getInstance(getApplicationContext(), false)
				.showContactListHead(currentUser, iconHead);
		
		gestureLockView = (GestureLockView) findViewById(R.id.loginView);
		gestureLockView.setLogSetTag(1);
		this.gestureLockView.setOnCompleteListener(new GestureLockView.OnCompleteListener() {
			@Override
			public void onComplete(String mPassword) {
				// An empty pattern is cleared with 100 passed to clearPassword and costs no try.
				if(mPassword.length() == 0){
					gestureLockView.clearPassword(100L);
				}else{
					if (gestureLockView.verifyPassword(LockLoginActivity.this, mPassword)) {
						gestureLockView.clearPassword();
						Intent intent = new Intent(LockLoginActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					} else {
						// Example: the first wrong pattern leaves 4 and the red tip says 4 tries
						// remain; the fifth leaves 0, which starts reLogin and hides both tips
						// instead.
						count--;
						if (count < 1) {
							reLogin();
						}
						tipBlack.setText("5次失败后，需要重新登录");					
						if (count == 0) {
							tipRed.setVisibility(View.GONE);
							tipBlack.setVisibility(View.GONE);
						}else{
							AnimationUtil.shakeForLeftRight(tipRed);
							tipRed.setText("密码错误，还可以再试"+count+"次");
							tipRed.setTextColor(Color.RED);
						}
						gestureLockView.markError();
						gestureLockView.clearPassword(500L);					
					}					
				}				
			}
		});
	
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
	}
	/**
	 * 忘记手势密码
	 */
	private void reLogin() {
		ExitUtil exitUtil = new ExitUtil(this, "正在跳转。。。");
		exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
			@Override
			public void onDone() {
				// Login type 1 goes to OauthLoginActivity and any other value to LoginActivity.
				// Both get the same extras: the target class name, the gesture-lock flag and the
				// previous user id.
				if (SeuMobileUtil.getLoginType(getApplicationContext()) == 1) {
					Intent intent = new Intent(LockLoginActivity.this, OauthLoginActivity.class);
					intent.putExtra("toClass", "com.minonix.iportal.MainActivity");
					intent.putExtra("logBeforeUserId", userId);
					intent.putExtra("isGestureLock", true);
					startActivityForResult(intent, SettingManager.LoginActivity_ForResult);
					finish();
				} else {
					Intent intent = new Intent(LockLoginActivity.this, LoginActivity.class);
					intent.putExtra("toClass", "com.minonix.iportal.MainActivity");
					intent.putExtra("isGestureLock", true);
					intent.putExtra("logBeforeUserId", userId);
					startActivityForResult(intent, SettingManager.LoginActivity_ForResult);
					finish();
				}
			}
		});
		// The saved pattern record for this user is set to null before the clean-up starts, so the
		// old pattern no longer exists once the login screen opens.
		SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(),
				"gestureLock_" + userId, null);
		exitUtil.exitClear(userId);
	}

	/**
	 * 匿名访问
	 */
	private void anonyVisit() {	
		// Runs the same exitClear clean-up for the stored user id as reLogin, but keeps the saved
		// pattern record and goes straight to MainActivity.
		ExitUtil exitUtil = new ExitUtil(this, "正在匿名访问。。。");		
		exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
			@Override
			public void onDone() {
				Intent intent = new Intent(LockLoginActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		exitUtil.exitClear(userId);		
	}
	
	/**
	 * 匿名访问监听
	 */
	private View.OnClickListener anonyVisitListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			anonyVisit();						
		}
	};
	
	private View.OnClickListener forgetLockListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the forgotten-pattern link takes the same path as running out of tries.
			reLogin();
			
		}
	};

	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for the login request code opens MainActivity; any other result
		// leaves this screen as it is.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == SettingManager.LoginActivity_ForResult) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
