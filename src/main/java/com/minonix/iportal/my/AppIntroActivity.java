/*
 * Displays a bundled HTML page of feature notes in a SeuWebView, below a custom action bar whose
 * back button finishes the activity.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * class of showing the function introduction,with html file
 * 
 */
public class AppIntroActivity extends SherlockActivity {

	private ProgressBar progressbar;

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
		// The progress bar is hidden at start, and nothing in this class shows it again.
		progressbar.setVisibility(View.GONE);
		SeuWebView mWebView = (SeuWebView) findViewById(R.id.app_html_webview);
		mWebView.loadUrl("file:///android_asset/www/versionInfo/14.html");
	}

	/**
	 * init the actionbar
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(AppIntroActivity.this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		// The center area has no click handler; the builder uses actionbar_bg_my while
		// CommonActionBar is given actionbar_bg_app as the background drawable.
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("功能介绍", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(AppIntroActivity.this,
				barView,
				AppIntroActivity.this.getResources().getDrawable(
						R.drawable.actionbar_bg_app));
	}
}
