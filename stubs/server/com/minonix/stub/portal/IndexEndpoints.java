/*
 * Portal stand-in: the endpoints of the index (home) area (see PortalServer). They answer from the
 * data file's sections "indexArticles" (the home carousel: articles of the news area's "articles",
 * each with its picture), "defaultApps" (the home cards turned on at first start; the apps installed
 * by default, by id of the "apps" catalogue, anonymously and for signed-in users; the home widgets
 * of catalogue apps that have none there; which app carries the native widget) and "indexNotices"
 * (what the notice web widget lists). Requests for the default apps are recorded in
 * "defaultAppRequests".
 * The native widget app's package is the catalogue package plus a widgets.jar compiled at serve time
 * from the sources under stubs/files/index/widget-src (no binaries are kept).
 */
package com.minonix.stub.portal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the home-area routes on the given server, and each route answers from the server's
 * data sections when it is called. Picture routes are made only for the "indexArticles" rows
 * present when register runs. The carousel keeps only rows whose article exists and has state 3,
 * newest publishTimestamp first. Both default-apps routes first append a record to
 * "defaultAppRequests", then send the id "0" card entry followed by the listed apps that exist and
 * are not deleted. widgetsJar is synchronized and compiles the widget sources only when no built
 * jar file exists yet. withWidgetsJar drops any widgets.jar the package already holds and writes
 * the built one as its last entry.
 */
public class IndexEndpoints {
	/** widgets.jar once built (see widgetsJar()). */
	private static File widgetsJar;

	static void register(final PortalServer s) {
		// The home carousel: the published news articles it names, newest first.
		s.on("/mobile/getIndexArticle15_1.mo", req -> {
			List<JSONObject[]> rows = new ArrayList<JSONObject[]>();
			JSONArray all = s.section("indexArticles");
			for (int i = 0; i < all.length(); i++) {
				JSONObject row = all.getJSONObject(i);
				JSONObject article = s.find("articles", row.getLong("articleId"));
				if (article != null && article.optInt("state") == 3) {
					rows.add(new JSONObject[] { row, article });
				}
			}
			rows.sort((a, b) -> Long.compare(b[1].optLong("publishTimestamp"), a[1].optLong("publishTimestamp")));
			JSONArray out = new JSONArray();
			for (JSONObject[] row : rows) {
				out.put(articleJson(s, row[0], row[1]));
			}
			return PortalServer.ok(out);
		});

		// First start without a user: the cards to show and the apps that need no sign-in.
		s.on("/mobile/getDefaultInstallAppsAnonymous19_4.mo", req -> defaultApps(s, req, "anonymous"));
		// After the first sign-in: the cards and the user's default apps.
		s.on("/mobile/getDefaultInstallApps19_4.mo", req -> {
			if (req.user == null) {
				return PortalServer.fail("请先登录");
			}
			return defaultApps(s, req, "user");
		});

		// The carousel pictures.
		JSONArray articles = s.section("indexArticles");
		for (int i = 0; i < articles.length(); i++) {
			final JSONObject a = articles.optJSONObject(i);
			s.on("/files/index/pics/article-" + a.optLong("id") + ".png", req -> png(a.optString("picColor", "1E88E5"), 320, 160));
		}

		// The notice web widget: the notices, greeting the user the app names.
		s.on("/files/index/widgets/notice.html", req -> {
			StringBuilder html = new StringBuilder();
			html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
					.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>校园通知</title></head><body>");
			String user = req.param("iportal.uname");
			html.append("<p>").append(escape(user == null || user.isEmpty() ? "你好" : user + "，你好")).append("</p><ul>");
			JSONArray notices = s.section("indexNotices");
			for (int i = 0; i < notices.length(); i++) {
				html.append("<li>").append(escape(notices.getJSONObject(i).getString("title"))).append("</li>");
			}
			html.append("</ul></body></html>");
			PortalServer.Response res = PortalServer.json(html);
			res.contentType = "text/html;charset=UTF-8";
			return res;
		});
	}

