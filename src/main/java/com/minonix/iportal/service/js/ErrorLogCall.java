/*
 * A JsCall that writes a page's log line through SeuLogUtil and answers Result 1, or 0 for an
 * unknown action.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.minonix.iportal.util.SeuLogUtil;

import java.util.Map;

/**
 * 页面记日志（LogService）：error记入错误日志（和程序自己的错误一起，可由用户发送给服务器），
 * debug只在调试模式下保留。参数tag（可省，为"js"）和msg，记录时附上页面地址。
 */
public class ErrorLogCall implements JsCall {

	@Override
	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		String tag = params.get("tag");
		if (tag == null || tag.length() == 0) {
			tag = "js";
		}
		// The page URL is appended so entries from different pages can be told apart.
		String msg = params.get("msg") + " (" + webView.getUrl() + ")";
		if ("error".equals(action)) {
			SeuLogUtil.error(tag, msg);
		} else if ("debug".equals(action)) {
			SeuLogUtil.debug(tag, msg);
		} else {
			// Any action other than error or debug logs nothing.
			return new Result(0, "不支持的操作：" + action, null);
		}
		return new Result(1, "", null);
	}
}
