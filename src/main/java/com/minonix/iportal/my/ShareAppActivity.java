/*
 * Shows the client URL from the client_url string resource and offers two ways to pass it on:
 * tapping the text copies it to the clipboard with a toast, and the action bar's right button
 * sends it as plain text through ACTION_SEND. Touches reach a GestureDetector through
 * onTouchEvent, and a quick rightward horizontal fling closes the screen, as the back button does.
 */
package com.minonix.iportal.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.view.SeuActionBarView;

public class ShareAppActivity extends SherlockActivity{
	//分享客户端URL
	private TextView shareView;
	private String clientUrl;
	
	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_app);
		shareView = (TextView) findViewById(R.id.copy_app_client_url);
		clientUrl = this.getResources().getString(R.string.client_url);
		shareView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the android.text ClipboardManager, whose setText stores the URL as plain
				// text.
				ClipboardManager clip= (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(clientUrl);
				Toast.makeText(getApplicationContext(), "复制成功", Toast.LENGTH_SHORT).show();
			}
		});
		initActionBar();
		
		// Detects flings from the touch events forwarded by onTouchEvent.
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				// Flings with more than 250 px of vertical travel or under 100 px/s horizontal
				// speed are consumed without action. Only a rightward move over 200 px finishes,
				// for example dx 300, dy 50, vx 800; a leftward dx of -300 falls through to the
				// default handling.
				if (Math.abs(e2.getRawY() - e1.getRawY()) > 250)
					return true;
				if (Math.abs(velocityX) < 100)
					return true;
				if (e2.getRawX() - e1.getRawX() > 200) {
					finish();
					return true;
				}
				return super.onFling(e1, e2, velocityX, velocityY);
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every touch that reaches the activity; its result is ignored so
		// default touch handling still runs.
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, clientUrl);
			sendIntent.setType("text/plain");
			// The send intent is started directly, without a chooser, and the system resolves
			// which app receives the text.
			startActivity(sendIntent);
		}
	};
	
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("分享本应用", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightImageViewOptions(R.drawable.share_client_app);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, this.getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
}
