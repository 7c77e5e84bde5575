/*
 * Hosts portal web pages with JavaScript on and a bridge object through which pages call native
 * services, and remembers which window the page belongs to. Callers open a page with loadUrl(url,
 * windowAddress), which records the address in curWindowId. When the page closes its window
 * through closeWebview, its result goes to every CloseListener in the order they were added.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minonix.iportal.service.js.JsInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 门户里显示网页的WebView：开启JavaScript，并把JsInterface以JS_NAME登记给页面，
 * 页面用 window.iportal.exec('{"service":..,"action":..,"callback":..,"params":{..}}') 调用本机服务。
 * 页面里的链接在本WebView内打开。curWindowId为页面所在窗口的地址（见JSAddress），
 * 应用窗口的页面按其所属应用的权限使用本机功能。页面关闭窗口时（closeWebview）通知各CloseListener。
 */
public class SeuWebView extends WebView {

	public static final String JS_NAME = "iportal";

	private String curWindowId;
	private List<CloseListener> closeListeners = new ArrayList<CloseListener>();

	public interface CloseListener {
		void onClose(String result);
	}

	public SeuWebView(Context context) {
		super(context);
		init();
	}

	public SeuWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void init() {
		getSettings().setJavaScriptEnabled(true);
		// Pages reach one JsInterface built around this view, so the name given here must match
		// the one pages call, window.iportal.
		addJavascriptInterface(new JsInterface(this), JS_NAME);
		setWebViewClient(new WebViewClient());
	}

	public String getCurWindowId() {
		return curWindowId;
	}

	public void setCurWindowId(String curWindowId) {
		this.curWindowId = curWindowId;
	}

	/**
	 * 在地址为windowAddress的窗口里打开url。
	 */
	public void loadUrl(String url, String windowAddress) {
		// Set before loadUrl, so the address already belongs to the new page when it loads.
		setCurWindowId(windowAddress);
		loadUrl(url);
	}

	public void addCloseListener(CloseListener listener) {
		closeListeners.add(listener);
	}

	/**
	 * 页面关闭窗口，result为页面交回的结果（可为null）。
	 */
	public void closeWebview(String result) {
		// Iterates a copy, so a listener that registers another listener during the call does not
		// disturb this loop.
		for (CloseListener listener : new ArrayList<CloseListener>(closeListeners)) {
			listener.onClose(result);
		}
	}
}
