/*
 * Sends JPush message broadcasts to the application and checks what the receiver does with each
 * one. With a signed-in user, a messagetype 0 push only raises a notification. A messagetype 1
 * push is stored as a chat row and updates the user's conversation with the sender. With no user
 * signed in, the push is dropped. Each test gets a fresh host from MsgHost.setUp and closes the IM
 * connection in tearDown; the receiver works on its own thread, so every result is polled.
 */
package com.minonix.iportal.service.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.stub.portal.PortalServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes arrive as broadcasts: a chat push is notified, any other type is stored. */
@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {

	private PortalServer server;
	private Context app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		server = MsgHost.setUp();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		MsgHost.tearDown();
	}

	@Test
	public void chatPushIsNotifiedAndOtherPushIsStored() throws Exception {
		// User 1 matches the "to" of every push meta builds, so the pushes are addressed to the
		// current user.
		MsgHost.signIn(server, 1);
		app.sendBroadcast(push("{\"version\":\"1.0\",\"text\":\"在吗？\",\"attributes\":{}}",
				meta("u:2", "李四", 0, "push-chat-1")));
		assertTrue(MsgHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(notifications).getAllNotifications().size() == 1;
			}
		}));
		// The notice is read back under id 52, the id the receiver posted it with; its ticker
		// joins the sender's name and the text.
		Notification notice = shadowOf(notifications).getNotification(52);
		assertEquals("新消息 李四:在吗？", notice.tickerText.toString());
		// Tapping the notice opens MainActivity with showType "1".
		Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("1", opens.getStringExtra("showType"));
		final DBHelper db = DBHelper.getInstance(app);
		// The push's messageid is the chat row id, so a missing row proves a messagetype 0 push
		// was not stored.
		assertNull("a chat push is only notified", db.getChatDao().queryForId("push-chat-1"));

		// a system message (group type) is stored in the system box
		app.sendBroadcast(push("{\"version\":\"1.0\",\"text\":\"系统将于今晚维护\",\"attributes\":{}}",
				meta("b:0", "系统信息", 1, "push-sys-1")));
		final QueryBuilder<Conversation, Long> builder = db.getConversationDao().queryBuilder();
		// The conversation is keyed by the signed-in user u:1 and the sender b:0.
		builder.where().eq("userId", "u:1").and().eq("targetId", "b:0");
		// the message is stored first, then its conversation
		assertTrue(MsgHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Both checks are needed because the message row is written before its
				// conversation; waiting on the chat row alone could read the conversation too
				// early.
				return db.getChatDao().queryForId("push-sys-1") != null && builder.queryForFirst() != null;
			}
		}));
		assertEquals("b:0", db.getChatDao().queryForId("push-sys-1").getChatterId());
		Conversation box = builder.queryForFirst();
		assertEquals("系统将于今晚维护", box.getMsgContent());
		// One stored push leaves one unread message in the conversation.
		assertEquals(1, box.getUnReadCount());
	}

	@Test
	public void pushWithoutASignedInUserIsDropped() throws Exception {
		app.sendBroadcast(push("{\"version\":\"1.0\",\"text\":\"系统将于今晚维护\",\"attributes\":{}}",
				meta("b:0", "系统信息", 1, "push-sys-2")));
		final DBHelper db = DBHelper.getInstance(app);
		// the push runs on the receiver's own thread: give it time
		AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return db.getChatDao().queryForId("push-sys-2") != null;
			}
		}, 3000);
		assertNull(db.getChatDao().queryForId("push-sys-2"));
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	/** A push as the JPush SDK hands it to the app: the body and the metadata as extras. */
	private Intent push(String body, String meta) {
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		// The package name as category addresses the broadcast to this application.
		intent.addCategory(app.getPackageName());
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, body);
		intent.putExtra(JPushInterface.EXTRA_EXTRA, meta);
		return intent;
	}

	/**
	 * Every push is addressed to u:1, uses contenttype 0 and is stamped with the current time;
	 * type sets messagetype and id becomes messageid.
	 */
	private static String meta(String from, String fromName, int type, String id) throws Exception {
		JSONObject meta = new JSONObject();
		meta.put("from", from);
		meta.put("to", "u:1");
		meta.put("messagetype", type);
		meta.put("messageid", id);
		meta.put("fromname", fromName);
		meta.put("contenttype", 0);
		meta.put("timestamp", System.currentTimeMillis());
		return meta.toString();
	}
}
