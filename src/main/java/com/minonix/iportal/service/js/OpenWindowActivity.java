/*
 * A web window activity driven entirely by intent extras such as url, title and handlerId.
 * handlerId keys a CallbackHandler in WindowServiceCall's static map. finishWithResult removes and
 * runs that handler, and onDestroy removes it again, so each handler runs at most once and never
 * outlives its window.
 */
package com.minonix.iportal.service.js;

import android.os.Bundle;

import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.util.SeuWebView;

/**
 * 页面用WindowService.openWindow打开的新窗口：在SeuWebView里显示url。
 * appDisplayBar、hideStatusBar、hideBackButton、hideCloseButton为1时隐藏导航栏、状态栏、返回按钮、关闭按钮，
 * orientation为屏幕方向，title为标题。窗口里的页面用closeWindow关闭窗口时，
 * 结果经handlerId对应的CallbackHandler交给打开它的页面的回调函数。
 */
public class OpenWindowActivity extends HtmlAppActivity {

	private String handlerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		handlerId = getIntent().getStringExtra("handlerId");
		super.onCreate(savedInstanceState);
	}

	/** 没有指定方向时不限定屏幕方向 */
	@Override
	protected boolean isPortraitByDefault() {
		return false;
	}

	/** 窗口的关闭由closeWindow经finishWithResult处理 */
	@Override
	protected void setUpWebView(SeuWebView webView) {
	}

	@Override
	protected String getPageUrl() {
		// The page to load comes only from the url extra; getPageTitle reads title the same way.
		return getIntent().getStringExtra("url");
	}

	@Override
	protected String getPageTitle() {
		return getIntent().getStringExtra("title");
	}

	/**
	 * 页面关闭窗口：把结果交给打开本窗口的页面，然后关闭。
	 */
	public void finishWithResult(String result) {
		// The handler is removed rather than looked up, so the entry is gone before the callback
		// runs and a second close finds nothing.
		WindowServiceCall.CallbackHandler handler = WindowServiceCall.getHandlers().remove(handlerId);
		if (handler != null) {
			handler.doCallback(result);
		}
		finish();
	}

	/**
	 * 用户关闭的窗口不给打开它的页面结果。
	 */
	@Override
	protected void onDestroy() {
		// After finishWithResult this finds nothing. For any other close it keeps the static map
		// from holding the handler of a window that no longer exists.
		WindowServiceCall.getHandlers().remove(handlerId);
		super.onDestroy();
	}
}
