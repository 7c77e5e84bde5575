/*
 * Runs DefaultAppInstallActivity after IndexHost has prepared a first start, once with a signed-in
 * user and once without. With a session the screen asks the PortalServer for the user's default
 * apps, installs all five, turns their components on and starts MainActivity by itself. Without
 * one it shows a failure tip and waits for the enter button. The list, table and request checks
 * come only after the next activity has started, because the screen works off the main thread.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.IndexHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.portal.PortalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * After the first sign-in: the default apps of the signed-in user are installed (those with home
 * widgets downloaded, the others registered), their cards turned on, then the home opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultAppInstallActivityTest {
	private PortalServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = IndexHost.setUp();
		// afterFirstStart runs after setUp, on the fresh server and database setUp created.
		IndexHost.afterFirstStart();
	}

	@After
	public void tearDown() throws Exception {
		AppRun.resetDbHelper();
	}

	@Test
	public void installsTheUsersDefaultAppsThenOpensTheHome() throws Exception {
		IndexHost.signIn(server);
		DefaultAppInstallActivity screen = Robolectric.buildActivity(DefaultAppInstallActivity.class).setup().get();
		// Waits up to 20000 ms, longer than other waits, because five installs must finish before
		// MainActivity is started.
		Intent home = AppRun.nextStarted(screen, 20000);
		assertNotNull(home);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertEquals("1", SeuMobileUtil.getStringFromSharedPreferences(ctx, "Get_Default_App_URL"));

		ListView list = (ListView) screen.findViewById(R.id.default_app_install_list);
		assertEquals(5, list.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			// Every row holds install state 2 by the time the home is started.
			assertEquals(2, ((CacheApp) list.getAdapter().getItem(i)).getInstallState());
		}

		Dao<MicroApp, Long> appDao = DBHelper.getInstance(ctx).getMicroAppDao();
		// Apps 12 and 123 are downloaded, while app 1 is only registered with state 1.
		assertTrue(appDao.queryForId(12L).isDownload());
		assertTrue(appDao.queryForId(123L).isDownload());
		assertFalse(appDao.queryForId(1L).isDownload());
		assertEquals(1, appDao.queryForId(1L).getState());
		Dao<Component, Long> comDao = DBHelper.getInstance(ctx).getComponentDao();
		assertEquals(1, comDao.queryForId(1L).getState());
		// Component 3301 belongs to app 123, so its state shows that cards of downloaded apps are
		// turned on too.
		assertEquals(1, comDao.queryForId(3301L).getState());
		assertEquals(123L, comDao.queryForId(3301L).getAppId());

		// The first recorded request shows the screen asked for the "user" list with the signed-in
		// user's id.
		JSONObject request = server.section("defaultAppRequests").getJSONObject(0);
		assertEquals("user", request.getString("list"));
		assertEquals(IndexHost.USER_ID, request.getLong("userId"));
	}

	@Test
	public void withoutASessionNothingIsInstalledAndTheHomeCanBeEntered() throws Exception {
		// No signIn here, so the default-app request fails.
		final DefaultAppInstallActivity screen = Robolectric.buildActivity(DefaultAppInstallActivity.class).setup().get();
		final View enter = screen.findViewById(R.id.default_app_install_enter);
		assertTrue(IndexHost.waitFor(() -> enter.getVisibility() == View.VISIBLE));
		assertTrue(((TextView) screen.findViewById(R.id.default_app_install_tip)).getText().toString().startsWith("获取默认应用失败"));
		// After a failure the preference stays null or empty, unlike the "1" the successful run
		// stores.
		assertTrue(SeuMobileUtil.getStringFromSharedPreferences(ctx, "Get_Default_App_URL") == null
				|| SeuMobileUtil.getStringFromSharedPreferences(ctx, "Get_Default_App_URL").isEmpty());
		assertEquals(0, DBHelper.getInstance(ctx).getMicroAppDao().countOf());

		enter.performClick();
		// Only the click starts MainActivity, so a short 1000 ms wait is enough.
		assertEquals(MainActivity.class.getName(), AppRun.nextStarted(screen, 1000).getComponent().getClassName());
	}
}