	/**
	 * A carousel entry as the app reads it (numbers as strings): the news article's title, site,
	 * column, time and link (its page, or the outside page of an out-link article, linkType 1), the
	 * count of its approved comments, and the entry's own picture.
	 */
	private static JSONObject articleJson(PortalServer s, JSONObject row, JSONObject article) throws Exception {
		JSONObject o = new JSONObject();
		long articleId = article.getLong("id");
		o.put("id", String.valueOf(row.getLong("id")));
		o.put("articleId", String.valueOf(articleId));
		o.put("siteId", String.valueOf(article.getLong("siteId")));
		JSONObject site = s.find("sites", article.getLong("siteId"));
		JSONObject column = s.find("columns", article.optLong("columnId"));
		if (site != null) {
			o.put("siteName", site.getString("name"));
			if (column != null) {
				o.put("columnPath", site.getString("name") + "/" + column.getString("name"));
			}
		}
		int linkType = article.optInt("linkType");
		String link = linkType == 1 ? article.getString("linkUrl") : "/news/article.htm?articleId=" + articleId;
		o.put("linkUrl", link.startsWith("/") ? PortalServer.BASE + link : link);
		int comments = 0;
		JSONArray rows = s.section("comments");
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).optLong("articleId") == articleId && rows.getJSONObject(i).optBoolean("checked")) {
				comments++;
			}
		}
		o.put("commentCount", String.valueOf(comments));
		o.put("picUrl", PortalServer.BASE + "/files/index/pics/article-" + row.getLong("id") + ".png");
		o.put("linkType", String.valueOf(linkType));
		o.put("title", article.getString("title"));
		o.put("isSpecialTopic", row.optBoolean("specialTopic") ? "1" : "0");
		o.put("publishTimestamp", String.valueOf(article.getLong("publishTimestamp")));
		o.put("isDisplayTitle", row.optBoolean("displayTitle", true) ? "1" : "0");
		return o;
	}

	/**
	 * The answer to a default-apps request: first the entry with id "0" whose widgets turn the built-in
	 * cards on (index) and order them (sort), then the apps of the list ("anonymous" or "user") that
	 * still exist, each with its widgets ("component") and on the home grid (isIndexApp). The request
	 * is recorded.
	 */
	private static PortalServer.Response defaultApps(PortalServer s, PortalServer.Request req, String list) throws Exception {
		String mobileId = req.param("mobileId");
		JSONObject record = new JSONObject();
		record.put("id", s.nextId("defaultAppRequests"));
		record.put("list", list);
		record.put("userId", req.user == null ? 0 : req.user.getLong("id"));
		record.put("mobileId", mobileId == null ? "" : mobileId);
		record.put("clientType", req.param("clientType") == null ? "" : req.param("clientType"));
		record.put("time", System.currentTimeMillis());
		s.section("defaultAppRequests").put(record);

		JSONObject config = s.data.getJSONObject("defaultApps");
		JSONArray out = new JSONArray();
		JSONObject cards = new JSONObject();
		cards.put("id", "0");
		JSONArray widgets = new JSONArray();
		JSONArray cardRows = config.getJSONArray("cards");
		for (int i = 0; i < cardRows.length(); i++) {
			JSONObject card = cardRows.getJSONObject(i);
			widgets.put(new JSONObject().put("id", String.valueOf(card.getLong("id")))
					.put("index", card.optBoolean("show") ? "1" : "0").put("sort", String.valueOf(card.getInt("sort"))));
		}
		cards.put("component", new JSONObject().put("widget", widgets));
		out.put(cards);

		JSONArray ids = config.getJSONArray(list);
		for (int i = 0; i < ids.length(); i++) {
			JSONObject app = s.find("apps", ids.getLong(i));
			if (app == null || app.optBoolean("deleted")) {
				continue;
			}
			JSONObject o = appJson(app);
			JSONObject component = config.getJSONObject("components").optJSONObject(String.valueOf(app.getLong("id")));
			if (component != null) {
				o.put("component", absoluteWidgets(new JSONObject(component.toString())));
			}
			o.put("isIndexApp", "1");
			out.put(o);
		}
		return PortalServer.ok(out);
	}

	/** A catalogue row as the app reads it (as the app area sends it): ids as strings, absolute URLs. */
	private static JSONObject appJson(JSONObject app) throws Exception {
		JSONObject o = AppEndpoints.rowJson(app);
		if (o.optJSONObject("component") != null) {
			absoluteWidgets(o.getJSONObject("component"));
		}
		return o;
	}

	/** Widget pages named by path become absolute URLs. */
	private static JSONObject absoluteWidgets(JSONObject component) throws Exception {
		JSONArray widgets = component.optJSONArray("widget");
		for (int i = 0; widgets != null && i < widgets.length(); i++) {
			JSONObject w = widgets.getJSONObject(i);
			if (w.optString("mainUrl").startsWith("/")) {
				w.put("mainUrl", PortalServer.BASE + w.getString("mainUrl"));
			}
		}
		return component;
	}

	/** A package with widgets.jar added at its top. */
	static byte[] withWidgetsJar(byte[] zip) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			if (e.getName().equals("widgets.jar")) {
				continue;
			}
			out.putNextEntry(new ZipEntry(e.getName()));
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.closeEntry();
		}
		out.putNextEntry(new ZipEntry("widgets.jar"));
		out.write(Files.readAllBytes(widgetsJar().toPath()));
		out.closeEntry();
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * widgets.jar compiled from stubs/files/index/widget-src against the Android classes and the app's
	 * classes this JVM runs with: plain class files, which the app loads when it runs on a JVM
	 * (Robolectric). Built once per JVM.
	 */
	public static synchronized File widgetsJar() throws Exception {
		if (widgetsJar != null && widgetsJar.exists()) {
			return widgetsJar;
		}
		File src = new File(PortalServer.filesDir(), "index/widget-src");
		List<String> sources = new ArrayList<String>();
		collect(src, sources);
		File work = Files.createTempDirectory("index-widgets").toFile();
		File classes = new File(work, "classes");
		classes.mkdirs();
		Set<String> classPath = new LinkedHashSet<String>();
		classPath.add(root("android/view/View.class"));
		classPath.add(root("com/minonix/iportal/widget/WidgetContext.class"));
		classPath.remove(null);
		classPath.add(System.getProperty("java.class.path"));
		List<String> args = new ArrayList<String>();
		args.add("-nowarn");
		args.add("-proc:none");
		args.add("-encoding");
		args.add("UTF-8");
		args.add("-classpath");
		args.add(String.join(File.pathSeparator, classPath));
		args.add("-d");
		args.add(classes.getAbsolutePath());
		args.addAll(sources);
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		if (javac.run(null, null, err, args.toArray(new String[0])) != 0) {
			throw new IllegalStateException("widget sources do not compile: " + err);
		}
		File jar = new File(work, "widgets.jar");
		JarOutputStream out = new JarOutputStream(new java.io.FileOutputStream(jar));
		addClasses(out, classes, "");
		out.close();
		widgetsJar = jar;
		return jar;
	}

	/** The class-path entry (jar or directory) a resource comes from, or null. */
	private static String root(String resource) throws Exception {
		URL url = IndexEndpoints.class.getClassLoader().getResource(resource);
		if (url == null) {
			return null;
		}
		String u = url.toString();
		if (u.startsWith("jar:file:")) {
			return new File(new URL(u.substring(4, u.indexOf("!/"))).toURI()).getAbsolutePath();
		}
		if (u.startsWith("file:")) {
			File f = new File(url.toURI());
			for (int i = resource.split("/").length; i > 0; i--) {
				f = f.getParentFile();
			}
			return f.getAbsolutePath();
		}
		return null;
	}

	private static void collect(File dir, List<String> sources) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				collect(files[i], sources);
			} else if (files[i].getName().endsWith(".java")) {
				sources.add(files[i].getAbsolutePath());
			}
		}
	}

	private static void addClasses(JarOutputStream out, File dir, String prefix) throws Exception {
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				addClasses(out, f, prefix + f.getName() + "/");
			} else {
				out.putNextEntry(new JarEntry(prefix + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
				out.closeEntry();
			}
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A PNG of one colour ("RRGGBB"). */
	static PortalServer.Response png(String rgb, int w, int h) throws Exception {
		int c = Integer.parseInt(rgb, 16);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(c >> 16 & 0xff);
				raw.write(c >> 8 & 0xff);
				raw.write(c & 0xff);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		writeInt(header, w);
		writeInt(header, h);
		header.write(new byte[] { 8, 2, 0, 0, 0 });
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", header.toByteArray());
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		PortalServer.Response res = new PortalServer.Response();
		res.contentType = "image/png";
		res.body = png.toByteArray();
		return res;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		writeInt(out, data.length);
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16 & 0xff);
		out.write(v >>> 8 & 0xff);
		out.write(v & 0xff);
	}
}
