/*
 * Walks the site selection screen. The top level lists three sites, a category row opens its
 * children and records itself in the path bar, "站点" returns to the top, and a child button opens a
 * site's child sites. A plain site starts TempNewsMainActivity. The other two tests check the
 * fetch timing stored in shared preferences: a second screen within ten minutes makes no request,
 * and when the fetch fails after the time is zeroed, the stored sites are still shown.
 */
package com.minonix.iportal.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.HorizontalListView;
import com.minonix.stub.portal.PortalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The site tree descends into a category site and a site's child sites; a site opens its news. */
@RunWith(RobolectricTestRunner.class)
public class NewsSiteSelectActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = NewsHost.setUp();
	}

	/**
	 * Each list item is a Site; only its name is compared.
	 */
	private static String name(ListView list, int position) {
		return ((Site) list.getAdapter().getItem(position)).getSiteName();
	}

	@Test
	public void descendsIntoCategoryAndChildSitesAndOpensASite() throws Exception {
		final NewsSiteSelectActivity sites = Robolectric.buildActivity(NewsSiteSelectActivity.class).setup().get();
		final ListView list = (ListView) sites.findViewById(R.id.siteListView);
		final HorizontalListView path = (HorizontalListView) sites.findViewById(R.id.tabs_news);
		// The sites arrive asynchronously, so the test waits for the three top-level rows.
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 3));
		assertEquals("学校新闻网", name(list, 0));
		assertEquals("院系网站", name(list, 1));
		assertEquals("校团委", name(list, 2));

		// the category site is entered by its row
		AppRun.clickRow(list, 1);
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 2 && "计算机学院".equals(name(list, 0))));
		// The path bar holds exactly the entered category.
		assertEquals(1, path.getAdapter().getCount());
		assertEquals("院系网站", ((Site) path.getAdapter().getItem(0)).getSiteName());

		// "站点" goes back to the top; a site with child sites is entered by its child button
		sites.findViewById(R.id.news_to_index_publish).performClick();
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 3));
		assertEquals(0, path.getAdapter().getCount());
		// The child button sits inside the row view, so a row view is built from the adapter and
		// the button is clicked on it.
		list.getAdapter().getView(2, null, list).findViewById(R.id.into_child_site_nav).performClick();
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 1 && "青年志愿者协会".equals(name(list, 0))));

		// a plain site opens its news
		AppRun.clickRow(list, 0);
		Intent news = NewsHost.nextStarted(sites);
		assertEquals(TempNewsMainActivity.class.getName(), news.getComponent().getClassName());
		// Only the site's id 6 and its name are passed to the news screen.
		assertEquals(6L, news.getLongExtra("siteId", 0));
		assertEquals("青年志愿者协会", news.getStringExtra("siteName"));
	}

	@Test
	public void theSitesAreFetchedOnceInTenMinutes() throws Exception {
		final NewsSiteSelectActivity first = Robolectric.buildActivity(NewsSiteSelectActivity.class).setup().get();
		final ListView list = (ListView) first.findViewById(R.id.siteListView);
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 3));
		// Clearing the recorded calls leaves only the second screen's requests to inspect.
		server.calls.clear();

		final NewsSiteSelectActivity second = Robolectric.buildActivity(NewsSiteSelectActivity.class).setup().get();
		final ListView again = (ListView) second.findViewById(R.id.siteListView);
		assertTrue(AppRun.waitFor(() -> again.getAdapter().getCount() == 3));
		// The first load stored a recent fetch time, so the second screen must show the sites
		// without calling the server.
		assertFalse(AppRun.called(server, "/mobile/loadMobileSites.mo"));
	}

	@Test
	public void aFailedFetchLeavesTheStoredSitesShown() throws Exception {
		final NewsSiteSelectActivity first = Robolectric.buildActivity(NewsSiteSelectActivity.class).setup().get();
		final ListView list = (ListView) first.findViewById(R.id.siteListView);
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 3));
		// Zeroing the stored fetch time forces the next screen to fetch again.
		SeuMobileUtil.putLongFromSharedPreferences(first, SeuMobileUtil.Site_Select_Time, 0L);
		// From here on the server answers the sites request with a failure.
		server.on("/mobile/loadMobileSites.mo", req -> PortalServer.fail("维护中"));

		final NewsSiteSelectActivity second = Robolectric.buildActivity(NewsSiteSelectActivity.class).setup().get();
		final ListView again = (ListView) second.findViewById(R.id.siteListView);
		// The fetch must be attempted, and the list must still show the three stored sites.
		assertTrue(AppRun.waitFor(() -> AppRun.called(server, "/mobile/loadMobileSites.mo") && again.getAdapter().getCount() == 3));
	}
}
