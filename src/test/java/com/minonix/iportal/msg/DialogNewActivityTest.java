/*
 * Exercises DialogNewActivity end to end against a PortalServer and an IM server set up by
 * MsgHost. User 1 is signed in inside the app, and a separate XMPP connection logged in as d2
 * plays the other party, with the packets it receives queued in toLisi. Outgoing messages are
 * checked from three sides: the packet that arrives on that connection, the server's messages and
 * msgAttachments rows, and the app's local Chat and Conversation tables. Incoming messages are
 * sent over that connection and checked in the screen's list adapter.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.service.xmpp.MsgHost;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.view.DialogContentView;
import com.minonix.stub.im.ImServer;
import com.minonix.stub.portal.PortalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The chat screen sends text, photos and voice to a second user connected to the IM stand-in and
 * shows what that user sends.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogNewActivityTest {

	private PortalServer server;
	/**
	 * Connection for user 2; connectAs is given toLisi, and receive() takes delivered packets from
	 * that queue.
	 */
	private XMPPConnection lisi;
	/**
	 * A thread-safe unbounded queue, so the connection's thread can add packets while the test
	 * thread polls.
	 */
	private final BlockingQueue<Packet> toLisi = new LinkedBlockingQueue<Packet>();

	@Before
	public void setUp() throws Exception {
		server = MsgHost.setUp();
		MsgHost.signIn(server, 1);
		lisi = MsgHost.connectAs("d2", toLisi);
	}

	@After
	public void tearDown() {
		// The ShadowAudioRecord source is static, so it is cleared after every test so that no
		// later test reads the voice test's tone.
		ShadowAudioRecord.clearSource();
		// lisi is null when setUp failed before connecting; the guard lets tearDown still reach
		// MsgHost.tearDown.
		if (lisi != null) {
			lisi.disconnect();
		}
		MsgHost.tearDown();
	}

	@Test
	public void textReachesTheOtherUserAndTheirReplyShowsInTheOpenChat() throws Exception {
		final DialogNewActivity activity = open("u:2", "李四");
		final ListAdapter chats = chats(activity);
		// the conversation's history from the stand-in: li si's earlier message
		assertTrue(MsgHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chats.getCount() == 1;
			}
		}));
		assertEquals("张老师，明天的会议改到下午三点。", text(chats, 0));

		DialogContentView input = (DialogContentView) activity.findViewById(R.id.dialog_new_content_view);
		input.getEditText().setText("好的，下午三点见");
		// With text in the input this button sends it; with an empty input the same button
		// switches to hold-to-talk instead, as the voice tests use.
		activity.findViewById(R.id.dialog_voice_send).performClick();

		// li si's client gets it from u:1, as a stored message of the server
		Packet delivered = receive();
		assertNotNull("the message reaches the other user", delivered);
		// The routing parameters travel in the sender address: MsgHost.params parses getFrom()
		// into a ParameterMap holding from, to, messageid and contenttype.
		ParameterMap params = MsgHost.params(delivered.getFrom());
		assertEquals("u:1", params.getParameterValue("from"));
		assertEquals("u:2", params.getParameterValue("to"));
		// This message id ties together the delivered packet, the server's messages row, user 2's
		// last-message entry and the sender's local Chat.
		String id = params.getParameterValue("messageid");
		assertEquals("好的，下午三点见",
				new Message.Body(((org.jivesoftware.smack.packet.Message) delivered).getBody()).getText());
		assertNotNull(AppRun.findRow(server, "messages", "id", id, "from", "u:1", "to", "u:2"));
		// li si's conversation list shows it unread
		JSONArray sessions = new JSONObject(AppRun.body(AppRun.post("/im/queryChatMessages.do", "method",
				"queryLastMsgAndUnreadCount", "ownerId", "u:2"))).getJSONArray("data");
		JSONObject last = sessions.getJSONObject(0);
		assertEquals("1", last.getString("total"));
		assertEquals(id, last.getJSONObject("lastMessage").getString("messageId"));

		// the sender's chat is marked sent and its conversation shows the message
		final DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		final String sentId = id;
		// The sender's Chat row is fetched by the same id and polled, because its delivery status
		// changes only after sending has returned.
		assertTrue(MsgHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Chat chat = db.getChatDao().queryForId(sentId);
				return chat != null && chat.getDeliverStatus() == Chat.SENT;
			}
		}));
		Conversation mine = conversation(db, "u:1", "u:2");
		assertEquals("好的，下午三点见", mine.getMsgContent());
		assertEquals(0, mine.getUnReadCount());
		// Two rows now: the history message and the one just sent.
		assertEquals(2, chats.getCount());

		// li si answers: the message shows in the open chat, read at once
		org.jivesoftware.smack.packet.Message answer = new org.jivesoftware.smack.packet.Message();
		// Parameters are URL-encoded key=value pairs joined by '#' in the local part of an address
		// at ImServer.CHAT; messageid reply-1 is fixed so the stored Chat can be fetched by that
		// id below.
		answer.setTo("from=u%3A2#to=u%3A1#messageid=reply-1#messagetype=0#contenttype=0#fromname=%E6%9D%8E%E5%9B%9B#readtype=0@"
				+ ImServer.CHAT);
		answer.setBody(new Message.Body("1.0", "收到", null).toString());
		lisi.sendPacket(answer);
		assertTrue(MsgHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chats.getCount() == 3;
			}
		}));
		assertEquals("收到", text(chats, 2));
		Chat stored = db.getChatDao().queryForId("reply-1");
		// The incoming message is stored with myId as the signed-in user and chatterId as the
		// sender, so local chats are keyed from the owner's side.
		assertEquals("u:1", stored.getMyId());
		assertEquals("u:2", stored.getChatterId());
		assertEquals(Chat.IN, stored.getInOut());
		// The unread count stays 0 because the chat with the sender is open when the message
		// arrives.
		assertEquals(0, conversation(db, "u:1", "u:2").getUnReadCount());
		// The read flag reaches the server after the message has been shown, so that row is polled
		// as well.
		assertTrue("the open chat reports it read", MsgHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return AppRun.findRow(server, "messages", "id", "reply-1").getBoolean("read");
			}
		}));
	}

	@Test
	public void pickedPhotoIsUploadedAndSent() throws Exception {
		DialogNewActivity activity = open("u:2", "李四");
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		// The picked file only has to exist and hold some bytes; the test checks the upload's row,
		// not the image.
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4 });
		out.close();

		activity.findViewById(R.id.dialog_more_icon).performClick();
		// The attach button starts an ACTION_GET_CONTENT picker for a result; receiveResult
		// returns the file URI as if the user had picked it, which starts the upload and the send.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		Packet delivered = receive();
		assertNotNull("the photo message reaches the other user", delivered);
		// contenttype 1 marks the photo message, and its body text is a JSON object whose url
		// points at the uploaded attachment.
		assertEquals("1", MsgHost.params(delivered.getFrom()).getParameterValue("contenttype"));
		JSONObject content = new JSONObject(
				new Message.Body(((org.jivesoftware.smack.packet.Message) delivered).getBody()).getText());
		String url = content.getString("url");
		assertTrue(url, url.startsWith(PortalServer.BASE + "/im/messageAttachmentServlet.do?id="));
		// The attachment id is everything after '?id=': indexOf gives the start of that marker,
		// and + 4 skips its four characters.
		assertNotNull(AppRun.findRow(server, "msgAttachments", "id", url.substring(url.indexOf("?id=") + 4)));
	}

	@Test
	public void heldVoiceIsRecordedEncodedAndSent() throws Exception {
		// the microphone: a 440 Hz tone, given at the pace a 16 kHz recording comes in
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long sample;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, sample++) {
					// Sample n is 8000·sin(2π·440·n/16000), a 440 Hz sine at a 16 kHz rate whose
					// amplitude stays well inside the short range; sample keeps counting across
					// reads, so the wave continues without a jump.
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
				}
				try {
					// At 16 samples per millisecond, a read of 1600 samples sleeps 100 ms, so
					// samples arrive in real time; Math.max keeps at least 1 ms for reads shorter
					// than 16 samples.
					Thread.sleep(Math.max(1, size / 16));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Returning size reports that every requested sample was filled.
				return size;
			}
		});
		DialogNewActivity activity = open("u:2", "李四");
		// with no text the right button switches to hold-to-talk
		activity.findViewById(R.id.dialog_voice_send).performClick();
		View talk = activity.findViewById(R.id.dialog_voice_btn);
		assertEquals(View.VISIBLE, talk.getVisibility());
		long down = SystemClock.uptimeMillis();
		// Both events share down as their down time, so the view treats them as one gesture; the
		// press starts recording and sets the static isRecording.
		talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(DialogNewActivity.isRecording);
		// The real sleep lets the recorder read about 1.5 s of tone from the source, so there is
		// audio to encode.
		Thread.sleep(1500);
		talk.dispatchTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, 10, 10, 0));
		assertFalse(DialogNewActivity.isRecording);

		Packet delivered = receive();
		assertNotNull("the voice message reaches the other user", delivered);
		assertEquals("4", MsgHost.params(delivered.getFrom()).getParameterValue("contenttype"));
		JSONObject content = new JSONObject(
				new Message.Body(((org.jivesoftware.smack.packet.Message) delivered).getBody()).getText());
		assertEquals("1", content.getString("data"));
		String url = content.getString("url");
		JSONObject file = AppRun.findRow(server, "msgAttachments", "id", url.substring(url.indexOf("?id=") + 4));
		// The msgAttachments row keeps the uploaded file Base64-encoded in its data field, and
		// decoding it gives the bytes checked below.
		byte[] mp3 = Base64.getDecoder().decode(file.getString("data"));
		// an MP3 frame header: sync bits, then layer III
		assertEquals(0xff, mp3[0] & 0xff);
		assertEquals(0xe0, mp3[1] & 0xe0);
		assertEquals(1, (mp3[1] >> 1) & 0x03);
	}

	@Test
	public void aTouchTheSystemCancelsEndsTheRecording() throws Exception {
		DialogNewActivity activity = open("u:2", "李四");
		activity.findViewById(R.id.dialog_voice_send).performClick();
		View talk = activity.findViewById(R.id.dialog_voice_btn);
		long down = SystemClock.uptimeMillis();
		talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(DialogNewActivity.isRecording);
		// ACTION_CANCEL, which is sent when the system takes the gesture away, has to stop
		// recording just as ACTION_UP does.
		talk.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		assertFalse(DialogNewActivity.isRecording);
	}

	@Test
	public void messageToAnUnknownUserIsMarkedFailed() throws Exception {
		// u:99 is a target the server cannot deliver to, so the send must end in the failed state.
		final DialogNewActivity activity = open("u:99", "无此人");
		DialogContentView input = (DialogContentView) activity.findViewById(R.id.dialog_new_content_view);
		input.getEditText().setText("在吗");
		activity.findViewById(R.id.dialog_voice_send).performClick();
		final ListView list = (ListView) activity.findViewById(R.id.dialog_new_listview);
		assertTrue(MsgHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The chat row sits after the list's header views, so it is rendered at position
				// getHeaderViewsCount(); a fresh view is built on every poll so it shows the
				// current status.
				View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
				TextView status = (TextView) row.findViewById(R.id.chat_status);
				return status.getVisibility() == View.VISIBLE && "发送失败，点击重发".equals(status.getText().toString());
			}
		}));
	}

	@Test
	public void systemBoxListsSystemMessagesWithoutInput() throws Exception {
		// the home card opens it with the target only
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogNewActivity.class);
		// b:0 with no userId extra opens the system box, which lists the server's system message
		// and offers no input.
		intent.putExtra("targetId", "b:0");
		intent.putExtra("targetName", "系统信息");
		DialogNewActivity activity = Robolectric.buildActivity(DialogNewActivity.class, intent).setup().get();
		final ListAdapter chats = chats(activity);
		assertTrue(MsgHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chats.getCount() == 1;
			}
		}));
		assertEquals("您的账号已开通即时消息，可以和通讯录中的联系人聊天了。", text(chats, 0));
		assertEquals(View.GONE, activity.findViewById(R.id.dialog_new_content_view).getVisibility());
	}

	/** What li si's client gets next, running the app's main looper meanwhile. */
	private Packet receive() throws Exception {
		final Packet[] got = new Packet[1];
		// waitFor's result is ignored: if nothing arrives, got[0] stays null and each caller
		// asserts non-null with its own message.
		MsgHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				got[0] = toLisi.poll();
				return got[0] != null;
			}
		});
		return got[0];
	}

	private DialogNewActivity open(String targetId, String targetName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogNewActivity.class);
		// Every chat is opened as u:1, the user signed in by setUp.
		intent.putExtra("userId", "u:1");
		intent.putExtra("targetId", targetId);
		intent.putExtra("targetName", targetName);
		return Robolectric.buildActivity(DialogNewActivity.class, intent).setup().get();
	}

	/** The chat rows of the screen (the list without its header). */
	private static ListAdapter chats(Activity activity) {
		return AppRun.rows((ListView) activity.findViewById(R.id.dialog_new_listview));
	}

	private static String text(ListAdapter chats, int position) {
		// Each item is a Chat whose content is a serialized Message.Body; the body's text is
		// returned.
		return new Message.Body(((Chat) chats.getItem(position)).getContent()).getText();
	}

	private static Conversation conversation(DBHelper db, String userId, String targetId) throws Exception {
		QueryBuilder<Conversation, Long> builder = db.getConversationDao().queryBuilder();
		// Conversations are keyed by owner and target; queryForFirst returns null when there is
		// none.
		builder.where().eq("userId", userId).and().eq("targetId", targetId);
		return builder.queryForFirst();
	}
}
