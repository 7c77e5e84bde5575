/*
 * Signs in on the stub, on IndexHost and through MainActivity.isLogin, then opens MainActivity on
 * its 应用 tab, whose DragSortGridView lists the installed MicroApps followed by a last add tile.
 * DragEvent has no public constructor or setters, so drag() obtains an event by reflection and
 * writes its private fields. The main test installs two apps, reorders them by dragging, checks
 * the sort column and the user's app list on the server, then deletes one through its badge and
 * dialog and checks files, rows and the home grid. userApps() reads that server list.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.RadioButton;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.IndexHost;
import com.minonix.iportal.IndexNoCardAdapter;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.view.DragSortGridView;
import com.minonix.stub.portal.PortalServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 应用 tab's my-apps grid reorders and deletes an app; uninstalling removes its files and rows. */
@RunWith(RobolectricTestRunner.class)
public class AppFragmentTest {
	private PortalServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		server = AppsHost.setUp();
		ctx = RuntimeEnvironment.getApplication();
		AppsHost.signIn(server);
		IndexHost.afterFirstStart();
		MainActivity.isLogin = true;
	}

	@After
	public void tearDown() throws Exception {
		// Screens opened through AppRun are closed before the database helper is reset.
		AppRun.closeScreens();
		AppRun.resetDbHelper();
	}

	private static DragEvent drag(int action, float x, float y, Object localState) throws Exception {
		// obtain() is a hidden no-argument static method, so it is looked up as declared, made
		// accessible and invoked with a null target.
		Method obtain = DragEvent.class.getDeclaredMethod("obtain");
		obtain.setAccessible(true);
		DragEvent event = (DragEvent) obtain.invoke(null);
		set(event, "mAction", action);
		set(event, "mX", x);
		set(event, "mY", y);
		set(event, "mLocalState", localState);
		return event;
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// Fields are looked up on DragEvent only, so target must be a DragEvent.
		Field f = DragEvent.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** The main screen on its 应用 tab, where the user finds the "my apps" grid. */
	private static MainActivity appsTab() throws Exception {
		final MainActivity main = AppRun.open(MainActivity.class, null);
		((RadioButton) main.findViewById(R.id.app_footer)).setChecked(true);
		assertTrue(AppsHost.waitFor(() -> main.findViewById(R.id.app_gridview) != null));
		return main;
	}

	@Test
	public void appsTabReordersAndDeletesApps() throws Exception {
		assertTrue(AppRun.installFromDetails(12));
		assertTrue(AppRun.installFromDetails(31));
		final File guideDir = new File(SettingManager.getSettingsManager(ctx).getAppDirectory(11));
		assertTrue(new File(guideDir, "www/index.html").exists());
		// the guide is on the home grid too
		MicroApp guide = DBHelper.getInstance(ctx).getMicroAppDao().queryForId(12L);
		// isIndexApp 1 also puts the guide on the home grid, which IndexNoCardAdapter.apps
		// reflects below.
		guide.setIsIndexApp(1);
		DBHelper.getInstance(ctx).getMicroAppDao().update(guide);

		MainActivity main = appsTab();
		assertEquals("校园指南", IndexNoCardAdapter.apps.get(0).getName());
		final DragSortGridView grid = (DragSortGridView) main.findViewById(R.id.app_gridview);
		// Three children are the two apps plus the add tile, which is marked isLast.
		assertTrue(AppsHost.waitFor(() -> grid.getChildCount() == 3));
		assertEquals("校园指南", ((MicroApp) grid.getAdapter().getItem(0)).getName());
		assertEquals("校园网", ((MicroApp) grid.getAdapter().getItem(1)).getName());
		assertTrue(((MicroApp) grid.getAdapter().getItem(2)).isLast());

		// drag the guide onto the second cell
		View second = grid.getChildAt(1);
		// The local state Integer 0 is the dragged position. LOCATION at the centre of the second
		// cell moves it there, and ENDED commits the order.
		grid.onDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, 0, Integer.valueOf(0)));
		grid.onDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, second.getLeft() + second.getWidth() / 2f,
				second.getTop() + second.getHeight() / 2f, null));
		grid.onDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, 0, 0, null));
		assertEquals("校园网", ((MicroApp) grid.getAdapter().getItem(0)).getName());
		// Sort values follow the new order from 1: app 31 first, then 12. The same order reaches
		// the server as [31,12].
		assertEquals(1, DBHelper.getInstance(ctx).getMicroAppDao().queryForId(31L).getSort());
		assertEquals(2, DBHelper.getInstance(ctx).getMicroAppDao().queryForId(12L).getSort());
		assertTrue(AppsHost.waitFor(() -> "[31,12]".equals(userApps())));

		// the delete badge of the guide, cancelled once, then confirmed
		((AppAdapter) grid.getAdapter()).notifyDataDel(true);
		assertTrue(AppsHost.waitFor(() -> grid.getChildAt(1) != null
				&& grid.getChildAt(1).findViewById(R.id.del_signal_app).getVisibility() == View.VISIBLE));
		grid.getChildAt(1).findViewById(R.id.del_signal_app).performClick();
		// Cancelling the dialog keeps all three cells and the guide's files.
		assertTrue(AppRun.confirmLatestDialog(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(3, grid.getAdapter().getCount());
		assertTrue(new File(guideDir, "www/index.html").exists());
		grid.getChildAt(1).findViewById(R.id.del_signal_app).performClick();
		assertTrue(AppRun.confirmLatestDialog(AlertDialog.BUTTON_POSITIVE));

		assertTrue(AppsHost.waitFor(() -> grid.getAdapter().getCount() == 2));
		assertFalse(new File(guideDir, "www/index.html").exists());
		// A confirmed delete removes the MicroApp row and component 1101, and sets the store's
		// CacheApp state back to 0.
		assertNull(DBHelper.getInstance(ctx).getMicroAppDao().queryForId(12L));
		assertNull(DBHelper.getInstance(ctx).getComponentDao().queryForId(1101L));
		assertEquals(0, DBHelper.getInstance(ctx).getCacheAppDao().queryForId(12L).getState());
		assertTrue(AppsHost.waitFor(() -> "[31]".equals(userApps())));

		// the home grid: only the add tile is left
		((RadioButton) main.findViewById(R.id.index_footer)).setChecked(true);
		// The home grid loses the guide as well, leaving only the add tile.
		assertTrue(AppsHost.waitFor(() -> IndexNoCardAdapter.apps.size() == 1 && IndexNoCardAdapter.apps.get(0).isLast()));
	}

	@Test
	public void addTileOpensTheStore() throws Exception {
		MainActivity main = appsTab();
		final DragSortGridView grid = (DragSortGridView) main.findViewById(R.id.app_gridview);
		assertTrue(AppsHost.waitFor(() -> grid.getChildCount() == 1));
		// With nothing installed, the add tile is the only cell, and clicking it opens
		// AppAddActivity.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent store = AppRun.nextStarted(main);
		assertEquals(AppAddActivity.class.getName(), store.getComponent().getClassName());
	}

	/**
	 * Returns null when the server has no row for the user, so the string comparisons in waitFor
	 * stay false rather than throw.
	 */
	private String userApps() throws Exception {
		JSONArray rows = server.section("userAppLists");
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getLong("id") == AppsHost.USER_ID) {
				return rows.getJSONObject(i).getJSONArray("appIds").toString();
			}
		}
		return null;
	}
}
