package com.minonix.iportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.widget.EditText;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.GestureLockView;
import com.minonix.stub.portal.PortalServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host the login tests run in: a fresh database and stand-in, nobody signed in (no stored
 * user, no cookies, no auth), the network on wifi, a phone with a known serial whose MD5 an earlier
 * start fetched, and the default apps already installed (a sign-in just returns).
 */
public class LoginHost {
	public static final String SERIAL = "0860000000000001";

	public static PortalServer setUp() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		PortalServer server = AppRun.freshPortal();
		MainActivity.isKick = false;
		MainActivity.showType = 0;
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "login_user", "");
		SeuHttpClient.getClient().cookieStore().clear();
		CookieManager.getInstance().removeAllCookie();
		LoginService.getInstance().clearAuth();
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(SERIAL.substring(1));
		SeuMobileUtil.setUserSerialNoMd5(ctx, md5(SERIAL));
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "Get_Default_App_URL", "1");
		return server;
	}

	/** Signs in on the login screen as a user does; returns the screen, finished. */
	public static LoginActivity signIn(String account, String password) throws Exception {
		final LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(screen, account, password);
		screen.findViewById(R.id.btn_login).performClick();
		if (!waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		})) {
			throw new AssertionError("sign-in of " + account + " did not finish");
		}
		return screen;
	}

	public static void type(Activity screen, String account, String password) {
		((EditText) screen.findViewById(R.id.username_login)).setText(account);
		((EditText) screen.findViewById(R.id.password_login)).setText(password);
	}

	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return AppRun.waitFor(condition, 15000);
	}

	/** Runs the main looper for that long, so answers already on their way get handled. */
	public static void settle(long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		}, millis + 1000);
	}

	/** A field of the stored login user, null when nobody is stored. */
	public static String loginUserField(String name) throws Exception {
		String json = SeuMobileUtil.getStringFromSharedPreferences(RuntimeEnvironment.getApplication(), "login_user");
		return json.isEmpty() ? null : new JSONObject(json).optString(name);
	}

	/** The session cookie the app's HTTP client holds, or null. */
	public static String session() {
		for (Cookie cookie : SeuHttpClient.getClient().cookieStore().getCookies()) {
			if ("JSESSIONID".equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

	public static boolean called(PortalServer server, String path) {
		synchronized (server.calls) {
			return server.calls.contains(path);
		}
	}

	/** The row of a stand-in section matching all of the given field values, or null. */
	public static JSONObject findRow(PortalServer server, String section, Object... fieldsAndValues) throws Exception {
		JSONArray rows = server.section(section);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			boolean match = true;
			for (int j = 0; j < fieldsAndValues.length; j += 2) {
				match &= String.valueOf(fieldsAndValues[j + 1]).equals(row.optString((String) fieldsAndValues[j]));
			}
			if (match) {
				return row;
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
			form.append(fieldsAndValues[i]).append('=').append(URLEncoder.encode(fieldsAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(PortalServer.BASE + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		conn.getResponseCode();
		return conn;
	}

	public static String body(HttpURLConnection conn) throws Exception {
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Draws a pattern on a gesture lock: a finger down on the first point, through the others, up on the last. */
	public static void draw(GestureLockView view, int... points) {
		shadowOf(Looper.getMainLooper()).idle();
		float size = Math.min(view.getWidth(), view.getHeight());
		if (size <= 0) {
			throw new AssertionError("the gesture lock has no size");
		}
		float cell = size / 3;
		float left = (view.getWidth() - size) / 2;
		float top = (view.getHeight() - size) / 2;
		long start = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			float x = left + cell * (points[i] % 3) + cell / 2;
			float y = top + cell * (points[i] / 3) + cell / 2;
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, action, x, y, 0));
			if (i == points.length - 1) {
				view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	public static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
