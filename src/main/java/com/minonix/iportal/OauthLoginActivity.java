/*
 * Shows a login web page and, once the page reports success, stores the session cookies and user
 * record and then moves to the next screen. The login type saved in shared preferences picks one
 * of two paths. For "OAuth", a plain WebView page calls the JsInterface bridge, which copies
 * cookies into the app's HTTP client and then fetches the user with getLoginedUserFromNet. For any
 * other value, a SeuWebView close listener receives the cookies and user JSON directly. Both paths
 * end in afterLogin, which starts follow-up requests, clears per-user caches when the user
 * changed, and chooses the next activity from the extras read in onCreate.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 */
public class OauthLoginActivity extends SherlockActivity {

	/**
	 * Holds whichever view onCreate built; it becomes the whole content view, so the page fills
	 * the screen under the action bar.
	 */
	protected WebView webView;
	//登录完成后跳转到的界面类
	private Class<?> toClazz = null;
	private boolean isGestureLock;//判断是否从启动页手势密码页过来的
	private boolean fromOffline;//判断是否从无网模式过来的
	/**
	 * User id supplied by the caller, 0 when the extra is absent; afterLogin compares it with the
	 * new login id to decide whether to offer resetting the gesture password.
	 */
	private long logBeforeUserId;
	/**
	 * Filled in afterLogin before getMsgVoiceConfig runs, because that request's callback uses it
	 * as the suffix of its preference key.
	 */
	private long userId = 0;
	//系统webview当前加载的页面地址
	private volatile String currentPageUrl;
	
