/*
 * Prepares a signed-out host for Robolectric login tests and drives the app from outside, as a
 * user would. setUp restarts the portal server through AppRun and resets every place that keeps
 * sign-in state: the static MainActivity flags, the stored user, both cookie stores and
 * LoginService's auth. It must run before signIn, session or any screen is built. signIn types
 * into LoginActivity, clicks login and waits for the screen to finish. session then reads the
 * JSESSIONID the app's HTTP client was given, which tests match against the server's session
 * table. draw turns a list of grid points into touch events on a GestureLockView.
 */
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

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import org.apache.http.cookie.Cookie;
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
		// These are static fields, so they keep their values from earlier tests in the same JVM
		// unless they are reset here.
		MainActivity.isKick = false;
		MainActivity.showType = 0;
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "login_user", "");
		// The app's HTTP client and the WebView keep separate cookie stores, and both are emptied
		// so no earlier session survives.
		SeuHttpClient.getClient().cookieStore().clear();
		CookieManager.getInstance().removeAllCookie();
		LoginService.getInstance().clearAuth();
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is SERIAL without its leading character, while the stored MD5 and the
		// login URL that the tests expect use the full SERIAL.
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
		// A false result from waitFor means the screen never finished, and that is reported with
		// the account's name.
		if (!AppRun.waitFor(new Callable<Boolean>() {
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

	/** The session cookie the app's HTTP client holds, or null. */
	public static String session() {
		// Only the first cookie named JSESSIONID counts, other cookies are skipped, and an empty
		// store gives null.
		for (Cookie cookie : SeuHttpClient.getClient().cookieStore().getCookies()) {
			if ("JSESSIONID".equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

	/** Draws a pattern on a gesture lock: a finger down on the first point, through the others, up on the last. */
	public static void draw(GestureLockView view, int... points) {
		// Running the main looper first lets the view be laid out, which the size check below
		// needs.
		shadowOf(Looper.getMainLooper()).idle();
		float size = Math.min(view.getWidth(), view.getHeight());
		if (size <= 0) {
			throw new AssertionError("the gesture lock has no size");
		}
		// Points are numbered row by row on a 3×3 grid centred in the view. In a 300×400 view,
		// size is 300, cell is 100, left is 0 and top is 50, so point 4 lands at (150, 200).
		float cell = size / 3;
		float left = (view.getWidth() - size) / 2;
		float top = (view.getHeight() - size) / 2;
		long start = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			float x = left + cell * (points[i] % 3) + cell / 2;
			float y = top + cell * (points[i] / 3) + cell / 2;
			// All events share one down time and are 10 ms apart; with no points, no event is sent
			// at all.
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, action, x, y, 0));
			if (i == points.length - 1) {
				view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	public static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			// Masking with 0xff and padding to two digits writes byte -1 as ff and byte 5 as 05,
			// so the digest always gives 32 hex characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
