/*
 * Exercises ContactActivity against the PortalServer with user 1 signed in. The sync runs in the
 * background and reports through the static ContactActivity.isIniting and isError flags, so each
 * test polls those flags together with table counts and the list adapter. ContactsHost.setUp
 * clears the flags before each test and ContactsHost.tearDown closes every opened screen, which
 * matters because the flags and the sync helper are static and would otherwise carry over between
 * tests.
 */
package com.minonix.iportal.app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.SettingManager;
import com.minonix.stub.portal.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening the address book syncs departments and users from the stand-in and lists them. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ContactsHost.setUp();
		ContactsHost.signIn(server, 1);
	}

	@After
	public void tearDown() throws Exception {
		ContactsHost.tearDown();
	}

	@Test
	public void syncFillsTheAddressBookAndItListsIt() throws Exception {
		final DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		// A null intent opens the screen with no extras.
		ContactActivity contacts = ContactsHost.open(ContactActivity.class, null);
		final ListView list = (ListView) contacts.findViewById(R.id.contact_listview);

		// the sync stores the four departments, the four users that belong to one and the top orgs
		assertTrue(AppRun.waitFor(() -> !ContactActivity.isIniting && db.getUserDao().countOf() == 4
				&& list.getAdapter().getCount() == 2));
		// These checks run only after the wait, when the sync has stored all departments, users
		// and top orgs.
		assertEquals(4, db.getDeptDao().countOf());
		assertTrue(server.calls.contains("/_ids_mobile/findOrgUser19"));
		assertEquals("10,11", SettingManager.getSettingsManager(contacts).getStringSetting(SettingManager.Contact_TopOrgs));
		// Department 12 sits under 10, so its stored path lists the parent id then its own, each
		// between slashes.
		assertEquals("/10/12/", db.getDeptDao().queryForId(12L).getPath());
		// The top level shows the two top orgs, 10 and 11, in this order.
		assertEquals("计算机学院", ((ContactItem) list.getAdapter().getItem(0)).getName());
		assertEquals("信息中心", ((ContactItem) list.getAdapter().getItem(1)).getName());

		// a department lists its sub-departments, then its people by pinyin
		AppRun.clickRow(list, 0);
		// Clicking a department replaces the list contents: its sub-departments first, then its
		// people, 4 rows in all.
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 4));
		assertEquals("软件工程系", ((ContactItem) list.getAdapter().getItem(0)).getName());
		assertTrue(((ContactItem) list.getAdapter().getItem(0)).isDept());
		// People are sorted by pinyin, so 王五 comes before 张三.
		assertEquals("王五", ((ContactItem) list.getAdapter().getItem(2)).getName());
		assertEquals("张三", ((ContactItem) list.getAdapter().getItem(3)).getName());

		// a person opens the contact card
		AppRun.clickRow(list, 2);
		// The card receives the user id as a long extra named "user" and the calling screen's
		// name.
		Intent card = AppRun.nextStarted(contacts);
		assertEquals(ContactSomeOneDetailActivity.class.getName(), card.getComponent().getClassName());
		assertEquals(3L, card.getLongExtra("user", 0));
		assertEquals("ContactActivity", card.getStringExtra("fromActivity"));

		// back goes up one level
		contacts.onBackPressed();
		// Back returns to the two top orgs instead of closing the screen.
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 2));
	}

	@Test
	public void aRefusedSyncIsReportedAsAnError() throws Exception {
		// Every sync request now gets a failure reply with a message, so the run must end with
		// isError set.
		server.on("/_ids_mobile/findOrgUser19", req -> PortalServer.fail("通讯录维护中"));
		// isError is static, so it is cleared here to be sure this run is what sets it.
		ContactActivity.isError = false;
		ContactsHost.open(ContactActivity.class, null);
		assertTrue(AppRun.waitFor(() -> !ContactActivity.isIniting && ContactActivity.isError));
	}

	@Test
	public void aSyncCancelledInFlightLetsTheNextOneRun() throws Exception {
		final DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		ContactActivity contacts = ContactsHost.open(ContactActivity.class, null);
		// Cancelled right after the screen starts its sync; the request still reaches the server.
		ContactUtilNew.cancelLoad();
		assertTrue(AppRun.waitFor(() -> server.calls.contains("/_ids_mobile/findOrgUser19")));
		// Gives the cancelled sync 500 ms to wind down; the forced sync after it must still
		// complete and store all four users.
		AppRun.settle(500);
		ContactUtilNew.initContactFromNet(contacts, true);
		assertTrue(AppRun.waitFor(() -> !ContactActivity.isIniting && db.getUserDao().countOf() == 4));
	}

	@Test
	public void aForcedSyncBringsInANewUser() throws Exception {
		final DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		ContactsHost.open(ContactActivity.class, null);
		assertTrue(AppRun.waitFor(() -> !ContactActivity.isIniting && db.getUserDao().countOf() == 4));
		String version = SettingManager.getSettingsManager(RuntimeEnvironment.getApplication())
				.getStringSetting(SettingManager.Contact_Version);
		// The first sync stores a non-empty version, which the forced sync below must change.
		assertTrue(version.length() > 0);

		// the stand-in gets a new user: a forced sync brings it in, the version moves on
		server.section("users").put(new org.json.JSONObject(
				"{\"id\": 9, \"account\": \"zhouba\", \"password\": \"x\", \"name\": \"周八\", \"deptId\": 11, \"pinyin\": \"zhouba\"}"));
		// The new user 9 belongs to department 11, so the sync stores it and the user count grows
		// from 4 to 5.
		ContactActivity contacts = ContactsHost.open(ContactActivity.class, null);
		// The true argument forces a sync even though one has just finished.
		com.minonix.iportal.util.ContactUtilNew.initContactFromNet(contacts, true);
		assertTrue(AppRun.waitFor(() -> !ContactActivity.isIniting && db.getUserDao().countOf() == 5));
		assertTrue(!version.equals(SettingManager.getSettingsManager(RuntimeEnvironment.getApplication())
				.getStringSetting(SettingManager.Contact_Version)));
	}
}
