/*
 * Walks a friend request across two users against a PortalServer set up by ContactsHost. User 1
 * sends the request from MsgFriendsAddConfirmActivity. The test then signs the same app in as user
 * 2 and accepts the request in DealFriendRequestActivity. Results are read from the server's
 * friendRequests and friends tables and from the local friend table. The second test sends to user
 * 3, who is already a friend, and checks that nothing is stored and the screen stays open.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.app.contact.ContactsHost;
import com.minonix.iportal.db.DBHelper;
import com.minonix.stub.portal.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A friend request is sent, shows up as incoming for the other user and is accepted. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ContactsHost.setUp();
	}

	@After
	public void tearDown() throws Exception {
		ContactsHost.tearDown();
	}

	@Test
	public void aRequestIsSentSeenByTheOtherUserAndAccepted() throws Exception {
		ContactsHost.signIn(server, 1);
		android.content.Intent intent = new android.content.Intent();
		// userId is put as a long extra, and from names the screen the request is started from.
		intent.putExtra("userId", 2L);
		intent.putExtra("from", "SearchContactActivity");
		final MsgFriendsAddConfirmActivity confirm = ContactsHost.open(MsgFriendsAddConfirmActivity.class, intent);
		final TextView name = (TextView) confirm.findViewById(R.id.friend_add_name);
		// The confirm screen loads the target's name from the server, so it is polled before
		// sending.
		assertTrue(AppRun.waitFor(() -> "李四".equals(name.getText().toString())));
		((EditText) confirm.findViewById(R.id.friend_add_message)).setText("我是张三，一起开会");
		AppRun.clickActionBarRight(confirm);
		assertTrue(AppRun.waitFor(() -> confirm.isFinishing()));
		// A new request is stored with status "0"; accepting it below turns it into "1".
		assertNotNull(AppRun.findRow(server, "friendRequests", "fromId", 1, "toId", 2, "status", "0"));

		// user 2 sees it among the new friends and accepts
		ContactsHost.signIn(server, 2);
		DealFriendRequestActivity deal = ContactsHost.open(DealFriendRequestActivity.class, null);
		final ListView list = (ListView) deal.findViewById(R.id.deal_request_listview);
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 1));
		final View row = list.getAdapter().getView(0, null, list);
		assertEquals("张三", ((TextView) row.findViewById(R.id.friend_request_name)).getText().toString());
		assertEquals("我是张三，一起开会", ((TextView) row.findViewById(R.id.friend_request_message)).getText().toString());
		row.findViewById(R.id.friend_request_accept).performClick();

		assertTrue(AppRun.waitFor(() -> AppRun.findRow(server, "friendRequests", "fromId", 1, "status", "1") != null));
		assertNotNull(AppRun.findRow(server, "friends", "ownerId", 2, "userId", 1));
		// Accepting stores the friendship in both directions.
		assertNotNull(AppRun.findRow(server, "friends", "ownerId", 1, "userId", 2));
		// the accepted request shows as done and user 2's friends are synced locally
		final DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(AppRun.waitFor(() -> db.getFriendDao().queryBuilder().where().eq("userId", 1L).and()
				.eq("ownerId", 2L).queryForFirst() != null));
		// The row is rendered again because the earlier view was built before the accept;
		// friend_request_state shows once the request is done.
		View done = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, done.findViewById(R.id.friend_request_state).getVisibility());
	}

	@Test
	public void aRequestToAFriendIsRefused() throws Exception {
		// 张三 and 王五 are already friends
		ContactsHost.signIn(server, 1);
		android.content.Intent intent = new android.content.Intent();
		intent.putExtra("userId", 3L);
		intent.putExtra("from", "ContactSomeOneDetailActivity");
		MsgFriendsAddConfirmActivity confirm = ContactsHost.open(MsgFriendsAddConfirmActivity.class, intent);
		AppRun.clickActionBarRight(confirm);
		// The updateFriend call at the server shows the request was made; the never-true wait
		// after it lets the answer be handled before the screen and the table are checked.
		assertTrue(AppRun.waitFor(() -> server.calls.contains("/_ids_mobile/updateFriend")));
		AppRun.waitFor(() -> false, 500);
		assertTrue(!confirm.isFinishing());
		assertEquals(null, AppRun.findRow(server, "friendRequests", "toId", 3));
	}
}
