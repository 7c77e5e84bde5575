/*
 * Screen for setting a new gesture pattern by drawing it twice. The first completed pattern is
 * kept in password, and the tip changes to ask for confirmation. The second is compared with it: a
 * match is saved through GestureLockView.resetPassWord, while a mismatch is marked and the first
 * pattern is kept for another try. When the caller passed isGestureLock, both the back button and
 * finishing a save open MainActivity.
 */
package com.minonix.iportal.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.GestureLockView;
import com.minonix.iportal.view.SeuActionBarView;

public class LockRegisterActivity extends SherlockActivity {
	
    private GestureLockView gestureLockView;
    private String password;
    private TextView tip;
    /**
     * True until the first pattern is captured and never set back to true, so a mismatch retries
     * only the confirmation step.
     */
    private boolean firstPasswordFlag = true;
    private boolean isGestureLock;
    private ImageView iconHead;
	private Toast toast;
	private DisplayImageOptions options;
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(CharSequence str) {
		if (toast == null) {
			toast = Toast.makeText(LockRegisterActivity.this, str,
					Toast.LENGTH_SHORT);
		} else {
			toast.setText(str);
		}
		toast.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("设置手势密码", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);

		barView.init(builder);
		// 确定actionbar样式
		CommonActionBar
				.getInstance()
				.setActionBar(this, barView,
						this.getResources()
								.getDrawable(R.drawable.actionbar_bg_my));
	}
	
	// 后退按钮监听
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isGestureLock) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
			}
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_register);
		initActionBar();
		this.isGestureLock = this.getIntent().getBooleanExtra("isGestureLock", false);
		this.gestureLockView = (GestureLockView) findViewById(R.id.registerview);
		this.gestureLockView.setLogSetTag(2);
		
		this.tip = (TextView) findViewById(R.id.tip);
		this.tip.setText("请绘制解锁图案，至少连接三个点");
		
		this.iconHead = (ImageView) findViewById(R.id.lock_icon_head);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		
		User currentUser = SeuMobileUtil.getCurrentUser();
		ShowHeadUtil.getInstance(getApplicationContext(), false)
				.showContactListHead(currentUser, iconHead);
		
		gestureLockView.setOnCompleteListener(new GestureLockView.OnCompleteListener() {
			@Override
			public void onComplete(String mPassword) {
				// The confirmation branch is checked before the capture branch. If reversed, the
				// first drawing would set the flag to false and then be compared with itself,
				// saving at once.
				if (!firstPasswordFlag) {
					if (password != null && mPassword.equals(password)) {
						boolean result = gestureLockView.resetPassWord(password, LockRegisterActivity.this);
						if (result) {
							showToast("设置成功");
						} else {
							// When resetPassWord returns false, the toast asks the user to sign in
							// first, and the screen still closes below.
							showToast("设置失败，请先登录再设置");
						}
						if (isGestureLock) {
							Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							startActivity(intent);
						}						
						finish();		
					} else {
						showToast("与上一次绘制图案不一致");
						gestureLockView.markError();
						// The first pattern stays in password, so the next drawing is compared
						// with it again.
						gestureLockView.clearPassword(1000L);
					}
				}				
				if (firstPasswordFlag) {
					tip.setText("确认解锁图案");
					password = mPassword;
					firstPasswordFlag = false;
					gestureLockView.clearPassword(500L);
				}
				
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
