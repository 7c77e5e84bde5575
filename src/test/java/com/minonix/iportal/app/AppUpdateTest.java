/*
 * Checks the update path end to end: an app is installed at version 1.0 through AppDetailActivity,
 * AppAddActivity asks the PortalServer for newer versions and stores one pending UpdateApp, and
 * AppUpdateActivity applies it. The steps must run in this order, since the store can only find an
 * update for an app already in the local tables, and the update list only shows what the store
 * saved. The second test installs the newest version first and expects the store's check to leave
 * the update table empty.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.portal.PortalServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A newer version at the stand-in shows in the update list, and updating replaces the files. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	/**
	 * Kept so assertions can read the request log and the sections the server recorded.
	 */
	private PortalServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		server = AppsHost.setUp();
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		AppRun.resetDbHelper();
	}

	@Test
	public void newerVersionIsListedAndUpdatingReplacesTheFiles() throws Exception {
		// version 1.0 of the campus guide is installed from its details
		Intent intent = new Intent(ctx, AppDetailActivity.class);
		intent.putExtra(AppDetailActivity.AppId, 11L);
		intent.putExtra(AppDetailActivity.AppName, "校园指南");
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
		final TextView operate = (TextView) detail.findViewById(R.id.app_detail_operate);
		// The operate button becomes visible only once the details have loaded, so clicking it
		// earlier would do nothing.
		assertTrue(AppsHost.waitFor(() -> operate.getVisibility() == View.VISIBLE));
		operate.performClick();
		// The label changes only when download and install finish; only then do the files exist on
		// disk.
		assertTrue(AppsHost.waitFor(() -> "打开".equals(operate.getText().toString())));
		// The same File is read again after the update, showing that the content under app
		// directory 11 was replaced in place.
		File www = new File(SettingManager.getSettingsManager(ctx).getAppDirectory(11), "www/index.html");
		assertTrue(new String(Files.readAllBytes(www.toPath()), "UTF-8").contains("版本 1.0"));

		// the store asks for newer versions and counts them on its update button
		AppAddActivity store = Robolectric.buildActivity(AppAddActivity.class).setup().get();
		final TextView badge = (TextView) store.findViewById(R.id.app_update_count);
		// The badge is shown only after the version check returns, and it counts the single
		// pending update.
		assertTrue(AppsHost.waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString())));
		assertEquals(View.VISIBLE, store.findViewById(R.id.app_footer_update).getVisibility());
		// The pending row is keyed by the new version's id 12 and points back to the installed id
		// 11.
		UpdateApp pending = DBHelper.getInstance(ctx).getUpdateAppDao().queryForId(12L);
		assertEquals(11, pending.getOldAppId());
		assertEquals("1.1", pending.getVersion());
		assertEquals("校园指南", SeuMobileUtil.getStringFromSharedPreferences(ctx, "NEW_APPS_NAMES"));

		store.findViewById(R.id.right_actionbar_app).performClick();
		// Robolectric only records the started intent, so the update screen is built by hand from
		// it.
		Intent updates = shadowOf(store).getNextStartedActivity();
		assertEquals(AppUpdateActivity.class.getName(), updates.getComponent().getClassName());
		AppUpdateActivity list = Robolectric.buildActivity(AppUpdateActivity.class, updates).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.app_update_list_view);
		assertEquals(1, rows.getAdapter().getCount());
		// getView is called directly to obtain a row view whose update button can be clicked.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("校园指南", ((TextView) row.findViewById(R.id.app_update_name)).getText().toString());

		row.findViewById(R.id.app_update_update).performClick();
		// The row leaves the list when the update completes, which signals that the file and table
		// checks below can run.
		assertTrue(AppsHost.waitFor(() -> rows.getAdapter().getCount() == 0));

		assertTrue(new String(Files.readAllBytes(www.toPath()), "UTF-8").contains("版本 1.1"));
		// Id 11 is gone and id 12 holds version 1.1, so the update replaces the old row instead of
		// adding a second app.
		assertNull(DBHelper.getInstance(ctx).getMicroAppDao().queryForId(11L));
		MicroApp updated = DBHelper.getInstance(ctx).getMicroAppDao().queryForId(12L);
		assertEquals("1.1", updated.getVersion());
		assertEquals(0, DBHelper.getInstance(ctx).getUpdateAppDao().countOf());
		// The install report to the server can lag behind the local change, so it is polled;
		// exactly one appInstalls row for id 12 is expected.
		assertTrue(AppsHost.waitFor(() -> AppsHost.count(server, "appInstalls", "appId", 12) == 1));
	}

	@Test
	public void noUpdateWhenTheLatestIsInstalled() throws Exception {
		assertTrue(AppRun.installFromDetails(12));

		AppAddActivity store = Robolectric.buildActivity(AppAddActivity.class).setup().get();
		// Both the request and the stored check time are awaited, so the badge is inspected only
		// after the check has finished.
		assertTrue(AppsHost.waitFor(() -> server.calls.contains("/mobile/getPublishedNewAppVersions.mo")
				&& SeuMobileUtil.getLongFromSharedPreferences(ctx, "Update_App_List") > 0));
		assertEquals(View.GONE, store.findViewById(R.id.app_update_count).getVisibility());
		assertEquals(0, DBHelper.getInstance(ctx).getUpdateAppDao().countOf());
	}
}
