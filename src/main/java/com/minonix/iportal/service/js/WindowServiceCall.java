/*
 * Serves window-related JavaScript calls: opening a new window activity, closing the current
 * window with a result, and resizing a widget with an option to save its height. openWindow stores
 * a CallbackHandler under a random id and passes that id to the new activity. Code holding the id
 * can fetch the handler through getHandlers and call doCallback, which runs the page's callback
 * function in the original WebView with the result string. The handler map is static and shared by
 * every instance, and this class adds entries but never removes them.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.SeuWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript调用的窗口相关API。
 */
public class WindowServiceCall implements JsCall {
	/**
	 * Keyed by the UUID sent as the handlerId extra; this is a plain HashMap with no
	 * synchronization.
	 */
	private static final Map<String, CallbackHandler> handlers = new HashMap<String, CallbackHandler>();

	@Override
	public Result call(WebView webView, String address,
			Map<String, String> parameters, Callback callback) {

		if ("openWindow".equals(address)) { // openWindow

			String url = parameters.get("url");

			String callbackJs = parameters.get("callback");
			String options = parameters.get("options");
			// A missing options parameter becomes an empty object, so the title fallback below
			// still runs.
			if (options == null) {
				options = "{}";
			}

			Intent intent = new Intent(webView.getContext(),
			OpenWindowActivity.class);

			// If options is not valid JSON or a flag is not a boolean, the catch skips the
			// remaining options, including the title, but the url and handler are still set and
			// the window still opens.
			try {
				JSONObject optionsJson = new JSONObject(options);

				// 隐藏app导航栏
				if (optionsJson.has("hideNavigationBar")) {
					// Each boolean flag is sent as an int extra, 1 for true and 0 for false, and
					// an absent flag adds no extra; hideNavigationBar is stored under the key
					// appDisplayBar.
					intent.putExtra("appDisplayBar", optionsJson
							.getBoolean("hideNavigationBar") ? 1 : 0);
				}

				// 隐藏状态栏
				if (optionsJson.has("hideStatusBar")) {
					intent.putExtra("hideStatusBar", optionsJson
							.getBoolean("hideStatusBar") ? 1 : 0);
				}

				// 隐藏关闭按钮
				if (optionsJson.has("hideCloseButton")) {
					intent.putExtra("hideCloseButton", optionsJson
							.getBoolean("hideCloseButton") ? 1 : 0);
				}

				// 隐藏返回按钮
				if (optionsJson.has("hideBackButton")) {
					intent.putExtra("hideBackButton", optionsJson
							.getBoolean("hideBackButton") ? 1 : 0);
				}
				
				// 屏幕初始方向
				if(optionsJson.has("orientation")){
					intent.putExtra("orientation", optionsJson.getString("orientation"));
				}

				// 标题
				if (optionsJson.has("title")) {
					String title = optionsJson.getString("title");
					// An empty title falls back to the calling WebView's title, and the else
					// branch does the same when the key is absent.
					if (title == null || title.length() <= 0) {
						title = webView.getTitle();
					}
					intent.putExtra("title", title);
				} else {
					intent.putExtra("title", webView.getTitle());
				}
			} catch (JSONException e) {
				// eat it
			}

			intent.putExtra("url", url);

			// A fresh UUID for each call keeps the callbacks of several windows opened from one
			// page apart.
			String handlerId = UUID.randomUUID().toString();
			intent.putExtra("handlerId", handlerId);

			// The handler keeps the calling WebView and the name of its callback function, so a
			// result can later be sent back to that page.
			handlers.put(handlerId, new CallbackHandler(webView, callbackJs));

			webView.getContext().startActivity(intent);
		} else if ("closeWindow".equals(address)) { // closeWindow
			String result = parameters.get("result");
			// A SeuWebView is first told to close with the result, and then the hosting activity
			// is handled according to its type.
			if(webView instanceof SeuWebView){
				SeuWebView seuWebView = (SeuWebView) webView;
				seuWebView.closeWebview(result);
			}
			// OpenWindowActivity finishes with the result, MainActivity is left open, and any
			// other host is finished; the final cast assumes the context is an Activity.
			if (webView.getContext() instanceof OpenWindowActivity) {
				((OpenWindowActivity) webView.getContext())
						.finishWithResult(result);
			} else if (webView.getContext() instanceof MainActivity) {
				// do nothing.
			} else {
				((Activity) webView.getContext()).finish();
			}
		} else if ("setWidgetHeight".equals(address)) {
			String heightStr = parameters.get("height");
			String flagPersist = parameters.get("isPersistent");
			String windowId = parameters.get("windowId");

			// A missing height or windowId is reported through the callback with code 0, and the
			// method returns early without resizing.
			if (heightStr == null || heightStr.length() == 0
					|| windowId == null || windowId.length() == 0) {
				Result r = new Result(0, "setWidgetHeight请传人正确的参数！", null);
				callback.sendResult(r);
				return null;
			}

			// Integer.valueOf throws NumberFormatException on a non-numeric height, and nothing
			// here catches it; the value is in pixels, and the width matches the parent.
			int height = Integer.valueOf(heightStr);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, height);
			webView.setLayoutParams(layoutParams);

			// 1. 更新数据库
			// 2. 更新当前界面的高度

			if ("true".equals(flagPersist)) { // 需要持久保存
				// The path of windowId must be the numeric id of the Component row, so a path of
				// "42" updates component 42.
				JSAddress windowAddress = new JSAddress(windowId);
				DBHelper helper = null;
				try {
					helper = DBHelper
							.getInstance(webView.getContext());
					Dao<Component, Long> componentDao = helper
							.getComponentDao();

					// If no row has that id, ORMLite returns null and the next line fails; like
					// any other database error this is only printed, and the view keeps its new
					// height either way.
					Component component = componentDao.queryForId(Long
							.parseLong(windowAddress.getPath()));
					component.setHeight(Integer.parseInt(heightStr));
					componentDao.update(component);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The shared helper is closed in finally, so it is closed even when the lookup
					// failed.
					DBHelper.getInstance(webView.getContext()).close();
				}
			}
		}

