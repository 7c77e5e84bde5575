/*
 * Tests the contact card for user 2 as seen by user 1, with the address book written straight into
 * the local tables so no sync is needed. The card loads phones and mails in the background and
 * asks the server whether the two are friends. The remark flow goes from the card to
 * ContactMarkEditActivity, which saves at the server and returns the remark as a result that the
 * test hands back to the card. The second test opens the editor for a friend row owned by someone
 * else and checks the save is refused.
 */
package com.minonix.iportal.app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.stub.portal.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The contact card shows a user's public attributes and stores a remark. */
@RunWith(RobolectricTestRunner.class)
public class ContactSomeOneDetailActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ContactsHost.setUp();
		ContactsHost.signIn(server, 1);
		// storeAddressBook also records a fresh update time, so opening the card does not start a
		// sync.
		ContactsHost.storeAddressBook(server);
	}

	@After
	public void tearDown() throws Exception {
		ContactsHost.tearDown();
	}

	/**
	 * Builds the extras the card reads, the same ones ContactActivity puts on a person's row;
	 * fromType "user" is passed on to the remark editor.
	 */
	private Intent card(long userId, String name) {
		Intent intent = new Intent();
		intent.putExtra("fromType", "user");
		intent.putExtra("fromActivity", "ContactActivity");
		intent.putExtra("userName", name);
		intent.putExtra("user", userId);
		return intent;
	}

	@Test
	public void showsPublicAttributesAndAddsARemark() throws Exception {
		final ContactSomeOneDetailActivity detail = ContactsHost.open(ContactSomeOneDetailActivity.class, card(2, "李四"));
		final ListView phones = (ListView) detail.findViewById(R.id.contact_some_one_phone);
		final ListView mails = (ListView) detail.findViewById(R.id.contact_some_one_email);

		// short number, office phone and mobile; the default and the extra mail; the dormitory is hidden
		assertTrue(AppRun.waitFor(() -> phones.getAdapter().getCount() == 3 && mails.getAdapter().getCount() == 2));
		// Phones come in the order short number, office, mobile, so index 0 is the short number
		// and index 2 the mobile.
		assertEquals("6002", ((ContactSomeOneItem) phones.getAdapter().getItem(0)).getContent());
		assertEquals("13800000002", ((ContactSomeOneItem) phones.getAdapter().getItem(2)).getContent());
		assertEquals("lisi@work.example", ((ContactSomeOneItem) mails.getAdapter().getItem(1)).getContent());
		assertEquals(View.GONE, detail.findViewById(R.id.dormitory_layout).getVisibility());
		assertEquals("李四", ((TextView) detail.findViewById(R.id.contact_some_one_name_view15)).getText().toString());
		// not a friend: the card offers to add one
		assertTrue(AppRun.waitFor(() -> server.calls.contains("/_ids_mobile/checkFriend")));
		// Checked only after the checkFriend request was seen, since the layout is shown from its
		// reply.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.add_friend_layout).getVisibility());

		// the remark editor saves at the stand-in and answers the new remark
		detail.findViewById(R.id.set_remark_layout).performClick();
		// The editor intent is only recorded, so the editor is built from it by hand.
		Intent edit = AppRun.nextStarted(detail);
		assertEquals(ContactMarkEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("user", edit.getStringExtra("fromType"));
		final ContactMarkEditActivity editor = ContactsHost.open(ContactMarkEditActivity.class, edit);
		((EditText) editor.findViewById(R.id.contact_mark_edittext)).setText("老李");
		AppRun.clickActionBarRight(editor);
		// The editor finishes only after the server accepts the remark, so finishing shows the
		// save went through.
		assertTrue(AppRun.waitFor(() -> editor.isFinishing()));
		ShadowActivity shadow = shadowOf(editor);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("老李", shadow.getResultIntent().getStringExtra("remark"));
		// The stored row ties owner 1, user 2 and the text together, so the remark belongs to the
		// signed-in user.
		assertNotNull(AppRun.findRow(server, "remarks", "ownerId", 1, "userId", 2, "remark", "老李"));

		// Hands the editor's result back to the card, as the system would on return.
		shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, shadow.getResultIntent());
		assertEquals("老李", ((TextView) detail.findViewById(R.id.remark_content_view)).getText().toString());

		// opened again, the card reads the remark back from the stand-in
		final ContactSomeOneDetailActivity again = ContactsHost.open(ContactSomeOneDetailActivity.class, card(2, "李四"));
		assertTrue(AppRun.waitFor(() -> "老李"
				.equals(((TextView) again.findViewById(R.id.remark_content_view)).getText().toString())));
	}

	@Test
	public void aFriendRemarkForSomeoneElsesFriendIsRefused() throws Exception {
		// friend row 2 belongs to user 3: user 1 may not rename it
		Intent edit = new Intent();
		// No fromType is passed, and the save goes through updateFriend, as the wait below shows.
		edit.putExtra("userId", 2L);
		edit.putExtra("remark", "");
		final ContactMarkEditActivity editor = ContactsHost.open(ContactMarkEditActivity.class, edit);
		((EditText) editor.findViewById(R.id.contact_mark_edittext)).setText("老张");
		AppRun.clickActionBarRight(editor);
		assertTrue(AppRun.waitFor(() -> server.calls.contains("/_ids_mobile/updateFriend")));
		// The condition is never true, so this is a plain 500 ms pause that lets the refusal
		// arrive before checking the editor stays open.
		AppRun.waitFor(() -> false, 500);
		assertTrue(!editor.isFinishing());
		// No remark row holds the text at all, so no owner received it.
		assertEquals(null, AppRun.findRow(server, "remarks", "remark", "老张"));
	}
}
