/*
 * Drives LoginActivity as another app's sign-in request. request() builds the Intent with token,
 * appName, appBundleId and timestamp. start() sets the calling package before the activity's
 * lifecycle runs, so the screen can compare the caller with appBundleId. setUp stores a MicroApp
 * whose package name matches appBundleId, and the tests then check the result handed back to the
 * caller, the cancel for a different caller, the fallback label and the hand-off to the portal's
 * own login screen.
 */
package com.minonix.iportal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.LoginHost;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Another app asks to sign in with the portal account: it gets the signed-in user's ids, or the login comes first. */
@RunWith(RobolectricTestRunner.class)
public class ExternalLoginTest {
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		LoginHost.setUp();
		MicroApp app = new MicroApp();
		app.setId(21);
		// The stored name differs from the request's appName "Library", so the first test shows
		// that the screen prefers the MicroApp row found by package name.
		app.setName("图书馆");
		app.setPackageName("cn.edu.example.library");
		DBHelper.getInstance(ctx).getMicroAppDao().create(app);
	}

	private Intent request() {
		Intent intent = new Intent();
		intent.setClassName(ctx, LoginActivity.class.getName());
		intent.putExtra("token", "t-1");
		intent.putExtra("appName", "Library");
		intent.putExtra("appBundleId", "cn.edu.example.library");
		intent.putExtra("timestamp", "1765800000");
		return intent;
	}

	/** The screen as the app named by appBundleId (or another caller) starts it for its result. */
	private static LoginActivity start(Intent request, String callingPackage) {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, request);
		// The calling package is set on the unstarted activity, before setup() runs onCreate,
		// because the caller check happens while the screen is being created.
		shadowOf(controller.get()).setCallingPackage(callingPackage);
		return controller.setup().get();
	}

	@Test
	public void signedInUserIdsAreReturned() throws Exception {
		LoginHost.signIn("zhangsan", "123456");
		LoginActivity screen = start(request(), "cn.edu.example.library");
		assertEquals("图书馆", ((TextView) screen.findViewById(R.id.external_login_app_text)).getText().toString());
		TextView button = (TextView) screen.findViewById(R.id.btn_external_login);
		assertEquals("授权登录", button.getText().toString());
		// With a signed-in user the button reads 授权登录, and one click returns the ids and finishes
		// the screen.
		button.performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		// Both uid and uxid come back as "1" for the user LoginHost signed in, and uname carries
		// the display name, not the login name "zhangsan".
		assertEquals("1", result.getStringExtra("iportal.uid"));
		assertEquals("1", result.getStringExtra("iportal.uxid"));
		assertEquals("张三", result.getStringExtra("iportal.uname"));
	}

	@Test
	public void anotherCallerThanTheNamedAppGetsNothing() throws Exception {
		LoginHost.signIn("zhangsan", "123456");
		LoginActivity screen = start(request(), "com.example.other");
		// The screen finishes during setup, with no click, and returns RESULT_CANCELED when the
		// caller is not the package named in appBundleId.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void withoutAnAppNameAnUnknownAppIsShown() throws Exception {
		Intent request = request();
		// With no appName and a package that has no MicroApp row, the label falls back to the
		// fixed unknown-app text.
		request.removeExtra("appName");
		request.putExtra("appBundleId", "cn.edu.example.unknown");
		LoginActivity screen = start(request, "cn.edu.example.unknown");
		assertEquals("未知应用", ((TextView) screen.findViewById(R.id.external_login_app_text)).getText().toString());
	}

	@Test
	public void withoutASignedInUserTheLoginComesFirst() throws Exception {
		LoginActivity screen = start(request(), "cn.edu.example.library");
		TextView button = (TextView) screen.findViewById(R.id.btn_external_login);
		assertEquals("立即登录", button.getText().toString());
		// With nobody signed in, the button reads 立即登录 and a click starts the portal's own
		// LoginActivity.
		button.performClick();
		assertEquals(com.minonix.iportal.LoginActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The request screen stays open behind the login rather than finishing with a result.
		assertEquals(false, screen.isFinishing());
	}
}
