/*
 * Shared setup for the app-centre tests: setUp clears the operation helper and the cached user,
 * then starts a fresh PortalServer, which each test keeps for its assertions. signIn and waitFor
 * wrap AppRun with the user id and time limit these tests use.
 */
package com.minonix.iportal.app;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.service.LoginService;
import com.minonix.stub.portal.PortalServer;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host the app-centre tests run in: a fresh database and stand-in, the network on wifi and the
 * external storage mounted (as the install path needs), and what signing in leaves behind.
 */
class AppsHost {
	static final long USER_ID = 1;

	static PortalServer setUp() throws Exception {
		AppRun.resetAppOperationUtil();
		AppRun.clearCachedUser();
		return AppRun.freshPortal();
	}

	/**
	 * User 1 signed in: the stored login user, a session of the stand-in in the client's cookies and
	 * the client's sign-in still valid.
	 */
	static void signIn(PortalServer server) throws Exception {
		AppRun.signIn(server, AppRun.USER_1_LOGIN, "apps-test-session", USER_ID);
		LoginService.getInstance().enableAuth();
	}

	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Every app-centre wait uses the same 10000 ms limit.
		return AppRun.waitFor(condition, 10000);
	}

	/** Rows of a stand-in section whose field has that value. */
	static int count(PortalServer server, String section, String field, long value) throws Exception {
		// Counts with optLong, so a row without the field reads as 0 and only matches a value of
		// 0; count(server, "appInstalls", "appId", 12) counts rows whose appId is 12.
		int n = 0;
		JSONArray rows = server.section(section);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (row.optLong(field) == value) {
				n++;
			}
		}
		return n;
	}
}