		return null;
	}

	/**
	 * Lets other code find a handler by the handlerId extra that openWindow put in the intent.
	 */
	public static Map<String, CallbackHandler> getHandlers() {
		return handlers;
	}

	/**
	 * Sends a result back to the page that opened a window: doCallback posts a message, and
	 * handleMessage turns it into a JavaScript call on the activity's UI thread.
	 */
	static class CallbackHandler extends Handler {

		private static final int doCallback = 1;
		WebView webView;
		String callback;

		/**
		 * super() binds the handler to the Looper of the constructing thread, so it must be
		 * created on a thread that has one.
		 */
		public CallbackHandler(WebView webView, String callback) {
			super();
			this.webView = webView;
			this.callback = callback;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// String.valueOf turns a null payload into the text "null", which is then escaped and
			// passed on.
			final String context = String.valueOf(msg.obj);

			if (msg.what == doCallback) {

				Activity activity = (Activity) webView.getContext();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The script calls the named function only if it exists as a function,
						// passing this as null and one string argument; for example, a result of
						// ok gives the argument 'result=ok;'.
						final String js = "javascript:\n(function(){" + "(\n"
								+ "//use private variables\n" + "function(){\n"
								+ "if(typeof(" + callback + ") == 'function'){"
								+ "" + callback + "." + "call" + "(null,"
								+ "'result=" + escapeJsString(context) + ";" + "');}})()})()";

						// Before KitKat the script runs through loadUrl with the javascript:
						// scheme; from KitKat on, evaluateJavascript is used and its return value
						// is ignored.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							webView.loadUrl(js);
						} else {
							webView.evaluateJavascript(js,
									new ValueCallback<String>() {
										@Override
										public void onReceiveValue(String s) {
										}
									});
						}

					}
				});

			}
		}

		private static String escapeJsString(String value) {
			StringBuilder sb = new StringBuilder(value.length());
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
						|| (c >= '0' && c <= '9')) {
					sb.append(c);
				} else {
					// %04x gives four lowercase hex digits, which always suffice because a char is
					// at most 0xffff.
					sb.append(String.format("\\u%04x", (int) c));
				}
			}
			return sb.toString();
		}

		/**
		 * May be called from any thread; the message is handled on this handler's Looper thread
		 * and from there posted to the activity's UI thread.
		 */
		public void doCallback(final String context) {
			Message msg = this.obtainMessage(doCallback);
			msg.obj = context;
			this.sendMessage(msg);
		}

		public WebView getWebView() {
			return webView;
		}

	}
}
