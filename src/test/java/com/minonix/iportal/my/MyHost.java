/*
 * Shared helpers for the "my" tests. setUp gets a fresh PortalServer from AppRun and clears the
 * stored login user, so every test starts logged out. signIn then stores a login user built from
 * the server's user row, sets the session and raises MainActivity.isLogin. The other methods wrap
 * view lookups, clicks and reading the last started intent.
 */
package com.minonix.iportal.my;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.portal.PortalServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The host the "my" tests run in: a fresh database and stand-in, the network on wifi, and (when
 * asked) a signed-in user as the login leaves it.
 */
public class MyHost {

	public static PortalServer setUp() throws Exception {
		PortalServer server = AppRun.freshPortal();
		// An empty "login_user" is the logged-out state; MyMainActivityTest's logout test writes
		// the same value to mimic a logout.
		SeuMobileUtil.putStringFromSharedPreferences(RuntimeEnvironment.getApplication(), "login_user", "");
		return server;
	}

	/** The stand-in's user signed in: the stored login user (as loginedUser15 gives it) and a session cookie. */
	public static void signIn(PortalServer server, long userId) throws Exception {
		JSONObject login = AppRun.loginUser(server, userId);
		// The profile fields are copied from the server's user row so the stored login user agrees
		// with it. optInt and optString give 0 or "" when a field is absent, and receiveConfig
		// falls back to "0".
		JSONObject row = server.find("users", userId);
		login.put("identity", row.optInt("identity"));
		login.put("mobilePhone", row.optString("mobilePhone"));
		login.put("telephone", row.optString("telephone"));
		login.put("email", row.optString("email"));
		login.put("receiveConfig", row.optString("receiveConfig", "0"));
		// The session value includes the user id, so sign-ins of different users get different
		// sessions.
		AppRun.signIn(server, login.toString(), "my-test-session-" + userId, userId);
		// isLogin is a static flag, and it is set directly here because no login screen runs in
		// these tests.
		MainActivity.isLogin = true;
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	public static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** Clicks the title of the activity's action bar. */
	public static void clickActionBarCenter(Activity activity) {
		activity.getWindow().getDecorView().findViewById(R.id.center_actionbar_base).performClick();
	}

	/** The component class name of the intent the activity started last, or null. */
	public static String nextStartedClass(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// A null intent, or one without a component, yields null instead of throwing.
		return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
	}
}
