/*
 * The contract for one page-callable service: answer now through the returned Result, or later
 * through callback.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import java.util.Map;

/**
 * 页面经JsInterface.exec调用的一项服务（按service名登记在JsInterface里）。
 * 可直接返回结果（exec把它交回页面），或以后经callback送回（调用页面的回调函数）。
 */
public interface JsCall {

	Result call(WebView webView, String action, Map<String, String> params, Callback callback);

}
