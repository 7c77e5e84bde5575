/*
 * Portal stand-in: the endpoints of the news area (see PortalServer). They answer from the data
 * file's sections "sites" (the site tree; "publishers" are the user ids that may publish to a site;
 * "commentState" 0 no comments, 1 signed-in users, 2 anyone, and "isNeedConfirm" 1 when comments
 * wait for review, both overridable per article), "columns" (each site's column tree), "articles"
 * (published articles sit in a column; the ones written through the publishing app also sit in a
 * folder, with state 1 saved, 2 finalized, 3 published), "folders" (the publishing folders of a
 * site, each tied to the column its articles are published in), "comments", "favorites" (also
 * read by the "my" area) and "newsPictures" (article pictures: seeded ones by colour, uploaded
 * ones as base64). The article pages and pictures are served from the stored articles.
 */
package com.minonix.stub.portal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

class NewsEndpoints {
	static final int STATE_SAVE = 1;
	static final int STATE_FINAL = 2;
	static final int STATE_PUBLISH = 3;

	static void register(final PortalServer s) {
		// The whole site tree; the app keeps it and walks it by parentId.
		s.on("/mobile/loadMobileSites.mo", req -> {
			JSONArray out = new JSONArray();
			JSONArray sites = s.section("sites");
			for (int i = 0; i < sites.length(); i++) {
				out.put(siteJson(s, sites.getJSONObject(i)));
			}
			return PortalServer.ok(out);
		});

		// The sites the signed-in user may publish to.
		s.on("/mobile/getPermitMobileSites.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			JSONArray out = new JSONArray();
			JSONArray sites = s.section("sites");
			for (int i = 0; i < sites.length(); i++) {
				JSONObject site = sites.getJSONObject(i);
				if (mayPublish(site, req.user)) {
					out.put(siteJson(s, site));
				}
			}
			return PortalServer.ok(out);
		});

