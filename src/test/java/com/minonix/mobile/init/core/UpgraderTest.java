/*
 * Robolectric tests of Upgrader.init on a new application and database. A fresh install must
 * create the tables of all 32 DAO getters of DBHelper with their seed rows, and store "20.3" as
 * Base_Line in SharedPreferences. An older Base_Line must make init run each later patch once, in
 * version order, each logged as "upgrade X" under the tag Upgrader; a current one runs none. The
 * tests build an older state by running init, then rolling back the schema, seeding rows and
 * preferences, and writing an older Base_Line before calling init again. The DBHelper singleton is
 * reset before and after each test.
 */
package com.minonix.mobile.init.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SeuMobileUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The local schema is built on a fresh install and brought up to date on an upgrade, at
 * start (WelcomeActivity.onCreate calls Upgrader.init).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgraderTest {

	/**
	 * The Robolectric application of the current test; both the preferences and the database live
	 * under it.
	 */
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Without the reset, DBHelper.getInstance would hand back the previous test's helper and
		// database.
		resetDbHelper();
	}

	@After
	public void tearDown() throws Exception {
		resetDbHelper();
	}

	@Test
	public void freshInstallCreatesEveryTableAndTheFirstRows() throws Exception {
		Upgrader.init(ctx);

		// A fresh install stores the current version, so the next start runs no patch (see
		// secondStartChangesNothing).
		assertEquals("20.3", SeuMobileUtil.getStringFromSharedPreferences(ctx, "Base_Line"));
		DBHelper helper = DBHelper.getInstance(ctx);
		for (Dao<?, ?> dao : allDaos(helper)) {
			// The data class name is the assertion message, so a failing run names the missing
			// table.
			assertTrue(dao.getDataClass().getSimpleName(), dao.isTableExists());
		}
		// the columns the patches add on an upgrade are there from the start
		assertQueryWorks(helper, "select selefIntroduce, dormitoryTel, isActivated from t_m_user");
		assertQueryWorks(helper, "select isActivated from t_m_friend");
		assertQueryWorks(helper, "select sort from t_m_department");
		assertQueryWorks(helper, "select parentId, hasChild, isCategorySite from t_m_site");
		assertQueryWorks(helper, "select top, categoryTop from t_m_microapp");
		assertQueryWorks(helper, "select top, categoryTop from t_m_cacheapp");
		assertQueryWorks(helper, "select articleId from t_m_hparticle");

		// Ordered by the sort column: exactly three seed components, the first with state 0.
		List<Component> components = helper.getComponentDao().queryBuilder().orderBy("sort", true).query();
		assertEquals(3, components.size());
		assertEquals("新闻展示", components.get(0).getName());
		assertEquals("消息提醒", components.get(1).getName());
		assertEquals("应用导航", components.get(2).getName());
		assertEquals(0, components.get(0).getState());

		// The seed groups sit at the negative ids -1 and -10; only -10 is the black list, and it
		// is a system group.
		Group friends = helper.getGroupDao().queryForId(-1L);
		Group blackList = helper.getGroupDao().queryForId(-10L);
		assertEquals("我的好友", friends.getName());
		assertFalse(friends.isBlackList());
		assertEquals("黑名单", blackList.getName());
		assertTrue(blackList.isBlackList());
		assertTrue(blackList.isSystem());
		assertEquals(0, ShadowLog.getLogsForTag("Upgrade20_3").size());
	}

	@Test
	public void olderBaseLineGetsExactlyTheLaterPatchesInOrder() throws Exception {
		Upgrader.init(ctx);
		DBHelper helper = DBHelper.getInstance(ctx);
		// the schema of base line 18.94: no link table (20.1), no articleId (19.23)
		helper.getUserDao().executeRaw("drop table t_m_appcategory_app");
		helper.getUserDao().executeRaw("alter table t_m_hparticle drop column articleId");
		// Each seeded row is something one patch must change: microapp 7 is renamed, the reco app
		// row is cleared by 19.23, and the friend row by 19.28.
		MicroApp map = new MicroApp();
		map.setId(7);
		map.setName("东大地图");
		helper.getMicroAppDao().create(map);
		Friend friend = new Friend();
		friend.setId(5);
		helper.getFriendDao().create(friend);
		RecoApp reco = new RecoApp();
		reco.setId(9);
		helper.getRecoAppDao().create(reco);
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "login_user", "{\"userId\":3}");
		SeuMobileUtil.putLongFromSharedPreferences(ctx, "App_Category_Time", 123L);
		SeuMobileUtil.putLongFromSharedPreferences(ctx, SeuMobileUtil.HomePage_Time, 123L);
		// Site_Select_Time belongs to a patch at or before 18.94, so it must keep 123 after the
		// upgrade.
		SeuMobileUtil.putLongFromSharedPreferences(ctx, SeuMobileUtil.Site_Select_Time, 123L);
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "Base_Line", "18.94");
		// Clearing the log leaves only the second init's lines for the comparison below.
		ShadowLog.clear();

		Upgrader.init(ctx);

		List<String> run = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Upgrader")) {
			run.add(item.msg);
		}
		// Exactly the patches newer than 18.94, each once and ascending; 19.23 comes after 19.1
		// because the parts compare as numbers.
		assertEquals("[upgrade 19.1, upgrade 19.23, upgrade 19.28, upgrade 20.1, upgrade 20.2, upgrade 20.3]",
				run.toString());
		assertEquals("20.3", SeuMobileUtil.getStringFromSharedPreferences(ctx, "Base_Line"));
		// SeuCustom19_1
		assertEquals("校园地图", helper.getMicroAppDao().queryForId(7L).getName());
		// 19.23
		assertQueryWorks(helper, "select articleId from t_m_hparticle");
		// 19.23 resets HomePage_Time to 0 and empties the reco app table.
		assertEquals(0L, (long) SeuMobileUtil.getLongFromSharedPreferences(ctx, SeuMobileUtil.HomePage_Time));
		assertEquals(0, helper.getRecoAppDao().countOf());
		// 19.28
		assertEquals("", SeuMobileUtil.getStringFromSharedPreferences(ctx, "login_user"));
		assertEquals(0, helper.getFriendDao().countOf());
		// 20.1
		assertTrue(helper.getCategoryAppDao().isTableExists());
		// 20.1 recreates the link table and resets App_Category_Time to 0.
		assertEquals(0L, (long) SeuMobileUtil.getLongFromSharedPreferences(ctx, "App_Category_Time"));
		// 18.3 and earlier did not run
		assertEquals(123L, (long) SeuMobileUtil.getLongFromSharedPreferences(ctx, SeuMobileUtil.Site_Select_Time));
	}

	@Test
	public void baseLine13ClearsTheContactsThoughItsColumnsExist() throws Exception {
		Upgrader.init(ctx);
		DBHelper helper = DBHelper.getInstance(ctx);
		User user = new User();
		user.setId(8);
		helper.getUserDao().create(user);
		// The whole current schema is present, yet Base_Line says 13, so Upgrade14 runs over
		// columns that already exist.
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "Base_Line", "13");

		Upgrader.init(ctx);

		// the columns Upgrade14 adds are there already; a user without an icon is still cleared
		assertEquals(0, helper.getUserDao().countOf());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Upgrader")) {
			// Adding columns that already exist must not end the patch with an "upgrade 14 failed"
			// log.
			assertFalse(item.msg.equals("upgrade 14 failed"));
		}
	}

	@Test
	public void secondStartChangesNothing() throws Exception {
		Upgrader.init(ctx);
		DBHelper helper = DBHelper.getInstance(ctx);
		Friend friend = new Friend();
		friend.setId(5);
		helper.getFriendDao().create(friend);
		// Changing component 3 shows whether a rerun would seed the components again.
		helper.getComponentDao().executeRaw("update t_m_component set state=1 where id=3");
		ShadowLog.clear();

		Upgrader.init(ctx);

		// An equal base line runs no patch at all: no Upgrader log, and the friend row and
		// component state 1 survive.
		assertEquals(0, ShadowLog.getLogsForTag("Upgrader").size());
		assertEquals(1, helper.getFriendDao().countOf());
		assertEquals(1, helper.getComponentDao().queryForId(3L).getState());
		assertEquals("20.3", SeuMobileUtil.getStringFromSharedPreferences(ctx, "Base_Line"));
	}

	@Test
	public void versionsCompareByTheirParts() {
		// "18.3" is below "18.94" because 3 < 94, though as text "3" sorts after "9"; "14" equals
		// "14.0", so a missing part counts as 0.
		assertTrue(Upgrader.compareVersion("18.3", "18.94") < 0);
		assertTrue(Upgrader.compareVersion("19.1", "19.23") < 0);
		assertTrue(Upgrader.compareVersion("20.3", "20.3") == 0);
		assertTrue(Upgrader.compareVersion("14", "14.0") == 0);
		assertTrue(Upgrader.compareVersion("20.1", "14") > 0);
	}

	private static void assertQueryWorks(DBHelper helper, String sql) throws Exception {
		// Any DAO runs raw SQL on the shared database; closing the results releases the cursor.
		GenericRawResults<String[]> results = helper.getUserDao().queryRaw(sql);
		assertNotNull(results.getColumnNames());
		results.close();
	}

	/** Every DAO getter of DBHelper. */
	private static List<Dao<?, ?>> allDaos(DBHelper helper) throws Exception {
		List<Dao<?, ?>> daos = new ArrayList<Dao<?, ?>>();
		// Collects every no-argument method whose name starts with "get" and that returns Dao; the
		// count of 32 must change whenever a DAO getter is added.
		for (Method m : DBHelper.class.getDeclaredMethods()) {
			if (m.getName().startsWith("get") && Dao.class.equals(m.getReturnType())
					&& m.getParameterTypes().length == 0) {
				daos.add((Dao<?, ?>) m.invoke(helper));
			}
		}
		assertEquals(32, daos.size());
		return daos;
	}

	/** DBHelper is a process-wide singleton; each test starts with a new application and database. */
	private static void resetDbHelper() throws Exception {
		AppRun.resetDbHelper();
		// Proves the static field dbHelper is null, so the next getInstance builds a new helper.
		assertNull(ReflectionHelpers.getStaticField(DBHelper.class, "dbHelper"));
	}
}
