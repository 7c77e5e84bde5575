/*
 * Stand-in for the campus IM server (XMPP), which can't be had here: a small XMPP server on
 * 127.0.0.1:15222 for smack 3.2.1 as XMPPManager configures it. Plain stream (no TLS offered), the
 * non-SASL login of jabber:iq:auth with the device id as user name and any password; the device
 * names its user through the "users" rows of the portal stand-in's data (the row's "device", else
 * "d<id>"). Addresses are ParameterMap strings at chat.im.example ("from=u%3A1#to=u%3A2#...").
 * A chat message is stored (the portal stand-in's "messages" section, which queryChatMessages.do
 * reads), answered with an isresponse reply carrying the request's packet id, and delivered to every
 * connection of the recipient; a command (messagetype 2) is answered the same way. Tests push a
 * command or a message to a user with sendCommand / sendMessage.
 *
 * Run on its own: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.minonix.stub.im.ImServer
 */
package com.minonix.stub.im;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import com.minonix.stub.portal.PortalServer;

public class ImServer implements Closeable {
	public static final int PORT = 15222;
	/** The service name XMPPManager connects to. */
	public static final String SERVICE = "im.example";
	/** The domain of the message service: only stanzas from it reach the app. */
	public static final String CHAT = "chat.im.example";
	/** The running server is kept JVM-wide, so a test in another Robolectric sandbox can stop it. */
	private static final String RUNNING = "im.stand-in.server";
	private static ImServer current;

	private final ServerSocket server;
	private final Thread accept;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	/** The state when no portal stand-in runs in this JVM: the data file, read once. */
	private JSONObject ownData;

