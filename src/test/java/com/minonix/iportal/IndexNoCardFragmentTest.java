/*
 * Opens MainActivity under Robolectric against a PortalServer and checks the home list that
 * IndexNoCardFragment builds from the shown cards. The rows are the article carousel, the message
 * counts and the app grid. Each test starts with IndexHost.setUp, then shapes the database and
 * preferences, opens the screen and polls with IndexHost.waitFor, because rows and articles arrive
 * after the activity opens. Several assertions read IndexNoCardAdapter's static indexArticles and
 * apps lists, since the rows are built from them. Teardown closes the opened screens and then
 * resets the database helper.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.DragSortGridView;
import com.minonix.stub.portal.PortalServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home tab shows the carousel of the stand-in's articles, the message card's counts and the
 * app grid; pulling down reloads the articles. A first start installs the default apps the
 * stand-in lists and turns their cards on.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexNoCardFragmentTest {
	private PortalServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = IndexHost.setUp();
	}

	@After
	public void tearDown() throws Exception {
		AppRun.closeScreens();
		AppRun.resetDbHelper();
	}

	@Test
	public void homeShowsArticlesMessagesAndAppsAndRefreshReloadsArticles() throws Exception {
		// Because the first-start flag is set, no default apps get installed, so only the apps
		// written below appear on the grid.
		IndexHost.afterFirstStart();
		// Cards 1, 2 and 3 become rows 0, 1 and 2: carousel, messages and app grid, which the
		// getView calls below rely on.
		IndexHost.showCards(1, 2, 3);
		IndexHost.installedApp(31, "校园网", true, 1);
		IndexHost.installedApp(33, "校车时刻", true, 2);
		IndexHost.installedApp(35, "校园地图", false, 0);
		Dao<Conversation, Long> convs = DBHelper.getInstance(ctx).getConversationDao();
		// The last argument is each conversation's count; going by the assertions below, "b:0"
		// with 2 feeds the system count, "u:2" with 3 the chat count and "b:5" with 1 the pending
		// count.
		convs.create(AppRun.conversation(1, "u:0", "b:0", "b:0", "", 2));
		convs.create(AppRun.conversation(2, "u:0", "u:2", "u:2", "", 3));
		convs.create(AppRun.conversation(3, "u:0", "b:5", "b:5", "", 1));

		MainActivity main = AppRun.open(MainActivity.class, null);
		// Five entries means three articles plus the copy of the last at the front and the copy of
		// the first at the end.
		assertTrue(IndexHost.waitFor(() -> IndexNoCardAdapter.indexArticles.size() == 5));
		final ListView list = (ListView) main.findViewById(R.id.components_index);
		ListAdapter rows = AppRun.rows(list);
		assertEquals(3, rows.getCount());

		// the carousel: the three articles, with the last and the first copied at the ends
		assertEquals(titles("网络媒体：高校科研创新成果展开幕", "我校举行2026年冬季运动会", "图书馆寒假开放时间安排",
				"网络媒体：高校科研创新成果展开幕", "我校举行2026年冬季运动会"), titles(IndexNoCardAdapter.indexArticles));
		View news = rows.getView(0, null, list);
		ViewPager pager = (ViewPager) news.findViewById(R.id.imageview_pager_index);
		assertEquals(5, pager.getAdapter().getCount());
		// The pager opens at item 1, the first real article, because item 0 is the copy of the
		// last one.
		assertEquals(1, pager.getCurrentItem());
		// instantiateItem builds the page view directly, so its click can be tested without laying
		// out the pager.
		View page = (View) pager.getAdapter().instantiateItem(pager, 1);
		assertEquals("我校举行2026年冬季运动会", ((TextView) page.findViewById(R.id.index_article_title)).getText().toString());
		page.performClick();
		Intent article = shadowOf(main).getNextStartedActivity();
		assertEquals(ArticleDetailNoExtraActivity.class.getName(), article.getComponent().getClassName());
		// The article's id, 101, must come through both as the long extra and in the URL's query.
		assertEquals(101L, article.getLongExtra("articleId", 0));
		assertEquals(PortalServer.BASE + "/news/article.htm?articleId=101", article.getStringExtra("articleUrl"));

		// the message card: system messages, chats and pending items not yet read
		View messages = rows.getView(1, null, list);
		assertEquals("2", ((TextView) messages.findViewById(R.id.pending_count_system)).getText().toString());
		assertEquals("3", ((TextView) messages.findViewById(R.id.pending_count_chat)).getText().toString());
		assertEquals("1", ((TextView) messages.findViewById(R.id.pending_count_pending)).getText().toString());

		// the app grid: the home apps in their order, then the add tile
		View apps = rows.getView(2, null, list);
		GridView grid = (GridView) apps.findViewById(R.id.appInfo_index);
		// The count is two home apps plus the add tile; app 35 is off the grid and not counted.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("校园网", ((MicroApp) grid.getAdapter().getItem(0)).getName());
		assertEquals("校车时刻", ((MicroApp) grid.getAdapter().getItem(1)).getName());
		assertTrue(((MicroApp) grid.getAdapter().getItem(2)).isLast());

		// pull to refresh: the stand-in puts another article on the carousel, the home gets it
		JSONObject fresh = new JSONObject();
		fresh.put("id", 4);
		fresh.put("articleId", 104);
		fresh.put("displayTitle", true);
		// A fourth record, with articleId 104, is added to the server's indexArticles section
		// before the refresh.
		server.section("indexArticles").put(fresh);
		IndexNoCardFragment home = (IndexNoCardFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		home.onRefresh();
		// Six entries means four articles plus the two end copies; the database now holds four
		// article rows.
		assertTrue(IndexHost.waitFor(() -> IndexNoCardAdapter.indexArticles.size() == 6));
		assertTrue(titles(IndexNoCardAdapter.indexArticles).contains("学校召开2026年度教学工作会议"));
		assertEquals(4, DBHelper.getInstance(ctx).getHomePageArticleDao().countOf());
	}

	@Test
	public void firstStartInstallsTheDefaultAppsAndTurnsTheirCardsOn() throws Exception {
		// afterFirstStart is not called, so the flag is unset and this start fetches and installs
		// the default apps.
		MainActivity main = AppRun.open(MainActivity.class, null);
		final View installing = main.findViewById(R.id.app_install_layout);
		// The install is finished only when the flag reads "1" and the install overlay is GONE.
		assertTrue(IndexHost.waitFor(() -> "1".equals(SeuMobileUtil.getStringFromSharedPreferences(ctx, "Get_Default_App_Anony_URL"))
				&& installing.getVisibility() == View.GONE));
		assertTrue(server.calls.contains("/mobile/getDefaultInstallAppsAnonymous19_4.mo"));

		// the built-in cards are on, the apps' widgets became cards, in their order
		Dao<Component, Long> comDao = DBHelper.getInstance(ctx).getComponentDao();
		// Shown cards (state 1), ordered by their sort, ascending.
		List<Component> shown = comDao.queryBuilder().orderBy("sort", true).where().eq("state", 1).query();
		List<Long> ids = new ArrayList<Long>();
		for (Component c : shown) {
			ids.add(c.getId());
		}
		// The built-in cards 1, 2 and 3 come first, followed by the cards made from the apps'
		// widgets.
		assertEquals(list(1L, 2L, 3L, 1101L, 3101L, 3301L), ids);

		// apps with a home widget are downloaded, the others only registered
		Dao<MicroApp, Long> appDao = DBHelper.getInstance(ctx).getMicroAppDao();
		// Apps 12 and 123 have a home widget and are downloaded; app 35 has none, so it is only
		// registered with state 1.
		assertTrue(appDao.queryForId(12L).isDownload());
		assertTrue(appDao.queryForId(123L).isDownload());
		assertFalse(appDao.queryForId(35L).isDownload());
		assertEquals(1, appDao.queryForId(35L).getState());

		// the home list shows the cards; the native widget is the one in the app's widgets.jar
		final ListView list = home(main, 6);
		View nativeRow = AppRun.rows(list).getView(5, null, list);
		// The widget loaded from the app's jar is the first child of the row's front container.
		View widget = ((ViewGroup) nativeRow.findViewById(R.id.front)).getChildAt(0);
		assertEquals("com.minonix.iportal.sample.TestView", widget.getClass().getName());
		assertTrue(((TextView) widget).getText().toString().contains("应用123"));

		// the default apps are on the home grid, with the add tile last
		GridView grid = (GridView) AppRun.rows(list).getView(2, null, list).findViewById(R.id.appInfo_index);
		// Five cells means four default apps plus the add tile.
		assertEquals(5, grid.getAdapter().getCount());
	}

	@Test
	public void deleteBadgeTakesTheAppOffTheHomeGrid() throws Exception {
		IndexHost.afterFirstStart();
		IndexHost.showCards(3);
		IndexHost.installedApp(31, "校园网", true, 1);

		MainActivity main = AppRun.open(MainActivity.class, null);
		final ListView list = home(main, 1);
		GridView grid = (GridView) AppRun.rows(list).getView(0, null, list).findViewById(R.id.appInfo_index);
		IndexAppAdapter apps = (IndexAppAdapter) grid.getAdapter();

		// a long press shows the delete badges: the home apps are in edit mode
		apps.notifyDataDel(true);
		assertTrue(SeuMobileAppliaction.indexAppEdit);
		View cell = apps.getView(0, null, grid);
		View badge = cell.findViewById(R.id.del_signal_app);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// Position 1 is the add tile, and it shows no delete badge.
		assertEquals(View.GONE, apps.getView(1, null, grid).findViewById(R.id.del_signal_app).getVisibility());

		badge.performClick();
		// After the positive button, the app is off the grid (isIndexApp 0) but still installed
		// (state 1), and the static apps list holds only the add tile.
		assertTrue(AppRun.confirmLatestDialog(DialogInterface.BUTTON_POSITIVE));
		MicroApp app = DBHelper.getInstance(ctx).getMicroAppDao().queryForId(31L);
		assertEquals(0, app.getIsIndexApp());
		assertEquals(1, app.getState());
		assertEquals(1, IndexNoCardAdapter.apps.size());
	}

	@Test
	public void addTileOpensTheAppPicker() throws Exception {
		IndexHost.afterFirstStart();
		IndexHost.showCards(3);

		MainActivity main = AppRun.open(MainActivity.class, null);
		final ListView list = home(main, 1);
		GridView grid = (GridView) AppRun.rows(list).getView(0, null, list).findViewById(R.id.appInfo_index);
		// With no home apps, the grid holds just the add tile, at position 0.
		assertEquals(1, grid.getAdapter().getCount());

		grid.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull(pick);
		assertEquals(IndexAppAddActivity.class.getName(), pick.intent.getComponent().getClassName());
		// The picker is started for a result with request code 3008.
		assertEquals(3008, pick.requestCode);
	}

	@Test
	public void dragReordersTheHomeAppsAndStoresTheOrder() throws Exception {
		IndexHost.afterFirstStart();
		IndexHost.showCards(3);
		IndexHost.installedApp(31, "校园网", true, 1);
		IndexHost.installedApp(33, "校车时刻", true, 2);
		IndexHost.installedApp(35, "校园地图", true, 3);

		MainActivity main = AppRun.open(MainActivity.class, null);
		final ListView list = home(main, 1);
		DragSortGridView grid = (DragSortGridView) AppRun.rows(list).getView(0, null, list).findViewById(R.id.appInfo_index);
		// Four columns across 400 px make cells about 100 px wide, so x = 250 falls in the third
		// cell, position 2, which the assertion checks.
		grid.setNumColumns(4);
		grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 400, 200);
		assertEquals(2, grid.pointToPosition(250, 20));

		// a long press starts dragging the first app; passing over the third moves it there
		grid.onDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(0).build());
		grid.onDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setX(250).setY(20).build());
		// the add tile keeps its place
		grid.onDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setX(350).setY(20).build());
		grid.onDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
		List<String> names = new ArrayList<String>();
		for (MicroApp app : IndexNoCardAdapter.apps) {
			names.add(app.getName());
		}
		// Moving the first app to the third cell gives 33, 35, 31, then the add tile.
		assertEquals(titles("校车时刻", "校园地图", "校园网", null), names);

		final Dao<MicroApp, Long> appDao = DBHelper.getInstance(ctx).getMicroAppDao();
		// The stored sorts follow the new positions from 1, so 33 gets 1, 35 gets 2 and 31 gets 3;
		// they are written later, hence the polling.
		assertTrue(IndexHost.waitFor(() -> appDao.queryForId(31L).getIndexSort() == 3 && appDao.queryForId(33L).getIndexSort() == 1));
		assertEquals(2, appDao.queryForId(35L).getIndexSort());
	}

	/** The home tab of a new MainActivity, once it lists that many cards. */
	private static ListView home(MainActivity main, final int cards) throws Exception {
		final ListView list = (ListView) main.findViewById(R.id.components_index);
		// The poll waits for exactly `cards` rows, so it also fails if more cards show than
		// expected.
		assertTrue(IndexHost.waitFor(() -> AppRun.rows(list).getCount() == cards));
		return list;
	}

	@Test
	public void cardsOfAnAppMissingHereAreSkippedNotTheRest() throws Exception {
		IndexHost.afterFirstStart();
		IndexHost.showCards(3);
		// App 31 is installed but off the grid; app 77, whose card is added next, is not installed
		// at all.
		IndexHost.installedApp(31, "校园网", false, 0);
		Dao<Component, Long> cards = DBHelper.getInstance(ctx).getComponentDao();
		cards.create(IndexHost.component(7701, "已卸载应用", 77, "已卸载应用", Component.Component_UrlType, 1, 4));
		cards.create(IndexHost.component(3101, "校园通知", 31, "校园网", Component.Component_UrlType, 1, 5));
		cards.create(IndexHost.component(3102, "新式组件", 31, "校园网", 9, 1, 6)); // a kind this build doesn't know

		// logged out: the card of app 77 is left out, the next one still shows
		home(AppRun.open(MainActivity.class, null), 3);

		// signed in every card shows; the one of the missing app and the unknown kind build empty cards
		IndexHost.signIn(server);
		ListView list = home(AppRun.open(MainActivity.class, null), 4);
		// In sort order, card 3 (sort 1) is row 0 and card 7701 (sort 4) is row 1; card 3102 (sort
		// 6) is row 3.
		assertEquals(7701L, ((Component) AppRun.rows(list).getItem(1)).getId());
		assertNotNull(AppRun.rows(list).getView(1, null, list));
		// The card of unknown type 9 still gets a view instead of throwing.
		assertNotNull(AppRun.rows(list).getView(3, null, list));
	}

	@Test
	public void aBadArticleRecordStillEndsTheRefresh() throws Exception {
		IndexHost.afterFirstStart();
		IndexHost.showCards(1);
		MainActivity main = AppRun.open(MainActivity.class, null);
		final ListView list = home(main, 1);
		// the start's own fetch is done
		assertTrue(IndexHost.waitFor(() -> IndexNoCardAdapter.indexArticles.size() == 5));
		// a bad record, then an empty answer: each ends the refresh, and the stored articles stay
		for (final PortalServer.Response answer : new PortalServer.Response[] {
				PortalServer.ok(new org.json.JSONArray().put(new JSONObject().put("id", "9"))), PortalServer.json("") }) {
			// For this round, the article endpoint answers with the given response: first a record
			// with only a string id, then an empty body.
			server.on("/mobile/getIndexArticle15_1.mo", req -> answer);
			// The list's private mPullRefreshing flag is set the way a pull would set it, so the
			// test can watch it drop back to false.
			ReflectionHelpers.setField(list, "mPullRefreshing", true);
			((IndexNoCardFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).onRefresh();
			// The flag must be cleared even when the answer can't be used.
			assertTrue(IndexHost.waitFor(() -> !(Boolean) ReflectionHelpers.getField(list, "mPullRefreshing")));
			// The three articles stored by the start's own fetch are still there.
			assertEquals(3, DBHelper.getInstance(ctx).getHomePageArticleDao().countOf());
		}
	}

	@Test
	public void anAppTheAdminDeletedLeavesTheGridOnUninstall() throws Exception {
		IndexHost.afterFirstStart();
		IndexHost.showCards(3);
		IndexHost.installedApp(31, "校园网", true, 1);
		// Preferences for app 31's last open time and open result are written before the screen
		// opens; with them in place, tapping the app leads to a dialog that removes the app.
		SeuMobileUtil.putLongFromSharedPreferences(ctx, "AppLastOpenTime_31", System.currentTimeMillis());
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "AppLastOpenTimeResult_31", "0");
		ListView list = home(AppRun.open(MainActivity.class, null), 1);
		GridView grid = (GridView) AppRun.rows(list).getView(0, null, list).findViewById(R.id.appInfo_index);

		grid.performItemClick(null, 0, 0);
		assertTrue(AppRun.confirmLatestDialog(DialogInterface.BUTTON_POSITIVE));
		// The app row is deleted outright, unlike the delete badge, which only takes the app off
		// the grid.
		assertEquals(null, DBHelper.getInstance(ctx).getMicroAppDao().queryForId(31L));
		assertEquals(1, IndexNoCardAdapter.apps.size());
	}

	@Test
	public void aNewScreenGetsRowsOfItsOwn() throws Exception {
		IndexHost.afterFirstStart();
		IndexHost.showCards(3);
		ListView first = home(AppRun.open(MainActivity.class, null), 1);
		// A row view is built on the first screen so the adapter's static view cache holds one.
		AppRun.rows(first).getView(0, null, first);

		MainActivity again = AppRun.open(MainActivity.class, null);
		ListView list = home(again, 1);
		// The reference comparison shows the second screen's row is built with that screen as its
		// context, not taken from the first screen's cache.
		assertTrue(AppRun.rows(list).getView(0, null, list).getContext() == again);
	}

	private static List<String> titles(List<HomePageArticle> articles) {
		List<String> out = new ArrayList<String>();
		for (HomePageArticle a : articles) {
			out.add(a.getTitle());
		}
		return out;
	}

	/**
	 * null elements pass through, which the drag test uses for the add tile's name.
	 */
	private static List<String> titles(String... titles) {
		List<String> out = new ArrayList<String>();
		for (String t : titles) {
			out.add(t);
		}
		return out;
	}

	private static List<Long> list(Long... ids) {
		List<Long> out = new ArrayList<Long>();
		for (Long id : ids) {
			out.add(id);
		}
		return out;
	}
}
