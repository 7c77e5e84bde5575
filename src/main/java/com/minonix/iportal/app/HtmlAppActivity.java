/*
 * Shows a web page in a WebView inside an activity whose orientation, status bar and action bar
 * are set by intent extras. onCreate applies the window settings first and then builds the bar. It
 * ties the progress bar to the page's load progress, lets setUpWebView configure the view and
 * finally loads getPageUrl. Back navigation walks the WebView history before closing, from both
 * the bar button and the hardware key. Subclasses change behaviour only through
 * isPortraitByDefault, setUpWebView, getPageUrl and getPageTitle.
 */
package com.minonix.iportal.app;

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
 * 运行外链应用和本地HTML应用。显示方式由打开时的参数决定：appDisplayBar、hideStatusBar、
 * hideBackButton、hideCloseButton为1时隐藏对应部分，orientation为屏幕方向，title为标题(为空时用应用名)。
 * 页面打开的新窗口(OpenWindowActivity)沿用这些，只改下面几个protected方法。
 */
public class HtmlAppActivity extends SherlockActivity {
	private SeuWebView webView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation and the full-screen flag are applied before super.onCreate and
		// setContentView, so the window is already in its final mode when the layout is built. A
		// missing or unknown orientation falls through to isPortraitByDefault: with the default
		// true it locks portrait, and a subclass that returns false leaves the requested
		// orientation untouched.
		String orientation = getIntent().getStringExtra("orientation");
		if (UpdateApp.Screen_Orientation_Landscape.equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (UpdateApp.Screen_Orientation_Sensor.equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (UpdateApp.Screen_Orientation_Portrait.equals(orientation) || isPortraitByDefault()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (getIntent().getIntExtra("hideStatusBar", 0) == 1) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html_app);
		initActionBar();

		progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
		webView = (SeuWebView) findViewById(R.id.app_html_webview);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar stays visible while progress is below 100 and is removed at 100; for
				// example, 40 shows it and 100 hides it.
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
				super.onProgressChanged(view, newProgress);
			}
		});
		// Called after the chrome client is set and before the first load, so whatever a subclass
		// configures already applies to the initial page.
		setUpWebView(webView);
		webView.loadUrl(getPageUrl());
	}

	/** 没有指定屏幕方向时是否竖屏 */
	protected boolean isPortraitByDefault() {
		return true;
	}

	protected void setUpWebView(SeuWebView webView) {
		// 本地HTML应用从应用目录加载
		webView.getSettings().setAllowFileAccess(true);
		// 页面关闭窗口时关闭应用
		webView.addCloseListener(new SeuWebView.CloseListener() {
			@Override
			public void onClose(String result) {
				finish();
			}
		});
	}

	protected String getPageUrl() {
		return getIntent().getStringExtra("appUrl");
	}

	protected String getPageTitle() {
		String title = getIntent().getStringExtra("title");
		// A null or empty title falls back to appName; if both extras are missing, the bar gets
		// null.
		if (title == null || title.length() == 0) {
			title = getIntent().getStringExtra("appName");
		}
		return title;
	}

	private void initActionBar() {
		// A value of 1 hides the whole bar and returns, so the back and close buttons are never
		// built and only the hardware back key navigates.
		if (getIntent().getIntExtra("appDisplayBar", 0) == 1) {
			getSupportActionBar().hide();
			return;
		}
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		if (getIntent().getIntExtra("hideBackButton", 0) != 1) {
			builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		}
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(getPageTitle(), 0);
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

	/** 返回上一页，没有上一页时关闭应用 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Steps back through the page history first; the activity closes only when there is
			// nothing left to go back to.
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
		// The null check covers a key event before the view is assigned; in that case, and when
		// there is no history, the default handling runs and closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy, while the activity still exists.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
}