		// A site's top columns (siteId), or the children of a column (parentId).
		s.on("/mobile/loadMobileColumns.mo", req -> {
			long parentId = longParam(req, "parentId", 0);
			long siteId = longParam(req, "siteId", 0);
			if (parentId == 0 && s.find("sites", siteId) == null) {
				return PortalServer.fail("站点不存在");
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray columns = s.section("columns");
			for (int i = 0; i < columns.length(); i++) {
				JSONObject c = columns.getJSONObject(i);
				if (c.optLong("parentId") == parentId && (parentId != 0 || c.optLong("siteId") == siteId)) {
					rows.add(c);
				}
			}
			rows.sort((a, b) -> Integer.compare(a.optInt("sort"), b.optInt("sort")));
			JSONArray out = new JSONArray();
			for (JSONObject c : rows) {
				JSONObject o = new JSONObject();
				o.put("id", c.getLong("id"));
				o.put("name", c.getString("name"));
				o.put("siteId", c.getLong("siteId"));
				o.put("parentId", c.optLong("parentId"));
				o.put("hasChild", !childColumns(s, c.getLong("id")).isEmpty());
				out.put(o);
			}
			return PortalServer.ok(out);
		});

		// The published articles of one column, newest first, a page at a time.
		s.on("/mobile/getArticleList17.mo", req -> {
			long columnId = longParam(req, "columnId", 0);
			if (s.find("columns", columnId) == null) {
				return PortalServer.fail("栏目不存在");
			}
			Set<Long> ids = new HashSet<Long>();
			ids.add(columnId);
			return articlePage(s, req, ids);
		});

		// The published articles of a column and all the columns under it.
		s.on("/mobile/getSubColumnArticleList19.mo", req -> {
			long columnId = longParam(req, "columnId", 0);
			if (s.find("columns", columnId) == null) {
				return PortalServer.fail("栏目不存在");
			}
			Set<Long> ids = new HashSet<Long>();
			collectColumns(s, columnId, ids);
			return articlePage(s, req, ids);
		});

		// Opening an article counts a visit and tells its comment rules (numbers as strings).
		s.on("/mobile/getArticleVisitCount18.mo", req -> {
			JSONObject a = s.find("articles", longParam(req, "articleId", 0));
			if (a == null || a.optInt("state") != STATE_PUBLISH) {
				return PortalServer.fail("文章不存在");
			}
			a.put("visitCount", a.optInt("visitCount") + 1);
			JSONObject o = new JSONObject();
			o.put("visitCount", String.valueOf(a.getInt("visitCount")));
			o.put("commentCount", String.valueOf(commentCount(s, a.getLong("id"))));
			o.put("commentState", String.valueOf(commentState(s, a)));
			o.put("isNeedConfirm", String.valueOf(needConfirm(s, a)));
			return PortalServer.ok(o);
		});

		// The reviewed comments of an article, newest first.
		s.on("/mobile/listArticleComment.mo", req -> {
			long articleId = longParam(req, "articleId", 0);
			if (s.find("articles", articleId) == null) {
				return PortalServer.fail("文章不存在");
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray comments = s.section("comments");
			for (int i = 0; i < comments.length(); i++) {
				JSONObject c = comments.getJSONObject(i);
				if (c.optLong("articleId") == articleId && c.optBoolean("checked")) {
					rows.add(c);
				}
			}
			rows.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
			JSONArray out = new JSONArray();
			for (JSONObject c : page(rows, req)) {
				out.put(commentJson(c));
			}
			return PortalServer.ok(out);
		});

		// A comment of the signed-in user.
		s.on("/mobile/createArticleComment.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			return createComment(s, req, req.user);
		});

		// An anonymous comment, where the article allows one.
		s.on("/mobile/createArticleCommentNoUser.mo", req -> createComment(s, req, null));

		// Adds an article to the user's favourites (once: a second add returns the first).
		s.on("/mobile/addMyFavorite.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			long articleId = longParam(req, "articleId", 0);
			if (articleId == 0) {
				return PortalServer.fail("缺少文章");
			}
			JSONArray favorites = s.section("favorites");
			for (int i = 0; i < favorites.length(); i++) {
				JSONObject f = favorites.getJSONObject(i);
				if (f.optLong("userId") == req.user.getLong("id") && f.optLong("articleId") == articleId) {
					return PortalServer.ok(f);
				}
			}
			JSONObject f = new JSONObject();
			f.put("id", s.nextId("favorites"));
			f.put("userId", req.user.getLong("id"));
			f.put("siteId", longParam(req, "siteId", 0));
			f.put("articleId", articleId);
			f.put("articleUrl", text(req, "articleUrl"));
			f.put("articleTitle", text(req, "articleTitle"));
			f.put("from", text(req, "from"));
			f.put("favTime", System.currentTimeMillis());
			favorites.put(f);
			return PortalServer.ok(f);
		});

