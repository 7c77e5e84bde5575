/*
 * Keeps the login state for the whole program as one shared instance whose only state is authTime,
 * the moment authentication last took effect. doLogin posts the username form asynchronously and
 * tryLoginWithSerial posts the device serial number synchronously; on HTTP 200 both copy the
 * client's cookies into the WebView and then stamp authTime. checkAuth answers at once while
 * authTime is still inside AUTH_VALID_TIME, and otherwise runs tryLoginWithSerial on a pool thread
 * and reports back on the main thread. parseCookie and setCookies bring cookies from a login page
 * into the client store and the WebView, and clearCookie empties both and drops authentication.
 */
package com.minonix.iportal.service;

import android.content.Context;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录和认证状态。
 * 登录成功后统一认证服务器以会话cookie认证用户，cookie存在SeuHttpClient的cookie库（程序退出即失去）并同步给WebView。
 * 认证在enableAuth之后的SettingManager.AUTH_VALID_TIME内视为有效；过期后（程序每次启动时也清除认证），
 * 需要登录的请求发出前先用本机序列号静默登录（serialNoLogin16，本机在账号登录时已绑定到该用户），再决定是否发出。
 * 登录接口的应答：成功为HTTP 200并带会话cookie；失败为401，原因在应答头loginErrCode里
 * （20001用户名或密码错误，20003首次登录需修改信息、可带应答头actionUrl为修改信息的页面，20004已不是在校师生，20005账号已禁用）。
 */
public class LoginService {

	/**
	 * Created lazily by getInstance. The private constructor leaves authTime at 0, so a fresh
	 * process always starts unauthenticated.
	 */
	private static LoginService instance;

	/** 认证生效的时间，0为没有认证 */
	private volatile long authTime = 0;

	/**
	 * Receives the outcome of checkAuth: isValid is true when authentication is in effect
	 * afterwards.
	 */
	public static interface LoginHandler {
		void loginBack(boolean isValid);
	}

	public static synchronized LoginService getInstance() {
		if (instance == null) {
			instance = new LoginService();
		}
		return instance;
	}

	private LoginService() {
	}