	/**
	 * The extras are read before the view is built because afterLogin, reached from either login
	 * path, relies on toClazz, isGestureLock, fromOffline and logBeforeUserId.
	 */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.getString("toClass") != null) {
			String className = bundle.getString("toClass");//获取跳转类的名称
			try {
				// If the class cannot be loaded, the exception is only printed and toClazz stays
				// null, so afterLogin takes the default-app branch instead.
				toClazz = (Class<?>) Class.forName(className);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		isGestureLock = intent.getBooleanExtra("isGestureLock", false); // 是否启用
		fromOffline = intent.getBooleanExtra("fromOffline", false);
		logBeforeUserId = intent.getLongExtra("logBeforeUserId", 0);
		

		initActionBar();

		// Only the exact string "OAuth" selects the bridge path; null or any other value uses
		// SeuWebView.
		String loginType = SeuMobileUtil.getStringFromSharedPreferences(OauthLoginActivity.this, "loginType");
		//根据本地保存的登录方式决定打开系统登录还是OAuth登录
		if("OAuth".equals(loginType)){//OAuth登录
			//系统的webview
			webView = createWebView();
			// Both branches build the same login URL from the base address, the device serial
			// number and the phone model; only the view and the way success is reported differ.
			String loginUrl = MessageFormat.format("{0}?serialNo={1}&os=android&deviceName={2}&name={3}", Urls.MI_Login_URL, SeuMobileUtil.getUserSerialNo(OauthLoginActivity.this), SeuMobileUtil.getPhoneModel(), SeuMobileUtil.getPhoneModel());
			Log.d("logurl",loginUrl);
			webView.loadUrl(loginUrl);
		}else{//非OAuth登录
			// SeuWebView reports completion through its close listener with a JSON string instead
			// of through the JavaScript bridge.
			webView = new SeuWebView(OauthLoginActivity.this);
			String loginUrl = MessageFormat.format("{0}?serialNo={1}&os=android&deviceName={2}&name={3}", Urls.MI_Login_URL, SeuMobileUtil.getUserSerialNo(OauthLoginActivity.this), SeuMobileUtil.getPhoneModel(), SeuMobileUtil.getPhoneModel());
			((SeuWebView)webView).addCloseListener(new SeuWebView.CloseListener(){
				@Override
				public void onClose(String data) {
					try {
						// The data must be a JSON object with an integer "result"; only 1 counts
						// as success, other values are ignored, and malformed JSON is only
						// printed, so the login page stays open.
						JSONObject obj = new JSONObject(data);
						if(obj.getInt("result") == 1){
							JSONArray ssoCookie = obj.getJSONArray("ssoCookie");
							// The ssoCookie array is turned back into a string and handed to
							// LoginService to parse, so both login paths end with the cookies set
							// there.
							List<Cookie> cookies = LoginService.getInstance().parseCookie(ssoCookie.toString(), null);
							LoginService.getInstance().setCookies(cookies);
							JSONObject user = obj.getJSONObject("user");
							// This path saves the user object from the page under "login_user" and
							// skips the network fetch that the bridge path uses to fill the same
							// key.
							SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "login_user", user.toString());
							afterLogin();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			});
			webView.loadUrl(loginUrl);
		}
		// The content view is set after loading has started; the action bar was already configured
		// by initActionBar.
		setContentView(webView);
	}

	//系统的webview
	private WebView createWebView() {
		// webview登录界面
		WebView webView = new WebView(OauthLoginActivity.this);
		// JavaScript must be on for the page to reach window.myLoginJsCall; the page has to use
		// the name registered on the next line.
		webView.getSettings().setJavaScriptEnabled(true);// 可用JS
		webView.addJavascriptInterface(new JsInterface(), "myLoginJsCall");// 设置需要映射为JS的接口
		webView.setWebChromeClient(new WebChromeClient() {

		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) { // 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
				 // Loading the URL here and returning true keeps every link inside this WebView
				 // instead of handing it to a browser.
				 view.loadUrl(url);  
				 return true;  
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Recorded at page start so closeWindow can check which host the calling page
				// belongs to.
				currentPageUrl = url;
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// 证书校验失败时中止加载
				handler.cancel();
			}
		});
		return webView;
	}

	/**
	 * Compares only the hosts, ignoring case; scheme, port and path do not matter. A null url
	 * makes the URL constructor throw MalformedURLException, so a callback before any page has
	 * started gives false.
	 */
	private boolean isLoginHost(String url) {
		try {
			URL base = new URL(Urls.MI_Login_URL);
			URL page = new URL(url);
			return base.getHost().equalsIgnoreCase(page.getHost());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * The action bar back icon and the hardware back key both go through exitActivity, so they
	 * leave the screen the same way.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(OauthLoginActivity.this);
		// The left icon is wired to backListener, which gives it the same behaviour as the back
		// key.
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("登录", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionView = new SeuActionBarView(OauthLoginActivity.this,null);// 获取view对象

		actionView.init(builder);
		CommonActionBar.getInstance().setActionBar(OauthLoginActivity.this, actionView, getResources().getDrawable(R.drawable.actionbar_bg_my));

	}

	/**
	 * Its annotated method is callable from page JavaScript and runs on the WebView's bridge
	 * thread, not the UI thread, which is why currentPageUrl is volatile.
	 */
	class JsInterface {
		@JavascriptInterface
		/**
		 * js 端代码调用方式：window.myLoginJsCall.closeWindow(result, ssoCookies);
		 */
		public void closeWindow(String result, String ssoCookies) {
			// Both conditions are needed: result "1" from a page whose host matches the login URL.
			// A call from a page on any other host is ignored.
			if ("1".equals(result) && isLoginHost(currentPageUrl)) {
				// 登录成功，获取cookie加到webview中
				CookieManager cookieManager = SeuMobileUtil.getCookieManager();
				// Reads the WebView's cookie string for the login URL, such as "a=1; b=2", and
				// splits it with the ";" separator given to ParameterMap.
				String cookieString = cookieManager.getCookie(Urls.MI_Login_URL);
				ParameterMap dict = new ParameterMap(";");
				dict.parseParameters(cookieString);
				Set<String> cookieNames = dict.getAllNames();
				List<Cookie> cookies = new ArrayList<Cookie>();
				// 取到了cookie,解析
				CookieStore cookieStore = SeuHttpClient.getClient().cookieStore();
				URL baseUrl = null;
				try {
					baseUrl = new URL(Urls.MI_Login_URL);
				} catch (MalformedURLException e1) {
				}
				Iterator<String> cookieNameIt = cookieNames.iterator();
				while (cookieNameIt.hasNext()) {
					String cookieName = cookieNameIt.next();
					String cookieValue = dict.getParameterValue(cookieName);
					// Each cookie is copied into the HTTP client's store with path "/" and the
					// login host as domain, so "a=1; b=2" gives two cookies sent on later requests
					// to that host.
					BasicClientCookie cookie = new BasicClientCookie(cookieName, cookieValue);
					cookie.setPath("/");
					cookie.setDomain(baseUrl.getHost());
					cookieStore.addCookie(cookie);
				}
				try {
					// 保存登录信息
					cookies = LoginService.getInstance().parseCookie(URLDecoder.decode(ssoCookies, "UTF-8"), baseUrl.getHost());
				} catch (UnsupportedEncodingException e) {
				}
				
				// Cookies are stored and auth is enabled before getLoginedUserFromNet, so that
				// request runs with the login state already set.
				LoginService.getInstance().setCookies(cookies);
				LoginService.getInstance().enableAuth();
				//保存完登录信息之后，获取用户数据
				getLoginedUserFromNet();
			}
		}
	}
	
	/**
	 * 从网上获取当前登录用户的详细信息
	 */
	private void getLoginedUserFromNet() {
		// No parameters are sent; the request depends on the cookies stored by closeWindow.
		RequestParams param = new RequestParams();
		SeuHttpClient.getClient().post(Urls.Get_Logined_User_URL, param, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null) {
						// A missing "result" or "reason" key throws JSONException, which is logged
						// below; any non-"1" result is logged with its reason, and the user stays
						// on the login page.
						if (response.getString("result").equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							User user = SeuMobileUtil.parseUser(obj.toString());
							// A user with no device value is rejected with a toast and is not
							// saved; afterLogin is not reached and the activity stays open.
							if(user.getDevice() == null || user.getDevice().isEmpty()){
								SeuLogUtil.error("loginuserError", MessageFormat.format("login header[{0}] \n get user [{1}], userjson[{2}]", Arrays.toString(headers), Arrays.toString(headers), obj
										.toString()));
								Toast.makeText(OauthLoginActivity.this, "获取不到用户的设备号", Toast.LENGTH_SHORT).show();
								return;
							}
							// The user JSON is saved only after the device check passes, under the
							// same key the SeuWebView path writes.
							SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "login_user", obj.toString());
							afterLogin();
						} else {
							SeuLogUtil.error(OauthLoginActivity.class.getName(), response.getString("reason"));
						}

					}
				} catch (JSONException e) {
					SeuLogUtil.error(OauthLoginActivity.class.getName(), "解析json数据失败", e);
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	public void afterLogin(){
		SeuMobileUtil.putLongFromSharedPreferences(getApplicationContext(), new StringBuilder(String.valueOf(SeuMobileUtil.Navigation_Rss_Column_Time)).append(MainActivity.isLogin).toString(), 0l); // 清掉导航栏keyValue
		
		XMPPManager.getInstance().start();
		// userId is read before getMsgVoiceConfig, because that request's callback builds its key
		// from this field.
		userId = SeuMobileUtil.getLoginUserId(this);
		getMsgVoiceConfig();
		saveUserMobile();
		SeuMobileUtil.putLongFromSharedPreferences(getApplicationContext(),new StringBuilder(String.valueOf(SeuMobileUtil.Rss_Main_Column_Time)).append(true).toString(), 0l);
		long lastUserId = SeuMobileUtil.getLongFromSharedPreferences(getApplicationContext(), "Last_Login_User_Id");
		// When the previous login id differs from the current one, the cached newest-apps ids,
		// names and time are blanked so the new user does not see them.
		if (lastUserId != userId) {
			//登录用户改变,清除保存最新常用应用信息
			SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "NEW_APPS_IDS", "");
			SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "NEW_APPS_NAMES", "");
			SeuMobileUtil.putLongFromSharedPreferences(getApplicationContext(), "NEW_APPS_TIME", 0l);
		}	

		MainActivity.isLogin = true;
		
		if (toClazz != null) { // 如果跳转类不为null 跳转到对应类去		
			// The dialog is offered only when the caller was the gesture screen and the same user
			// logged in again; any other case goes straight to toClazz.
			if (isGestureLock && logBeforeUserId == userId) { // 来自手势登录且和登前用一致,提示是否重新设置密码
				AlertDialog dialog = new AlertDialog.Builder(OauthLoginActivity.this).create();
				dialog.setTitle("设置手势密码");
				dialog.setMessage("旧的手势密码已被清楚。是否重新设置？");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "重新设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The gesture-lock flag is forwarded so the registration screen knows it
						// was reached from the gesture path.
						Intent intent = new Intent(OauthLoginActivity.this, LockRegisterActivity.class);
						intent.putExtra("isGestureLock", isGestureLock); // 是否启用
						startActivityForResult(intent, SettingManager.LockRegisterActivity_ForResult);
						finish();
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancel follows the same route as the normal path below: open toClazz,
						// return RESULT_OK and finish.
						Intent intent = new Intent(OauthLoginActivity.this, toClazz);
						startActivity(intent);
						setResult(RESULT_OK);
						finish();
					}
				});
				dialog.show();
				// Returning here stops the direct navigation below from running while the dialog
				// is showing.
				return;
			}
			Intent intent = new Intent(OauthLoginActivity.this, toClazz);
			startActivity(intent);
			setResult(RESULT_OK);
			finish();
		} else {	// 否则解析默认应用获取页面
			String hasDefault = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "Get_Default_App_URL");
			// Null, "" or "0" means no default app setting has been stored, so the default-app
			// install screen opens. For example, a stored "0" leads to DefaultAppInstallActivity.
			if (hasDefault != null && !hasDefault.equals("0") && !hasDefault.equals("")) {
				if(fromOffline){
					//如果是从无网模式中过来，完成后跳转到无网模式之前的主页
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					// showType 2 is set before the start so MainActivity opens in the mode used
					// before offline login.
					MainActivity.showType = 2;
					startActivity(intent);
					finish();
				}else{
					setResult(RESULT_OK);
					finish();
				}
			} else {
				Intent intent = new Intent(OauthLoginActivity.this, DefaultAppInstallActivity.class);
				startActivity(intent);
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	
	private void exitActivity() {
		// Leaving without logging in: callers from the gesture screen or offline mode get
		// MainActivity restarted. Other callers just finish, and since no result is set, they
		// receive RESULT_CANCELED.
		if (isGestureLock || fromOffline) {
			if (fromOffline){
				MainActivity.showType = 2;
			}
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
		}
		finish();
	}
	
	@Override
	public void onBackPressed() {
		exitActivity();
	}
	
	private void getMsgVoiceConfig() {
		RequestParams param = new RequestParams();
		param.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GetEmailWarn_URL, param, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
					if(response != null){
						if(response.getString("result").equals("1")){
							// Stores data.voiceWarn under "msgVoiceConfig_" plus the user id, so
							// user 42 gets "msgVoiceConfig_42"; a missing key throws JSONException
							// and shows a toast.
							String voiceWarn = response.getJSONObject("data").getString("voiceWarn");
							SeuMobileUtil.putStringFromSharedPreferences(
									OauthLoginActivity.this.getApplicationContext(),
									"msgVoiceConfig_" + userId,
									voiceWarn);
						}
					}
				} catch (JSONException e) {
					String info = "解析json数据失败";
					Toast.makeText(OauthLoginActivity.this.getApplicationContext(),
							info, Toast.LENGTH_SHORT).show();
					SeuLogUtil.error(OauthLoginActivity.this.getApplicationContext().getClass().getName(), info);
				}
                super.onSuccess(statusCode, headers, response);
			};
		});
	}
	
	private void saveUserMobile() {
		RequestParams param = new RequestParams();
		param.setNeedLogin(true);
		// Sends the login user id together with the value of getUserSerialNoMd5 as mobileId; the
		// response is not examined beyond the base handler.
		param.put("userId", SeuMobileUtil.getLoginUserId(getApplicationContext()));
		param.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()));
		SeuHttpClient.getClient().post(Urls.Save_User_Mobile_URL, param, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
			};
		});
	}
}
