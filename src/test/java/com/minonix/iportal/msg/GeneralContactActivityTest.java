/*
 * Covers user 1's general contacts against a PortalServer that ContactsHost fills with an address
 * book. A contact is added from its card, then listed and removed in GeneralContactActivity, and
 * another is added from the ContactActivity picker. Removal is started by calling the list's
 * long-click listener directly and confirming the latest AlertDialog. The retry test makes the
 * removal endpoint fail twice, first with an error and then with an empty body, and checks that a
 * new confirmation dialog can be opened each time.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.app.contact.ContactsHost;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.portal.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A contact added as general contact from the card lists in the general contacts and is removed there. */
@RunWith(RobolectricTestRunner.class)
public class GeneralContactActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ContactsHost.setUp();
		ContactsHost.signIn(server, 1);
		ContactsHost.storeAddressBook(server);
	}

	@After
	public void tearDown() throws Exception {
		ContactsHost.tearDown();
	}

	@Test
	public void addsAndRemovesAGeneralContact() throws Exception {
		Intent card = new Intent();
		card.putExtra("fromType", "user");
		card.putExtra("fromActivity", "ContactActivity");
		card.putExtra("userName", "李四");
		// user carries the contact's id as a long; the card's button text shows whether that id is
		// already a general contact.
		card.putExtra("user", 2L);
		ContactSomeOneDetailActivity detail = ContactsHost.open(ContactSomeOneDetailActivity.class, card);
		final TextView add = (TextView) detail.findViewById(R.id.contact_some_one_add_general);
		assertEquals("加为常用联系人", add.getText().toString());
		add.performClick();
		assertTrue(AppRun.waitFor(() -> "移除常用联系人".equals(add.getText().toString())));
		assertNotNull(AppRun.findRow(server, "commonContacts", "ownerId", 1, "userId", 2));
		// The contact is also kept locally: the shared-preferences string under general_contact1
		// contains the name.
		assertTrue(SeuMobileUtil.getStringFromSharedPreferences(RuntimeEnvironment.getApplication(), "general_contact1")
				.contains("李四"));

		GeneralContactActivity general = ContactsHost.open(GeneralContactActivity.class, null);
		final ListView list = (ListView) general.findViewById(R.id.general_contact_listview);
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 1));
		assertEquals("李四", ((ContactItem) list.getAdapter().getItem(0)).getName());

		// long press, confirm: removed at the stand-in and from the list
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 2L);
		assertTrue(AppRun.confirmLatestDialog(AlertDialog.BUTTON_POSITIVE));
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 0));
		assertNull(AppRun.findRow(server, "commonContacts", "ownerId", 1, "userId", 2));
	}

	@Test
	public void aRefusedRemovalCanBeTriedAgain() throws Exception {
		// The row is put straight into the server's commonContacts section, so the list has an
		// entry without going through the card.
		server.section("commonContacts").put(new org.json.JSONObject().put("id", 9).put("ownerId", 1).put("userId", 2));
		GeneralContactActivity general = ContactsHost.open(GeneralContactActivity.class, null);
		final ListView list = (ListView) general.findViewById(R.id.general_contact_listview);
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 1));
		// From here on the removal endpoint answers with a failure whose message is expected to
		// show as a toast.
		server.on("/_ids_mobile/favoriteContactsServlet15", req -> PortalServer.fail("稍后再试"));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 2L);
		// The first dialog is kept so a later long click can be shown to open a new one, meaning
		// the failed removal left the list ready to try again.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppRun.confirmLatestDialog(AlertDialog.BUTTON_POSITIVE));
		assertTrue(AppRun.waitFor(() -> "稍后再试".equals(ShadowToast.getTextOfLatestToast())));
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 2L);
		final AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(second != first);

		// an empty answer is no JSON: the removal can be tried again too
		server.on("/_ids_mobile/favoriteContactsServlet15", req -> PortalServer.json(""));
		assertTrue(AppRun.confirmLatestDialog(AlertDialog.BUTTON_POSITIVE));
		// There is no toast to wait for here, so the long click is repeated inside the condition
		// until it produces a dialog other than the second one.
		assertTrue(AppRun.waitFor(() -> {
			list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 2L);
			return ShadowAlertDialog.getLatestAlertDialog() != second;
		}));
	}

	@Test
	public void theAddressBookPickerAddsAGeneralContact() throws Exception {
		Intent intent = new Intent();
		// fromType "1" opens ContactActivity as the picker whose user rows carry an add button.
		intent.putExtra("fromType", "1");
		ContactActivity picker = ContactsHost.open(ContactActivity.class, intent);
		final ListView list = (ListView) picker.findViewById(R.id.contact_listview);
		// Two top-level entries; clicking row 0 opens that department in the same list.
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 2));
		AppRun.clickRow(list, 0);
		// 计算机学院: two sub-departments and 王五; the signed-in 张三 is left out when picking
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 3));
		assertEquals("王五", ((ContactItem) list.getAdapter().getItem(2)).getName());
		android.view.View row = list.getAdapter().getView(2, null, list);
		// The add button on user 3's row stores a commonContacts row; the view is rebuilt inside
		// the wait, because a view built earlier would not show the added mark.
		row.findViewById(R.id.txt_user_conncat_add).performClick();
		assertTrue(AppRun.waitFor(() -> AppRun.findRow(server, "commonContacts", "ownerId", 1, "userId", 3) != null));
		assertTrue(AppRun.waitFor(() -> {
			android.view.View again = list.getAdapter().getView(2, null, list);
			return again.findViewById(R.id.txt_user_conncat_added).getVisibility() == android.view.View.VISIBLE;
		}));
	}
}
