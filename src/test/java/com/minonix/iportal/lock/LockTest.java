/*
 * Robolectric tests of the gesture lock screens, run against a PortalServer that LoginHost starts.
 * A lock is stored in shared preferences under gestureLock_ plus the user id, as JSON holding the
 * pattern as a digit string in password and an on/off flag in openClose. The tests write that
 * entry directly or draw patterns with LoginHost.draw, then read the preferences, the started
 * intent, the toasts and the server's sessions. LockLoginActivity checks the pattern,
 * LockRegisterActivity records a pattern drawn twice, and LockSettingActivity switches the lock
 * and opens registration.
 */
package com.minonix.iportal.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.LoginHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.GestureLockView;
import com.minonix.stub.portal.PortalServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Unlock: the right pattern opens the main screen, five wrong ones clear the lock and the
 * session and go to the login screen. A pattern drawn twice is stored (and the refusals).
 * The switch rewrites openClose.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
	private Context ctx;
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Each test signs in for itself when it needs a user, so
		// withoutASignedInUserNothingIsStored can run with none.
		server = LoginHost.setUp();
	}

	@Test
	public void rightPatternOpensTheMainScreen() throws Exception {
		LoginHost.signIn("zhangsan", "123456");
		// The signed-in user is id 1, so the lock is read from gestureLock_1; openClose 1 turns it
		// on.
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "gestureLock_1", "{\"password\":\"0124\",\"openClose\":1}");
		LockLoginActivity screen = Robolectric.buildActivity(LockLoginActivity.class).setup().get();
		// The drawn points are joined in order, so 0, 1, 2, 4 gives 0124 and matches the stored
		// password.
		LoginHost.draw((GestureLockView) screen.findViewById(R.id.loginView), 0, 1, 2, 4);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void fiveWrongPatternsClearTheLockAndGoToLogin() throws Exception {
		LoginHost.signIn("zhangsan", "123456");
		final String session = LoginHost.session();
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "gestureLock_1", "{\"password\":\"0124\",\"openClose\":1}");
		final LockLoginActivity screen = Robolectric.buildActivity(LockLoginActivity.class).setup().get();
		GestureLockView lock = (GestureLockView) screen.findViewById(R.id.loginView);
		// After four misses the tip shows one try left, so the limit is five.
		for (int i = 0; i < 4; i++) {
			LoginHost.draw(lock, 0, 3, 6);
		}
		assertEquals("密码错误，还可以再试1次", ((TextView) screen.findViewById(R.id.lock_log_tip_red)).getText().toString());
		assertFalse(screen.isFinishing());
		LoginHost.draw(lock, 0, 3, 6);

		final Intent[] next = new Intent[1];
		// Going to the login screen happens after a delay, so the started intent is polled for
		// instead of read once.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(screen).getNextStartedActivity();
				return next[0] != null;
			}
		}));
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		// The login screen is told to go on to MainActivity and who was signed in before, user 1.
		assertEquals("com.minonix.iportal.MainActivity", next[0].getStringExtra("toClass"));
		assertTrue(next[0].getBooleanExtra("isGestureLock", false));
		assertEquals(1L, next[0].getLongExtra("logBeforeUserId", 0));
		// The fifth miss clears the lock entry, the local login user and the server session.
		assertEquals("", SeuMobileUtil.getStringFromSharedPreferences(ctx, "gestureLock_1"));
		assertEquals(null, AppRun.loginUserField("userId"));
		assertFalse(server.sessions.containsKey(session));
	}

	@Test
	public void patternDrawnTwiceIsStored() throws Exception {
		LoginHost.signIn("zhangsan", "123456");
		LockRegisterActivity screen = Robolectric.buildActivity(LockRegisterActivity.class).setup().get();
		GestureLockView lock = (GestureLockView) screen.findViewById(R.id.registerview);
		LoginHost.draw(lock, 0, 1, 2, 5);
		// The first valid drawing only asks for confirmation; nothing is stored until the second
		// matches it.
		assertEquals("确认解锁图案", ((TextView) screen.findViewById(R.id.tip)).getText().toString());
		LoginHost.draw(lock, 0, 1, 2, 5);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		JSONObject stored = new JSONObject(SeuMobileUtil.getStringFromSharedPreferences(ctx, "gestureLock_1"));
		// Points 0, 1, 2, 5 are stored as the string 0125, with the lock switched on.
		assertEquals("0125", stored.getString("password"));
		assertEquals(1, stored.getInt("openClose"));
	}

	@Test
	public void shortOrDifferentPatternsAreNotStored() throws Exception {
		LoginHost.signIn("zhangsan", "123456");
		LockRegisterActivity screen = Robolectric.buildActivity(LockRegisterActivity.class).setup().get();
		GestureLockView lock = (GestureLockView) screen.findViewById(R.id.registerview);
		TextView tip = (TextView) screen.findViewById(R.id.tip);
		// Two points are fewer than the three needed, so the tip repeats the prompt and the
		// drawing is not kept.
		LoginHost.draw(lock, 0, 1);
		assertEquals("请绘制解锁图案，至少连接三个点", tip.getText().toString());
		LoginHost.draw(lock, 0, 1, 2, 5);
		// A second drawing that differs from the first is refused, and the lock entry stays empty.
		LoginHost.draw(lock, 0, 4, 8);
		assertEquals("与上一次绘制图案不一致", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals("", SeuMobileUtil.getStringFromSharedPreferences(ctx, "gestureLock_1"));
	}

	@Test
	public void withoutASignedInUserNothingIsStored() throws Exception {
		LockRegisterActivity screen = Robolectric.buildActivity(LockRegisterActivity.class).setup().get();
		GestureLockView lock = (GestureLockView) screen.findViewById(R.id.registerview);
		// Without a user the two matching drawings fail, and nothing is written under
		// gestureLock_0 either.
		LoginHost.draw(lock, 2, 4, 6);
		LoginHost.draw(lock, 2, 4, 6);
		assertEquals("设置失败，请先登录再设置", ShadowToast.getTextOfLatestToast());
		assertEquals("", SeuMobileUtil.getStringFromSharedPreferences(ctx, "gestureLock_0"));
	}

	@Test
	public void switchRewritesOpenClose() throws Exception {
		LoginHost.signIn("zhangsan", "123456");
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "gestureLock_1", "{\"password\":\"0124\",\"openClose\":1}");
		LockSettingActivity screen = Robolectric.buildActivity(LockSettingActivity.class).setup().get();
		ToggleButton toggle = (ToggleButton) screen.findViewById(R.id.slipBtn_lock);
		View change = screen.findViewById(R.id.change_gesture_lock);
		assertTrue(toggle.isChecked());
		assertEquals(View.VISIBLE, change.getVisibility());

		// Switching off rewrites only openClose to 0 and keeps the password; the change-pattern
		// row is hidden.
		toggle.performClick();
		JSONObject stored = new JSONObject(SeuMobileUtil.getStringFromSharedPreferences(ctx, "gestureLock_1"));
		assertEquals(0, stored.getInt("openClose"));
		assertEquals("0124", stored.getString("password"));
		assertEquals(View.GONE, change.getVisibility());

		// Switching on again writes openClose 1, and the change row opens LockRegisterActivity.
		toggle.performClick();
		assertEquals(1, new JSONObject(SeuMobileUtil.getStringFromSharedPreferences(ctx, "gestureLock_1")).getInt("openClose"));
		change.performClick();
		assertEquals(LockRegisterActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
