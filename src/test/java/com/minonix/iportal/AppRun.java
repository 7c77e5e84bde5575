/*
 * Static helpers for Robolectric tests. waitFor pumps the main looper in real time, and most other
 * waits build on it. freshPortal and signIn set up the database, portal server and login a test
 * needs, and the reset methods clear static fields an earlier test left behind. open records each
 * screen so closeScreens can destroy it afterwards. post, body, called and findRow talk to or
 * inspect the portal server directly.
 */
package com.minonix.iportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.app.AppDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.Upgrader;
import com.minonix.stub.portal.PortalServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests and the start command share: waiting on the main looper, reading started screens,
 * a fresh database and stand-in, the process-wide state of an earlier test cleared.
 */
public class AppRun {
	/** The stored login user 1 (张三, a teacher) as tests that read no stand-in row sign him in. */
	public static final String USER_1_LOGIN = "{\"userId\":1,\"username\":\"张三\",\"loginName\":\"zhangsan\",\"uxid\":\"1\","
			+ "\"hasPhoto\":\"0\",\"sex\":\"1\",\"device\":\"d1\",\"groups\":\"teacher\"}";

	/**
	 * Runs the main looper until the condition holds, at most that long. Its clock goes on with
	 * the real time, so the app's timers race its requests as on a device.
	 */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long last = System.currentTimeMillis();
		long end = last + millis;
		while (true) {
			long now = System.currentTimeMillis();
			// Each round advances the looper by the real time since the last round, so a task
			// posted with a delay runs once that much wall-clock time has passed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			// The condition is checked after idling and before the deadline test, so it gets one
			// last look even once the time is up.
			if (condition.call()) {
				return true;
			}
			if (now > end) {
				return false;
			}
			// Short sleeps let background threads and the real clock move on between rounds.
			Thread.sleep(20);
		}
	}

	/** Runs the main looper until the condition holds, at most 15 seconds (the bound most screens' tests wait). */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return waitFor(condition, 15000);
	}

	/** The next activity the given activity started, waiting for it at most 10 seconds. */
	public static Intent nextStarted(Activity from) throws Exception {
		return nextStarted(from, 10000);
	}

	/** The next activity the given activity (or the application) started, waiting for it at most that long. */
	public static Intent nextStarted(final Activity from, long millis) throws Exception {
		// A one-element array because the anonymous callable can only capture final locals; it
		// stays null if nothing started within the time.
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// With a null activity, the application's started activities are read instead.
				found[0] = from != null ? shadowOf(from).getNextStartedActivity()
						: shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return found[0] != null;
			}
		}, millis);
		return found[0];
	}

	/**
	 * The device the app expects: external storage mounted and Wi-Fi connected, with the type name
	 * a device reports (Robolectric's network info has none, and the install path asks it).
	 */
	public static void deviceOnWifi() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is set through reflection on the private field mTypeName, because the
		// shadow factory takes no name.
		Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
		typeName.setAccessible(true);
		typeName.set(wifi, "WIFI");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** Deletes a file or a directory tree. */
	public static void delete(File f) {
		// Children go first because File.delete fails on a non-empty directory; listFiles gives
		// null for a plain file, which ends the recursion.
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	/** DBHelper is a process-wide singleton; each test starts with a new application and database. */
	public static void resetDbHelper() throws Exception {
		Field helperField = DBHelper.class.getDeclaredField("dbHelper");
		helperField.setAccessible(true);
		Field counterField = DBHelper.class.getDeclaredField("usageCounter");
		counterField.setAccessible(true);
		DBHelper helper = (DBHelper) helperField.get(null);
		((AtomicInteger) counterField.get(null)).set(1);
		if (helper != null) {
			helper.close();
		}
		helperField.set(null, null);
		((AtomicInteger) counterField.get(null)).set(0);
	}

	/**
	 * The host most tests start in: a fresh database, portal stand-in and upgrader, nobody marked
	 * signed in, the device on Wi-Fi.
	 */
	public static PortalServer freshPortal() throws Exception {
		resetDbHelper();
		PortalServer server = PortalServer.restart();
		// Runs after the helper reset and server restart, against the current Robolectric
		// application.
		Upgrader.init(RuntimeEnvironment.getApplication());
		// isLogin is a static flag that would otherwise carry over from an earlier test.
		MainActivity.isLogin = false;
		deviceOnWifi();
		return server;
	}

	/** Sets a static field, private or not. */
	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on that exact class, not inherited ones.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** SeuMobileUtil caches the parsed login user process-wide. */
	public static void clearCachedUser() throws Exception {
		setStatic(SeuMobileUtil.class, "user", null);
	}

	/** AppOperationUtil keeps its helper, context and listener in static fields across tests. */
	public static void resetAppOperationUtil() throws Exception {
		for (String name : new String[] { "dbHelper", "util", "appDao" }) {
			setStatic(AppOperationUtil.class, name, null);
		}
		AppOperationUtil.isOpening = false;
	}

	/** The stored login user the login leaves for the stand-in's user (device "d<id>"). */
	public static JSONObject loginUser(PortalServer server, long userId) throws Exception {
		JSONObject row = server.find("users", userId);
		JSONObject login = new JSONObject();
		login.put("userId", userId);
		login.put("username", row.getString("name"));
		login.put("loginName", row.getString("account"));
		login.put("uxid", String.valueOf(userId));
		// hasPhoto and sex default to "0" and "1" when the row lacks them; unlike USER_1_LOGIN, no
		// groups field is set.
		login.put("hasPhoto", row.optString("hasPhoto", "0"));
		login.put("sex", row.optString("sex", "1"));
		login.put("device", "d" + userId);
		return login;
	}

	/**
	 * The user signed in as the login leaves it: the stored login user (parsed afresh) and a session of
	 * the stand-in as the only cookie of the app's HTTP client.
	 */
	public static void signIn(PortalServer server, String loginUser, String session, long userId) throws Exception {
		SeuMobileUtil.putStringFromSharedPreferences(RuntimeEnvironment.getApplication(), "login_user", loginUser);
		// Cleared after storing, so the next read parses the new JSON instead of returning the
		// cached user.
		clearCachedUser();
		server.sessions.put(session, userId);
		// Emptying the store first makes this session cookie the only one the client sends.
		SeuHttpClient.getClient().cookieStore().clear();
		BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", session);
		cookie.setDomain("127.0.0.1");
		cookie.setPath("/");
		SeuHttpClient.getClient().cookieStore().addCookie(cookie);
	}

	/** Whether the stand-in was asked for the path. */
	public static boolean called(PortalServer server, String path) {
		synchronized (server.calls) {
			return server.calls.contains(path);
		}
	}

	/** The row of a stand-in section matching all of the given field values, or null. */
	public static JSONObject findRow(PortalServer server, String section, Object... fieldsAndValues) throws Exception {
		// the stand-in changes its data while it holds itself
		synchronized (server) {
			JSONArray rows = server.section(section);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				boolean match = true;
				// Arguments come in name, value pairs. Values are compared as strings, so 1
				// matches "1", and optString turns a missing field into an empty string. With no
				// pairs, the first row matches.
				for (int j = 0; j < fieldsAndValues.length; j += 2) {
					match &= String.valueOf(fieldsAndValues[j + 1]).equals(row.optString((String) fieldsAndValues[j]));
				}
				if (match) {
					return row;
				}
			}
		}
		return null;
	}

	/** What a page's form or script sends to the stand-in: a POST of the fields; the connection is left open for reading. */
	public static HttpURLConnection post(String path, String... fieldsAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			if (form.length() > 0) {
				form.append('&');
			}
			// Only values are URL-encoded and names go in as given, so ("q", "a b") becomes q=a+b.
			form.append(fieldsAndValues[i]).append('=').append(URLEncoder.encode(fieldsAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(PortalServer.BASE + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		// Reading the status code sends the request and waits for the answer before returning.
		conn.getResponseCode();
		return conn;
	}

	/** The body of an answer, an error's too. */
	public static String body(HttpURLConnection conn) throws Exception {
		// Codes from 400 up are read from the error stream, since getInputStream throws for them.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies in 4 KB chunks until read returns 0 or -1.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** A conversation row of the user (e.g. "u:1"); older the higher its id. */
	public static Conversation conversation(long id, String userId, String target, String name, String content, int unread) {
		Conversation c = new Conversation();
		c.setId(id);
		c.setUserId(userId);
		c.setTargetId(target);
		c.setTargetName(name);
		c.setMsgContent(content);
		// Timestamps are id seconds before now, so id 1 is one second old and id 5 is five seconds
		// old.
		c.setMsgTimeStamp(System.currentTimeMillis() - id * 1000);
		c.setTimeStamp(System.currentTimeMillis() - id * 1000);
		c.setUnReadCount(unread);
		return c;
	}

	/** The screens tests opened through open(), closed by closeScreens() after each test. */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** A screen set up as Android starts it; closeScreens() closes it, so none stays on the event bus. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup drives the activity through create, start, post-create, resume and making it
		// visible.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	public static void closeScreens() {
		for (ActivityController<?> controller : opened) {
			// Each screen is paused, stopped and destroyed in the order Android uses. The list is
			// then emptied, so a second call closes nothing again.
			controller.pause().stop().destroy();
		}
		opened.clear();
	}

	/** Runs the main looper for that long, so answers already on their way get handled. */
	public static void settle(long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		// The wait succeeds once real time passes end, and its own limit is a second longer so it
		// never gives up first; settle(500) runs half a second of looper time.
		waitFor(() -> System.currentTimeMillis() > end, millis + 1000);
	}

	/** A field of the stored login user, null when nobody is stored. */
	public static String loginUserField(String name) throws Exception {
		String json = SeuMobileUtil.getStringFromSharedPreferences(RuntimeEnvironment.getApplication(), "login_user");
		// An empty stored string means nobody is stored; a field missing from the JSON comes back
		// from optString as an empty string.
		return json.isEmpty() ? null : new JSONObject(json).optString(name);
	}

	/** The rows of a list without its header and footer views. */
	public static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// A ListView with header or footer views wraps its adapter in HeaderViewListAdapter;
		// unwrapping gives positions that count data rows only.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Taps a row of a list (or tab of a horizontal list) at its adapter position. */
	public static void clickRow(AdapterView<?> list, int position) {
		// A fresh row view is built from the adapter instead of taken from the screen, so this
		// works before the list is laid out. getAdapter returns any wrapping adapter, so positions
		// include header views.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	public static String text(Activity activity, int id) {
		// Throws if the id is missing or its view is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the right button of the activity's action bar. */
	public static void clickActionBarRight(Activity activity) {
		activity.getWindow().getDecorView().findViewById(R.id.right_actionbar_base).performClick();
	}

	/** Installs the app as a user does: its details screen, then 安装, until it offers 打开. */
	public static boolean installFromDetails(long appId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class);
		intent.putExtra(AppDetailActivity.AppId, appId);
		// Built directly rather than through open, so closeScreens does not close this screen.
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
		final TextView operate = (TextView) detail.findViewById(R.id.app_detail_operate);
		// Waits up to 10 seconds for the button to appear, then, after the tap, up to 10 more for
		// its text to read 打开.
		if (!waitFor(() -> operate.getVisibility() == View.VISIBLE, 10000)) {
			return false;
		}
		operate.performClick();
		return waitFor(() -> "打开".equals(operate.getText().toString()), 10000);
	}

	/** Presses the button of the dialog shown last, if it is showing. */
	public static boolean confirmLatestDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			return false;
		}
		// which is one of the dialog's button constants, such as DialogInterface.BUTTON_POSITIVE.
		dialog.getButton(which).performClick();
		// the dialog hands the press to its listener through the main looper
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}
}
