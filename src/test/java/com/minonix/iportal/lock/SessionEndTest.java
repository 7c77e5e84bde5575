/*
 * Drives the two ways a signed-in session ends, against the PortalServer returned by
 * LoginHost.setUp, and checks both the app's local state and the server's tables afterwards. Each
 * test first signs in through LoginHost and keeps the session id, so it can later check that the
 * server's sessions map no longer holds it. The first test presses the anonymous-visit button on
 * LockLoginActivity. The second runs the forceOffline command through CommandFactory, follows
 * ForceOfflineActivity's re-login into LoginActivity, and signs in again.
 */
package com.minonix.iportal.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.LoginHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.broadcast.CommandFactory;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.portal.PortalServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Log-out ("anonymous visit" on the lock screen): the user, the user tables and the cookies
 * are cleared and the phone is unbound at the stand-in. The forced-offline command shows the
 * notice; its re-login clears the session and leads to a new sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {
	private Context ctx;
	private PortalServer server;
	/**
	 * MD5 of LoginHost.SERIAL, the key under which the server stores this phone in both the
	 * userMobiles and userDevices tables.
	 */
	private String serialMd5;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = LoginHost.setUp();
		serialMd5 = LoginHost.md5(LoginHost.SERIAL);
	}

	@Test
	public void logoutClearsTheUserTablesAndCookiesAndUnbindsThePhone() throws Exception {
		LoginHost.signIn("zhangsan", "123456");
		final String session = LoginHost.session();
		// Waiting for the userMobiles row before logging out means its absence afterwards shows it
		// was removed, not that it was never written.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return AppRun.findRow(server, "userMobiles", "mobileId", serialMd5) != null;
			}
		}));
		// A second row in the local user table, so the count of zero checked after log-out shows
		// the whole table was emptied and not only the signed-in user.
		User contact = new User();
		contact.setId(2);
		contact.setUserName("李四");
		contact.setIconUrl("http://127.0.0.1/head/2.png");
		DBHelper.getInstance(ctx).getUserDao().create(contact);

		final LockLoginActivity screen = Robolectric.buildActivity(LockLoginActivity.class).setup().get();
		screen.findViewById(R.id.anony_visit).performClick();
		// A one-element array lets the anonymous Callable hand back the started Intent, because an
		// inner class can only capture effectively final locals.
		final Intent[] next = new Intent[1];
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(screen).getNextStartedActivity();
				return next[0] != null;
			}
		}));
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertNull(AppRun.loginUserField("userId"));
		assertFalse(MainActivity.isLogin);
		// Last_Login_User_Id still holds 1 after log-out, so log-out clears the user and its
		// tables but keeps this preference.
		assertEquals(1L, (long) SeuMobileUtil.getLongFromSharedPreferences(ctx, "Last_Login_User_Id"));
		assertEquals(0, DBHelper.getInstance(ctx).getUserDao().countOf());
		assertNull(LoginHost.session());
		// the stand-in: no push binding, no device row, no session left
		assertNull(AppRun.findRow(server, "userMobiles", "mobileId", serialMd5));
		assertNull(AppRun.findRow(server, "userDevices", "serialNo", serialMd5));
		assertFalse(server.sessions.containsKey(session));
	}

	@Test
	public void forcedOfflineNoticeAndItsReLogin() throws Exception {
		LoginHost.signIn("zhangsan", "123456");
		final String session = LoginHost.session();
		// The date and device parameters are the ones ForceOfflineActivity places into its notice
		// text, as the text assertion below shows.
		Command command = new Command();
		command.setMethod("forceOffline");
		command.getParams().put("date", "12月16日 10:05");
		command.getParams().put("device", "HUAWEI P40");
		CommandFactory.getInstance().getCommandExecutor(command).execute(command);
		// The executor starts the notice from the application context, so the started Intent is
		// read from the application's shadow rather than from an activity's.
		Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ForceOfflineActivity.class.getName(), notice.getComponent().getClassName());
		// isKick is static state on MainActivity, and the final re-login checks that signing in
		// again sets it back to false.
		assertTrue(MainActivity.isKick);

		final ForceOfflineActivity screen = Robolectric.buildActivity(ForceOfflineActivity.class, notice).setup().get();
		assertEquals("您的账号于12月16日 10:05在另一台HUAWEI P40手机登录。",
				((TextView) screen.findViewById(R.id.force_offline_tip_view)).getText().toString());
		// Back is swallowed on this screen: the activity does not finish, so the only way on is
		// the re-login button.
		screen.onBackPressed();
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.relogin_view).performClick();
		// Clicking re-login hides offline_layout at once, before the next activity has been
		// started.
		assertEquals(View.GONE, screen.findViewById(R.id.offline_layout).getVisibility());
		final Intent[] next = new Intent[1];
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(screen).getNextStartedActivity();
				return next[0] != null;
			}
		}));
		assertTrue(screen.isFinishing());
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		// The same Intent is handed to LoginActivity below, so that screen starts with fromOffline
		// set, as it would after the notice.
		assertTrue(next[0].getBooleanExtra("fromOffline", false));
		assertNull(AppRun.loginUserField("userId"));
		assertNull(LoginHost.session());
		assertFalse(server.sessions.containsKey(session));

		// signing in again from there returns to the main screen as it was
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next[0]).setup().get();
		LoginHost.type(login, "zhangsan", "123456");
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return login.isFinishing();
			}
		}));
		assertFalse(MainActivity.isKick);
		assertEquals(2, MainActivity.showType);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The second sign-in's session is known to the server, while the first one was removed
		// above.
		assertNotNull(server.sessions.get(LoginHost.session()));
	}
}