		// The sub-folders and articles of a folder (0: the site's top) for a user who may publish.
		s.on("/mobile/listFolderAndArticles15.mo", req -> {
			JSONObject site = publishSite(s, req);
			if (site == null) {
				return PortalServer.fail(req.user == null ? "请先登录" : "没有该站点的发布权限");
			}
			long folderId = longParam(req, "folderId", 0);
			JSONArray folders = new JSONArray();
			JSONArray all = s.section("folders");
			for (int i = 0; i < all.length(); i++) {
				JSONObject f = all.getJSONObject(i);
				if (f.optLong("siteId") == site.getLong("id") && f.optLong("parentId") == folderId) {
					JSONObject o = new JSONObject();
					o.put("id", f.getLong("id"));
					o.put("name", f.getString("name"));
					folders.put(o);
				}
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray articles = s.section("articles");
			for (int i = 0; i < articles.length(); i++) {
				JSONObject a = articles.getJSONObject(i);
				if (folderId != 0 && a.optLong("folderId") == folderId) {
					rows.add(a);
				}
			}
			rows.sort((a, b) -> Long.compare(b.optLong("createTimestamp"), a.optLong("createTimestamp")));
			JSONArray list = new JSONArray();
			for (JSONObject a : rows) {
				list.put(folderArticleJson(a));
			}
			JSONObject o = new JSONObject();
			o.put("folders", folders);
			o.put("articles", list);
			return PortalServer.ok(o);
		});

		// An article's title, text and pictures for editing.
		s.on("/mobile/getArticleContentForEdit.mo", req -> {
			JSONObject site = publishSite(s, req);
			if (site == null) {
				return PortalServer.fail(req.user == null ? "请先登录" : "没有该站点的发布权限");
			}
			JSONObject a = siteArticle(s, site, longParam(req, "articleId", 0));
			if (a == null) {
				return PortalServer.fail("文章不存在");
			}
			JSONObject o = new JSONObject();
			o.put("title", a.getString("title"));
			o.put("content", a.optString("content"));
			JSONArray images = new JSONArray();
			JSONArray pics = a.optJSONArray("images");
			for (int i = 0; pics != null && i < pics.length(); i++) {
				images.put(pictureUrl(pics.getLong(i)));
			}
			o.put("images", images);
			return PortalServer.ok(o);
		});

		// A new article in a folder: saved, finalized or published (type 1, 2, 3).
		s.on("/mobile/createArticle.mo", req -> {
			JSONObject site = publishSite(s, req);
			if (site == null) {
				return PortalServer.fail(req.user == null ? "请先登录" : "没有该站点的发布权限");
			}
			JSONObject folder = s.find("folders", longParam(req, "folderId", 0));
			if (folder == null || folder.optLong("siteId") != site.getLong("id")) {
				return PortalServer.fail("文件夹不存在");
			}
			String refused = checkArticle(req);
			if (refused != null) {
				return PortalServer.fail(refused);
			}
			JSONObject a = new JSONObject();
			a.put("id", s.nextId("articles"));
			a.put("siteId", site.getLong("id"));
			a.put("folderId", folder.getLong("id"));
			a.put("columnId", folder.optLong("columnId"));
			a.put("authorId", req.user.getLong("id"));
			a.put("isClientCreate", "1");
			a.put("createTimestamp", System.currentTimeMillis());
			fill(s, a, req);
			s.section("articles").put(a);
			return PortalServer.ok(folderArticleJson(a));
		});

		// Saves an edited article (same fields as createArticle plus articleId).
		s.on("/mobile/saveEditArticle.mo", req -> {
			JSONObject site = publishSite(s, req);
			if (site == null) {
				return PortalServer.fail(req.user == null ? "请先登录" : "没有该站点的发布权限");
			}
			JSONObject a = siteArticle(s, site, longParam(req, "articleId", 0));
			if (a == null) {
				return PortalServer.fail("文章不存在");
			}
			String refused = checkArticle(req);
			if (refused != null) {
				return PortalServer.fail(refused);
			}
			fill(s, a, req);
			return PortalServer.ok(folderArticleJson(a));
		});

		s.on("/mobile/deleteArticle.mo", req -> {
			JSONObject site = publishSite(s, req);
			if (site == null) {
				return PortalServer.fail(req.user == null ? "请先登录" : "没有该站点的发布权限");
			}
			JSONObject a = siteArticle(s, site, longParam(req, "articleId", 0));
			if (a == null) {
				return PortalServer.fail("文章不存在");
			}
			JSONArray articles = s.section("articles");
			for (int i = 0; i < articles.length(); i++) {
				if (articles.getJSONObject(i).getLong("id") == a.getLong("id")) {
					articles.remove(i);
					break;
				}
			}
			return PortalServer.ok("");
		});

		// type 1 back to saved, 2 publish, 3 withdraw (back to finalized), 4 finalize.
		s.on("/mobile/finalizeOrPublishArticle.mo", req -> {
			JSONObject site = publishSite(s, req);
			if (site == null) {
				return PortalServer.fail(req.user == null ? "请先登录" : "没有该站点的发布权限");
			}
			JSONObject a = siteArticle(s, site, longParam(req, "articleId", 0));
			if (a == null) {
				return PortalServer.fail("文章不存在");
			}
			int state = a.optInt("state");
			switch ((int) longParam(req, "type", 0)) {
			case 1:
				if (state == STATE_PUBLISH) {
					return PortalServer.fail("已发布的文章请先取消发布");
				}
				a.put("state", STATE_SAVE);
				break;
			case 2:
				if (state != STATE_PUBLISH) {
					a.put("publishTimestamp", System.currentTimeMillis());
				}
				a.put("state", STATE_PUBLISH);
				break;
			case 3:
				if (state != STATE_PUBLISH) {
					return PortalServer.fail("文章尚未发布");
				}
				a.put("state", STATE_FINAL);
				break;
			case 4:
				if (state == STATE_PUBLISH) {
					return PortalServer.fail("文章已发布");
				}
				a.put("state", STATE_FINAL);
				break;
			default:
				return PortalServer.fail("未知的操作");
			}
			return PortalServer.ok(folderArticleJson(a));
		});

		// An article's page: title, time, text and pictures.
		s.on("/news/article.htm", req -> {
			JSONObject a = s.find("articles", longParam(req, "articleId", 0));
			StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
					+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
			if (a == null) {
				html.append("<title>文章不存在</title></head><body><p>文章不存在或已删除</p></body></html>");
			} else {
				html.append("<title>").append(escape(a.getString("title"))).append("</title></head><body><h3>")
						.append(escape(a.getString("title"))).append("</h3><p>")
						.append(time(a.optLong("publishTimestamp", a.optLong("createTimestamp")))).append("</p>");
				for (String para : a.optString("content").split("\r?\n")) {
					if (!para.trim().isEmpty()) {
						html.append("<p>").append(escape(para)).append("</p>");
					}
				}
				JSONArray pics = a.optJSONArray("images");
				for (int i = 0; pics != null && i < pics.length(); i++) {
					html.append("<p><img style=\"max-width:100%\" src=\"").append(pictureUrl(pics.getLong(i))).append("\"></p>");
				}
				html.append("</body></html>");
			}
			PortalServer.Response res = PortalServer.json(html);
			res.contentType = "text/html;charset=UTF-8";
			return res;
		});

		// An outside page that out-link articles point at.
		s.on("/news/outlink.htm", req -> {
			PortalServer.Response res = PortalServer.json("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
					+ "媒体报道</title></head><body><h3>媒体报道</h3><p>本页面来自校外媒体。</p></body></html>");
			res.contentType = "text/html;charset=UTF-8";
			return res;
		});

		s.on("/news/picture.htm", req -> {
			JSONObject p = s.find("newsPictures", longParam(req, "id", 0));
			if (p == null) {
				PortalServer.Response res = PortalServer.json("no such picture");
				res.status = 404;
				res.contentType = "text/plain";
				return res;
			}
			if (p.has("color")) {
				return IndexEndpoints.png(p.getString("color"), 320, 200);
			}
			PortalServer.Response res = new PortalServer.Response();
			res.contentType = p.optString("type", "image/jpeg");
			res.body = Base64.getDecoder().decode(p.getString("base64"));
			return res;
		});
	}

