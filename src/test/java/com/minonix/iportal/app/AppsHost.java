package com.minonix.iportal.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.Upgrader;
import com.minonix.stub.portal.PortalServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host the app-centre tests run in: a fresh database and stand-in, the network on wifi and the
 * external storage mounted (as the install path needs), and what signing in leaves behind.
 */
class AppsHost {
	static final long USER_ID = 1;

	static PortalServer setUp() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		AppRun.resetDbHelper();
		// AppOperationUtil keeps its helper, context and listener in static fields across tests.
		for (String name : new String[] { "dbHelper", "util", "appDao" }) {
			Field f = AppOperationUtil.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		AppOperationUtil.isOpening = false;
		// SeuMobileUtil keeps the parsed login user of an earlier test
		Field user = SeuMobileUtil.class.getDeclaredField("user");
		user.setAccessible(true);
		user.set(null, null);
		PortalServer server = PortalServer.restart();
		Upgrader.init(ctx);
		MainActivity.isLogin = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// the install path asks the network's type by name
		Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
		typeName.setAccessible(true);
		typeName.set(wifi, "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		return server;
	}

	/**
	 * User 1 signed in: the stored login user, a session of the stand-in in the client's cookies and
	 * the client's sign-in still valid.
	 */
	static void signIn(PortalServer server) {
		Context ctx = RuntimeEnvironment.getApplication();
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "login_user",
				"{\"userId\":1,\"username\":\"张三\",\"loginName\":\"zhangsan\",\"uxid\":\"1\",\"hasPhoto\":\"0\",\"sex\":\"1\",\"device\":\"d1\",\"groups\":\"teacher\"}");
		server.sessions.put("apps-test-session", USER_ID);
		BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", "apps-test-session");
		cookie.setDomain("127.0.0.1");
		cookie.setPath("/");
		SeuHttpClient.getClient().cookieStore().addCookie(cookie);
		LoginService.getInstance().enableAuth();
	}

	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return AppRun.waitFor(condition, 10000);
	}

	/** The rows of a list without its header and footer views. */
	static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Rows of a stand-in section whose field has that value. */
	static int count(PortalServer server, String section, String field, long value) throws Exception {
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

	/** Presses the button of the dialog shown last, if any. */
	static boolean confirmLatestDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			return false;
		}
		dialog.getButton(which).performClick();
		return true;
	}

	/** The next activity started from that activity, waiting for it. */
	static Intent nextStarted(Activity from) throws Exception {
		return AppRun.nextStarted(from, 10000);
	}
}
