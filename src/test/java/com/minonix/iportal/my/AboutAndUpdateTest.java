/*
 * Checks the update flow of MyMainActivity and the hidden switches on AboutUsActivity against a
 * fresh PortalServer from MyHost.setUp. setUp resets the stored "sudy_version" flag to "0" and
 * turns log debug off, so each test starts from a known state, and tearDown closes the screens
 * AppRun opened. The update tests change the server's clientUpdate newVersion before opening a
 * screen. Because the check answers asynchronously, they poll with AppRun.waitFor and then read
 * the outcome from the latest alert dialog or toast.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.portal.PortalServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check shows the stand-in's newer version; seven taps on the about screen's title switch debug mode. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndUpdateTest {
	private PortalServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		server = MyHost.setUp();
		ctx = RuntimeEnvironment.getApplication();
		// "0" is the value upToDateSaysSo expects to stay unchanged, while the newer-version test
		// expects the check to turn it into "1".
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "sudy_version", "0");
		SeuLogUtil.setLogDebug(ctx, false);
	}

	@After
	public void tearDown() {
		AppRun.closeScreens();
	}

	@Test
	public void updateCheckShowsTheNewerVersion() throws Exception {
		// A newVersion above the app's current one makes the check report an update; without this
		// line the server answers as in upToDateSaysSo.
		server.data.getJSONObject("clientUpdate").put("newVersion", "1.3.0");
		final MyMainActivity my = AppRun.open(MyMainActivity.class, null);
		MyHost.click(my, R.id.my_updateApp);
		// The dialog appears only after the check returns, so the test polls until the latest
		// dialog exists and is showing before reading its message.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing();
			}
		}));
		String message = String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("发现新版本，版本号：1.3.0，是否更新？", message);
		// A found update is recorded as "1" under "sudy_version", and the "has new" marker on the
		// update row becomes visible.
		assertEquals("1", SeuMobileUtil.getStringFromSharedPreferences(ctx, "sudy_version"));
		assertEquals(View.VISIBLE, MyHost.visibility(my, R.id.my_hasNew_updateApp));
	}

	@Test
	public void upToDateSaysSo() throws Exception {
		final MyMainActivity my = AppRun.open(MyMainActivity.class, null);
		MyHost.click(my, R.id.my_updateApp);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "已是最新版本".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		assertEquals("0", SeuMobileUtil.getStringFromSharedPreferences(ctx, "sudy_version"));
		assertEquals(View.GONE, MyHost.visibility(my, R.id.my_hasNew_updateApp));
	}

	@Test
	public void sevenTapsSwitchDebugMode() throws Exception {
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		// After six taps debug must still be off, which proves it is the seventh tap that switches
		// it.
		for (int i = 0; i < 6; i++) {
			MyHost.clickActionBarCenter(about);
		}
		assertFalse(SeuLogUtil.isLogDebug(ctx));
		MyHost.clickActionBarCenter(about);
		assertTrue(SeuLogUtil.isLogDebug(ctx));
		assertEquals(ctx.getString(R.string.tip_debug_model_opened), ShadowToast.getTextOfLatestToast());
		// The right action-bar text is looked up through the decor view because the action bar
		// lies outside the activity's content view.
		TextView right = (TextView) about.getWindow().getDecorView().findViewById(R.id.right_actionbar_text_base);
		assertEquals("关闭调试", right.getText().toString());

		// Tapping the right action-bar text turns debug off again and shows the closed tip.
		AppRun.clickActionBarRight(about);
		assertFalse(SeuLogUtil.isLogDebug(ctx));
		assertEquals(ctx.getString(R.string.tip_debug_model_closed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hiddenCheckOfTheAboutScreen() throws Exception {
		server.data.getJSONObject("clientUpdate").put("newVersion", "1.3.0");
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		// Seven taps on secret_update_image start the same check; it passes once a dialog shows
		// and the server has recorded a checkUpdate.mo call.
		for (int i = 0; i < 7; i++) {
			MyHost.click(about, R.id.secret_update_image);
		}
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing();
			}
		}));
		assertTrue(AppRun.called(server, "/mobile/checkUpdate.mo"));
	}
}