	private ImServer() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50);
		accept = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "im-stand-in-accept");
		accept.setDaemon(true);
		accept.start();
	}

	/** Stops whatever IM stand-in runs in this JVM (and its connections) and starts a fresh one. */
	public static synchronized ImServer restart() throws IOException {
		Object running = System.getProperties().get(RUNNING);
		if (running instanceof Closeable) {
			((Closeable) running).close();
		}
		current = new ImServer();
		System.getProperties().put(RUNNING, current);
		return current;
	}

	public static ImServer get() {
		return current;
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Session s : sessions) {
			s.close();
		}
		// the port is free once the accepting thread has left accept()
		try {
			accept.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Whether the user has a logged-in connection. */
	public static boolean isOnline(long userId) {
		for (Session s : current.sessions) {
			if (s.userId == userId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a command (messagetype 2, body {"command":..,"params":..}) to every connection of the
	 * user, e.g. sendCommand(1, "forceOffline", {"date":..,"device":..}). Returns the number of
	 * connections reached.
	 */
	public static int sendCommand(long userId, String command, JSONObject params) throws JSONException {
		JSONObject body = new JSONObject();
		body.put("command", command);
		body.put("params", params == null ? new JSONObject() : params);
		JSONObject row = new JSONObject();
		row.put("id", UUID.randomUUID().toString());
		row.put("from", "b:0");
		row.put("fromName", "系统");
		row.put("to", "u:" + userId);
		row.put("messageType", 2);
		row.put("contentType", 0);
		row.put("content", body.toString());
		row.put("timeStamp", System.currentTimeMillis());
		return current.deliver(row);
	}

	/**
	 * Stores a text message from an address ("u:<id>" or a box "b:<n>") to the user and delivers it
	 * to the user's connections, as the server does with any message. Returns the stored row.
	 */
	public static JSONObject sendMessage(String from, String fromName, long toUserId, String text) throws IOException, JSONException {
		JSONObject body = new JSONObject();
		body.put("version", "1.0");
		body.put("text", text);
		body.put("attributes", new JSONObject());
		JSONObject row = current.newRow(UUID.randomUUID().toString(), from, fromName, toUserId, 0, 0, body.toString());
		current.store(row);
		current.deliver(row);
		return row;
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Session s = new Session(socket);
				sessions.add(s);
				Thread t = new Thread(s, "im-stand-in-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	// ---------------------------------------------------------------- state

	/** The portal stand-in's state when it runs in this JVM, else the data file's. */
	private JSONObject data() throws IOException, JSONException {
		PortalServer portal = PortalServer.get();
		if (portal != null) {
			return portal.data;
		}
		if (ownData == null) {
			ownData = new JSONObject(new String(Files.readAllBytes(PortalServer.dataFile().toPath()), StandardCharsets.UTF_8));
		}
		return ownData;
	}

	/** The lock the portal stand-in's endpoints hold while they change the state. */
	private Object lock() {
		PortalServer portal = PortalServer.get();
		return portal != null ? portal : this;
	}

	private JSONArray section(String name) throws IOException, JSONException {
		JSONObject data = data();
		JSONArray rows = data.optJSONArray(name);
		if (rows == null) {
			rows = new JSONArray();
			data.put(name, rows);
		}
		return rows;
	}

	/** The user row of an id, or null. */
	private JSONObject user(long id) throws IOException, JSONException {
		synchronized (lock()) {
			JSONArray users = section("users");
			for (int i = 0; i < users.length(); i++) {
				if (users.getJSONObject(i).optLong("id") == id) {
					return users.getJSONObject(i);
				}
			}
		}
		return null;
	}

	/** The user whose device this is (the row's "device", else "d<id>", as loginedUser15 gives it); 0 when none. */
	private long userOfDevice(String device) throws IOException, JSONException {
		synchronized (lock()) {
			JSONArray users = section("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				if (u.optString("device", "d" + u.optLong("id")).trim().equalsIgnoreCase(device)) {
					return u.optLong("id");
				}
			}
		}
		return 0;
	}

	private JSONObject newRow(String id, String from, String fromName, long to, int messageType, int contentType,
			String content) throws IOException, JSONException {
		JSONObject target = user(to);
		JSONObject row = new JSONObject();
		row.put("id", id);
		row.put("from", from);
		row.put("fromName", fromName == null ? "" : fromName);
		row.put("to", "u:" + to);
		row.put("toName", target == null ? "" : target.optString("name"));
		row.put("messageType", messageType);
		row.put("contentType", contentType);
		row.put("content", content == null ? "" : content);
		row.put("timeStamp", System.currentTimeMillis());
		row.put("businessType", 0);
		row.put("businessTypeName", "");
		row.put("linkUrl", "");
		row.put("appHandle", 0);
		row.put("readType", 0);
		row.put("attachments", new JSONArray());
		row.put("read", false);
		row.put("removedBy", new JSONArray());
		return row;
	}

	private void store(JSONObject row) throws IOException, JSONException {
		synchronized (lock()) {
			section("messages").put(row);
		}
	}

	/** Marks a message to the user read (the setMessageRead command); false if the user has none such. */
	private boolean markRead(long userId, String messageId) throws IOException, JSONException {
		synchronized (lock()) {
			JSONArray rows = section("messages");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject m = rows.getJSONObject(i);
				if (m.optString("id").equals(messageId) && m.optString("to").equals("u:" + userId)) {
					m.put("read", true);
					return true;
				}
			}
		}
		return false;
	}

	/** Hands a message row to every connection of its recipient; returns how many got it. */
	private int deliver(JSONObject row) throws JSONException {
		List<String[]> params = new ArrayList<String[]>();
		params.add(new String[] { "messageid", row.getString("id") });
		params.add(new String[] { "from", row.getString("from") });
		params.add(new String[] { "to", row.getString("to") });
		params.add(new String[] { "messagetype", String.valueOf(row.getInt("messageType")) });
		params.add(new String[] { "contenttype", String.valueOf(row.optInt("contentType")) });
		params.add(new String[] { "timestamp", String.valueOf(row.getLong("timeStamp")) });
		params.add(new String[] { "fromname", row.optString("fromName") });
		params.add(new String[] { "businesstype", String.valueOf(row.optInt("businessType")) });
		params.add(new String[] { "businesstypename", row.optString("businessTypeName") });
		params.add(new String[] { "linkurl", row.optString("linkUrl") });
		params.add(new String[] { "apphandle", String.valueOf(row.optInt("appHandle")) });
		params.add(new String[] { "readtype", String.valueOf(row.optInt("readType")) });
		JSONArray attachments = row.optJSONArray("attachments");
		for (int i = 0; attachments != null && i < attachments.length(); i++) {
			params.add(new String[] { "attachments", attachments.getString(i) });
		}
		String from = ImParams.encode(params) + "@" + CHAT;
		long to = Long.parseLong(row.getString("to").substring(2));
		int n = 0;
		for (Session s : sessions) {
			if (s.userId == to) {
				s.write("<message to=\"" + Xml.escape(s.jid) + "\" from=\"" + Xml.escape(from) + "\" id=\""
						+ Xml.escape(row.getString("id")) + "\"><body>" + Xml.escape(row.getString("content"))
						+ "</body></message>");
				n++;
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- one connection

	private class Session implements Runnable {
		private final Socket socket;
		private Writer out;
		/** Set by the login. */
		private volatile long userId;
		private String jid;

		Session(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				XmlPullParser p = new MXParser();
				p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				p.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				int event = p.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					// The client's stream header is answered whatever domain its "to" attribute
					// names, whereas an XMPP server closes the stream with a host-unknown error
					// when that domain is not one it serves.
					if (event == XmlPullParser.START_TAG && p.getDepth() == 1) {
						// the client opened its stream: open ours, offering the jabber:iq:auth login only
						write("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns=\"jabber:client\" "
								+ "xmlns:stream=\"http://etherx.jabber.org/streams\" id=\""
								+ UUID.randomUUID().toString().substring(0, 8) + "\" from=\"" + SERVICE
								+ "\" version=\"1.0\"><stream:features><auth xmlns=\"http://jabber.org/features/iq-auth\"/>"
								+ "</stream:features>");
					} else if (event == XmlPullParser.START_TAG && p.getDepth() == 2) {
						handle(Xml.read(p));
					} else if (event == XmlPullParser.END_TAG && p.getDepth() == 1) {
						write("</stream:stream>");
						break;
					}
					event = p.next();
				}
			} catch (Exception e) {
				// the connection was closed
			} finally {
				close();
			}
		}

		void close() {
			sessions.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		synchronized void write(String xml) {
			try {
				out.write(xml);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		private void handle(Xml stanza) throws Exception {
			if ("iq".equals(stanza.name)) {
				iq(stanza);
			} else if ("message".equals(stanza.name) && userId != 0) {
				message(stanza);
			}
			// presence: nothing to do, there is no roster
		}

		private void iq(Xml iq) throws Exception {
			String type = iq.attr("type");
			String id = Xml.escape(iq.attr("id"));
			Xml query = iq.child("query");
			String ns = query == null ? null : query.ns;
			if ("jabber:iq:auth".equals(ns) && "get".equals(type)) {
				write("<iq type=\"result\" id=\"" + id + "\"><query xmlns=\"jabber:iq:auth\"><username/><password/>"
						+ "<resource/></query></iq>");
			} else if ("jabber:iq:auth".equals(ns) && "set".equals(type)) {
				String device = query.childText("username");
				long user = device == null ? 0 : userOfDevice(device.trim());
				if (user == 0) {
					write("<iq type=\"error\" id=\"" + id + "\"><error code=\"401\" type=\"auth\"><not-authorized "
							+ "xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
				} else {
					// A login without a resource is accepted and gets a full address ending in
					// "/", whereas an XMPP server following the non-SASL login requires the
					// resource and answers its absence with a not-acceptable error.
					String resource = query.childText("resource");
					jid = device.trim() + "@" + SERVICE + "/" + (resource == null ? "" : resource);
					userId = user;
					write("<iq type=\"result\" id=\"" + id + "\" to=\"" + Xml.escape(jid) + "\"/>");
				}
			} else if ("jabber:iq:roster".equals(ns) && "get".equals(type)) {
				write("<iq type=\"result\" id=\"" + id + "\"><query xmlns=\"jabber:iq:roster\"/></iq>");
			} else if ("get".equals(type) || "set".equals(type)) {
				write("<iq type=\"error\" id=\"" + id + "\"><error code=\"501\" type=\"cancel\"><feature-not-implemented "
						+ "xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
			}
		}

		private void message(Xml m) throws Exception {
			String to = m.attr("to");
			String id = m.attr("id");
			if (to == null || !to.endsWith("@" + CHAT)) {
				return;
			}
			ImParams params = ImParams.decode(to.substring(0, to.lastIndexOf('@')));
			String body = m.childText("body");
			if ("2".equals(params.get("messagetype"))) {
				command(id, body);
			} else {
				chat(id, params, body);
			}
		}

		/** A command from the app: setMessageRead {messageId}. */
		private void command(String id, String body) throws Exception {
			JSONObject cmd;
			try {
				cmd = new JSONObject(body);
			} catch (Exception e) {
				error(id, 400, "bad-request");
				return;
			}
			String name = cmd.optString("command");
			JSONObject params = cmd.optJSONObject("params");
			JSONObject reply = new JSONObject();
			if ("setMessageRead".equals(name) && params != null) {
				if (markRead(userId, params.optString("messageId"))) {
					reply.put("result", "1");
				} else {
					reply.put("result", "0");
					reply.put("reason", "消息不存在");
				}
			} else {
				reply.put("result", "0");
				reply.put("reason", "未知命令");
			}
			response(id, reply);
		}

		/** A chat message from the app to a user: stored, acknowledged, delivered. */
		private void chat(String id, ImParams params, String body) throws Exception {
			String to = params.get("to");
			long target = 0;
			if (to != null && to.startsWith("u:")) {
				try {
					target = Long.parseLong(to.substring(2));
				} catch (NumberFormatException e) {
					target = 0;
				}
			}
			if (target == 0 || user(target) == null) {
				error(id, 404, "item-not-found");
				return;
			}
			String messageId = params.get("messageid") == null || params.get("messageid").length() == 0 ? id
					: params.get("messageid");
			JSONObject row = newRow(messageId, "u:" + userId, params.get("fromname"), target,
					parseInt(params.get("messagetype")), parseInt(params.get("contenttype")), body);
			row.put("businessType", parseInt(params.get("businesstype")));
			row.put("businessTypeName", params.get("businesstypename") == null ? "" : params.get("businesstypename"));
			row.put("linkUrl", params.get("linkurl") == null ? "" : params.get("linkurl"));
			row.put("appHandle", parseInt(params.get("apphandle")));
			row.put("readType", parseInt(params.get("readtype")));
			for (String a : params.all("attachments")) {
				row.getJSONArray("attachments").put(a);
			}
			store(row);
			JSONObject reply = new JSONObject();
			reply.put("result", "1");
			reply.put("messageId", messageId);
			reply.put("timeStamp", row.getLong("timeStamp"));
			response(id, reply);
			deliver(row);
		}

		/** The reply to a request: from "isresponse=true@chat...", with the request's packet id. */
		private void response(String id, JSONObject body) {
			write("<message to=\"" + Xml.escape(jid) + "\" from=\"isresponse=true@" + CHAT + "\" id=\"" + Xml.escape(id)
					+ "\"><body>" + Xml.escape(body.toString()) + "</body></message>");
		}

		private void error(String id, int code, String condition) {
			write("<message to=\"" + Xml.escape(jid) + "\" from=\"isresponse=true@" + CHAT + "\" id=\"" + Xml.escape(id)
					+ "\" type=\"error\"><error code=\"" + code + "\" type=\"cancel\"><" + condition
					+ " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></message>");
		}
	}

	private static int parseInt(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void main(String[] args) throws Exception {
		restart();
		System.out.println("IM stand-in on 127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}
}