	// ---- sites

	private static JSONObject siteJson(PortalServer s, JSONObject site) throws Exception {
		JSONObject o = new JSONObject();
		o.put("id", site.getLong("id"));
		o.put("name", site.getString("name"));
		o.put("iconUrl", site.optString("iconUrl"));
		o.put("parentId", site.optLong("parentId"));
		o.put("isCategorySite", site.optInt("isCategorySite"));
		boolean hasChild = false;
		JSONArray sites = s.section("sites");
		for (int i = 0; i < sites.length(); i++) {
			hasChild |= sites.getJSONObject(i).optLong("parentId") == site.getLong("id");
		}
		o.put("hasChild", hasChild);
		return o;
	}

	private static boolean mayPublish(JSONObject site, JSONObject user) throws Exception {
		JSONArray publishers = site.optJSONArray("publishers");
		for (int i = 0; user != null && publishers != null && i < publishers.length(); i++) {
			if (publishers.getLong(i) == user.getLong("id")) {
				return true;
			}
		}
		return false;
	}

	/** The site of param siteId, when the signed-in user may publish to it; else null. */
	private static JSONObject publishSite(PortalServer s, PortalServer.Request req) throws Exception {
		JSONObject site = s.find("sites", longParam(req, "siteId", 0));
		return site != null && mayPublish(site, req.user) ? site : null;
	}

	/** An article written through the publishing app (it has a folder) on that site. */
	private static JSONObject siteArticle(PortalServer s, JSONObject site, long articleId) throws Exception {
		JSONObject a = s.find("articles", articleId);
		return a != null && a.optLong("siteId") == site.getLong("id") && a.optLong("folderId") != 0 ? a : null;
	}

	// ---- columns and articles

