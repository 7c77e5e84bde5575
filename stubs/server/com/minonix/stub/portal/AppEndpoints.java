/*
 * Portal stand-in: the endpoints of the app area (see PortalServer). They answer from the app
 * catalogue of the data file: section "apps" (every published version of every app; versions of one
 * app share orginAppId), "appCategories", "appInstalls" (one row per install, by user), "appComments"
 * and "userAppLists" (a user's ordered app ids). An app's package is a zip built at serve time from
 * the plain files under stubs/files/apps/<package>/ (a directory named *.apk becomes a nested zip)
 * plus a generated res/icon/icon.png, and widgets.jar for the native widget app (see IndexEndpoints).
 */
package com.minonix.stub.portal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

class AppEndpoints {
	/** Catalogue keys that are the stand-in's own and never sent to the app. */
	private static final String[] PRIVATE_KEYS = { "package", "iconColor", "deleted", "baseInstallCount" };
	private static final String ZIP_TYPE = "application/zip";

	static void register(final PortalServer s) {
		try {
			registerAll(s);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void registerAll(final PortalServer s) throws Exception {
		s.on("/mobile/getAppCategorys.mo", req -> {
			JSONArray out = new JSONArray();
			JSONArray rows = s.section("appCategories");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject c = rows.getJSONObject(i);
				JSONObject o = new JSONObject();
				o.put("id", String.valueOf(c.getLong("id")));
				o.put("name", c.getString("name"));
				o.put("icon", PortalServer.BASE + "/files/apps/icons/category-" + c.getLong("id") + ".png");
				out.put(o);
			}
			return PortalServer.ok(out);
		});

		// The home list: the topped apps and a page of all apps.
		PortalServer.Endpoint indexApps = req -> {
			List<JSONObject> apps = latestApps(s, 0);
			JSONArray tops = new JSONArray();
			for (JSONObject app : apps) {
				if (app.optInt("top") > 0) {
					tops.put(top(app));
				}
			}
			JSONObject data = new JSONObject();
			data.put("tops", tops);
			data.put("ranks", page(s, apps, req));
			return PortalServer.ok(data);
		};
		s.on("/mobile/queryIndexApps.mo", loggedIn(indexApps));
		s.on("/mobile/queryIndexAppsAnonymous.mo", indexApps);

		// A category's recommend tab: its topped apps and a page of its recommended apps.
		PortalServer.Endpoint categoryApps = req -> {
			long categoryId = longParam(req, "appCategoryId");
			List<JSONObject> apps = latestApps(s, categoryId);
			JSONArray tops = new JSONArray();
			List<JSONObject> recommends = new ArrayList<JSONObject>();
			for (JSONObject app : apps) {
				if (app.optInt("categoryTop") > 0) {
					tops.put(top(app));
				}
				if (app.optBoolean("recommend")) {
					recommends.add(app);
				}
			}
			JSONObject data = new JSONObject();
			data.put("tops", tops);
			data.put("recommends", page(s, recommends, req));
			return PortalServer.ok(data);
		};
		s.on("/mobile/queryCategoryApps.mo", loggedIn(categoryApps));
		s.on("/mobile/queryCategoryAppsAnonymous.mo", categoryApps);

		// A category's rank tab: its apps by installs, then by average rating.
		PortalServer.Endpoint rankApps = req -> {
			List<JSONObject> apps = latestApps(s, longParam(req, "appCategoryId"));
			final List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject app : apps) {
				out.add(appJson(s, app));
			}
			Collections.sort(out, (a, b) -> {
				int byInstalls = Integer.compare(b.optInt("installCount"), a.optInt("installCount"));
				return byInstalls != 0 ? byInstalls : Double.compare(average(b), average(a));
			});
			return PortalServer.ok(pageOf(out, req));
		};
		s.on("/mobile/getAppRankList.mo", loggedIn(rankApps));
		s.on("/mobile/getAppRankListAnonymous.mo", rankApps);

		// Search by name or keyword.
		PortalServer.Endpoint queryApp = req -> {
			String name = req.param("name");
			if (name == null || name.trim().isEmpty()) {
				return PortalServer.fail("请输入搜索内容");
			}
			JSONArray out = new JSONArray();
			for (JSONObject app : latestApps(s, 0)) {
				if (app.optString("name").contains(name.trim()) || app.optString("keywords").contains(name.trim())) {
					out.put(appJson(s, app));
				}
			}
			return PortalServer.ok(out);
		};
		s.on("/mobile/queryApp.mo", loggedIn(queryApp));
		s.on("/mobile/queryAppAnonymous.mo", queryApp);

		s.on("/mobile/viewAppDetail.mo", req -> {
			JSONObject app = s.find("apps", longParam(req, "id"));
			if (app == null || app.optBoolean("deleted")) {
				return PortalServer.fail("应用不存在");
			}
			return PortalServer.ok(appJson(s, app));
		});

		s.on("/mobile/getAppComments.mo", req -> {
			JSONObject app = s.find("apps", longParam(req, "appId"));
			if (app == null) {
				return PortalServer.fail("应用不存在");
			}
			List<JSONObject> comments = comments(s, app.getLong("orginAppId"));
			Collections.reverse(comments);
			return PortalServer.ok(pageOf(comments, req));
		});

		s.on("/mobile/rankAndCommentApp.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			JSONObject app = s.find("apps", longParam(req, "appId"));
			if (app == null || app.optBoolean("deleted")) {
				return PortalServer.fail("应用不存在");
			}
			int rank = (int) longParam(req, "rank");
			String content = req.param("content");
			if (rank < 1 || rank > 5) {
				return PortalServer.fail("请先评分");
			}
			if (content == null || content.trim().isEmpty()) {
				return PortalServer.fail("评论内容不能为空");
			}
			JSONObject comment = new JSONObject();
			comment.put("id", s.nextId("appComments"));
			comment.put("appId", app.getLong("orginAppId"));
			comment.put("userId", req.user.getLong("id"));
			comment.put("userName", req.user.optString("name"));
			comment.put("rank", rank);
			comment.put("content", content.trim());
			comment.put("publishTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
			s.section("appComments").put(comment);
			return PortalServer.ok("");
		});

		// An install of an app (appId 0: of the client itself), by the signed-in user when there is one.
		s.on("/mobile/installApp19_4.mo", req -> {
			long appId = longParam(req, "appId");
			if (appId != 0 && s.find("apps", appId) == null) {
				return PortalServer.fail("应用不存在");
			}
			JSONObject install = new JSONObject();
			install.put("id", s.nextId("appInstalls"));
			install.put("appId", appId);
			install.put("userId", req.user == null ? 0 : req.user.getLong("id"));
			install.put("mobileId", req.param("mobileId") == null ? "" : req.param("mobileId"));
			install.put("version", req.param("version") == null ? "" : req.param("version"));
			install.put("time", System.currentTimeMillis());
			s.section("appInstalls").put(install);
			return PortalServer.ok("");
		});

		s.on("/mobile/getAppComponent15.mo", req -> {
			JSONObject app = s.find("apps", longParam(req, "appId"));
			if (app == null) {
				return PortalServer.fail("应用不存在");
			}
			JSONObject component = app.optJSONObject("component");
			return PortalServer.ok(component == null ? new JSONObject().put("widget", new JSONArray()) : component);
		});

		// Opening an app: "0" when the administrator deleted it, a signed code when asked for one
		// by a signed-in user, else "1".
		s.on("/mobile/openApp18.mo", req -> {
			JSONObject app = s.find("apps", longParam(req, "id"));
			if (app == null || app.optBoolean("deleted")) {
				return PortalServer.ok("0");
			}
			if ("1".equals(req.param("isSign"))) {
				if (req.user == null) {
					return PortalServer.fail("请先登录");
				}
				return PortalServer.ok(validCode(app, req));
			}
			return PortalServer.ok("1");
		});

		s.on("/mobile/getAppValidCode15.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			JSONObject app = s.find("apps", longParam(req, "id"));
			if (app == null || app.optBoolean("deleted")) {
				return PortalServer.fail("应用不存在");
			}
			return PortalServer.ok(validCode(app, req));
		});

