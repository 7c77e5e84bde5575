/*
 * Opens AppCategoryActivity for category 2 against the PortalServer stub from AppsHost and waits
 * on the list's rows, since pages arrive asynchronously. The recommend tab loads first from
 * queryCategoryAppsAnonymous, and the rank tab loads from getAppRankListAnonymous; server.calls
 * records which endpoints were hit. The last two tests make one page fail or come back empty, then
 * sign in and call onActivityResult, and expect the list to load, which it can only do if the
 * failed load did not leave the screen stuck in loading.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.stub.portal.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The category screen's recommend and rank tabs list the category's apps. */
@RunWith(RobolectricTestRunner.class)
public class AppCategoryActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppsHost.setUp();
	}

	@After
	public void tearDown() throws Exception {
		AppRun.resetDbHelper();
		// MainActivity.isLogin is a static flag that some tests set; clearing it keeps the next
		// test anonymous.
		MainActivity.isLogin = false;
	}

	@Test
	public void recommendAndRankTabsListTheCategory() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppCategoryActivity.class);
		intent.putExtra(AppCategoryActivity.CategoryId, 2L);
		intent.putExtra(AppCategoryActivity.CategoryName, "生活");
		AppCategoryActivity activity = Robolectric.buildActivity(AppCategoryActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listview_app_category);

		// recommended apps of the category, in the catalogue's order; the bus timetable is not recommended
		assertTrue(AppsHost.waitFor(() -> AppRun.rows(list).getCount() == 4));
		assertEquals("校园指南", ((CacheApp) AppRun.rows(list).getItem(0)).getName());
		assertEquals("1.1", ((CacheApp) AppRun.rows(list).getItem(0)).getVersion());
		assertTrue(server.calls.contains("/mobile/queryCategoryAppsAnonymous.mo"));

		// the rank tab: every app of the category, most installed first
		((RadioButton) activity.findViewById(R.id.app_rank_radio)).performClick();
		// Five rows is the whole category. 校园指南 leads the recommend tab but is last here, because
		// this tab is ordered by installs.
		assertTrue(AppsHost.waitFor(() -> AppRun.rows(list).getCount() == 5));
		assertEquals("一卡通", ((CacheApp) AppRun.rows(list).getItem(0)).getName());
		assertEquals("校园指南", ((CacheApp) AppRun.rows(list).getItem(4)).getName());
		assertTrue(server.calls.contains("/mobile/getAppRankListAnonymous.mo"));
	}

	/**
	 * The same category 2 intent as the first test, built and set up in one step.
	 */
	private static AppCategoryActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppCategoryActivity.class);
		intent.putExtra(AppCategoryActivity.CategoryId, 2L);
		intent.putExtra(AppCategoryActivity.CategoryName, "生活");
		return Robolectric.buildActivity(AppCategoryActivity.class, intent).setup().get();
	}

	@Test
	public void aTabChosenWhileThePageLoadsListsThatTab() throws Exception {
		AppCategoryActivity activity = open();
		final ListView list = (ListView) activity.findViewById(R.id.listview_app_category);
		// the recommend page is still on its way
		((RadioButton) activity.findViewById(R.id.app_rank_radio)).performClick();
		assertTrue(AppsHost.waitFor(() -> AppRun.rows(list).getCount() == 5));
		assertEquals("一卡通", ((CacheApp) AppRun.rows(list).getItem(0)).getName());
	}

	@Test
	public void aRefusedPageStillLetsTheListLoadAfterALogin() throws Exception {
		// The recommend endpoint answers with a failure whose message the screen shows as a toast.
		server.on("/mobile/queryCategoryAppsAnonymous.mo", req -> PortalServer.fail("维护中"));
		AppCategoryActivity activity = open();
		final ListView list = (ListView) activity.findViewById(R.id.listview_app_category);
		assertTrue(AppsHost.waitFor(() -> "维护中".equals(ShadowToast.getTextOfLatestToast())));

		AppsHost.signIn(server);
		MainActivity.isLogin = true;
		// onActivityResult is not public, so it is called by reflection with request code 3002 and
		// RESULT_OK, after signing in on the stub and setting isLogin, as a finished login returns
		// to the screen.
		ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 3002),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
		// Four recommend rows show that the refused page did not block the reload.
		assertTrue(AppsHost.waitFor(() -> AppRun.rows(list).getCount() == 4));
	}

	@Test
	public void anEmptyRankPageStillLetsTheListLoadAfterALogin() throws Exception {
		// The rank endpoint returns an empty body instead of a list of apps.
		server.on("/mobile/getAppRankListAnonymous.mo", req -> PortalServer.json(""));
		final AppCategoryActivity activity = open();
		final ListView list = (ListView) activity.findViewById(R.id.listview_app_category);
		assertTrue(AppsHost.waitFor(() -> AppRun.rows(list).getCount() == 4));
		((RadioButton) activity.findViewById(R.id.app_rank_radio)).performClick();
		// the empty answer ends the load
		assertTrue(AppsHost.waitFor(() -> !(Boolean) ReflectionHelpers.getField(activity, "isLoading")));

		AppsHost.signIn(server);
		MainActivity.isLogin = true;
		ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 3002),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
		// The reload after the login follows the selected rank tab, so five rows are expected.
		assertTrue(AppsHost.waitFor(() -> AppRun.rows(list).getCount() == 5));
	}
}
