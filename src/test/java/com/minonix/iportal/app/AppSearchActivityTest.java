/*
 * Drives AppSearchActivity through Robolectric against a freshly seeded PortalServer. Each test
 * types into the search field, clicks the search icon and then polls the list adapter, because the
 * result is filled in asynchronously. setUp must run AppsHost.setUp before any activity is built,
 * so the database and server start empty of earlier rows. tearDown resets the database helper so
 * rows written in one test do not leak into the next.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.util.JSONObjectUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Search finds apps by name; an empty result empties the list and says so; installed apps are left out. */
@RunWith(RobolectricTestRunner.class)
public class AppSearchActivityTest {

	@Before
	public void setUp() throws Exception {
		AppsHost.setUp();
	}

	@After
	public void tearDown() throws Exception {
		AppRun.resetDbHelper();
	}

	@Test
	public void findsAppsByName() throws Exception {
		// setup() runs create, start and resume, so the search views exist before findViewById is
		// called.
		AppSearchActivity activity = Robolectric.buildActivity(AppSearchActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.app_search_listview);
		EditText edit = (EditText) activity.findViewById(R.id.app_search_edit);

		edit.setText("图书");
		activity.findViewById(R.id.search_img).performClick();
		// The count is polled rather than read at once because the result arrives later;
		// AppsHost.waitFor gives up after 10000 ms and the assertion then fails.
		assertTrue(AppsHost.waitFor(() -> list.getAdapter().getCount() == 1));
		assertEquals("图书馆", ((CacheApp) list.getAdapter().getItem(0)).getName());

		edit.setText("不存在的应用");
		activity.findViewById(R.id.search_img).performClick();
		assertTrue(AppsHost.waitFor(() -> list.getAdapter().getCount() == 0));
		assertEquals("查询不到此应用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installedAppsAreLeftOut() throws Exception {
		// The row is saved with state 1 before the activity is built, so it is already in the
		// local table when the search runs, and id 31 must be left out even though its name
		// matches.
		CacheApp installed = JSONObjectUtil.analysisCacheApp(new JSONObject("{\"id\":\"31\",\"name\":\"校园网\",\"type\":\"4\"}"));
		installed.setState(1);
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).getCacheAppDao().createOrUpdate(installed);

		AppSearchActivity activity = Robolectric.buildActivity(AppSearchActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.app_search_listview);
		// "校园" matches 校园指南, 校园网, 校园地图 and (by keyword) 一卡通; 校园网 is installed
		((EditText) activity.findViewById(R.id.app_search_edit)).setText("校园");
		activity.findViewById(R.id.search_img).performClick();
		assertTrue(AppsHost.waitFor(() -> list.getAdapter().getCount() == 3));
		for (int i = 0; i < 3; i++) {
			// Every remaining row is checked, so the order of the three results does not matter.
			assertTrue(((CacheApp) list.getAdapter().getItem(i)).getId() != 31);
		}
	}

	@Test
	public void emptyKeywordSendsNothing() throws Exception {
		AppSearchActivity activity = Robolectric.buildActivity(AppSearchActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.app_search_edit)).setText("   ");
		// Only whitespace was typed, so the toast alone is checked and no wait on the list is
		// needed.
		activity.findViewById(R.id.search_img).performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
	}
}
