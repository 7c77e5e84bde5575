/*
 * Portal stand-in: the endpoints of the msg area (see PortalServer), the IM web API under
 * MESSAGE_SERVER/im/. Messages are the rows of the "messages" section, which the IM stand-in
 * (com.minonix.stub.im.ImServer) fills as it relays chats: {id, from, fromName, to, toName, messageType,
 * contentType, content (the body JSON), timeStamp, businessType, businessTypeName, linkUrl, appHandle,
 * readType, attachments, read (by the recipient), removedBy (owners who removed it)}. Uploaded files
 * are kept in "msgAttachments"; the message boxes ("b:<id>", 0 = system) are "messageBoxes".
 */
package com.minonix.stub.portal;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MsgEndpoints {
	static void register(final PortalServer s) {
		// method=queryLastMsgAndUnreadCount (ownerId) or querySessionMessages (senderId): one row per
		// conversation, {total: unread, lastMessage}; method=queryHistoryMessages (ownerId, targetId,
		// before, pageSize): the conversation's messages before the time, oldest first.
		s.on("/im/queryChatMessages.do", req -> {
			String method = req.param("method");
			if ("queryLastMsgAndUnreadCount".equals(method) || "querySessionMessages".equals(method)) {
				String owner = owner(req, "queryLastMsgAndUnreadCount".equals(method) ? "ownerId" : "senderId");
				if (owner == null) {
					return PortalServer.fail("缺少用户");
				}
				return PortalServer.ok(sessions(s, owner));
			}
			if ("queryHistoryMessages".equals(method)) {
				String owner = owner(req, "ownerId");
				String target = req.param("targetId");
				if (owner == null || target == null) {
					return PortalServer.fail("缺少用户");
				}
				long before = req.param("before") == null ? Long.MAX_VALUE : Long.parseLong(req.param("before"));
				int pageSize = req.param("pageSize") == null ? 20 : Integer.parseInt(req.param("pageSize"));
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject m : visible(s, owner)) {
					if (target.equals(other(m, owner)) && m.getLong("timeStamp") < before) {
						rows.add(m);
					}
				}
				sortByTime(rows);
				rows = rows.subList(Math.max(0, rows.size() - pageSize), rows.size());
				JSONArray data = new JSONArray();
				for (JSONObject m : rows) {
					// reading the conversation reads its messages
					if (owner.equals(m.getString("to"))) {
						m.put("read", true);
					}
					data.put(message(m, owner));
				}
				return PortalServer.ok(data);
			}
			return PortalServer.fail("未知的method：" + method);
		});

		// messageId, ownerId: the message leaves the owner's conversations (the other side keeps it)
		s.on("/im/removeMessage.do", req -> {
			String owner = owner(req, "ownerId");
			String id = req.param("messageId");
			for (JSONObject m : owner == null ? new ArrayList<JSONObject>() : visible(s, owner)) {
				if (m.getString("id").equals(id)) {
					m.getJSONArray("removedBy").put(owner);
					return PortalServer.ok("");
				}
			}
			return PortalServer.fail("消息不存在");
		});

		// a photo or voice file (multipart): {id, name}; served back by messageAttachmentServlet.do?id=
		s.on("/im/fileUpload.do", req -> {
			if (req.files.isEmpty()) {
				return PortalServer.fail("没有上传文件");
			}
			String field = req.files.keySet().iterator().next();
			String name = req.fileNames.get(field);
			JSONObject row = new JSONObject();
			row.put("id", s.nextId("msgAttachments"));
			row.put("name", name == null || name.isEmpty() ? "file" : name);
			row.put("ownerId", owner(req, "ownerId") == null ? "" : owner(req, "ownerId"));
			row.put("data", Base64.getEncoder().encodeToString(req.files.get(field)));
			s.section("msgAttachments").put(row);
			JSONObject data = new JSONObject();
			data.put("id", String.valueOf(row.getLong("id")));
			data.put("name", row.getString("name"));
			return PortalServer.ok(data);
		});

		s.on("/im/messageAttachmentServlet.do", req -> {
			JSONObject row = req.param("id") == null ? null : s.find("msgAttachments", Long.parseLong(req.param("id")));
			if (row == null) {
				PortalServer.Response res = PortalServer.fail("文件不存在");
				res.status = 404;
				return res;
			}
			PortalServer.Response res = new PortalServer.Response();
			String name = row.getString("name").toLowerCase();
			res.contentType = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".png") ? "image/png" : "image/jpeg";
			res.body = Base64.getDecoder().decode(row.getString("data"));
			return res;
		});

		// type=icon: the box's icon; type=appName: {name}
		s.on("/im/messageBoxServlet.do", req -> {
			JSONObject box = req.param("boxId") == null ? null : s.find("messageBoxes", Long.parseLong(req.param("boxId")));
			if (box == null) {
				return PortalServer.fail("消息箱不存在");
			}
			if ("icon".equals(req.param("type"))) {
				return AppEndpoints.png(box.optString("color", "1E88E5"));
			}
			JSONObject data = new JSONObject();
			data.put("name", box.getString("name"));
			return PortalServer.ok(data);
		});
	}

	/** The owner address ("u:<id>") from the parameter, else the signed-in user's. */
	private static String owner(PortalServer.Request req, String param) {
		String owner = req.param(param);
		if ((owner == null || owner.isEmpty()) && req.user != null) {
			owner = "u:" + req.user.optLong("id");
		}
		return owner == null || owner.isEmpty() ? null : owner;
	}

	/** The owner's chat messages (commands aside) that the owner has not removed. */
	private static List<JSONObject> visible(PortalServer s, String owner) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray messages = s.section("messages");
		for (int i = 0; i < messages.length(); i++) {
			JSONObject m = messages.getJSONObject(i);
			if (m.optInt("messageType") == 2 || !(owner.equals(m.getString("from")) || owner.equals(m.getString("to")))) {
				continue;
			}
			JSONArray removedBy = m.optJSONArray("removedBy");
			boolean removed = false;
			for (int j = 0; removedBy != null && j < removedBy.length(); j++) {
				removed |= owner.equals(removedBy.getString(j));
			}
			if (!removed) {
				rows.add(m);
			}
		}
		return rows;
	}

	private static String other(JSONObject m, String owner) throws JSONException {
		return owner.equals(m.getString("from")) ? m.getString("to") : m.getString("from");
	}

	private static void sortByTime(List<JSONObject> rows) {
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(a.optLong("timeStamp"), b.optLong("timeStamp"));
			}
		});
	}

	/** One row per conversation of the owner, latest first: {total (unread), lastMessage}. */
	private static JSONArray sessions(PortalServer s, String owner) throws JSONException {
		List<JSONObject> rows = visible(s, owner);
		sortByTime(rows);
		Map<String, JSONObject> last = new LinkedHashMap<String, JSONObject>();
		Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
		for (JSONObject m : rows) {
			String other = other(m, owner);
			last.put(other, m);
			int n = unread.containsKey(other) ? unread.get(other) : 0;
			unread.put(other, n + (owner.equals(m.getString("to")) && !m.optBoolean("read") ? 1 : 0));
		}
		List<JSONObject> ordered = new ArrayList<JSONObject>(last.values());
		sortByTime(ordered);
		Collections.reverse(ordered);
		JSONArray data = new JSONArray();
		for (JSONObject m : ordered) {
			JSONObject row = new JSONObject();
			row.put("total", String.valueOf(unread.get(other(m, owner))));
			row.put("lastMessage", message(m, owner));
			data.put(row);
		}
		return data;
	}

	/** A message as the app reads it; inout "1" when the owner sent it. */
	private static JSONObject message(JSONObject m, String owner) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("messageId", m.getString("id"));
		o.put("inout", owner.equals(m.getString("from")) ? "1" : "0");
		o.put("fromUserId", m.getString("from"));
		o.put("fromName", m.optString("fromName"));
		o.put("toUserId", m.getString("to"));
		o.put("toUserName", m.optString("toName"));
		o.put("messageType", String.valueOf(m.optInt("messageType")));
		o.put("contentType", String.valueOf(m.optInt("contentType")));
		// MessageSaveUtil reads "contentype", the home and "my" screens "contentType"
		o.put("contentype", String.valueOf(m.optInt("contentType")));
		o.put("content", m.optString("content"));
		o.put("timeStamp", String.valueOf(m.getLong("timeStamp")));
		o.put("businessType", m.optInt("businessType"));
		o.put("businessTypeName", m.optString("businessTypeName"));
		o.put("linkUrl", m.optString("linkUrl"));
		o.put("appHandle", m.optInt("appHandle"));
		o.put("readType", m.optInt("readType"));
		o.put("attachments", m.optJSONArray("attachments") == null ? new JSONArray() : m.getJSONArray("attachments"));
		return o;
	}
}
