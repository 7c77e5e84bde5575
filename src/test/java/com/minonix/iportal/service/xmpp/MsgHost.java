/*
 * Shared setup for the messaging tests, used in order: setUp, signIn, then startIm. setUp resets
 * the portal, the IM server, the stored login user and the current conversation. signIn makes a
 * finished login, and startIm runs the PersistentService that XMPPManager.start() requests.
 * connectAs logs a second smack client into the IM server, and params splits a JID's local part
 * into a ParameterMap. tearDown disconnects the process-wide XMPPManager so the next test begins
 * without a connection.
 */
package com.minonix.iportal.service.xmpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.im.ImServer;
import com.minonix.stub.portal.PortalServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host the messaging tests run in: a fresh database, the portal and IM stand-ins, the network
 * on wifi, a signed-in user, and a second user's client on the IM stand-in.
 */
public class MsgHost {

	public static PortalServer setUp() throws Exception {
		// smack 3 opens a Swing debugger window unless told to print to the console
		System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
		PortalServer server = AppRun.freshPortal();
		ImServer.restart();
		// An empty stored login user means no one is signed in until signIn runs.
		SeuMobileUtil.putStringFromSharedPreferences(RuntimeEnvironment.getApplication(), "login_user", "");
		AppRun.clearCachedUser();
		// Clears the conversation the app treats as open, so one left by an earlier test does not
		// carry over.
		MessageSaveUtil.setCurrentConversation("", "");
		return server;
	}

	/** The connection of the app (a process-wide singleton) ends with each test. */
	public static void tearDown() {
		XMPPManager.getInstance().disconnect();
	}

	/** The stand-in's user signed in as the login leaves it: the stored login user (device "d<id>") and a session cookie. */
	public static void signIn(PortalServer server, long userId) throws Exception {
		AppRun.signIn(server, AppRun.loginUser(server, userId).toString(), "msg-test-session-" + userId, userId);
		// Also sets the static MainActivity.isLogin flag that login sets; it stays set for the
		// rest of the process.
		MainActivity.isLogin = true;
	}

	/** What the login does last, XMPPManager.start(), with the service it starts run as Android runs it. */
	public static void startIm() throws Exception {
		XMPPManager.getInstance().start();
		Intent service;
		// Robolectric only records started services, so the loop drains the recorded Intents,
		// skips the others and runs PersistentService's create and startCommand with flags 0 and
		// startId 1.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (PersistentService.class.getName().equals(service.getComponent().getClassName())) {
				Robolectric.buildService(PersistentService.class, service).create().startCommand(0, 1);
				return;
			}
		}
		// Reached when the queue empties without a PersistentService Intent.
		throw new AssertionError("XMPPManager.start() started no PersistentService");
	}

	/**
	 * Another user's client on the IM stand-in, logged in with the device as smack 3.2.1 does for the
	 * app; what it receives from the message service goes into the queue.
	 */
	public static XMPPConnection connectAs(String device, final BlockingQueue<Packet> received) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", ImServer.PORT, ImServer.SERVICE);
		// No SASL, no compression and no automatic reconnection, so a dropped connection shows up
		// in the test instead of being hidden.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		config.setReconnectionAllowed(false);
		config.setSASLAuthenticationEnabled(false);
		config.setCompressionEnabled(false);
		XMPPConnection connection = new XMPPConnection(config);
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				received.add(packet);
			}
		}, new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				// Keeps only packets with a sender in the chat service's domain; packets without a
				// sender are excluded.
				return packet.getFrom() != null && packet.getFrom().endsWith("@" + ImServer.CHAT);
			}
		});
		connection.connect();
		// The device string is the user name; the password is the fixed "any".
		connection.login(device, "any");
		return connection;
	}

	/** The address parameters of a stanza's from/to ("from=u%3A1#to=u%3A2#...@chat...") as a map. */
	public static ParameterMap params(String jid) {
		ParameterMap params = new ParameterMap();
		// Parses only the part before '@'; a JID without '@' makes indexOf return -1 and substring
		// throw.
		params.parseParameters(jid.substring(0, jid.indexOf('@')));
		return params;
	}

	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Messaging goes through the network and the IM server, so these tests poll for up to 20
		// s.
		return AppRun.waitFor(condition, 20000);
	}
}
