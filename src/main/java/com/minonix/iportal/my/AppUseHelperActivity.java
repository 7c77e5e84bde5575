/*
 * Hosts a SeuWebView that loads the help page address from resources, with JavaScript enabled. A
 * progress bar follows the page's load progress, and a custom action bar's back icon closes the
 * screen. The back key first steps through the page history and leaves the screen only when there
 * is nothing to go back to.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * 使用帮助：在网页中显示 R.string.app_helper_url 指向的帮助页面
 * （MyMainActivity 只在该地址非空时显示入口）。返回键先在页面历史中后退。
 */
public class AppUseHelperActivity extends SherlockActivity {

	private ProgressBar progressbar;
	private SeuWebView mWebView;

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html_app);
		initActionBar();
		progressbar = (ProgressBar) findViewById(R.id.webview_progressbar);
		mWebView = (SeuWebView) findViewById(R.id.app_html_webview);
		// Enabled before loadUrl so the first page already runs its scripts.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// 加载完成后隐藏进度条
				progressbar.setProgress(newProgress);
				// Hidden at 100; any later load that reports less than 100 shows the bar again.
				progressbar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
				super.onProgressChanged(view, newProgress);
			}
		});
		mWebView.loadUrl(getResources().getString(R.string.app_helper_url));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			// Returning true consumes the key, so the activity stays open while the web view steps
			// back.
			return true;
		}
		// With no page history left, the default handling applies and the activity finishes.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 初始化标题栏
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("使用帮助", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		// The built bar is handed to CommonActionBar together with the same background drawable
		// the builder was given.
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
}
