/*
 * Shared setup for the news tests. setUp returns a fresh PortalServer and leaves the app signed
 * out by blanking the stored login_user and clearing the HTTP client's cookies. signIn then signs
 * one of the server's users in. Tests call setUp in @Before and call signIn only where they need a
 * user.
 */
package com.minonix.iportal.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.portal.PortalServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The host the news and publishing tests run in: a fresh database and stand-in, the network on
 * wifi, nobody signed in until signIn.
 */
public class NewsHost {

	public static PortalServer setUp() throws Exception {
		PortalServer server = AppRun.freshPortal();
		SeuMobileUtil.putStringFromSharedPreferences(RuntimeEnvironment.getApplication(), "login_user", "");
		// The client comes from the shared getClient, so its cookies from an earlier test must be
		// dropped here.
		SeuHttpClient.getClient().cookieStore().clear();
		return server;
	}

	/** The stand-in's user signed in: the stored login user and a session cookie. */
	public static void signIn(PortalServer server, long userId) throws Exception {
		JSONObject login = AppRun.loginUser(server, userId);
		// Fields added to the login user's JSON before it is stored.
		login.put("hasPhoto", "0");
		login.put("sex", "1");
		// The session name includes the user id, so each user gets a distinct session.
		AppRun.signIn(server, login.toString(), "news-test-session-" + userId, userId);
		// Screens that read the static MainActivity.isLogin see the user as signed in. setUp does
		// not reset this flag.
		MainActivity.isLogin = true;
	}

	public static Intent nextStarted(Activity activity) {
		// Robolectric removes the intent it returns from its queue, so each call yields the next
		// started activity, or null when there is none.
		return shadowOf(activity).getNextStartedActivity();
	}
}
