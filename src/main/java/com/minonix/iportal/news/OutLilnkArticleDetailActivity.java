/*
 * Shows one article URL, taken from the "articleUrl" extra, in an SeuWebView under an action bar
 * with a back arrow. The page is loaded from onResume through initData and render, so it loads
 * again each time the activity comes back to the foreground. The bar's back button steps back
 * through the page history and closes the activity only when there is no history left. A share
 * path sends the same URL as plain text.
 */
package com.minonix.iportal.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

public class OutLilnkArticleDetailActivity extends SherlockActivity {
	private SeuWebView webView;
	private PopupWindow popupWindow;
	private LinearLayout shareLayout;
	private String articleUrl;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The URL is read once; the same value is both loaded and shared.
		articleUrl = bundle.getString("articleUrl");
		
		setContentView(R.layout.activity_outlink_articledetail);
		webView = (SeuWebView) findViewById(R.id.detail_webview_article);
		initActionBar();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				OutLilnkArticleDetailActivity.this);
		builder.actionBarBackgroundOptions(R.drawable.selectsite_bg_news);
		builder.leftViewOptions(R.drawable.nav_back_black, R.drawable.normal_bg, backListener);
		SeuActionBarView barView = new SeuActionBarView(this,
				null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.selectsite_bg_news));
	}
	
	private void exitActivity() {
		finish();
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The back arrow goes back one page while the web view has history, and closes the
			// activity otherwise.
			if (webView.canGoBack())
				webView.goBack();
			else {
				exitActivity();
			}
		}
	};

	@Override
	public void onResume() {
		// This runs on every resume, so returning to the activity reloads the article URL.
		initData();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initData() {
		render();
	}

	/**
	 * popupWindow and shareLayout must already be set before this is called. The popup is placed
	 * below the parent, shifted left by the converted value of 55, and tapping the share row
	 * shares the URL and dismisses the popup.
	 */
	private void showPopupWindow(View parent) {
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindow.showAsDropDown(parent, -UICommonUtil.convertPXToDIP(
				getResources().getDisplayMetrics(), 55),
				UICommonUtil.convertPXToDIP(getResources().getDisplayMetrics(),
						0));

		shareLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doShare(articleUrl);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void render() {
		webView.loadUrl(articleUrl);
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * The URL goes out as EXTRA_TEXT with type text/plain; startActivity is called directly, so it
	 * throws ActivityNotFoundException if no app accepts ACTION_SEND.
	 */
	private void doShare(String shareUrl) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}
}
