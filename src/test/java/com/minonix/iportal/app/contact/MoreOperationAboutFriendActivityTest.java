/*
 * Tests MoreOperationAboutFriendActivity for friend 3 of user 1. The helper opens the screen, then
 * loads the friend list from the server and waits until the group label shows. Each test then
 * changes the group through a result from the group picker, or deletes the friend after a dialog,
 * and checks both the server's friends section and the local Friend table. The last test gives the
 * friend-list request bad replies and checks that all three static initDone flags are still set,
 * so no screen waits forever.
 */
package com.minonix.iportal.app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.msg.FriendGroupManageActivity;
import com.minonix.iportal.msg.MsgGroupManageActivity;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.stub.portal.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Moving a friend to another group and deleting a friend change the stand-in and the local tables. */
@RunWith(RobolectricTestRunner.class)
public class MoreOperationAboutFriendActivityTest {
	private PortalServer server;
	private DBHelper db;

	@Before
	public void setUp() throws Exception {
		server = ContactsHost.setUp();
		ContactsHost.signIn(server, 1);
		db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		ContactsHost.tearDown();
	}

	/** Opens the screen for friend 3 and waits until it shows the given group. */
	private MoreOperationAboutFriendActivity open(final String groupName) throws Exception {
		Intent intent = new Intent();
		intent.putExtra("fromActivity", "friendManage");
		intent.putExtra("userId", 3L);
		// fromActivity "friendManage" and userId 3 are the extras the screen reads.
		MoreOperationAboutFriendActivity more = ContactsHost.open(MoreOperationAboutFriendActivity.class, intent);
		// as the contact card does before opening this screen
		FriendUtil.initFriendFromNet(RuntimeEnvironment.getApplication());
		final TextView group = (TextView) more.findViewById(R.id.group_textview);
		// The label is polled because it is only filled once the friend list has loaded.
		assertTrue(AppRun.waitFor(() -> groupName.equals(group.getText().toString())));
		return more;
	}

	private Friend localFriend() throws Exception {
		// Matches both userId and ownerId, so user 3's own row pointing back at user 1 is never
		// returned.
		return db.getFriendDao().queryBuilder().where().eq("userId", 3L).and().eq("ownerId", 1L).queryForFirst();
	}

	@Test
	public void movesAFriendToAnotherGroupAndDeletesIt() throws Exception {
		final MoreOperationAboutFriendActivity more = open("我的好友");
		final TextView group = (TextView) more.findViewById(R.id.group_textview);

		// the group picker answers group 1 "同学"
		more.findViewById(R.id.group_layout).performClick();
		// The picker is not run; a result carrying group 1 is handed straight back.
		Intent picker = AppRun.nextStarted(more);
		assertEquals(MsgGroupManageActivity.class.getName(), picker.getComponent().getClassName());
		Intent picked = new Intent();
		picked.putExtra("groupId", 1L);
		picked.putExtra("groupName", "同学");
		shadowOf(more).receiveResult(picker, Activity.RESULT_OK, picked);
		assertTrue(AppRun.waitFor(() -> "同学".equals(group.getText().toString())));
		// The move is checked at the server and then in the local row, so both must agree.
		assertNotNull(AppRun.findRow(server, "friends", "ownerId", 1, "userId", 3, "groupId", 1));
		assertEquals(1L, localFriend().getGroupId());

		// delete after confirming: gone at the stand-in and locally, back to the friend list
		more.findViewById(R.id.delete_friend).performClick();
		// Deletion goes ahead only after the positive button of the confirm dialog.
		assertTrue(AppRun.confirmLatestDialog(AlertDialog.BUTTON_POSITIVE));
		assertTrue(AppRun.waitFor(() -> more.isFinishing()));
		assertNull(AppRun.findRow(server, "friends", "ownerId", 1, "userId", 3));
		assertNull(localFriend());
		// Deleting starts FriendGroupManageActivity as the screen finishes.
		Intent back = AppRun.nextStarted(more);
		assertEquals(FriendGroupManageActivity.class.getName(), back.getComponent().getClassName());
		// the other side keeps its own row
		assertNotNull(AppRun.findRow(server, "friends", "ownerId", 3, "userId", 1));
	}

	@Test
	public void movingOutOfTheBlacklistNeedsTheOtherSide() throws Exception {
		// user 1 has blacklisted user 3, and user 3 has since removed user 1
		AppRun.findRow(server, "friends", "ownerId", 1, "userId", 3).put("groupId", -10);
		org.json.JSONArray friends = server.section("friends");
		// Removes only the first row owned by user 3 and stops, since removing shifts the later
		// indexes.
		for (int i = 0; i < friends.length(); i++) {
			if (friends.getJSONObject(i).getLong("ownerId") == 3) {
				friends.remove(i);
				break;
			}
		}
		MoreOperationAboutFriendActivity more = open("黑名单");
		TextView group = (TextView) more.findViewById(R.id.group_textview);

		more.findViewById(R.id.group_layout).performClick();
		Intent picker = AppRun.nextStarted(more);
		Intent picked = new Intent();
		// Group -1 is the one shown as 我的好友.
		picked.putExtra("groupId", -1L);
		picked.putExtra("groupName", "我的好友");
		shadowOf(more).receiveResult(picker, Activity.RESULT_OK, picked);
		// refused with a reason starting with "1": the add-friend screen opens, nothing moves
		Intent add = AppRun.nextStarted(more);
		assertEquals(com.minonix.iportal.msg.MsgFriendsAddActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("黑名单", group.getText().toString());
		assertEquals(-10L, localFriend().getGroupId());
		// Nothing moved: the label, the local row and the server row all still hold group -10.
		assertNotNull(AppRun.findRow(server, "friends", "ownerId", 1, "userId", 3, "groupId", -10));
	}

	@Test
	public void aFailedOrMalformedFriendListStillEndsTheWaitOfEveryScreen() throws Exception {
		// a reply without its version, then an error status
		server.on("/_ids_mobile/findFriendList15", req -> PortalServer.ok(new org.json.JSONArray()));
		FriendUtil.initFriendFromNet(RuntimeEnvironment.getApplication());
		// All three flags are required, since each screen waits on its own.
		assertTrue(AppRun.waitFor(() -> FriendGroupManageActivity.initDone && MsgGroupManageActivity.initDone
				&& MoreOperationAboutFriendActivity.initDone));
		// Throwing in the handler covers the failing request case.
		server.on("/_ids_mobile/findFriendList15", req -> { throw new IllegalStateException("down"); });
		FriendUtil.initFriendFromNet(RuntimeEnvironment.getApplication());
		assertTrue(AppRun.waitFor(() -> FriendGroupManageActivity.initDone && MsgGroupManageActivity.initDone
				&& MoreOperationAboutFriendActivity.initDone));
	}
}
