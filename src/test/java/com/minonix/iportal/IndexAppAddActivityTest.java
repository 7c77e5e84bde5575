/*
 * Checks IndexAppAddActivity against three installed apps, of which only app 31 is on the home
 * grid, with index sort 4. The picker must list just the two apps off the grid, with app 33 first.
 * Tapping a row puts that app on the grid at the next sort and removes the row from the list.
 * Going back reports RESULT_OK once an app was added, and RESULT_CANCELED with the database
 * untouched otherwise.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home grid's add tile: lists the installed apps not on the home grid and puts the chosen one last on it. */
@RunWith(RobolectricTestRunner.class)
public class IndexAppAddActivityTest {
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		IndexHost.setUp();
		// App 31 holds the highest grid sort, 4, so an app added next gets 4 + 1 = 5.
		IndexHost.installedApp(31, "校园网", true, 4);
		IndexHost.installedApp(33, "校车时刻", false, 0);
		IndexHost.installedApp(35, "校园地图", false, 0);
	}

	@After
	public void tearDown() throws Exception {
		AppRun.resetDbHelper();
	}

	@Test
	public void addsTheChosenAppToTheHomeGrid() throws Exception {
		IndexAppAddActivity screen = Robolectric.buildActivity(IndexAppAddActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.index_app_add_list);
		assertEquals(2, AppRun.rows(list).getCount());
		assertEquals("校车时刻", ((MicroApp) AppRun.rows(list).getItem(0)).getName());

		// Row 0 is app 33, as asserted above, so row 1 is app 35; the click goes to the row's text
		// view.
		AppRun.rows(list).getView(1, null, list).findViewById(R.id.index_app_add_text).performClick();
		Dao<MicroApp, Long> appDao = DBHelper.getInstance(ctx).getMicroAppDao();
		// App 35 is now on the grid (1), and its sort is 5, one past app 31's 4.
		assertEquals(1, appDao.queryForId(35L).getIsIndexApp());
		assertEquals(5, appDao.queryForId(35L).getIndexSort());
		// Only app 33 is still listed as off the grid.
		assertEquals(1, AppRun.rows(list).getCount());

		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void leavingWithoutAddingChangesNothing() throws Exception {
		IndexAppAddActivity screen = Robolectric.buildActivity(IndexAppAddActivity.class).setup().get();
		screen.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		// App 33 was never picked, so it stays off the grid.
		assertEquals(0, DBHelper.getInstance(ctx).getMicroAppDao().queryForId(33L).getIsIndexApp());
	}
}
