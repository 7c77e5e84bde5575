/*
 * Tests WelcomeActivity's start path against a freshly restarted portal server. setUp resets the
 * database helper and the server and removes crash reports and any downloaded update package, and
 * tearDown removes them again, so every test begins from a first start with nothing stored.
 * Routing tests seed preference keys and read the next started activity. Update tests change the
 * server's clientUpdate data, wait for the dialog through offeredUpdate and press its second
 * button. Crash tests either make a real uncaught exception write a report or place an empty one,
 * then check the server's errorLogs and whether the file was removed.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.lock.LockLoginActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.stub.portal.PortalServer;
import com.minonix.stub.portal.StartEndpoints;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The splash routes by the stored state, the update offered by the stand-in is downloaded,
 * Crash reports are uploaded at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/**
	 * A plain java.io.File, so it names that path on the machine running the JVM.
	 */
	private static final File CRASH_DIR = new File("/sdcard/crash");
	/** The update package, downloaded into the app's own folder. */
	private File apk;

	private Context ctx;
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Resolved in setUp, once the application context exists, because the files folder comes
		// from that context.
		apk = new File(ctx.getFilesDir(), "apkseu_mobile.apk");
		AppRun.resetDbHelper();
		server = PortalServer.restart();
		AppRun.delete(CRASH_DIR);
		apk.delete();
	}

	@After
	public void tearDown() throws Exception {
		AppRun.delete(CRASH_DIR);
		apk.delete();
		AppRun.resetDbHelper();
	}

	@Test
	public void firstStartShowsTheGuide() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		Intent next = AppRun.nextStarted(welcome, 8000);

		assertNotNull(next);
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		// The update check is requested even on a first start that ends at the guide.
		assertTrue(server.calls.contains("/mobile/checkUpdate16.mo"));
	}

	@Test
	public void guideSeenGoesToMainActivity() throws Exception {
		// With this key set to "1" the guide counts as seen, so the splash goes to MainActivity
		// instead.
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "noNeedGuide1.2.9", "1");

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		Intent next = AppRun.nextStarted(welcome, 8000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void gestureLockOnGoesToTheLockScreen() throws Exception {
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "noNeedGuide1.2.9", "1");
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "login_user",
				"{\"userId\":1,\"username\":\"张三\",\"loginName\":\"zhangsan\",\"uxid\":\"1\",\"hasPhoto\":\"0\",\"sex\":\"1\",\"device\":\"d1\"}");
		// The lock setting is stored under gestureLock_1 for the stored user, whose userId is 1,
		// with openClose set to 1.
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "gestureLock_1", "{\"password\":\"0124\",\"openClose\":1}");

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		Intent next = AppRun.nextStarted(welcome, 8000);
		assertEquals(LockLoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void processStartPointsTheAppAtTheStandIns() throws Exception {
		// what SeuMobileAppliaction did before this test's stand-in ran, done again against it
		com.minonix.iportal.util.InitConfigUtil.init(ctx);
		assertTrue(Urls.CheckForUpdate_App_URL.startsWith(PortalServer.BASE + "/mobile/"));
		assertTrue(Urls.MI_Login_URL.startsWith(PortalServer.BASE + "/_ids_mobile/"));
		assertEquals("127.0.0.1", Urls.XMPP_IP);
		assertEquals(15222, Urls.XMPP_PORT);
		// without a stored UCP address the UCP endpoints follow the configured mi_host, not the old one
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "ucp_server_url", "");
		Urls.UCP_SERVER_URL = "http://old-ucp.example";
		// Urls.init recomputes the derived URLs from the current settings, so RemoteContactSearch
		// must move back under BASE.
		Urls.init();
		assertTrue(Urls.RemoteContactSearch.startsWith(PortalServer.BASE + "/_ids_mobile/"));

		// The config is fetched in the background; waiting for loginType to read "normal" gives it
		// up to 5000 ms before the other keys are checked.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "normal".equals(SeuMobileUtil.getStringFromSharedPreferences(ctx, "loginType"));
			}
		}, 5000));
		assertEquals("list", SeuMobileUtil.getStringFromSharedPreferences(ctx, "appTopDisplayType"));
		assertEquals(",1,2,3,", SeuMobileUtil.getStringFromSharedPreferences(ctx, "snsConfig"));
		assertEquals("2", SeuMobileUtil.getStringFromSharedPreferences(ctx, "indexAppRows"));
	}

	@Test
	public void newerVersionIsOfferedAndItsPackageDownloaded() throws Exception {
		// Only the offered version changes; sameVersionIsNotOffered leaves clientUpdate as the
		// server starts with it and sees no dialog.
		server.data.getJSONObject("clientUpdate").put("newVersion", "1.3.0");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		Dialog dialog = offeredUpdate();
		TextView content = (TextView) dialog.findViewById(R.id.dialog_content);
		assertTrue(content.getText().toString().startsWith("最新版本：1.3.0"));
		// sudy_version is "1" once a newer version is offered, and "0" in sameVersionIsNotOffered.
		assertEquals("1", SeuMobileUtil.getStringFromSharedPreferences(ctx, "sudy_version"));

		// The second dialog button starts the download.
		dialog.findViewById(R.id.dialog_but2).performClick();

		// The install intent comes up to 10000 ms later, after the download, and opens the package
		// by its APK MIME type.
		Intent install = AppRun.nextStarted(welcome, 10000);
		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] served = StartEndpoints.updatePackage("iportal-1.3.0.apk");
		// The downloaded file must match, byte for byte, what the server serves for
		// iportal-1.3.0.apk.
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void failedDownloadStillLeavesTheSplash() throws Exception {
		// The download of missing.apk is the one this test expects to fail.
		server.data.getJSONObject("clientUpdate").put("newVersion", "1.3.0").put("file", "missing.apk");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		offeredUpdate().findViewById(R.id.dialog_but2).performClick();

		Intent next = AppRun.nextStarted(welcome, 10000);
		assertNotNull(next);
		// With no guide flag stored, the splash still moves on to GuideActivity after the failure.
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
	}

	/** The update dialog, once the splash shows it. */
	private static Dialog offeredUpdate() throws Exception {
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polls ShadowDialog's latest dialog, which stays null until one has been shown,
				// for up to 8000 ms.
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 8000));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void sameVersionIsNotOffered() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();

		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A CheckForUpdateTime20.3 value above zero marks that the update check ran, so
				// the missing dialog is checked only after that.
				return SeuMobileUtil.getLongFromSharedPreferences(ctx, "CheckForUpdateTime20.3") > 0;
			}
		}, 8000));
		assertEquals("0", SeuMobileUtil.getStringFromSharedPreferences(ctx, "sudy_version"));
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void crashReportIsUploadedAtTheNextStartAndDeleted() throws Exception {
		Thread crashing = new Thread(new Runnable() {
			@Override
			public void run() {
				// An uncaught exception on its own thread goes to the default uncaught-exception
				// handler; the assertion below expects exactly one report from it in CRASH_DIR.
				throw new IllegalStateException("boom-crash-report");
			}
		});
		crashing.start();
		// join waits for the thread, so the report is written before the directory is listed.
		crashing.join();
		File[] reports = CRASH_DIR.listFiles();
		assertEquals(1, reports.length);

		// A new start of the splash is the next start, and it uploads the report.
		Robolectric.buildActivity(WelcomeActivity.class).setup();

		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The report's deletion marks the upload, and the stored remark must carry the
				// exception's message.
				return !reports[0].exists();
			}
		}, 8000));
		JSONArray logs = server.data.getJSONArray("errorLogs");
		assertEquals(1, logs.length());
		assertTrue(logs.getJSONObject(0).getString("remark").contains("boom-crash-report"));
	}

	@Test
	public void refusedCrashReportIsKept() throws Exception {
		CRASH_DIR.mkdirs();
		// A zero-byte report; the test expects the server to store nothing for it and the file to
		// stay.
		File empty = new File(CRASH_DIR, "crash-empty.log");
		Files.write(empty.toPath(), new byte[0]);

		Robolectric.buildActivity(WelcomeActivity.class).setup();

		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.calls.contains("/mobile/saveErrorLog.mo");
			}
		}, 8000));
		// A condition that is never true makes waitFor run for the full 500 ms, giving a late
		// deletion time to happen before the checks.
		AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, 500);
		assertTrue(empty.exists());
		assertEquals(0, server.data.getJSONArray("errorLogs").length());
	}
}
