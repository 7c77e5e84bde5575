/*
 * Opens AppAddActivity against the PortalServer stub and waits for its category grid and first
 * page of apps. The list wraps its rows with extra views, so AppRun.rows gives the app rows while
 * list.getAdapter() still includes the footer. Clicking the footer loads the next page from
 * queryIndexAppsAnonymous. A click on a row starts AppDetailActivity, and a click on a category
 * starts AppCategoryActivity, with ids and names as extras.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.stub.portal.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app store lists the catalogue's categories and a page of apps; load more adds the next page. */
@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppsHost.setUp();
	}

	@After
	public void tearDown() throws Exception {
		AppRun.resetDbHelper();
	}

	@Test
	public void listsCategoriesAndPagesOfApps() throws Exception {
		AppAddActivity store = Robolectric.buildActivity(AppAddActivity.class).setup().get();
		final GridView categories = (GridView) store.findViewById(R.id.app_categorys_gridview);
		final ListView list = (ListView) store.findViewById(R.id.listview_app_add);

		// Both are awaited together: three categories and a first page of ten apps.
		assertTrue(AppsHost.waitFor(() -> categories.getAdapter().getCount() == 3 && AppRun.rows(list).getCount() == 10));
		assertEquals("办公", ((AppCategory) categories.getAdapter().getItem(0)).getName());
		assertEquals("发布文章", ((CacheApp) AppRun.rows(list).getItem(0)).getName());

		// the footer loads the next page: the last two apps of the catalogue
		ListAdapter all = list.getAdapter();
		// The footer is the last view of the wrapping adapter, and building it with getView lets
		// the test click it.
		View footer = all.getView(all.getCount() - 1, null, list);
		footer.performClick();
		// Twelve rows: the second page adds the catalogue's last two apps to the first ten.
		assertTrue(AppsHost.waitFor(() -> AppRun.rows(list).getCount() == 12));
		assertEquals("校历", ((CacheApp) AppRun.rows(list).getItem(11)).getName());
		assertTrue(server.calls.contains("/mobile/queryIndexAppsAnonymous.mo"));

		// a row opens the app's details
		list.performItemClick(null, 1, 0);
		Intent detail = shadowOf(store).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1L, detail.getLongExtra(AppDetailActivity.AppId, 0));
		assertEquals("发布文章", detail.getStringExtra(AppDetailActivity.AppName));
	}

	@Test
	public void categoryOpensItsScreen() throws Exception {
		AppAddActivity store = Robolectric.buildActivity(AppAddActivity.class).setup().get();
		final GridView categories = (GridView) store.findViewById(R.id.app_categorys_gridview);
		assertTrue(AppsHost.waitFor(() -> categories.getAdapter().getCount() == 3));

		// Grid position 1 is the second category, 生活, and the started intent carries its id 2 and
		// its name.
		categories.performItemClick(null, 1, 2);
		Intent intent = shadowOf(store).getNextStartedActivity();
		assertEquals(AppCategoryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2L, intent.getLongExtra(AppCategoryActivity.CategoryId, 0));
		assertEquals("生活", intent.getStringExtra(AppCategoryActivity.CategoryName));
	}
}
