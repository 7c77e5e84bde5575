/*
 * Portal stand-in: the endpoints of the my area (see PortalServer). They answer from the signed-in
 * user's row of "users" (the message settings emailWarn / noticeWarn / voiceWarn and receiveConfig
 * live there as "0"/"1"; a row without them has the defaults of USER_DEFAULTS, which the login
 * area's getEmailWarn.mo reads the same way; updateUser14 changes mobilePhone / email / telephone),
 * from the news area's "favorites", and from this area's sections "userDevices" (the devices each
 * account signed in on), "feedbacks" (content, image URLs and the entries of the uploaded zip) and
 * "mobileErrorLogs" (uploaded error-log zips, by entry). checkUpdate.mo answers from the start
 * area's "clientUpdate", as checkUpdate16.mo does.
 */
package com.minonix.stub.portal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MyEndpoints {
	/** Values of a user's settings that its row doesn't hold yet. */
	static final String[][] USER_DEFAULTS = { { "emailWarn", "0" }, { "noticeWarn", "0" }, { "voiceWarn", "1" },
			{ "receiveConfig", "0" } };

	static void register(final PortalServer s) {
		// 陌生人消息设置 of any user (asked without a session).
		s.on("/_ids_mobile/findReceiveConfig", req -> {
			JSONObject user = s.find("users", longParam(req, "userId", 0));
			if (user == null) {
				return PortalServer.fail("用户不存在");
			}
			JSONObject data = new JSONObject();
			data.put("receiveConfig", setting(user, "receiveConfig"));
			return PortalServer.ok(data);
		});

		s.on("/_ids_mobile/receiveMessageConfig", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			String value = req.param("receiveConfig");
			if (!"0".equals(value) && !"1".equals(value)) {
				return PortalServer.fail("参数错误");
			}
			req.user.put("receiveConfig", value);
			return PortalServer.ok("");
		});

		// act = emailWarn | noticeWarn | voiceWarn, type = 1 on / 0 off
		s.on("/mobile/saveEmailWarn.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			String act = req.param("act");
			String type = req.param("type");
			if (!"emailWarn".equals(act) && !"noticeWarn".equals(act) && !"voiceWarn".equals(act)) {
				return PortalServer.fail("未知的设置项");
			}
			if (!"0".equals(type) && !"1".equals(type)) {
				return PortalServer.fail("参数错误");
			}
			req.user.put(act, type);
			return PortalServer.ok("");
		});

		// The signed-in user's phone, e-mail or office phone (the app checks their form).
		s.on("/_ids_mobile/updateUser14", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			String email = req.param("email");
			String mobilePhone = req.param("mobilePhone");
			String telephone = req.param("telephone");
			if (email == null && mobilePhone == null && telephone == null) {
				return PortalServer.fail("没有要修改的信息");
			}
			if (email != null) {
				req.user.put("email", email);
			}
			if (mobilePhone != null) {
				req.user.put("mobilePhone", mobilePhone);
			}
			if (telephone != null) {
				req.user.put("telephone", telephone);
			}
			return PortalServer.ok("");
		});

		s.on("/mobile/createFeedBack.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			String content = req.param("content") == null ? "" : req.param("content").trim();
			if (content.isEmpty()) {
				return PortalServer.fail("内容不能为空");
			}
			JSONObject feedback = new JSONObject();
			feedback.put("id", s.nextId("feedbacks"));
			feedback.put("userId", req.user.getLong("id"));
			feedback.put("content", content);
			feedback.put("imageUrls", new JSONArray(req.param("imageUrls") == null ? "[]" : req.param("imageUrls")));
			feedback.put("images", zipEntries(req.files.get("zipFile")));
			feedback.put("time", System.currentTimeMillis());
			s.section("feedbacks").put(feedback);
			return PortalServer.ok("");
		});

		s.on("/mobile/saveMobileErrorLog.mo", req -> {
			byte[] zip = req.files.get("logZip");
			if (zip == null) {
				return PortalServer.fail("没有日志文件");
			}
			JSONObject log = new JSONObject();
			log.put("id", s.nextId("mobileErrorLogs"));
			log.put("userId", req.user == null ? 0 : req.user.getLong("id"));
			log.put("clientType", text(req, "clientType"));
			log.put("iportalVersion", text(req, "iportalVersion"));
			log.put("imie", text(req, "imie"));
			log.put("files", zipEntries(zip));
			log.put("time", System.currentTimeMillis());
			s.section("mobileErrorLogs").put(log);
			return PortalServer.ok("");
		});

		// The hidden check of AboutUsActivity: the same answer as checkUpdate16.mo.
		s.on("/mobile/checkUpdate.mo", req -> StartEndpoints.update(s, req));

		// The signed-in user's favourites, newest first.
		s.on("/mobile/listMyFavorites.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray favorites = s.section("favorites");
			for (int i = 0; i < favorites.length(); i++) {
				JSONObject f = favorites.getJSONObject(i);
				if (f.optLong("userId") == req.user.getLong("id")) {
					rows.add(f);
				}
			}
			rows.sort((a, b) -> Long.compare(b.optLong("favTime"), a.optLong("favTime")));
			return PortalServer.ok(new JSONArray(rows));
		});

		// id = the favourite's id
		s.on("/mobile/cancelFavorite.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			long id = longParam(req, "id", 0);
			JSONArray favorites = s.section("favorites");
			for (int i = 0; i < favorites.length(); i++) {
				JSONObject f = favorites.getJSONObject(i);
				if (f.optLong("id") == id && f.optLong("userId") == req.user.getLong("id")) {
					favorites.remove(i);
					return PortalServer.ok("");
				}
			}
			return PortalServer.fail("收藏不存在");
		});

		s.on("/mobile/isFavorite.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			long articleId = longParam(req, "articleId", 0);
			JSONObject data = new JSONObject();
			data.put("isFavorite", "0");
			JSONArray favorites = s.section("favorites");
			for (int i = 0; i < favorites.length(); i++) {
				JSONObject f = favorites.getJSONObject(i);
				if (f.optLong("articleId") == articleId && f.optLong("userId") == req.user.getLong("id")) {
					data.put("isFavorite", "1");
					data.put("id", f.optLong("id"));
				}
			}
			return PortalServer.ok(data);
		});

		// The devices the signed-in account used, last sign-in first.
		s.on("/_ids_mobile/findAllDeviceInfo19_4", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray devices = s.section("userDevices");
			for (int i = 0; i < devices.length(); i++) {
				JSONObject d = devices.getJSONObject(i);
				if (d.optLong("userId") == req.user.getLong("id")) {
					rows.add(d);
				}
			}
			rows.sort((a, b) -> Long.compare(b.optLong("lastLoginTime"), a.optLong("lastLoginTime")));
			JSONArray out = new JSONArray();
			for (JSONObject d : rows) {
				JSONObject o = new JSONObject();
				o.put("id", d.getLong("id"));
				o.put("serialNo", d.optString("serialNo"));
				o.put("deviceName", d.optString("deviceName"));
				o.put("lastLoginTime", d.optLong("lastLoginTime"));
				out.put(o);
			}
			return PortalServer.ok(out);
		});

		// Signs the account out of one of its devices (serialNo).
		s.on("/_ids_mobile/vitiateDevice18_9", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			String serialNo = req.param("serialNo");
			JSONArray devices = s.section("userDevices");
			for (int i = 0; i < devices.length(); i++) {
				JSONObject d = devices.getJSONObject(i);
				if (d.optLong("userId") == req.user.getLong("id") && d.optString("serialNo").equals(serialNo)) {
					devices.remove(i);
					return PortalServer.ok("");
				}
			}
			return PortalServer.fail("设备不存在");
		});
	}

	/** A user's setting ("0"/"1"), its default when the row has none. */
	static String setting(JSONObject user, String name) {
		for (String[] d : USER_DEFAULTS) {
			if (d[0].equals(name)) {
				return user.optString(name, d[1]);
			}
		}
		return user.optString(name);
	}

	/** The file entries of an uploaded zip: name and size each; empty when nothing was sent. */
	private static JSONArray zipEntries(byte[] zip) throws IOException, JSONException {
		JSONArray out = new JSONArray();
		if (zip == null) {
			return out;
		}
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			if (e.isDirectory()) {
				continue;
			}
			long size = 0;
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				size += n;
			}
			JSONObject entry = new JSONObject();
			entry.put("name", e.getName());
			entry.put("size", size);
			out.put(entry);
		}
		return out;
	}

	private static long longParam(PortalServer.Request req, String name, long dflt) {
		String v = req.param(name);
		try {
			return v == null || v.trim().isEmpty() ? dflt : Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static String text(PortalServer.Request req, String name) {
		String v = req.param(name);
		return v == null ? "" : v;
	}
}