	/**
	 * 用户名和密码登录（易班登录时用户名为"yiban"，密码为易班的访问令牌）。
	 * handler收到登录接口的应答；成功（200）时会话cookie已同步给WebView，认证已生效。
	 */
	public void doLogin(String userName, String password, final AsyncHttpResponseHandler handler) {
		Context ctx = SeuMobileUtil.getContext();
		RequestParams params = new RequestParams();
		params.put("username", userName);
		params.put("password", password);
		// The serial number is sent with the password login, and it is the only credential that
		// tryLoginWithSerial later sends.
		params.put("serialNo", SeuMobileUtil.getUserSerialNo(ctx));
		params.put("os", "android");
		params.put("deviceName", SeuMobileUtil.getPhoneModel());
		// The wrapper passes every callback to handler unchanged. Only onSuccess does extra work
		// before it delegates.
		SeuHttpClient.getClient().post(Urls.MI_Login_URL, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				handler.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					// Cookies are copied and authTime is set before handler.onSuccess runs, so the
					// caller already finds the WebView on the same session and isAuthValid true.
					// Any other success status leaves the state untouched.
					syncCookiesToWebView();
					enableAuth();
				}
				handler.onSuccess(statusCode, headers, responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				handler.onFailure(statusCode, headers, responseBody, error);
			}

			@Override
			public void onRetry(int retryNo) {
				handler.onRetry(retryNo);
			}

			@Override
			public void onCancel() {
				handler.onCancel();
			}

			@Override
			public void onFinish() {
				handler.onFinish();
			}
		});
	}

	/**
	 * 认证有效时立即回答true；否则在后台用序列号静默登录，之后在主线程回答登录是否成功。handler可为null（只刷新认证）。
	 */
	public void checkAuth(final LoginHandler handler) {
		// This fast path has no thread switch, so handler is called synchronously on the caller's
		// thread.
		if (isAuthValid()) {
			if (handler != null) {
				handler.loginBack(true);
			}
			return;
		}
		AsyncUtil.execute(new Runnable() {
			@Override
			public void run() {
				// force is false, so if another thread logged in meanwhile, this returns true
				// without sending a second request.
				final boolean isValid = tryLoginWithSerial(false);
				if (handler != null) {
					AsyncUtil.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							handler.loginBack(isValid);
						}
					});
				}
			}
		});
	}

	/**
	 * 用本机序列号登录，更新会话cookie；force为false时认证仍有效就不登录。
	 * 同步发出请求，须在后台线程调用。返回之后认证是否有效。
	 */
	public synchronized boolean tryLoginWithSerial(boolean force) {
		// Because the method is synchronized, concurrent callers queue here. A later caller
		// re-checks after the earlier one finishes and returns without sending when that login
		// succeeded.
		if (!force && isAuthValid()) {
			return true;
		}
		Context ctx = SeuMobileUtil.getContext();
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("serialNo", SeuMobileUtil.getUserSerialNo(ctx)));
		form.add(new BasicNameValuePair("os", "android"));
		form.add(new BasicNameValuePair("deviceName", SeuMobileUtil.getPhoneModel()));
		try {
			HttpPost post = new HttpPost(Urls.Serial_Login);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			// This call blocks on the HttpClient underneath SeuHttpClient, which is why the method
			// must not run on the main thread.
			HttpResponse response = SeuHttpClient.getClient().getHttpClient().execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			// The body is read and discarded so the connection is released before the status is
			// acted on.
			EntityUtils.consume(response.getEntity());
			if (statusCode == 200) {
				syncCookiesToWebView();
				enableAuth();
				return true;
			}
			SeuLogUtil.error(LoginService.class.getName(), "序列号登录失败：" + statusCode);
		} catch (Exception e) {
			SeuLogUtil.error(LoginService.class.getName(), "序列号登录失败", e);
		}
		// Any non-200 status or exception ends here. authTime goes back to 0, so the next
		// checkAuth tries again.
		clearAuth();
		return false;
	}

	private boolean isAuthValid() {
		// authTime 0 is never valid. Otherwise authentication is valid while fewer than
		// AUTH_VALID_TIME milliseconds have passed, so exactly at the limit it already counts as
		// expired.
		return authTime > 0 && System.currentTimeMillis() - authTime < SettingManager.AUTH_VALID_TIME;
	}

	/**
	 * 认证生效（登录成功时）。
	 */
	public void enableAuth() {
		authTime = System.currentTimeMillis();
	}

	/**
	 * 认证失效，下一个需要登录的请求之前先重新登录。
	 */
	public void clearAuth() {
		authTime = 0;
	}

	/**
	 * 解析登录页面交回的cookie：JSON数组[{"name","value","domain","path"}]。
	 * domain不为null时用于每个cookie，否则用各项自己的domain；没有path时为"/"。
	 */
	public List<Cookie> parseCookie(String cookies, String domain) {
		List<Cookie> list = new ArrayList<Cookie>();
		try {
			JSONArray array = new JSONArray(cookies);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// getString throws when name is missing, which ends the loop; cookies parsed
				// before that item are still returned. A missing value becomes an empty string.
				BasicClientCookie cookie = new BasicClientCookie(item.getString("name"), item.optString("value"));
				// A missing domain field gives an empty string, not null.
				cookie.setDomain(domain != null ? domain : item.optString("domain"));
				String path = item.optString("path");
				// optString returns an empty string for a path that is missing or empty, and both
				// become "/".
				cookie.setPath(path.length() > 0 ? path : "/");
				list.add(cookie);
			}
		} catch (JSONException e) {
			SeuLogUtil.error(LoginService.class.getName(), "解析cookie失败：" + cookies, e);
		}
		return list;
	}

	/**
	 * 把cookie存入SeuHttpClient的cookie库，并交给WebView。
	 */
	public void setCookies(List<Cookie> cookies) {
		for (Cookie cookie : cookies) {
			// Cookies are added to the store one by one. The WebView is then synced with the whole
			// store, not only these cookies.
			SeuHttpClient.getClient().cookieStore().addCookie(cookie);
		}
		syncCookiesToWebView();
	}

	/**
	 * 清除所有cookie（SeuHttpClient的和WebView的），认证随之失效。
	 */
	@SuppressWarnings("deprecation")
	public void clearCookie() {
		// Both stores are emptied before authTime is reset, so the next checkAuth starts a
		// serial-number login with no session cookie left.
		SeuHttpClient.getClient().cookieStore().clear();
		SeuMobileUtil.getCookieManager().removeAllCookie();
		clearAuth();
	}

	/**
	 * SeuHttpClient的cookie库里的cookie交给WebView，页面随之以同一会话访问服务器。
	 */
	private void syncCookiesToWebView() {
		CookieManager cookieManager = SeuMobileUtil.getCookieManager();
		// Cookies are accepted explicitly so that setCookie below takes effect even if the WebView
		// had cookies turned off.
		cookieManager.setAcceptCookie(true);
		for (Cookie cookie : SeuHttpClient.getClient().cookieStore().getCookies()) {
			String path = cookie.getPath() == null ? "/" : cookie.getPath();
			cookieManager.setCookie("http://" + cookie.getDomain() + path,
					cookie.getName() + "=" + cookie.getValue() + "; path=" + path);
		}
	}
}