		// The signed-in user's apps, in the order of the "my apps" grid.
		s.on("/mobile/updateUserAppList.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			JSONArray ids = new JSONArray();
			String appIds = req.param("appIds");
			for (String id : appIds == null ? new String[0] : appIds.split(",")) {
				if (!id.trim().isEmpty()) {
					if (s.find("apps", Long.parseLong(id.trim())) == null) {
						return PortalServer.fail("应用不存在");
					}
					ids.put(Long.parseLong(id.trim()));
				}
			}
			long userId = req.user.getLong("id");
			JSONObject row = s.find("userAppLists", userId);
			if (row == null) {
				row = new JSONObject().put("id", userId);
				s.section("userAppLists").put(row);
			}
			row.put("appIds", ids);
			return PortalServer.ok("");
		});

		// Newer published versions of the installed apps (appIds), each with the id it replaces.
		s.on("/mobile/getPublishedNewAppVersions.mo", req -> {
			JSONArray out = new JSONArray();
			String appIds = req.param("appIds");
			for (String id : appIds == null ? new String[0] : appIds.split(",")) {
				if (id.trim().isEmpty()) {
					continue;
				}
				JSONObject installed = s.find("apps", Long.parseLong(id.trim()));
				if (installed == null) {
					continue;
				}
				JSONObject latest = latest(s, installed.getLong("orginAppId"));
				if (latest != null && latest.getLong("id") != installed.getLong("id")
						&& StartEndpoints.compareVersions(latest.getString("version"), installed.getString("version")) > 0) {
					out.put(appJson(s, latest).put("oldAppId", installed.getLong("id")));
				}
			}
			return PortalServer.ok(out);
		});

		// The packages, the icons and the pages of the web app.
		JSONArray apps = s.section("apps");
		for (int i = 0; i < apps.length(); i++) {
			final JSONObject app = apps.getJSONObject(i);
			s.on(app.getString("downloadUrl"), req -> zipResponse(s, app));
			s.on("/files/apps/icons/app-" + app.getLong("id") + ".png", req -> png(app.optString("iconColor", "1E88E5")));
		}
		JSONArray categories = s.section("appCategories");
		for (int i = 0; i < categories.length(); i++) {
			final JSONObject c = categories.getJSONObject(i);
			s.on("/files/apps/icons/category-" + c.getLong("id") + ".png", req -> png(c.optString("iconColor", "1E88E5")));
		}
		File web = new File(PortalServer.filesDir(), "apps/web");
		File[] pages = web.listFiles();
		for (int i = 0; pages != null && i < pages.length; i++) {
			final File page = pages[i];
			s.on("/files/apps/web/" + page.getName(), req -> PortalServer.file(page, "text/html;charset=UTF-8"));
		}
	}

	/** The endpoint of a signed-in user: refused without a session. */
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

	/** The newest version of one app, or null when every version is deleted. */
	private static JSONObject latest(PortalServer s, long orginAppId) throws Exception {
		JSONObject best = null;
		JSONArray rows = s.section("apps");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject app = rows.getJSONObject(i);
			if (app.getLong("orginAppId") == orginAppId && !app.optBoolean("deleted")
					&& (best == null || StartEndpoints.compareVersions(app.getString("version"), best.getString("version")) > 0)) {
				best = app;
			}
		}
		return best;
	}

	/** The newest version of each app (of one category when categoryId is not 0), by sort. */
	private static List<JSONObject> latestApps(PortalServer s, long categoryId) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray rows = s.section("apps");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject app = rows.getJSONObject(i);
			if (latest(s, app.getLong("orginAppId")) == app
					&& (categoryId == 0 || app.getLong("appCategoryId") == categoryId)) {
				out.add(app);
			}
		}
		Collections.sort(out, (a, b) -> Integer.compare(a.optInt("sort"), b.optInt("sort")));
		return out;
	}

	/** A page of catalogue rows as app JSON, numbered by "sort" in list order. */
	private static JSONArray page(PortalServer s, List<JSONObject> apps, PortalServer.Request req) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject app : apps) {
			out.add(appJson(s, app));
		}
		return pageOf(out, req);
	}

	private static JSONArray pageOf(List<JSONObject> rows, PortalServer.Request req) throws Exception {
		long begin = longParam(req, "beginIndex");
		long size = req.param("pageSize") == null ? rows.size() : longParam(req, "pageSize");
		JSONArray out = new JSONArray();
		for (long i = begin; i < rows.size() && i < begin + size; i++) {
			JSONObject row = rows.get((int) i);
			if (row.has("orginAppId")) {
				row.put("sort", String.valueOf(i + 1));
			}
			out.put(row);
		}
		return out;
	}

	private static JSONObject top(JSONObject app) throws Exception {
		JSONObject o = new JSONObject();
		o.put("id", String.valueOf(app.getLong("id")));
		o.put("name", app.getString("name"));
		o.put("pushShowUrl", PortalServer.BASE + "/files/apps/icons/app-" + app.getLong("id") + ".png");
		o.put("categoryId", String.valueOf(app.getLong("appCategoryId")));
		return o;
	}

	private static List<JSONObject> comments(PortalServer s, long orginAppId) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray rows = s.section("appComments");
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getLong("appId") == orginAppId) {
				out.add(rows.getJSONObject(i));
			}
		}
		return out;
	}

	private static double average(JSONObject app) {
		int count = app.optInt("rankCount");
		return count == 0 ? 0 : (double) app.optInt("rankAmount") / count;
	}

	/**
	 * The app as the client reads it: the catalogue row without the stand-in's keys, ids as strings,
	 * absolute URLs, the package size, and the install count and ratings counted from the installs
	 * and comments.
	 */
	private static JSONObject appJson(PortalServer s, JSONObject app) throws Exception {
		JSONObject o = rowJson(app);
		long id = app.getLong("id");
		o.put("appSize", (zip(app).length + 1023) / 1024 + "KB");
		int installs = app.optInt("baseInstallCount");
		JSONArray rows = s.section("appInstalls");
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getLong("appId") == id) {
				installs++;
			}
		}
		o.put("installCount", installs);
		int[] stars = new int[6];
		int amount = 0;
		List<JSONObject> comments = comments(s, app.getLong("orginAppId"));
		for (JSONObject c : comments) {
			stars[c.getInt("rank")]++;
			amount += c.getInt("rank");
		}
		o.put("rankCount", comments.size());
		o.put("rankAmount", amount);
		String[] names = { "", "oneRank", "twoRank", "threeRank", "fourRank", "fiveRank" };
		for (int i = 1; i <= 5; i++) {
			o.put(names[i], stars[i]);
		}
		return o;
	}

	/** The catalogue row without the stand-in's keys, ids as strings, absolute URLs. */
	static JSONObject rowJson(JSONObject app) throws Exception {
		JSONObject o = new JSONObject(app.toString());
		for (String key : PRIVATE_KEYS) {
			o.remove(key);
		}
		long id = app.getLong("id");
		o.put("id", String.valueOf(id));
		o.put("orginAppId", String.valueOf(app.getLong("orginAppId")));
		o.put("iconUrl", PortalServer.BASE + "/files/apps/icons/app-" + id + ".png");
		o.put("downloadUrl", PortalServer.BASE + app.getString("downloadUrl"));
		if (app.has("externalUrl")) {
			o.put("externalUrl", PortalServer.BASE + app.getString("externalUrl"));
		}
		if (app.optString("mainUrl").startsWith("/")) {
			o.put("mainUrl", PortalServer.BASE + app.getString("mainUrl"));
		}
		return o;
	}

	/** The app's package; the native widget app's (defaultApps' widgetAppId) carries widgets.jar. */
	private static PortalServer.Response zipResponse(PortalServer s, JSONObject app) throws Exception {
		PortalServer.Response res = new PortalServer.Response();
		res.contentType = ZIP_TYPE;
		res.body = zip(app);
		if (app.getLong("id") == s.data.getJSONObject("defaultApps").optLong("widgetAppId")) {
			res.body = IndexEndpoints.withWidgetsJar(res.body);
		}
		return res;
	}

	/** The app's package: the files of stubs/files/apps/<package>, and res/icon/icon.png when they have none. */
	static byte[] zip(JSONObject app) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		File dir = new File(PortalServer.filesDir(), "apps/" + app.optString("package", "none"));
		List<String> names = new ArrayList<String>();
		if (dir.isDirectory()) {
			addDir(out, dir, "", names);
		}
		if (!names.contains("res/icon/icon.png")) {
			put(out, "res/icon/icon.png", png(app.optString("iconColor", "1E88E5")).body);
		}
		out.close();
		return bytes.toByteArray();
	}

	private static void addDir(ZipOutputStream out, File dir, String prefix, List<String> names) throws Exception {
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			String name = prefix + f.getName();
			if (f.isDirectory() && f.getName().endsWith(".apk")) {
				// An APK is a zip of its own: built from the directory of that name.
				ByteArrayOutputStream apk = new ByteArrayOutputStream();
				ZipOutputStream apkOut = new ZipOutputStream(apk);
				addDir(apkOut, f, "", new ArrayList<String>());
				apkOut.close();
				put(out, name, apk.toByteArray());
				names.add(name);
			} else if (f.isDirectory()) {
				addDir(out, f, name + "/", names);
			} else {
				put(out, name, Files.readAllBytes(f.toPath()));
				names.add(name);
			}
		}
	}

	private static void put(ZipOutputStream out, String name, byte[] content) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(content);
		out.closeEntry();
	}

	/** The signed code an app gets when opened by a signed-in user. */
	private static JSONObject validCode(JSONObject app, PortalServer.Request req) throws Exception {
		String timestamp = String.valueOf(System.currentTimeMillis());
		String nonce = UUID.randomUUID().toString().replace("-", "");
		String uid = String.valueOf(req.user.getLong("id"));
		JSONObject code = new JSONObject();
		code.put("iportal.timestamp", timestamp);
		code.put("iportal.nonce", nonce);
		code.put("iportal.signature", sha1(app.getLong("id") + uid + timestamp + nonce));
		code.put("iportal.signature2", sha1(uid + req.param("device") + timestamp + nonce));
		return code;
	}

	private static String sha1(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** A 48x48 PNG of one colour ("RRGGBB"). */
	static PortalServer.Response png(String rgb) throws Exception {
		return IndexEndpoints.png(rgb, 48, 48);
	}
}
