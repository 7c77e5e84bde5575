/*
 * Drives the group-notice flow for signed-in user 1: receivers are picked in
 * GroupMessageSelectReceiverActivity, and the notice is written and sent in
 * GroupMessageEditContentActivity; afterwards the server's groupMessages table is checked. Picked
 * receivers live in the static list GroupMessageSelectReceiverActivity.dataOption, which passes
 * them to the edit screen. A successful send empties that list, and a refused send leaves it as it
 * was.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.app.contact.ContactsHost;
import com.minonix.stub.portal.PortalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group notice to picked receivers reaches the stand-in and lists among the sent notices. */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageTest {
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

	private static String nameAt(ListView list, int i) {
		return ((ContactItem) list.getAdapter().getItem(i)).getName();
	}

	@Test
	public void sendsANoticeToPickedReceivers() throws Exception {
		GroupMessageSelectReceiverActivity select = ContactsHost.open(GroupMessageSelectReceiverActivity.class, null);
		final ListView list = (ListView) select.findViewById(R.id.group_select_listview);
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 2));
		// Row 1 is a department; its add button picks the whole department as one receiver, while
		// clicking row 0 opens the other department in place.
		assertEquals("信息中心", nameAt(list, 1));

		// the whole 信息中心, and 王五 from 计算机学院
		list.getAdapter().getView(1, null, list).findViewById(R.id.item_group_receiver_add).performClick();
		AppRun.clickRow(list, 0);
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 4));
		assertEquals("王五", nameAt(list, 3));
		// Clicking a person's row picks that person, so dataOption holds one department and one
		// person, and the count label follows its size.
		AppRun.clickRow(list, 3);
		assertEquals(2, GroupMessageSelectReceiverActivity.dataOption.size());
		assertEquals("已选 2", ((TextView) select.findViewById(R.id.group_select_count)).getText().toString());

		select.findViewById(R.id.group_select_next).performClick();
		Intent next = AppRun.nextStarted(select);
		assertEquals(GroupMessageEditContentActivity.class.getName(), next.getComponent().getClassName());
		GroupMessageEditContentActivity edit = ContactsHost.open(GroupMessageEditContentActivity.class, next);
		// Receiver names are joined with 、 in the order they were picked.
		assertEquals("信息中心、王五", ((TextView) edit.findViewById(R.id.group_edit_receivers)).getText().toString());
		((EditText) edit.findViewById(R.id.group_edit_content)).setText("周五下午三点开会");
		AppRun.clickActionBarRight(edit);

		final ListView sent = (ListView) edit.findViewById(R.id.group_edit_sent_listview);
		assertTrue(AppRun.waitFor(() -> sent.getAdapter().getCount() == 1));
		JSONObject msg = AppRun.findRow(server, "groupMessages", "senderId", 1, "content", "周五下午三点开会");
		// 信息中心 holds 李四; with 王五 two people receive it
		assertEquals(2, msg.getJSONArray("userIds").length());
		View row = sent.getAdapter().getView(0, null, sent);
		assertEquals("周五下午三点开会", ((TextView) row.findViewById(R.id.item_group_message_content)).getText().toString());
		assertTrue(GroupMessageSelectReceiverActivity.dataOption.isEmpty());
	}

	@Test
	public void anEmptyNoticeIsNotSent() throws Exception {
		// dataOption is filled by hand so the edit screen has a receiver and only the empty
		// content can stop the send.
		ContactItem someone = new ContactItem();
		someone.setId(2);
		someone.setName("李四");
		GroupMessageSelectReceiverActivity.dataOption.add(someone);
		GroupMessageEditContentActivity edit = ContactsHost.open(GroupMessageEditContentActivity.class, null);
		AppRun.clickActionBarRight(edit);
		// The condition never holds, so the call only gives a send the chance to happen before the
		// server's table is checked.
		AppRun.waitFor(() -> false, 500);
		assertEquals(0, server.section("groupMessages").length());
		// The refused send leaves the picked receiver in dataOption.
		assertEquals(1, GroupMessageSelectReceiverActivity.dataOption.size());
	}
}
