/*
 * Portal stand-in: the endpoints of the login area (see PortalServer).
 *
 * login16 checks the account and password of a row of "users" (account / password). The app posts
 * username, password, serialNo (the phone's serial), os and deviceName and reads the HTTP status:
 * 200 with the session cookie JSESSIONID (mapped to the user in s.sessions) on success, else 401
 * with the header loginErrCode: 20001 unknown account or wrong password, 20005 the row is
 * "disabled", 20004 the row has "left" school, 20003 the row still "mustEditInfo" (header
 * actionUrl: the page editLoginInfo that completes it). The user name "yiban" signs in with a
 * YiBan access token of this area's section "yibanTokens" ({token, userId}). Rows' flags are "1"/"0".
 * Each sign-in binds the phone to the account: a row of the section "userDevices" (serialNo is
 * the MD5 of the phone's serial, as serialNoEncrypt19_4 gives it; deviceName, lastLoginTime), which
 * serialNoLogin16 signs in with again while the session is gone, and vitiateDeviceSelf19_4 removes
 * at log-out (ending the session too). saveUserMobile.mo binds the phone (mobileId, that MD5) to the
 * account for pushes in this area's section "userMobiles" ({mobileId, userId, time});
 * unBindDevice.do removes that binding.
 *
 * A GET of login16 without a user name is the web login page (stubs/files/login/login.html) the
 * OAuth login screen shows; its form posts back with from=page, and on success the answer page
 * (done.html) hands the session cookies to the app: myLoginJsCall.closeWindow("1", cookies) in the
 * OAuth screen, else the WindowService closeWindow of the JS bridge (window.iportal) with
 * {"result":1,"ssoCookie":[...],"user":{...}}. editLoginInfo is the page (edit-info.html) that
 * completes a first sign-in: it posts to saveLoginInfo and closes with "success", or "reLogin"
 * when the password was changed.
 */
