package com.minonix.iportal.service.js;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * 页面用WindowService.openWindow打开的新窗口：在SeuWebView里显示url。
 * appDisplayBar、hideStatusBar、hideBackButton、hideCloseButton为1时隐藏导航栏、状态栏、返回按钮、关闭按钮，
 * orientation为屏幕方向，title为标题。窗口里的页面用closeWindow关闭窗口时，
 * 结果经handlerId对应的CallbackHandler交给打开它的页面的回调函数。
 */
public class OpenWindowActivity extends SherlockActivity {

	private SeuWebView webView;
	private ProgressBar progressBar;
	private String handlerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String orientation = getIntent().getStringExtra("orientation");
		if (UpdateApp.Screen_Orientation_Landscape.equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (UpdateApp.Screen_Orientation_Sensor.equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (UpdateApp.Screen_Orientation_Portrait.equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (getIntent().getIntExtra("hideStatusBar", 0) == 1) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html_app);
		handlerId = getIntent().getStringExtra("handlerId");
		initActionBar();

		progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
		webView = (SeuWebView) findViewById(R.id.app_html_webview);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
				super.onProgressChanged(view, newProgress);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	private void initActionBar() {
		if (getIntent().getIntExtra("appDisplayBar", 0) == 1) {
			getSupportActionBar().hide();
			return;
		}
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		if (getIntent().getIntExtra("hideBackButton", 0) != 1) {
			builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		}
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(getIntent().getStringExtra("title"), 0);
		if (getIntent().getIntExtra("hideCloseButton", 0) != 1) {
			builder.rightViewOptions(R.drawable.app_bg, closeListener);
			builder.rightImageViewOptions(R.drawable.html_app_close);
		}
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	/**
	 * 页面关闭窗口：把结果交给打开本窗口的页面，然后关闭。
	 */
	public void finishWithResult(String result) {
		WindowServiceCall.CallbackHandler handler = WindowServiceCall.getHandlers().remove(handlerId);
		if (handler != null) {
			handler.doCallback(result);
		}
		finish();
	}

	/** 返回上一页，没有上一页时关闭窗口 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
		}
	};

	private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 用户关闭的窗口不给打开它的页面结果。
	 */
	@Override
	protected void onDestroy() {
		WindowServiceCall.getHandlers().remove(handlerId);
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
}
