/*
 * Prepares and cleans up every contact test. setUp clears the static settings singleton and every
 * static flag the contact screens and ContactUtilNew keep, then starts a fresh PortalServer; open
 * builds screens and remembers their controllers; tearDown closes those controllers before
 * resetting the database. storeAddressBook copies the server's departments and users into the
 * local tables so a test can skip the sync. setUp must come before signIn or open, and tearDown
 * after each test, since all state here is static.
 */
package com.minonix.iportal.app.contact;

import android.app.Activity;
import android.content.Intent;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.msg.FriendGroupManageActivity;
import com.minonix.iportal.msg.GroupMessageSelectReceiverActivity;
import com.minonix.iportal.msg.MsgGroupManageActivity;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.SettingManager;
import com.minonix.stub.portal.PortalServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host the contact tests run in: a fresh database and stand-in, the network on wifi, the static
 * state of the contact screens and helpers cleared, and a signed-in user.
 */
public class ContactsHost {
	/**
	 * Static, so it spans one test; tearDown empties it after closing each controller so the next
	 * test starts with none.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	public static PortalServer setUp() throws Exception {
		// the settings singleton would keep the preferences of the previous test's application
		AppRun.setStatic(SettingManager.class, "sSettingsManager", null);
		PortalServer server = AppRun.freshPortal();
		// These static fields outlive a test, and resetting them keeps one test's sync or error
		// result from satisfying another test's waits.
		ContactActivity.fromType = 0;
		ContactActivity.isIniting = false;
		ContactActivity.isError = false;
		FriendGroupManageActivity.initDone = false;
		MsgGroupManageActivity.initDone = false;
		MoreOperationAboutFriendActivity.initDone = false;
		GroupMessageSelectReceiverActivity.dataOption.clear();
		// The three ContactUtilNew flags are set to false through AppRun.setStatic, by name.
		for (String name : new String[] { "isAlive", "isError", "isInExc" }) {
			AppRun.setStatic(ContactUtilNew.class, name, false);
		}
		return server;
	}

	/** Opens a screen (intent may be null); tearDown closes it. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() brings the screen up to resumed before it is returned.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/**
	 * Closes the screens the test opened, so none stays registered on the static bus or keeps filling
	 * the static search index in the next test, then the database.
	 */
	public static void tearDown() throws Exception {
		for (ActivityController<?> controller : opened) {
			controller.close();
		}
		opened.clear();
		AppRun.resetDbHelper();
	}

	/** The user of the stand-in signed in: the stored login user and a session in the client's cookies. */
	public static void signIn(PortalServer server, long userId) throws Exception {
		// The session value carries the user id, so each user gets its own cookie value.
		AppRun.signIn(server, AppRun.loginUser(server, userId).toString(), "contacts-test-session-" + userId, userId);
	}

	/** The address book of the stand-in written to the local tables, as a finished sync leaves it. */
	public static void storeAddressBook(PortalServer server) throws Exception {
		DBHelper helper = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		JSONArray depts = server.section("departments");
		for (int i = 0; i < depts.length(); i++) {
			JSONObject d = depts.getJSONObject(i);
			Department dept = new Department();
			dept.setId(d.getLong("id"));
			dept.setName(d.getString("name"));
			dept.setParentId(d.optLong("parentId"));
			// A top department gets "/id/" and any other "/parent/id/"; parentId 10 and id 12 give
			// "/10/12/".
			dept.setPath(d.optLong("parentId") == 0 ? "/" + d.getLong("id") + "/"
					: "/" + d.optLong("parentId") + "/" + d.getLong("id") + "/");
			dept.setSort(d.optInt("sort"));
			helper.getDeptDao().createOrUpdate(dept);
		}
		JSONArray users = server.section("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			// optLong gives 0 for a missing deptId, so users without a department are skipped and
			// get no link row.
			if (u.optLong("deptId") == 0) {
				continue;
			}
			User user = new User();
			user.setId(u.getLong("id"));
			user.setUserName(u.getString("name"));
			user.setPinyin(u.optString("pinyin"));
			// Missing fields fall back: sex to "1", phones to null, activation to true.
			user.setSex(u.optString("sex", "1"));
			user.setMobilePhone(u.optString("mobilePhone", null));
			user.setTelephone(u.optString("telephone", null));
			user.setActivated("1".equals(u.optString("isActivated", "1")));
			user.setIconUrl("");
			helper.getUserDao().createOrUpdate(user);
			DepartmentUser du = new DepartmentUser();
			// The link id joins department and user ids with an underscore, e.g. "11_9", so a
			// second call rewrites the same link instead of adding one.
			du.setId(u.optLong("deptId") + "_" + u.getLong("id"));
			du.setDeptId(u.optLong("deptId"));
			du.setUserId(u.getLong("id"));
			helper.getDepartmentUserDao().createOrUpdate(du);
		}
		// as after a sync just now: the address book does not sync again for two hours
		SettingManager settings = SettingManager.getSettingsManager(RuntimeEnvironment.getApplication());
		settings.saveStringSetting(SettingManager.Contact_TopOrgs, "10,11");
		settings.saveLongSetting(SettingManager.Contact_UpdateTime, System.currentTimeMillis());
	}
}