package com.minonix.stub.portal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class LoginEndpoints {
	static final String IDS = "/_ids_mobile/";

	static void register(final PortalServer s) {
		s.on(IDS + "login16", req -> {
			String username = req.param("username");
			boolean fromPage = "page".equals(req.param("from"));
			if (username == null && !fromPage) {
				return loginPage(req, "");
			}
			JSONObject user = null;
			String code = "20001";
			if ("yiban".equals(username)) {
				JSONArray tokens = s.section("yibanTokens");
				for (int i = 0; i < tokens.length(); i++) {
					if (tokens.getJSONObject(i).getString("token").equals(req.param("password"))) {
						user = s.find("users", tokens.getJSONObject(i).getLong("userId"));
					}
				}
			} else {
				user = byAccount(s, username);
				if (user != null && !user.optString("password").equals(req.param("password"))) {
					user = null;
				}
			}
			if (user != null) {
				if ("1".equals(user.optString("disabled"))) {
					code = "20005";
				} else if ("1".equals(user.optString("left"))) {
					code = "20004";
				} else if ("1".equals(user.optString("mustEditInfo"))) {
					code = "20003";
				} else {
					code = null;
				}
			}
			if (code != null) {
				if (fromPage) {
					return loginPage(req, MESSAGES[Integer.parseInt(code) - 20001]);
				}
				PortalServer.Response res = PortalServer.fail(MESSAGES[Integer.parseInt(code) - 20001]);
				res.status = 401;
				res.header("loginErrCode", code);
				if ("20003".equals(code)) {
					res.header("actionUrl", PortalServer.BASE + IDS + "editLoginInfo?account=" + user.getString("account"));
				}
				return res;
			}
			String session = signIn(s, user, req);
			PortalServer.Response res = fromPage ? donePage(req, user, session) : PortalServer.ok("");
			res.header("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
			return res;
		});

		// A phone bound to an account signs in again with its serial; a live session stays as it is.
		s.on(IDS + "serialNoLogin16", req -> {
			if (req.user != null) {
				return PortalServer.ok("");
			}
			JSONObject device = device(s, md5(req.param("serialNo")));
			JSONObject user = device == null ? null : s.find("users", device.getLong("userId"));
			if (user == null || "1".equals(user.optString("disabled")) || "1".equals(user.optString("left"))) {
				PortalServer.Response res = PortalServer.fail("设备未绑定账号");
				res.status = 401;
				res.header("loginErrCode", "20001");
				return res;
			}
			String session = signIn(s, user, req);
			PortalServer.Response res = PortalServer.ok("");
			res.header("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
			return res;
		});

		s.on(IDS + "serialNoEncrypt19_4", req -> {
			String serialNo = req.param("serialNo");
			if (serialNo == null || serialNo.isEmpty()) {
				return PortalServer.fail("缺少设备号");
			}
			JSONObject data = new JSONObject();
			data.put("serialNo", md5(serialNo));
			return PortalServer.ok(data);
		});

		// The signed-in user: the fields SeuMobileUtil.parseUser needs, identity (1 teacher, 2
		// student, 4 graduate) and groups; device names the user at the IM stand-in.
		s.on(IDS + "loginedUser15", req -> {
			if (req.user == null) {
				return PortalServer.fail("未登录");
			}
			return PortalServer.ok(loginedUser(req.user));
		});

		// The message warning settings (as the my area keeps them in the user's row).
		s.on("/mobile/getEmailWarn.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			JSONObject data = new JSONObject();
			for (String name : new String[] { "emailWarn", "noticeWarn", "voiceWarn" }) {
				data.put(name, MyEndpoints.setting(req.user, name));
			}
			return PortalServer.ok(data);
		});

		s.on("/mobile/saveUserMobile.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			String mobileId = req.param("mobileId");
			if (!String.valueOf(req.user.getLong("id")).equals(req.param("userId"))) {
				return PortalServer.fail("用户不符");
			}
			if (mobileId == null || mobileId.isEmpty()) {
				return PortalServer.fail("缺少设备号");
			}
			removeMobile(s, mobileId);
			JSONObject binding = new JSONObject();
			binding.put("mobileId", mobileId);
			binding.put("userId", req.user.getLong("id"));
			binding.put("time", System.currentTimeMillis());
			s.section("userMobiles").put(binding);
			return PortalServer.ok("");
		});

		s.on("/im/unBindDevice.do", req -> {
			String serialNo = req.param("serialNo");
			if (serialNo == null || serialNo.isEmpty()) {
				return PortalServer.fail("缺少设备号");
			}
			return removeMobile(s, serialNo) ? PortalServer.ok("") : PortalServer.fail("设备未绑定");
		});

		// This phone signs out of the account: its device row goes and the session ends.
		s.on(IDS + "vitiateDeviceSelf19_4", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			String serialNo = req.param("serialNo");
			JSONArray devices = s.section("userDevices");
			for (int i = devices.length() - 1; i >= 0; i--) {
				JSONObject d = devices.getJSONObject(i);
				if (d.optLong("userId") == req.user.getLong("id") && d.optString("serialNo").equals(serialNo)) {
					devices.remove(i);
				}
			}
			s.sessions.remove(req.session);
			return PortalServer.ok("");
		});

		// The page that completes a first sign-in (the actionUrl of 20003).
		s.on(IDS + "editLoginInfo", req -> {
			JSONObject user = byAccount(s, req.param("account"));
			if (user == null) {
				return PortalServer.fail("用户不存在");
			}
			String page = read("edit-info.html").replace("${account}", html(user.getString("account")))
					.replace("${name}", html(user.optString("name"))).replace("${mobilePhone}", html(user.optString("mobilePhone")));
			return html(page, 200);
		});

		// account, password (the current one), mobilePhone, newPassword (optional); data is the
		// result the page closes with.
		s.on(IDS + "saveLoginInfo", req -> {
			JSONObject user = byAccount(s, req.param("account"));
			if (user == null || !user.optString("password").equals(req.param("password"))) {
				return PortalServer.fail("密码错误");
			}
			String mobilePhone = req.param("mobilePhone");
			if (mobilePhone == null || !mobilePhone.matches("1\\d{10}")) {
				return PortalServer.fail("请填写正确的手机号码");
			}
			user.put("mobilePhone", mobilePhone);
			user.put("mustEditInfo", "0");
			String newPassword = req.param("newPassword");
			if (newPassword != null && !newPassword.isEmpty()) {
				if (newPassword.length() < 6) {
					return PortalServer.fail("新密码至少6位");
				}
				user.put("password", newPassword);
				return PortalServer.ok("reLogin");
			}
			return PortalServer.ok("success");
		});
	}

	private static final String[] MESSAGES = { "用户名或密码错误", "", "首次登录需完善个人信息", "该学号/工号已不是在校师生", "此账号已禁用" };

	private static JSONObject byAccount(PortalServer s, String account) {
		JSONArray users = s.section("users");
		for (int i = 0; account != null && i < users.length(); i++) {
			if (account.equals(users.optJSONObject(i).optString("account"))) {
				return users.optJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject device(PortalServer s, String serialMd5) {
		JSONArray devices = s.section("userDevices");
		for (int i = 0; i < devices.length(); i++) {
			if (devices.optJSONObject(i).optString("serialNo").equals(serialMd5)) {
				return devices.optJSONObject(i);
			}
		}
		return null;
	}

	/** A new session for the user; the phone (serialNo, deviceName) is bound to the account. */
	private static String signIn(PortalServer s, JSONObject user, PortalServer.Request req) throws Exception {
		String session = UUID.randomUUID().toString().replace("-", "");
		s.sessions.put(session, user.getLong("id"));
		String serialNo = req.param("serialNo");
		if (serialNo != null && !serialNo.isEmpty()) {
			JSONObject device = device(s, md5(serialNo));
			if (device == null) {
				device = new JSONObject();
				device.put("id", s.nextId("userDevices"));
				device.put("serialNo", md5(serialNo));
				s.section("userDevices").put(device);
			}
			device.put("userId", user.getLong("id"));
			device.put("deviceName", req.param("deviceName") == null ? "" : req.param("deviceName"));
			device.put("lastLoginTime", System.currentTimeMillis());
		}
		return session;
	}

	private static boolean removeMobile(PortalServer s, String mobileId) {
		boolean removed = false;
		JSONArray bindings = s.section("userMobiles");
		for (int i = bindings.length() - 1; i >= 0; i--) {
			if (bindings.optJSONObject(i).optString("mobileId").equals(mobileId)) {
				bindings.remove(i);
				removed = true;
			}
		}
		return removed;
	}

	private static PortalServer.Response loginPage(PortalServer.Request req, String message) throws Exception {
		String page = read("login.html").replace("${message}", html(message));
		for (String name : new String[] { "serialNo", "os", "deviceName" }) {
			page = page.replace("${" + name + "}", html(req.param(name) == null ? "" : req.param(name)));
		}
		return html(page, 200);
	}

	/** The page that hands the session cookie (and the user, for the JS bridge) to the app. */
	private static PortalServer.Response donePage(PortalServer.Request req, JSONObject user, String session)
			throws Exception {
		String host = req.header("Host") == null ? "127.0.0.1" : req.header("Host").replaceAll(":\\d+$", "");
		JSONObject cookie = new JSONObject();
		cookie.put("name", "JSESSIONID");
		cookie.put("value", session);
		cookie.put("domain", host);
		cookie.put("path", "/");
		String page = read("done.html").replace("${cookies}", script(new JSONArray().put(cookie).toString()))
				.replace("${user}", script(loginedUser(user).toString())).replace("${name}", html(user.optString("name")));
		return html(page, 200);
	}

	/** The signed-in user as the app stores it (SeuMobileUtil.parseUser reads it). */
	private static JSONObject loginedUser(JSONObject u) throws Exception {
		JSONObject data = new JSONObject();
		data.put("userId", u.getLong("id"));
		data.put("username", u.optString("name"));
		data.put("loginName", u.optString("account"));
		data.put("uxid", String.valueOf(u.getLong("id")));
		data.put("hasPhoto", u.optString("hasPhoto", "0"));
		data.put("sex", u.optString("sex", "1"));
		data.put("device", u.optString("device", "d" + u.getLong("id")));
		data.put("identity", u.optInt("identity", 0));
		data.put("groups", u.optString("groups", ""));
		data.put("mobilePhone", u.optString("mobilePhone"));
		data.put("telephone", u.optString("telephone"));
		data.put("email", u.optString("email"));
		data.put("receiveConfig", MyEndpoints.setting(u, "receiveConfig"));
		return data;
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(PortalServer.filesDir(), "login/" + name).toPath()), StandardCharsets.UTF_8);
	}

	private static PortalServer.Response html(String page, int status) {
		PortalServer.Response res = PortalServer.json(page);
		res.status = status;
		res.contentType = "text/html;charset=UTF-8";
		return res;
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** JSON put inside a script element. */
	private static String script(String json) {
		return json.replace("</", "<\\/");
	}

	static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