	private static List<JSONObject> childColumns(PortalServer s, long columnId) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray columns = s.section("columns");
		for (int i = 0; i < columns.length(); i++) {
			if (columns.getJSONObject(i).optLong("parentId") == columnId) {
				rows.add(columns.getJSONObject(i));
			}
		}
		return rows;
	}

	private static void collectColumns(PortalServer s, long columnId, Set<Long> into) throws Exception {
		if (into.add(columnId)) {
			for (JSONObject c : childColumns(s, columnId)) {
				collectColumns(s, c.getLong("id"), into);
			}
		}
	}

	private static PortalServer.Response articlePage(PortalServer s, PortalServer.Request req, Set<Long> columnIds) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray articles = s.section("articles");
		for (int i = 0; i < articles.length(); i++) {
			JSONObject a = articles.getJSONObject(i);
			if (a.optInt("state") == STATE_PUBLISH && columnIds.contains(a.optLong("columnId"))) {
				rows.add(a);
			}
		}
		rows.sort((a, b) -> Long.compare(b.optLong("publishTimestamp"), a.optLong("publishTimestamp")));
		JSONArray out = new JSONArray();
		for (JSONObject a : page(rows, req)) {
			JSONObject o = new JSONObject();
			o.put("id", a.getLong("id"));
			o.put("title", a.getString("title"));
			o.put("siteId", a.getLong("siteId"));
			o.put("columnId", a.getLong("columnId"));
			o.put("linkType", a.optInt("linkType"));
			o.put("articleUrl", articleUrl(a));
			JSONArray pics = a.optJSONArray("images");
			o.put("picUrl", pics != null && pics.length() > 0 ? pictureUrl(pics.getLong(0)) : "");
			o.put("publishTimestamp", a.optLong("publishTimestamp"));
			o.put("publishTime", time(a.optLong("publishTimestamp")));
			o.put("visitCount", a.optInt("visitCount"));
			o.put("commentCount", commentCount(s, a.getLong("id")));
			o.put("commentState", commentState(s, a));
			o.put("isNeedConfirm", needConfirm(s, a));
			out.put(o);
		}
		return PortalServer.ok(out);
	}

	private static String articleUrl(JSONObject a) {
		if (a.optInt("linkType") == 1) {
			String link = a.optString("linkUrl");
			return link.startsWith("/") ? PortalServer.BASE + link : link;
		}
		return PortalServer.BASE + "/news/article.htm?articleId=" + a.optLong("id");
	}

	/** An article as the publishing screens read it (numbers the app parses as strings). */
	private static JSONObject folderArticleJson(JSONObject a) throws Exception {
		JSONObject o = new JSONObject();
		o.put("id", String.valueOf(a.getLong("id")));
		o.put("title", a.getString("title"));
		o.put("articleUrl", articleUrl(a));
		o.put("createTimestamp", String.valueOf(a.optLong("createTimestamp")));
		o.put("state", a.optInt("state"));
		o.put("status", a.optInt("state") == STATE_PUBLISH ? "已发布" : a.optInt("state") == STATE_FINAL ? "已定稿" : "草稿");
		o.put("isClientCreate", a.optString("isClientCreate", "0"));
		return o;
	}

	/** title 1 to 50 characters, content present, type 1 to 3. */
	private static String checkArticle(PortalServer.Request req) {
		String title = text(req, "title").trim();
		if (title.isEmpty()) {
			return "标题不能为空";
		}
		if (title.length() > 50) {
			return "标题不能超过50个字";
		}
		if (text(req, "content").trim().isEmpty()) {
			return "内容不能为空";
		}
		long type = longParam(req, "type", 0);
		if (type < STATE_SAVE || type > STATE_PUBLISH) {
			return "未知的保存方式";
		}
		return null;
	}

	/**
	 * Title, text, state and pictures from the request: the pictures kept are those of imageUrls
	 * that are this stand-in's own, then the pictures of the uploaded zip (field zipFile).
	 */
	private static void fill(PortalServer s, JSONObject a, PortalServer.Request req) throws Exception {
		a.put("title", text(req, "title").trim());
		a.put("content", text(req, "content"));
		int state = (int) longParam(req, "type", STATE_SAVE);
		if (state == STATE_PUBLISH && a.optInt("state") != STATE_PUBLISH) {
			a.put("publishTimestamp", System.currentTimeMillis());
		}
		a.put("state", state);
		JSONArray images = new JSONArray();
		String kept = req.param("imageUrls");
		JSONArray urls = kept == null || kept.isEmpty() ? new JSONArray() : new JSONArray(kept);
		String prefix = PortalServer.BASE + "/news/picture.htm?id=";
		for (int i = 0; i < urls.length(); i++) {
			String url = urls.getString(i);
			if (url.startsWith(prefix) && s.find("newsPictures", Long.parseLong(url.substring(prefix.length()))) != null) {
				images.put(Long.parseLong(url.substring(prefix.length())));
			}
		}
		byte[] zip = req.files.get("zipFile");
		if (zip != null) {
			ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (e.isDirectory()) {
					continue;
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					bytes.write(buf, 0, n);
				}
				JSONObject p = new JSONObject();
				p.put("id", s.nextId("newsPictures"));
				p.put("name", e.getName());
				p.put("type", e.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
				p.put("base64", Base64.getEncoder().encodeToString(bytes.toByteArray()));
				s.section("newsPictures").put(p);
				images.put(p.getLong("id"));
			}
			in.close();
		}
		a.put("images", images);
	}

	private static String pictureUrl(long id) {
		return PortalServer.BASE + "/news/picture.htm?id=" + id;
	}

	// ---- comments

	private static int commentState(PortalServer s, JSONObject a) throws Exception {
		if (a.has("commentState")) {
			return a.getInt("commentState");
		}
		JSONObject site = s.find("sites", a.optLong("siteId"));
		return site == null ? 0 : site.optInt("commentState");
	}

	private static int needConfirm(PortalServer s, JSONObject a) throws Exception {
		if (a.has("isNeedConfirm")) {
			return a.getInt("isNeedConfirm");
		}
		JSONObject site = s.find("sites", a.optLong("siteId"));
		return site == null ? 0 : site.optInt("isNeedConfirm");
	}

	private static int commentCount(PortalServer s, long articleId) throws Exception {
		int n = 0;
		JSONArray comments = s.section("comments");
		for (int i = 0; i < comments.length(); i++) {
			JSONObject c = comments.getJSONObject(i);
			if (c.optLong("articleId") == articleId && c.optBoolean("checked")) {
				n++;
			}
		}
		return n;
	}

	/** Stores a comment under the article's rules; it shows in the list at once unless it waits for review. */
	private static PortalServer.Response createComment(PortalServer s, PortalServer.Request req, JSONObject user) throws Exception {
		JSONObject a = s.find("articles", longParam(req, "articleId", 0));
		if (a == null || a.optInt("state") != STATE_PUBLISH) {
			return PortalServer.fail("文章不存在");
		}
		int state = commentState(s, a);
		if (state == 0) {
			return PortalServer.fail("该文章不能评论");
		}
		if (user == null && state != 2) {
			return PortalServer.fail("该文章需要登录后才能评论");
		}
		String content = text(req, "content");
		if (content.trim().isEmpty()) {
			return PortalServer.fail("评论内容不能为空");
		}
		if (content.trim().length() > 200) {
			return PortalServer.fail("评论内容不能超过200个字");
		}
		JSONObject c = new JSONObject();
		c.put("id", s.nextId("comments"));
		c.put("articleId", a.getLong("id"));
		c.put("userId", user == null ? 0 : user.getLong("id"));
		c.put("userName", user == null ? "匿名用户" : user.getString("name"));
		c.put("content", content);
		c.put("time", System.currentTimeMillis());
		c.put("checked", needConfirm(s, a) == 0);
		s.section("comments").put(c);
		return PortalServer.ok(commentJson(c));
	}

	private static JSONObject commentJson(JSONObject c) throws Exception {
		JSONObject o = new JSONObject();
		o.put("id", String.valueOf(c.getLong("id")));
		o.put("content", c.getString("content"));
		o.put("pubTime", time(c.optLong("time")));
		o.put("userHeadUrl", "");
		o.put("userId", String.valueOf(c.optLong("userId")));
		o.put("userName", c.optString("userName"));
		return o;
	}

	// ---- helpers

	private static List<JSONObject> page(List<JSONObject> rows, PortalServer.Request req) {
		int begin = (int) Math.max(0, longParam(req, "beginIndex", 0));
		int size = (int) longParam(req, "pageSize", 10);
		if (size <= 0) {
			size = 10;
		}
		return rows.subList(Math.min(begin, rows.size()), Math.min(begin + size, rows.size()));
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

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
