/*
 * Robolectric tests of the card manager, run on local data that IndexHost prepares: first start
 * done, cards 1, 2 and 3 shown, two installed apps, and two extra components 3101 and 1101 stored
 * in the Component table. The manager shows the shown cards in a DragSortListView and the hidden
 * ones in an add list. Its delete, add, drop and back actions change each component's state and
 * sort in the database, and MainActivity's home list is checked to follow them. The drop listener
 * is a private field, so the tests reach it by reflection.
 */
package com.minonix.iportal.componment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.IndexHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The card manager removes, adds and reorders cards, and the home tab follows. */
@RunWith(RobolectricTestRunner.class)
public class ComponmentConfigActivityTest {
	private Context ctx;
	/**
	 * Read after each test step to check the state and sort the manager wrote.
	 */
	private Dao<Component, Long> comDao;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		IndexHost.setUp();
		IndexHost.afterFirstStart();
		// Cards 1, 2 and 3 start shown; 1 is the news carousel, which never appears in the
		// manager.
		IndexHost.showCards(1, 2, 3);
		IndexHost.installedApp(31, "校园网", false, 0);
		IndexHost.installedApp(11, "校园指南", false, 0);
		comDao = DBHelper.getInstance(ctx).getComponentDao();
		// 3101 starts among the shown cards and 1101 among the hidden ones, as the first list
		// checks in the tests show.
		comDao.create(IndexHost.component(3101, "校园通知", 31, "校园网", Component.Component_UrlType, 1, 4));
		comDao.create(IndexHost.component(1101, "校园指南", 11, "校园指南", Component.Component_LocalHtmlType, 0, 5));
		// mCompState is a static field set before every test, so a value left by an earlier screen
		// does not carry over.
		ComponmentConfigActivity.mCompState = 1;
	}

	@After
	public void tearDown() throws Exception {
		// Closing the screens and resetting DBHelper keeps one test's database and activities out
		// of the next.
		AppRun.closeScreens();
		AppRun.resetDbHelper();
	}

	@Test
	public void removesAddsAndReordersCardsAndHomeFollows() throws Exception {
		ActivityController<ComponmentConfigActivity> controller = Robolectric.buildActivity(ComponmentConfigActivity.class).setup();
		ComponmentConfigActivity manager = controller.get();
		DragSortListView manage = (DragSortListView) manager.findViewById(R.id.componment_manage_list);
		// the shown cards but the news carousel, which always stays
		assertEquals(Arrays.asList(2L, 3L, 3101L), ids(AppRun.rows(manage)));

		// the app grid card can't be deleted
		AppRun.rows(manage).getView(1, null, manage).findViewById(R.id.comp_delete_img).performClick();
		// No dialog opens for card 3, and its state stays 1.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, comDao.queryForId(3L).getState());

		// delete the notice card
		AppRun.rows(manage).getView(2, null, manage).findViewById(R.id.comp_delete_img).performClick();
		// Deleting asks first; only the positive button sets the card's state to 0 and drops it
		// from the list.
		assertTrue(AppRun.confirmLatestDialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals(0, comDao.queryForId(3101L).getState());
		assertEquals(Arrays.asList(2L, 3L), ids(AppRun.rows(manage)));

		// "添加": the cards not shown; add the guide card
		manager.findViewById(R.id.right_actionbar_base).performClick();
		ListView add = (ListView) manager.findViewById(R.id.componment_add_list);
		assertEquals(View.VISIBLE, manager.findViewById(R.id.componment_add_layout).getVisibility());
		// The add list holds the hidden cards: 3101, hidden just now, and 1101.
		assertEquals(Arrays.asList(3101L, 1101L), ids(AppRun.rows(add)));
		AppRun.rows(add).getView(1, null, add).findViewById(R.id.comp_add_text).performClick();
		// Adding needs no confirmation: state 1 is written at once and the card leaves the add
		// list.
		assertEquals(1, comDao.queryForId(1101L).getState());
		assertEquals(Arrays.asList(3101L), ids(AppRun.rows(add)));

		// back to the shown cards; drag the guide card to the top
		manager.findViewById(R.id.left_actionbar_base).performClick();
		assertEquals(View.VISIBLE, manager.findViewById(R.id.componment_manage_layout).getVisibility());
		assertEquals(Arrays.asList(2L, 3L, 1101L), ids(AppRun.rows(manage)));
		// onDrop is private, so reflection reaches it; calling drop(2, 0) moves the last shown row
		// to the top, as a finished drag would.
		Field drop = ComponmentConfigActivity.class.getDeclaredField("onDrop");
		drop.setAccessible(true);
		((DragSortListView.DropListener) drop.get(manager)).drop(2, 0);
		assertEquals(Arrays.asList(1101L, 2L, 3L), ids(AppRun.rows(manage)));

		// leaving stores the order
		manager.onBackPressed();
		assertTrue(manager.isFinishing());
		// The back key writes sort values from 1000 upward in list order: 1101 gets 1000, 2 gets
		// 1001, 3 gets 1002.
		assertEquals(1000, comDao.queryForId(1101L).getSort());
		assertEquals(1001, comDao.queryForId(2L).getSort());
		assertEquals(1002, comDao.queryForId(3L).getSort());

		// the home tab shows the news carousel first, then the cards in the new order
		MainActivity main = AppRun.open(MainActivity.class, null);
		final ListView home = (ListView) main.findViewById(R.id.components_index);
		// The home list loads after the screen opens, so the test polls until its four rows
		// (carousel plus three cards) are present.
		assertTrue(IndexHost.waitFor(() -> AppRun.rows(home).getCount() == 4));
		// The carousel stays first even though the stored sort values start with 1101.
		assertEquals(Arrays.asList(1L, 1101L, 2L, 3L), ids(AppRun.rows(home)));
	}

	@Test
	public void aDraggedOrderOutlivesAVisitToTheAddList() throws Exception {
		ComponmentConfigActivity manager = Robolectric.buildActivity(ComponmentConfigActivity.class).setup().get();
		DragSortListView manage = (DragSortListView) manager.findViewById(R.id.componment_manage_list);
		Field drop = ComponmentConfigActivity.class.getDeclaredField("onDrop");
		drop.setAccessible(true);
		((DragSortListView.DropListener) drop.get(manager)).drop(2, 0);
		manager.findViewById(R.id.right_actionbar_base).performClick();
		manager.findViewById(R.id.left_actionbar_base).performClick();
		// Switching to the add list and back keeps the dragged order on screen instead of
		// reloading the old one.
		assertEquals(Arrays.asList(3101L, 2L, 3L), ids(AppRun.rows(manage)));
		manager.onBackPressed();
		// The order is stored on leaving, so 3101 now gets the first sort value, 1000.
		assertEquals(1000, comDao.queryForId(3101L).getSort());
	}

	/**
	 * Collects the adapter's item ids in row order; for these lists they are the component ids the
	 * tests compare.
	 */
	private static List<Long> ids(ListAdapter adapter) {
		List<Long> out = new ArrayList<Long>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(adapter.getItemId(i));
		}
		return out;
	}
}
