/*
 * Portal stand-in: the endpoints of the contact area (see PortalServer). They answer from the
 * sections "users" and "departments" (the address book; a user row may carry pinyin, sex, telephone,
 * shortNum, selfIntro, dormitory, dormitoryTel, isActivated, hasPhoto, hidden (attribute ids kept
 * from others), extraPhones/extraMails/extraIms ([{id,name,value}]), deptId or deptIds) and the
 * area's own sections: "friends" ({id, ownerId, userId, groupId}), "friendGroups" ({id, ownerId,
 * name, sort}; the system groups -1 我的好友 and -10 黑名单 exist for everybody), "friendRequests"
 * ({id, fromId, toId, groupId, message, status 0 pending/1 accepted, time}), "remarks" ({ownerId,
 * userId, remark}), "commonContacts" ({id, ownerId, userId}) and "groupMessages" ({id, senderId,
 * receivers, userIds, receiverNames, content, time}).
 *
 * The address-book download (findOrgUser19) is the format UpdateDeptUserParser reads: a full load
 * (clear=1 on the first page) whenever the client's version differs from the current one, which is
 * a hash of the two address-book sections.
 */
package com.minonix.stub.portal;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class ContactEndpoints {
	static final long MY_FRIENDS = -1;
	static final long BLACKLIST = -10;
	private static final String U = "/_ids_mobile/";

	static void register(final PortalServer s) {
		// ---- address book ----
		s.on(U + "findOrgUser19", loggedIn(req -> syncPage(s, req)));

		s.on(U + "checkOrgUserUpdate", loggedIn(req -> {
			String current = version(s);
			JSONObject data = new JSONObject();
			data.put("needUpdate", current.equals(req.param("version")) ? "0" : "1");
			data.put("version", current);
			return PortalServer.ok(data);
		}));

		s.on(U + "fetchOrgServlet17_5", loggedIn(req -> PortalServer.ok(childOrgs(s, longParam(req, "orgId")))));
		s.on(U + "fetchUserServlet17_5", loggedIn(req -> PortalServer.ok(orgUsers(s, longParam(req, "orgId")))));
		s.on(U + "fetchOrgUserServlet", loggedIn(req -> {
			long orgId = longParam(req, "orgId");
			JSONObject data = new JSONObject();
			data.put("orgs", childOrgs(s, orgId));
			data.put("users", orgUsers(s, orgId));
			return PortalServer.ok(data);
		}));

		s.on(U + "findUserInfo15", loggedIn(req -> {
			JSONObject u = s.find("users", longParam(req, "userId"));
			if (u == null) {
				return PortalServer.fail("用户不存在");
			}
			JSONObject data = new JSONObject();
			data.put("id", u.optLong("id"));
			data.put("userName", u.optString("name"));
			data.put("loginName", u.optString("account"));
			data.put("sex", u.optString("sex", "1"));
			data.put("deptName", deptName(s, u));
			data.put("isActivated", u.optString("isActivated", "1"));
			data.put("hasPhoto", u.optString("hasPhoto", "0"));
			return PortalServer.ok(data);
		}));

		s.on(U + "getUserPublicAttribute15", loggedIn(req -> attributes(s, req, false)));
		s.on(U + "findUserAttribute14", loggedIn(req -> attributes(s, req, true)));

		s.on(U + "searchUser18", loggedIn(req -> {
			String key = req.param("keyword") == null ? "" : req.param("keyword").trim().toLowerCase();
			if (key.isEmpty()) {
				return PortalServer.fail("请输入搜索内容");
			}
			JSONArray out = new JSONArray();
			for (JSONObject u : rows(s, "users")) {
				if (u.optString("name").toLowerCase().contains(key) || u.optString("pinyin").contains(key)
						|| u.optString("account").toLowerCase().equals(key) || u.optString("mobilePhone").contains(key)) {
					JSONObject r = new JSONObject();
					r.put("uid", String.valueOf(u.optLong("id")));
					r.put("uname", u.optString("name"));
					r.put("oname", deptName(s, u));
					out.put(r);
				}
			}
			return PortalServer.ok(out);
		}));

		s.on(U + "updateUserShortNum", loggedIn(req -> {
			String shortNum = req.param("shortNum") == null ? "" : req.param("shortNum").trim();
			if (!shortNum.matches("[0-9]{3,8}")) {
				return PortalServer.fail("短号格式不正确");
			}
			req.user.put("shortNum", shortNum);
			return PortalServer.ok("");
		}));

		s.on(U + "showHeaderIcon15", req -> head(s, longParam(req, "userId"), req.param("sex")));
		s.on(U + "showNormalHeader15", req -> head(s, longParam(req, "userId"), null));

		// ---- general contacts, remarks ----
		s.on(U + "favoriteContactsServlet15", loggedIn(req -> {
			long me = req.user.optLong("id");
			String act = req.param("act");
			long userId = longParam(req, "userId");
			if ("add".equals(act)) {
				if (s.find("users", userId) == null) {
					return PortalServer.fail("用户不存在");
				}
				if (userId == me) {
					return PortalServer.fail("不能添加自己");
				}
				if (findCommon(s, me, userId) == null) {
					JSONObject row = new JSONObject();
					row.put("id", s.nextId("commonContacts"));
					row.put("ownerId", me);
					row.put("userId", userId);
					s.section("commonContacts").put(row);
				}
			} else if ("del".equals(act)) {
				JSONObject row = findCommon(s, me, userId);
				if (row != null) {
					remove(s, "commonContacts", row);
				}
			} else if (!"query".equals(act)) {
				return PortalServer.fail("未知操作");
			}
			JSONArray out = new JSONArray();
			for (JSONObject row : rows(s, "commonContacts")) {
				if (row.optLong("ownerId") == me) {
					JSONObject u = s.find("users", row.optLong("userId"));
					JSONObject r = new JSONObject();
					r.put("id", String.valueOf(row.optLong("userId")));
					r.put("name", u == null ? "" : u.optString("name"));
					out.put(r);
				}
			}
			return PortalServer.ok(out);
		}));

		s.on(U + "addUserRemark", loggedIn(req -> {
			long userId = longParam(req, "userId");
			if (s.find("users", userId) == null) {
				return PortalServer.fail("用户不存在");
			}
			setRemark(s, req.user.optLong("id"), userId, req.param("remark"));
			return PortalServer.ok("");
		}));

		// ---- friends ----
		s.on(U + "findFriendList15", loggedIn(req -> {
			long me = req.user.optLong("id");
			JSONArray data = new JSONArray();
			for (JSONObject g : groupsOf(s, me)) {
				JSONObject group = new JSONObject();
				group.put("id", g.optLong("id"));
				group.put("name", g.optString("name"));
				group.put("sort", g.optInt("sort"));
				group.put("isSystem", g.optLong("id") < 0 ? "1" : "0");
				group.put("isBlackList", g.optLong("id") == BLACKLIST ? "1" : "0");
				JSONArray friends = new JSONArray();
				for (JSONObject f : rows(s, "friends")) {
					if (f.optLong("ownerId") == me && f.optLong("groupId") == g.optLong("id")) {
						friends.put(friendJson(s, f));
					}
				}
				group.put("friends", friends);
				data.put(group);
			}
			String version = hash(data.toString());
			if (version.equals(req.param("version"))) {
				JSONObject res = new JSONObject();
				res.put("result", "-1");
				res.put("reason", "无新数据");
				return PortalServer.json(res);
			}
			JSONObject res = new JSONObject();
			res.put("result", "1");
			res.put("version", version);
			res.put("data", data);
			return PortalServer.json(res);
		}));

		s.on(U + "checkFriend", loggedIn(req -> {
			JSONObject f = friendOf(s, req.user.optLong("id"), longParam(req, "userId"));
			return f == null ? PortalServer.fail("不是好友") : PortalServer.ok(friendJson(s, f));
		}));

		s.on(U + "updateFriend", loggedIn(req -> updateFriend(s, req)));

		s.on(U + "deleteFriend", loggedIn(req -> {
			long me = req.user.optLong("id");
			JSONObject body = new JSONObject(req.param("friendDelete"));
			JSONArray ids = body.optJSONArray("userId");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject f = friendOf(s, me, Long.parseLong(ids.optString(i).trim()));
				if (f != null) {
					remove(s, "friends", f);
				}
			}
			return PortalServer.ok("");
		}));

		s.on(U + "moveFriend", loggedIn(req -> {
			long me = req.user.optLong("id");
			JSONObject body = new JSONObject(req.param("friendMove"));
			long groupId = body.optLong("groupId");
			if (!hasGroup(s, me, groupId)) {
				return PortalServer.fail("分组不存在");
			}
			JSONArray ids = body.optJSONArray("userId");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject f = friendOf(s, me, Long.parseLong(ids.optString(i).trim()));
				if (f == null) {
					return PortalServer.fail("不是好友");
				}
				f.put("groupId", groupId);
			}
			return PortalServer.ok("");
		}));

		s.on(U + "moveFriendFromBlacklist", loggedIn(req -> {
			long me = req.user.optLong("id");
			long groupId = longParam(req, "groupId");
			long userId = Long.parseLong(req.param("userId").split(",")[0].trim());
			JSONObject f = friendOf(s, me, userId);
			if (f == null || f.optLong("groupId") != BLACKLIST) {
				return PortalServer.fail("不在黑名单中");
			}
			if (!hasGroup(s, me, groupId) || groupId == BLACKLIST) {
				return PortalServer.fail("分组不存在");
			}
			if (friendOf(s, userId, me) == null) {
				// the other side no longer has this user: a new friend request is needed
				return PortalServer.fail("1对方已不是您的好友，请重新添加");
			}
			remove(s, "friends", f);
			JSONObject moved = friendRow(s, me, userId, groupId);
			JSONObject data = new JSONObject();
			data.put("friendId", String.valueOf(moved.optLong("id")));
			return PortalServer.ok(data);
		}));

		s.on(U + "checkBlackList", loggedIn(req -> {
			long me = req.user.optLong("id");
			long userId = longParam(req, "userId");
			JSONObject theirs = friendOf(s, userId, me);
			JSONObject mine = friendOf(s, me, userId);
			JSONObject data = new JSONObject();
			data.put("inBlackList", theirs != null && theirs.optLong("groupId") == BLACKLIST ? "1" : "0");
			data.put("myBlackList", mine != null && mine.optLong("groupId") == BLACKLIST ? "1" : "0");
			return PortalServer.ok(data);
		}));

		// ---- friend groups ----
		s.on(U + "createFriendGroup", loggedIn(req -> {
			long me = req.user.optLong("id");
			String name = req.param("name") == null ? "" : req.param("name").trim();
			if (name.isEmpty()) {
				return PortalServer.fail("分组名不能为空");
			}
			int sort = 1;
			for (JSONObject g : groupsOf(s, me)) {
				if (g.optString("name").equals(name)) {
					return PortalServer.fail("分组已存在");
				}
				if (g.optLong("id") > 0) {
					sort = Math.max(sort, g.optInt("sort") + 1);
				}
			}
			JSONObject g = new JSONObject();
			g.put("id", s.nextId("friendGroups"));
			g.put("ownerId", me);
			g.put("name", name);
			g.put("sort", sort);
			s.section("friendGroups").put(g);
			JSONObject data = new JSONObject();
			data.put("id", g.optLong("id"));
			data.put("name", name);
			return PortalServer.ok(data);
		}));

		s.on(U + "updateFriendGroup", loggedIn(req -> {
			JSONObject g = ownGroup(s, req.user.optLong("id"), longParam(req, "groupId"));
			String name = req.param("name") == null ? "" : req.param("name").trim();
			if (g == null) {
				return PortalServer.fail("分组不存在");
			}
			if (name.isEmpty()) {
				return PortalServer.fail("分组名不能为空");
			}
			g.put("name", name);
			return PortalServer.ok("");
		}));

		s.on(U + "deleteFriendGroup", loggedIn(req -> deleteGroups(s, req.user.optLong("id"), req.param("groupId"))));
		s.on(U + "deleteFriendGroups", loggedIn(req -> deleteGroups(s, req.user.optLong("id"), req.param("groupIds"))));

		s.on(U + "adjustFriendGroup", loggedIn(req -> {
			long me = req.user.optLong("id");
			String[] ids = (req.param("groupIds") == null ? "" : req.param("groupIds")).split(",");
			int sort = 1;
			for (String id : ids) {
				if (id.trim().isEmpty()) {
					continue;
				}
				JSONObject g = ownGroup(s, me, Long.parseLong(id.trim()));
				if (g == null) {
					return PortalServer.fail("分组不存在");
				}
				g.put("sort", sort++);
			}
			return PortalServer.ok("");
		}));

		// ---- group sending ----
		s.on(U + "groupSendServlet", loggedIn(req -> {
			long me = req.user.optLong("id");
			if ("send".equals(req.param("act"))) {
				String content = req.param("content") == null ? "" : req.param("content").trim();
				if (content.isEmpty()) {
					return PortalServer.fail("通知内容不能为空");
				}
				JSONArray receivers = new JSONArray(req.param("receivers") == null ? "[]" : req.param("receivers"));
				if (receivers.length() == 0) {
					return PortalServer.fail("请选择接收人");
				}
				Set<Long> userIds = new LinkedHashSet<Long>();
				StringBuilder names = new StringBuilder();
				for (int i = 0; i < receivers.length(); i++) {
					JSONObject r = receivers.optJSONObject(i);
					long id = r.optLong("id");
					if ("uc_o".equals(r.optString("type"))) {
						JSONObject dept = s.find("departments", id);
						if (dept == null) {
							return PortalServer.fail("部门不存在");
						}
						for (JSONObject u : rows(s, "users")) {
							for (long d : deptIds(u)) {
								if (d == id || path(s, d).contains("/" + id + "/")) {
									userIds.add(u.optLong("id"));
								}
							}
						}
						append(names, dept.optString("name"));
					} else {
						JSONObject u = s.find("users", id);
						if (u == null) {
							return PortalServer.fail("用户不存在");
						}
						userIds.add(id);
						append(names, u.optString("name"));
					}
				}
				JSONObject msg = new JSONObject();
				msg.put("id", s.nextId("groupMessages"));
				msg.put("senderId", me);
				msg.put("receivers", receivers);
				msg.put("userIds", new JSONArray(userIds));
				msg.put("receiverNames", names.toString());
				msg.put("content", content);
				msg.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				s.section("groupMessages").put(msg);
				JSONObject data = new JSONObject();
				data.put("id", msg.optLong("id"));
				data.put("userCount", userIds.size());
				return PortalServer.ok(data);
			}
			if ("query".equals(req.param("act"))) {
				List<JSONObject> mine = new ArrayList<JSONObject>();
				for (JSONObject m : rows(s, "groupMessages")) {
					if (m.optLong("senderId") == me) {
						mine.add(m);
					}
				}
				Collections.reverse(mine);
				JSONArray out = new JSONArray();
				for (JSONObject m : mine) {
					JSONObject r = new JSONObject();
					r.put("id", m.optLong("id"));
					r.put("content", m.optString("content"));
					r.put("receiverNames", m.optString("receiverNames"));
					r.put("userCount", m.optJSONArray("userIds").length());
					r.put("time", m.optString("time"));
					out.put(r);
				}
				return PortalServer.ok(out);
			}
			return PortalServer.fail("未知操作");
		}));

		s.on(U + "recentContactsServlet", loggedIn(req -> {
			long me = req.user.optLong("id");
			Set<Long> ids = new LinkedHashSet<Long>();
			List<JSONObject> sent = rows(s, "groupMessages");
			Collections.reverse(sent);
			for (JSONObject m : sent) {
				if (m.optLong("senderId") == me) {
					JSONArray r = m.optJSONArray("receivers");
					for (int i = 0; i < r.length(); i++) {
						if (!"uc_o".equals(r.optJSONObject(i).optString("type"))) {
							ids.add(r.optJSONObject(i).optLong("id"));
						}
					}
				}
			}
			JSONArray out = new JSONArray();
			for (long id : ids) {
				JSONObject u = s.find("users", id);
				if (u != null) {
					JSONObject r = new JSONObject();
					r.put("id", String.valueOf(id));
					r.put("name", u.optString("name"));
					out.put(r);
				}
			}
			return PortalServer.ok(out);
		}));
	}

	// ---------------------------------------------------------------------------------------------
	// updateFriend: act=note (a friend's remark), apply/requests/accept (friend requests)

	private static PortalServer.Response updateFriend(PortalServer s, PortalServer.Request req) throws Exception {
		long me = req.user.optLong("id");
		String act = req.param("act");
		if ("note".equals(act)) {
			JSONObject f = s.find("friends", longParam(req, "id"));
			if (f == null || f.optLong("ownerId") != me) {
				return PortalServer.fail("不是好友");
			}
			setRemark(s, me, f.optLong("userId"), req.param("noteName"));
			return PortalServer.ok("");
		}
		if ("apply".equals(act)) {
			long userId = longParam(req, "userId");
			if (s.find("users", userId) == null) {
				return PortalServer.fail("用户不存在");
			}
			if (userId == me) {
				return PortalServer.fail("不能添加自己为好友");
			}
			JSONObject f = friendOf(s, me, userId);
			if (f != null && f.optLong("groupId") != BLACKLIST) {
				return PortalServer.fail("对方已经是您的好友");
			}
			long groupId = req.param("groupId") == null ? MY_FRIENDS : longParam(req, "groupId");
			if (!hasGroup(s, me, groupId) || groupId == BLACKLIST) {
				groupId = MY_FRIENDS;
			}
			JSONObject request = null;
			for (JSONObject r : rows(s, "friendRequests")) {
				if (r.optLong("fromId") == me && r.optLong("toId") == userId && "0".equals(r.optString("status"))) {
					request = r;
				}
			}
			if (request == null) {
				request = new JSONObject();
				request.put("id", s.nextId("friendRequests"));
				request.put("fromId", me);
				request.put("toId", userId);
				request.put("status", "0");
				s.section("friendRequests").put(request);
			}
			request.put("groupId", groupId);
			request.put("message", req.param("message") == null ? "" : req.param("message"));
			request.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			return PortalServer.ok("");
		}
		if ("requests".equals(act)) {
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject r : rows(s, "friendRequests")) {
				if (r.optLong("toId") == me) {
					mine.add(r);
				}
			}
			Collections.reverse(mine);
			JSONArray out = new JSONArray();
			for (JSONObject r : mine) {
				JSONObject from = s.find("users", r.optLong("fromId"));
				JSONObject o = new JSONObject();
				o.put("id", String.valueOf(r.optLong("id")));
				o.put("fromUserId", String.valueOf(r.optLong("fromId")));
				o.put("fromUserName", from == null ? "" : from.optString("name"));
				o.put("message", r.optString("message"));
				o.put("status", r.optString("status"));
				o.put("time", r.optString("time"));
				out.put(o);
			}
			return PortalServer.ok(out);
		}
		if ("accept".equals(act)) {
			JSONObject r = s.find("friendRequests", longParam(req, "requestId"));
			if (r == null || r.optLong("toId") != me) {
				return PortalServer.fail("好友请求不存在");
			}
			if (!"0".equals(r.optString("status"))) {
				return PortalServer.fail("该请求已处理");
			}
			long groupId = req.param("groupId") == null ? MY_FRIENDS : longParam(req, "groupId");
			if (!hasGroup(s, me, groupId) || groupId == BLACKLIST) {
				groupId = MY_FRIENDS;
			}
			r.put("status", "1");
			long from = r.optLong("fromId");
			befriend(s, me, from, groupId);
			befriend(s, from, me, r.optLong("groupId", MY_FRIENDS));
			return PortalServer.ok("");
		}
		return PortalServer.fail("未知操作");
	}

	private static void befriend(PortalServer s, long owner, long userId, long groupId) throws Exception {
		JSONObject f = friendOf(s, owner, userId);
		if (f == null) {
			friendRow(s, owner, userId, groupId);
		} else {
			f.put("groupId", groupId);
		}
	}

	private static JSONObject friendRow(PortalServer s, long owner, long userId, long groupId) throws Exception {
		JSONObject f = new JSONObject();
		f.put("id", s.nextId("friends"));
		f.put("ownerId", owner);
		f.put("userId", userId);
		f.put("groupId", groupId);
		s.section("friends").put(f);
		return f;
	}

	private static PortalServer.Response deleteGroups(PortalServer s, long me, String ids) throws Exception {
		if (ids == null || ids.trim().isEmpty()) {
			return PortalServer.fail("请选择分组");
		}
		for (String id : ids.split(",")) {
			JSONObject g = ownGroup(s, me, Long.parseLong(id.trim()));
			if (g == null) {
				return PortalServer.fail("分组不存在");
			}
			for (JSONObject f : rows(s, "friends")) {
				if (f.optLong("ownerId") == me && f.optLong("groupId") == g.optLong("id")) {
					f.put("groupId", MY_FRIENDS);
				}
			}
			remove(s, "friendGroups", g);
		}
		return PortalServer.ok("");
	}

	/** The owner's groups: 我的好友, the own groups by sort, 黑名单. */
	private static List<JSONObject> groupsOf(PortalServer s, long owner) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONObject mine = new JSONObject();
		mine.put("id", MY_FRIENDS);
		mine.put("name", "我的好友");
		mine.put("sort", 0);
		out.add(mine);
		List<JSONObject> own = new ArrayList<JSONObject>();
		for (JSONObject g : rows(s, "friendGroups")) {
			if (g.optLong("ownerId") == owner) {
				own.add(g);
			}
		}
		Collections.sort(own, (a, b) -> Integer.compare(a.optInt("sort"), b.optInt("sort")));
		out.addAll(own);
		JSONObject black = new JSONObject();
		black.put("id", BLACKLIST);
		black.put("name", "黑名单");
		black.put("sort", 10000);
		out.add(black);
		return out;
	}

	private static boolean hasGroup(PortalServer s, long owner, long groupId) throws Exception {
		return groupId == MY_FRIENDS || groupId == BLACKLIST || ownGroup(s, owner, groupId) != null;
	}

	private static JSONObject ownGroup(PortalServer s, long owner, long groupId) {
		JSONObject g = s.find("friendGroups", groupId);
		return g != null && g.optLong("ownerId") == owner ? g : null;
	}

	private static JSONObject friendOf(PortalServer s, long owner, long userId) {
		for (JSONObject f : rows(s, "friends")) {
			if (f.optLong("ownerId") == owner && f.optLong("userId") == userId) {
				return f;
			}
		}
		return null;
	}

	/** A friend as findFriendList15 and checkFriend send it. */
	private static JSONObject friendJson(PortalServer s, JSONObject f) throws Exception {
		JSONObject u = s.find("users", f.optLong("userId"));
		JSONObject o = new JSONObject();
		o.put("id", String.valueOf(f.optLong("id")));
		o.put("userId", String.valueOf(f.optLong("userId")));
		o.put("groupId", String.valueOf(f.optLong("groupId")));
		o.put("loginName", u == null ? "" : u.optString("account"));
		o.put("userName", u == null ? "" : u.optString("name"));
		o.put("sex", u == null ? "1" : u.optString("sex", "1"));
		o.put("hasPhoto", u == null ? "0" : u.optString("hasPhoto", "0"));
		o.put("isActivated", u == null ? "0" : u.optString("isActivated", "1"));
		o.put("iconUrl", PortalServer.BASE + U + "showHeaderIcon15?userId=" + f.optLong("userId"));
		o.put("mobilePhone", u == null ? "" : u.optString("mobilePhone"));
		o.put("telePhone", u == null ? "" : u.optString("telephone"));
		o.put("email", u == null ? "" : u.optString("email"));
		o.put("pinyin", u == null ? "" : u.optString("pinyin"));
		o.put("Field4", u == null ? "" : u.optString("shortNum"));
		o.put("noteName", remarkOf(s, f.optLong("ownerId"), f.optLong("userId")));
		return o;
	}

	private static String remarkOf(PortalServer s, long owner, long userId) {
		for (JSONObject r : rows(s, "remarks")) {
			if (r.optLong("ownerId") == owner && r.optLong("userId") == userId) {
				return r.optString("remark");
			}
		}
		return "";
	}

	private static void setRemark(PortalServer s, long owner, long userId, String remark) throws Exception {
		String value = remark == null ? "" : remark.trim();
		for (JSONObject r : rows(s, "remarks")) {
			if (r.optLong("ownerId") == owner && r.optLong("userId") == userId) {
				r.put("remark", value);
				return;
			}
		}
		JSONObject r = new JSONObject();
		r.put("ownerId", owner);
		r.put("userId", userId);
		r.put("remark", value);
		s.section("remarks").put(r);
	}

	private static JSONObject findCommon(PortalServer s, long owner, long userId) {
		for (JSONObject r : rows(s, "commonContacts")) {
			if (r.optLong("ownerId") == owner && r.optLong("userId") == userId) {
				return r;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// address book

	/** One page of the address-book download, streamed by UpdateDeptUserParser. */
	private static PortalServer.Response syncPage(PortalServer s, PortalServer.Request req) throws Exception {
		String current = version(s);
		int page = (int) Math.max(1, longParam(req, "page"));
		int pageSize = (int) Math.max(1, req.param("pageSize") == null ? 2000 : longParam(req, "pageSize"));
		List<String> ops = new ArrayList<String>();
		if (!current.equals(req.param("version"))) {
			List<JSONObject> depts = rows(s, "departments");
			// parents before children
			Collections.sort(depts, (a, b) -> {
				int byDepth = Integer.compare(path(s, a.optLong("id")).length(), path(s, b.optLong("id")).length());
				return byDepth != 0 ? byDepth : Integer.compare(a.optInt("sort"), b.optInt("sort"));
			});
			for (JSONObject d : depts) {
				JSONObject o = new JSONObject();
				o.put("op", "add");
				o.put("id", d.optLong("id"));
				o.put("name", d.optString("name"));
				o.put("parentId", d.optLong("parentId"));
				o.put("path", path(s, d.optLong("id")));
				o.put("sort", d.optInt("sort"));
				ops.add("D" + o);
			}
			for (JSONObject u : rows(s, "users")) {
				if (deptIds(u).isEmpty()) {
					continue;
				}
				ops.add("U" + syncUser(u));
			}
		}
		int from = Math.min(ops.size(), (page - 1) * pageSize);
		int to = Math.min(ops.size(), page * pageSize);
		StringBuilder depts = new StringBuilder();
		StringBuilder users = new StringBuilder();
		for (String op : ops.subList(from, to)) {
			StringBuilder into = op.charAt(0) == 'D' ? depts : users;
			if (into.length() > 0) {
				into.append(',');
			}
			into.append(op.substring(1));
		}
		StringBuilder top = new StringBuilder();
		for (JSONObject d : rows(s, "departments")) {
			if (d.optLong("parentId") == 0) {
				append(top, String.valueOf(d.optLong("id")), ",");
			}
		}
		// keys in the order the parser needs them: clear before the items
		String body = "{\"result\":\"1\",\"reason\":\"\",\"ouVersion\":" + JSONObject.quote(current)
				+ ",\"permissions\":\"all\",\"topOrgs\":" + JSONObject.quote(top.toString()) + ",\"count\":" + ops.size()
				+ ",\"clear\":\"" + (page == 1 && !ops.isEmpty() ? "1" : "0") + "\",\"depts\":[" + depts + "],\"users\":["
				+ users + "]}";
		return PortalServer.json(body);
	}

	private static JSONObject syncUser(JSONObject u) throws Exception {
		long id = u.optLong("id");
		JSONObject o = new JSONObject();
		o.put("op", "add");
		o.put("id", id);
		o.put("userName", u.optString("name"));
		o.put("loginName", u.optString("account"));
		o.put("pinyin", u.optString("pinyin"));
		o.put("sex", u.optString("sex", "1"));
		putIf(o, "mobilePhone", u.optString("mobilePhone"));
		putIf(o, "telephone", u.optString("telephone"));
		putIf(o, "email", u.optString("email"));
		putIf(o, "field4", u.optString("shortNum"));
		putIf(o, "selfIntro", u.optString("selfIntro"));
		putIf(o, "dormitoryTel", u.optString("dormitoryTel"));
		putIf(o, "dormitory", u.optString("dormitory"));
		o.put("isActivated", u.optString("isActivated", "1"));
		o.put("hasPhoto", u.optString("hasPhoto", "0"));
		o.put("iconUrl", PortalServer.BASE + U + "showHeaderIcon15?userId=" + id);
		o.put("deptIds", new JSONArray(deptIds(u)));
		return o;
	}

	/** The version of the address book: a hash of its two sections. */
	private static String version(PortalServer s) {
		return hash(s.section("departments").toString() + s.section("users").toString()).substring(0, 16);
	}

	/** "/<ancestor>/.../<id>/" from the parentId chain. */
	static String path(PortalServer s, long deptId) {
		StringBuilder sb = new StringBuilder("/");
		List<Long> chain = new ArrayList<Long>();
		JSONObject d = s.find("departments", deptId);
		while (d != null && !chain.contains(d.optLong("id"))) {
			chain.add(0, d.optLong("id"));
			d = d.optLong("parentId") == 0 ? null : s.find("departments", d.optLong("parentId"));
		}
		for (long id : chain) {
			sb.append(id).append('/');
		}
		return sb.toString();
	}

	static List<Long> deptIds(JSONObject u) {
		List<Long> ids = new ArrayList<Long>();
		JSONArray arr = u.optJSONArray("deptIds");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				ids.add(arr.optLong(i));
			}
		} else if (u.optLong("deptId") != 0) {
			ids.add(u.optLong("deptId"));
		}
		return ids;
	}

	private static String deptName(PortalServer s, JSONObject u) {
		for (long id : deptIds(u)) {
			JSONObject d = s.find("departments", id);
			if (d != null) {
				return d.optString("name");
			}
		}
		return "";
	}

	private static JSONArray childOrgs(PortalServer s, long orgId) throws Exception {
		List<JSONObject> children = new ArrayList<JSONObject>();
		for (JSONObject d : rows(s, "departments")) {
			if (d.optLong("parentId") == orgId) {
				children.add(d);
			}
		}
		Collections.sort(children, (a, b) -> Integer.compare(a.optInt("sort"), b.optInt("sort")));
		JSONArray out = new JSONArray();
		for (JSONObject d : children) {
			boolean hasChild = false;
			for (JSONObject c : rows(s, "departments")) {
				hasChild |= c.optLong("parentId") == d.optLong("id");
			}
			JSONObject o = new JSONObject();
			o.put("id", d.optLong("id"));
			o.put("name", d.optString("name"));
			o.put("parentId", orgId);
			o.put("hasChild", hasChild ? "1" : "0");
			out.put(o);
		}
		return out;
	}

	private static JSONArray orgUsers(PortalServer s, long orgId) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject u : rows(s, "users")) {
			if (deptIds(u).contains(orgId)) {
				JSONObject o = new JSONObject();
				o.put("id", u.optLong("id"));
				o.put("name", u.optString("name"));
				out.put(o);
			}
		}
		return out;
	}

	/**
	 * A user's card: the built-in attributes in "normal" (those the user hides are left out for
	 * others), the extra phone/mail/IM rows, the caller's remark and the avatar flags.
	 */
	private static PortalServer.Response attributes(PortalServer s, PortalServer.Request req, boolean own)
			throws Exception {
		long userId = longParam(req, "userId");
		long me = req.user.optLong("id");
		if (own && userId != me) {
			return PortalServer.fail("只能查看自己的信息");
		}
		JSONObject u = s.find("users", userId);
		if (u == null) {
			return PortalServer.fail("用户不存在");
		}
		Set<String> hidden = new LinkedHashSet<String>();
		JSONArray h = u.optJSONArray("hidden");
		for (int i = 0; h != null && i < h.length() && userId != me; i++) {
			hidden.add(h.optString(i));
		}
		JSONArray normal = new JSONArray();
		String[][] attrs = { { "Gender", "sex" }, { "selfIntro", "selfIntro" }, { "mobilePhone", "mobilePhone" },
				{ "ContactTel", "telephone" }, { "dormitoryTel", "dormitoryTel" }, { "Field4", "shortNum" },
				{ "email", "email" }, { "dormitory", "dormitory" } };
		for (String[] a : attrs) {
			String value = a[1].equals("sex") ? u.optString("sex", "1") : u.optString(a[1]);
			if (!value.isEmpty() && !hidden.contains(a[0])) {
				JSONObject o = new JSONObject();
				o.put("id", a[0]);
				o.put("value", value);
				normal.put(o);
			}
		}
		JSONObject data = new JSONObject();
		data.put("normal", normal);
		data.put("phone", extra(u, "extraPhones", hidden));
		data.put("mail", extra(u, "extraMails", hidden));
		data.put("im", extra(u, "extraIms", hidden));
		data.put("remark", remarkOf(s, me, userId));
		data.put("isActivated", u.optString("isActivated", "1"));
		data.put("hasPhoto", u.optString("hasPhoto", "0"));
		return PortalServer.ok(data);
	}

	private static JSONArray extra(JSONObject u, String key, Set<String> hidden) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray rows = u.optJSONArray(key);
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject r = rows.optJSONObject(i);
			if (!hidden.contains(r.optString("id"))) {
				out.put(new JSONObject().put("id", r.optString("id")).put("name", r.optString("name"))
						.put("value", r.optString("value")));
			}
		}
		return out;
	}

	/** A generated avatar: blue for men, pink for women, grey for unknown users. */
	private static PortalServer.Response head(PortalServer s, long userId, String sex) throws Exception {
		JSONObject u = s.find("users", userId);
		String rgb;
		if (u == null) {
			rgb = "9E9E9E";
		} else {
			rgb = "2".equals(sex != null ? sex : u.optString("sex", "1")) ? "E91E63" : "1E88E5";
		}
		return AppEndpoints.png(rgb);
	}

	// ---------------------------------------------------------------------------------------------

	private static PortalServer.Endpoint loggedIn(final PortalServer.Endpoint endpoint) {
		return req -> req.user == null ? PortalServer.fail("请先登录") : endpoint.handle(req);
	}

	private static long longParam(PortalServer.Request req, String name) {
		String value = req.param(name);
		if (value == null || value.trim().isEmpty()) {
			return 0;
		}
		return Long.parseLong(value.trim());
	}

	static List<JSONObject> rows(PortalServer s, String section) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray arr = s.section(section);
		for (int i = 0; i < arr.length(); i++) {
			out.add(arr.optJSONObject(i));
		}
		return out;
	}

	private static void remove(PortalServer s, String section, JSONObject row) {
		JSONArray arr = s.section(section);
		for (int i = 0; i < arr.length(); i++) {
			if (arr.opt(i) == row) {
				arr.remove(i);
				return;
			}
		}
	}

	private static void putIf(JSONObject o, String key, String value) throws Exception {
		if (value != null && !value.isEmpty()) {
			o.put(key, value);
		}
	}

	private static void append(StringBuilder sb, String value) {
		append(sb, value, "、");
	}

	private static void append(StringBuilder sb, String value, String sep) {
		if (sb.length() > 0) {
			sb.append(sep);
		}
		sb.append(value);
	}

	private static String hash(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
