/*
 * Tests OauthLoginActivity's web sign-in against the portal server that LoginHost prepares, with
 * loginType set to OAuth. Each test posts the login form straight to the server, stores the
 * answer's cookie in the WebView's CookieManager, and calls the activity's JavaScript bridge with
 * the cookies the answer's script holds. Before that call, onPageStarted records which page the
 * WebView is on. The first test reports the login URL and expects a finished screen, a signed-in
 * user 2 and a device row for the hashed serial. The second reports a page of another host and
 * expects no sign-in request at all.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.stub.portal.PortalServer;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Web login (loginType OAuth): the login page's answer hands its session cookies to
 * myLoginJsCall.closeWindow, which signs the app in; a page of another host can't.
 */
@RunWith(RobolectricTestRunner.class)
public class OauthLoginActivityTest {
	private Context ctx;
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = LoginHost.setUp();
		// Set after LoginHost.setUp, so the screens built below take the OAuth route.
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "loginType", "OAuth");
	}

	@Test
	public void closeWindowWithThePagesCookiesSignsIn() throws Exception {
		final OauthLoginActivity screen = Robolectric.buildActivity(OauthLoginActivity.class).setup().get();
		// The activity's WebView is the first child of its content view; its shadow exposes the
		// last URL, the client and the JS interfaces.
		WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		String loginUrl = shadowOf(web).getLastLoadedUrl();
		// The URL string is also the assertion message, so a failure shows what was loaded.
		assertTrue(loginUrl, loginUrl.startsWith(Urls.MI_Login_URL + "?serialNo=" + LoginHost.SERIAL + "&os=android"));

		// the page as the web view shows it: its form signs in, the answer keeps the session cookie
		// in the web view and its script calls closeWindow with the cookies
		shadowOf(web).getWebViewClient().onPageStarted(web, loginUrl, null);
		String cookies = signInOnThePage("lisi", "654321");
		OauthLoginActivity.JsInterface bridge = (OauthLoginActivity.JsInterface) shadowOf(web).getJavascriptInterface("myLoginJsCall");
		// The cookie string is URL-encoded before it is handed to the bridge.
		bridge.closeWindow("1", URLEncoder.encode(cookies, "UTF-8"));

		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		}));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("2", AppRun.loginUserField("userId"));
		assertTrue(MainActivity.isLogin);
		// The JSESSIONID the app's client now holds must be a session that the server maps to user
		// 2.
		assertEquals(Long.valueOf(2), server.sessions.get(LoginHost.session()));
		assertNotNull(AppRun.findRow(server, "userDevices", "serialNo", LoginHost.md5(LoginHost.SERIAL), "userId", 2));
	}

	@Test
	public void aPageOfAnotherHostCannotSignIn() throws Exception {
		OauthLoginActivity screen = Robolectric.buildActivity(OauthLoginActivity.class).setup().get();
		WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		String cookies = signInOnThePage("lisi", "654321");
		// Here the page start comes after the sign-in, so the foreign URL is the one on record
		// when closeWindow runs.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://pages.example/steal.html", null);
		((OauthLoginActivity.JsInterface) shadowOf(web).getJavascriptInterface("myLoginJsCall"))
				.closeWindow("1", URLEncoder.encode(cookies, "UTF-8"));
		// Gives the app time to act; the checks then show no call to loginedUser15, no finish and
		// no stored user.
		AppRun.settle(500);
		assertFalse(AppRun.called(server, "/_ids_mobile/loginedUser15"));
		assertFalse(screen.isFinishing());
		assertEquals(null, AppRun.loginUserField("userId"));
	}

	/** Posts the login page's form; the web view keeps the answer's cookie; returns the cookies its script hands on. */
	private String signInOnThePage(String account, String password) throws Exception {
		HttpURLConnection answer = AppRun.post("/_ids_mobile/login16", "from", "page", "serialNo", LoginHost.SERIAL,
				"os", "android", "deviceName", "Robolectric", "username", account, "password", password);
		String setCookie = answer.getHeaderField("Set-Cookie");
		assertNotNull(setCookie);
		CookieManager.getInstance().setCookie(Urls.MI_Login_URL, setCookie);
		// The group is greedy and stops at the line's last semicolon, because a dot does not match
		// a line break.
		Matcher m = Pattern.compile("var cookies = (.*);").matcher(AppRun.body(answer));
		assertTrue(m.find());
		return m.group(1);
	}
}
