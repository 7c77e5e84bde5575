/*
 * Sets up the shared state the home-screen tests run in and gives them small builders for it.
 * setUp runs first: it clears the static caches and adapter that IndexNoCardAdapter keeps across
 * screens, resets AppRun's operation util, gets a fresh PortalServer and sets
 * MainActivity.From_Type back to 0. After that, tests shape the state with the other helpers.
 * afterFirstStart marks the first-start work as done, showCards turns seeded cards on,
 * installedApp and component build rows, and signIn logs in user 1. All database writes go through
 * the DBHelper instance of the Robolectric application, so these helpers belong after setUp.
 */
package com.minonix.iportal;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.portal.PortalServer;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * The host the home tests run in: a fresh database (with the seeded cards, all off) and stand-in,
 * the network on wifi and the external storage mounted, as the app install needs; the home's
 * static state of an earlier test cleared.
 */
public class IndexHost {
	public static final long USER_ID = 1;

	public static PortalServer setUp() throws Exception {
		AppRun.resetAppOperationUtil();
		// These static lists and the static adapter outlive any one activity; without clearing
		// them, a test would see the previous test's articles, apps and cached row views.
		IndexNoCardAdapter.viewCache.clear();
		IndexNoCardAdapter.indexArticles.clear();
		IndexNoCardAdapter.apps.clear();
		AppRun.setStatic(IndexNoCardAdapter.class, "adapter", null);
		PortalServer server = AppRun.freshPortal();
		MainActivity.From_Type = 0;
		return server;
	}

	/** What an earlier first start left: the device's serial known and the anonymous default apps fetched. */
	public static void afterFirstStart() {
		Context ctx = RuntimeEnvironment.getApplication();
		SeuMobileUtil.setUserSerialNoMd5(ctx, "0123456789abcdef");
		// With this flag at "1", a start skips the anonymous default-app install; the test of that
		// install leaves it unset.
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "Get_Default_App_Anony_URL", "1");
	}

	/** User 1 signed in: the stored login user and a session of the stand-in in the client's cookies. */
	public static void signIn(PortalServer server) throws Exception {
		AppRun.signIn(server, AppRun.USER_1_LOGIN, "index-test-session", USER_ID);
		// The static login flag is set directly, in addition to the stored user and cookie that
		// AppRun.signIn puts in place.
		MainActivity.isLogin = true;
	}

	/** Turns the given cards on, in this order. */
	public static void showCards(long... ids) throws Exception {
		Dao<Component, Long> dao = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getComponentDao();
		for (int i = 0; i < ids.length; i++) {
			// The id must be a seeded card: queryForId returns null for an unknown id, and the
			// setState call would then throw.
			Component c = dao.queryForId(ids[i]);
			c.setState(1);
			// Sorts follow argument order from 1, so showCards(3) gives card 3 sort 1 and puts it
			// first.
			c.setSort(i + 1);
			dao.update(c);
		}
	}

	/** An installed app, on the home grid or not. */
	public static MicroApp installedApp(long id, String name, boolean onHome, int indexSort) throws Exception {
		MicroApp app = new MicroApp();
		app.setId(id);
		app.setOrginAppId(id);
		app.setName(name);
		app.setType(MicroApp.AppType_URL);
		app.setAuthType(5);
		app.setMainUrl(PortalServer.BASE + "/files/apps/web/index.html");
		app.setState(1);
		app.setDownload(true);
		app.setIsIndexApp(onHome ? 1 : 0);
		app.setIndexSort(indexSort);
		// createOrUpdate replaces an existing row with the same id instead of failing, so a test
		// can write an app again with other values.
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).getMicroAppDao().createOrUpdate(app);
		return app;
	}

	/** A card of an app (appId 0: of none), shown (state 1) or not. */
	public static Component component(long id, String name, long appId, String appName, int type, int state, int sort) {
		Component c = new Component();
		c.setId(id);
		c.setName(name);
		c.setAppId(appId);
		c.setAppName(appName);
		c.setType(type);
		c.setState(state);
		c.setSort(sort);
		// Every card built here uses the same notice page URL on port 18741 of the loopback
		// address.
		c.setMainUrl("http://127.0.0.1:18741/files/index/widgets/notice.html");
		return c;
	}

	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// All home tests share one polling bound of 10000, passed to AppRun.waitFor, whose answer
		// is returned as is.
		return AppRun.waitFor(condition, 10000);
	}
}
