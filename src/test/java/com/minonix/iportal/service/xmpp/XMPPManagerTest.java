/*
 * Robolectric tests of XMPPManager against a local IM server. Before each test MsgHost starts a
 * portal server and signs in user 1, and every test tears it down afterwards. A command goes out
 * through sendCommand, and its answer comes back later through an IQResponseHandler: doSuccess
 * gets a JSON body, and doFailure gets a code and a message. Each test therefore records the
 * answer in a one-element array and polls it with MsgHost.waitFor. A forceOffline command pushed
 * by the server must start ForceOfflineActivity, with the login details as extras.
 */
package com.minonix.iportal.service.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.lock.ForceOfflineActivity;
import com.minonix.stub.im.ImServer;
import com.minonix.stub.portal.PortalServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IM connection of a signed-in user, its commands and the server's commands. */
@RunWith(RobolectricTestRunner.class)
public class XMPPManagerTest {

	/**
	 * The server MsgHost.setUp started; AppRun.findRow reads its rows to check what a command
	 * changed on the server side.
	 */
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = MsgHost.setUp();
		// User id 1 is the one the IM checks address: ImServer.isOnline(1) and
		// ImServer.sendCommand(1, ...).
		MsgHost.signIn(server, 1);
	}

	@After
	public void tearDown() {
		MsgHost.tearDown();
	}

	@Test
	public void signedInUserIsConnectedGetsRepliesAndIsForcedOffline() throws Exception {
		// Only this test starts the IM connection itself, and it waits until the server reports
		// user 1 online before it sends anything.
		MsgHost.startIm();
		assertTrue("the app logs in to the IM stand-in", MsgHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ImServer.isOnline(1);
			}
		}));

		// a command of the app (setMessageRead) gets the reply with its packet id
		Command command = new Command();
		command.setMethod("setMessageRead");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("messageId", "seed-chat-1");
		command.setParams(params);
		// An anonymous handler can only write into an effectively final local, so the answer goes
		// into slot 0, which stays null until either callback fires; the wait below polls exactly
		// that.
		final String[] reply = new String[1];
		XMPPManager.getInstance().sendCommand(command, new IQResponseHandler() {
			@Override
			public void doSuccess(String body) {
				reply[0] = body;
			}

			@Override
			public void doFailure(int code, String msg) {
				// The failure text keeps the code and the message, so a failed run shows them; it
				// is not JSON, so the parse below would throw on it.
				reply[0] = "failure " + code + " " + msg;
			}
		});
		assertTrue(MsgHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reply[0] != null;
			}
		}));
		// A result of "1" in the body is a success, and the server's message row seed-chat-1 must
		// now be marked read.
		assertEquals("1", new JSONObject(reply[0]).getString("result"));
		assertTrue(AppRun.findRow(server, "messages", "id", "seed-chat-1").getBoolean("read"));

		// the server's forced-offline command opens the notice with the other device's login
		JSONObject offline = new JSONObject();
		offline.put("date", "2026-12-15 10:00");
		offline.put("device", "HUAWEI P40");
		// The server pushes forceOffline to user 1 with a date and a device name; the test expects
		// 1 back from this call.
		assertEquals(1, ImServer.sendCommand(1, "forceOffline", offline));
		// Waits up to 20000 ms for the next activity the app starts; a null means nothing started
		// in that time.
		Intent notice = AppRun.nextStarted(null, 20000);
		assertNotNull("the forced-offline notice opens", notice);
		assertEquals(ForceOfflineActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals("2026-12-15 10:00", notice.getStringExtra("date"));
		// The JSON key "device" arrives as the extra "fromDeviceName", while "date" keeps its
		// name.
		assertEquals("HUAWEI P40", notice.getStringExtra("fromDeviceName"));
	}

	@Test
	public void commandOfAnUnknownNameIsAnsweredWithAReason() throws Exception {
		Command command = new Command();
		command.setMethod("noSuchCommand");
		command.setParams(new HashMap<String, Object>());
		final String[] reply = new String[1];
		// not connected yet: sending connects first
		XMPPManager.getInstance().sendCommand(command, new IQResponseHandler() {
			@Override
			public void doSuccess(String body) {
				reply[0] = body;
			}

			@Override
			public void doFailure(int code, String msg) {
				reply[0] = "failure " + code;
			}
		});
		assertTrue(MsgHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reply[0] != null;
			}
		}));
		// An unknown method still comes back through doSuccess, with result "0" and a reason; a
		// doFailure text here would not parse as JSON.
		JSONObject body = new JSONObject(reply[0]);
		assertEquals("0", body.getString("result"));
		assertEquals("未知命令", body.getString("reason"));
	}

	@Test
	public void sendingWithoutTheServerFailsWithCode100() throws Exception {
		// With the server closed before any connect, the connect that sendCommand makes first
		// fails, which is reported as doFailure code 100; user 1 never comes online.
		ImServer.get().close();
		Command command = new Command();
		command.setMethod("setMessageRead");
		command.setParams(new HashMap<String, Object>());
		final String[] reply = new String[1];
		XMPPManager.getInstance().sendCommand(command, new IQResponseHandler() {
			@Override
			public void doSuccess(String body) {
				reply[0] = body;
			}

			@Override
			public void doFailure(int code, String msg) {
				reply[0] = "failure " + code;
			}
		});
		assertTrue(MsgHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reply[0] != null;
			}
		}));
		assertEquals("failure 100", reply[0]);
		assertFalse(ImServer.isOnline(1));
	}
}
