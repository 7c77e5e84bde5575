/*
 * Tests the login gate inside SeuHttpClient. postNeedingLogin sends a POST marked as needing login
 * and waits until a callback records a status. Each test then checks that status, whether the
 * serialNoLogin16 request was made, and the session the server holds for the client's cookie. One
 * test lowers the static SettingManager.AUTH_VALID_TIME to force a lapse, and tearDown restores
 * it.
 */
package com.minonix.iportal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginHost;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.Urls;
import com.minonix.stub.portal.PortalServer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login gate the jobs rest on: a request that needs login goes out at once while the auth is
 * fresh; after it lapsed (or at a new start of the app) the phone bound by the last sign-in signs
 * in again by its serial; a phone bound to nobody gets the 2001 failure and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {
	private PortalServer server;
	/**
	 * Captured before any test changes it, so tearDown can restore it.
	 */
	private final long validTime = SettingManager.AUTH_VALID_TIME;

	@Before
	public void setUp() throws Exception {
		server = LoginHost.setUp();
	}

	@After
	public void tearDown() {
		// Restores the static value so that a zero set by one test does not expire the auth in
		// later tests.
		SettingManager.AUTH_VALID_TIME = validTime;
	}

	@Test
	public void freshAuthSendsAtOnce() throws Exception {
		LoginHost.signIn("zhangsan", "123456");
		// Cleared after signing in, so any serial login recorded afterwards would come from this
		// request.
		server.calls.clear();
		Answer answer = postNeedingLogin(Urls.GetEmailWarn_URL);
		assertEquals(200, answer.status);
		assertEquals("1", new JSONObject(answer.body).getString("result"));
		assertFalse(AppRun.called(server, "/_ids_mobile/serialNoLogin16"));
	}

	@Test
	public void afterARestartTheBoundPhoneSignsInAgainBySerial() throws Exception {
		LoginHost.signIn("zhangsan", "123456");
		// what a new start of the app has: no cookies in the client, no auth
		SeuHttpClient.getClient().cookieStore().clear();
		LoginService.getInstance().clearAuth();

		Answer answer = postNeedingLogin(Urls.GetEmailWarn_URL);
		assertEquals(200, answer.status);
		assertEquals("1", new JSONObject(answer.body).getString("result"));
		assertTrue(AppRun.called(server, "/_ids_mobile/serialNoLogin16"));
		// The server must map the client's new session cookie to user 1.
		assertEquals(Long.valueOf(1), server.sessions.get(LoginHost.session()));
	}

	@Test
	public void lapsedAuthIsRenewedByTheNullCheckOfTheSplash() throws Exception {
		LoginHost.signIn("zhangsan", "123456");
		// An auth lifetime of zero makes the auth count as lapsed at once.
		SettingManager.AUTH_VALID_TIME = 0;
		server.calls.clear();
		// checkAuth is called with null. The renewal is asynchronous, so the test waits for the
		// serial request.
		LoginService.getInstance().checkAuth(null);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppRun.called(server, "/_ids_mobile/serialNoLogin16");
			}
		}));
		assertNotNull(LoginHost.session());
	}

	@Test
	public void aPhoneBoundToNobodyGets2001AndNothingIsSent() throws Exception {
		// No sign-in has happened, so the phone is bound to nobody.
		Answer answer = postNeedingLogin(Urls.GetEmailWarn_URL);
		// Status 2001 reaches onFailure. The email-warning request itself is never sent.
		assertEquals(2001, answer.status);
		assertTrue(AppRun.called(server, "/_ids_mobile/serialNoLogin16"));
		assertFalse(AppRun.called(server, "/mobile/getEmailWarn.mo"));
		assertNull(LoginHost.session());
	}

	/**
	 * A status of -1 means no answer yet, and postNeedingLogin waits until a callback changes it.
	 */
	static class Answer {
		int status = -1;
		String body;
	}

	private static Answer postNeedingLogin(String url) throws Exception {
		final Answer answer = new Answer();
		RequestParams params = new RequestParams();
		// Marks the request as needing login, so it passes through the gate under test.
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				// The body is set before the status, because the waiting check reads only the
				// status.
				answer.body = new String(body, StandardCharsets.UTF_8);
				answer.status = statusCode;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				// On failure only the status is kept, and the body stays null.
				answer.status = statusCode;
			}
		});
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answer.status != -1;
			}
		}));
		return answer;
	}
}
