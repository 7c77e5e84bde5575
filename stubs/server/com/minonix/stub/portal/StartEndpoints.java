/* Portal stand-in: the endpoints of the start area (see PortalServer). */
package com.minonix.stub.portal;

import java.util.Arrays;

import org.json.JSONObject;

public class StartEndpoints {
	static final String APK_TYPE = "application/vnd.android.package-archive";

	static void register(final PortalServer s) {
		// The client options the app stores at start (loginType, indexAppRows, ...).
		s.on("/mobile/initClientConfig.mo", req -> PortalServer.ok(s.data.getJSONObject("clientConfig")));

		// An update when the published version (clientUpdate.newVersion) is newer than the app's.
		s.on("/mobile/checkUpdate16.mo", req -> update(s, req));

		// Crash reports the app uploads at its next start.
		s.on("/mobile/saveErrorLog.mo", req -> {
			String remark = req.param("remark");
			if (remark == null || remark.trim().isEmpty()) {
				return PortalServer.fail("日志内容为空");
			}
			JSONObject log = new JSONObject();
			log.put("id", s.nextId("errorLogs"));
			log.put("remark", remark);
			log.put("time", System.currentTimeMillis());
			s.section("errorLogs").put(log);
			return PortalServer.ok("");
		});

		// One row per start of the app.
		s.on("/mobile/saveVisitStatistic.mo", req -> {
			JSONObject visit = new JSONObject();
			visit.put("id", s.nextId("visitStatistics"));
			for (String name : new String[] { "userId", "mobileId", "netType", "mobileType", "screenSize", "clientVersion" }) {
				visit.put(name, req.param(name) == null ? "" : req.param(name));
			}
			visit.put("time", System.currentTimeMillis());
			s.section("visitStatistics").put(visit);
			return PortalServer.ok("");
		});

		// The published update package, resumable with a Range header.
		final String file = s.data.optJSONObject("clientUpdate").optString("file");
		s.on("/files/start/" + file, req -> ranged(updatePackage(file), req.header("Range")));
	}

	/** The published update (clientUpdate) when it is newer than the app's version, else "". */
	static PortalServer.Response update(PortalServer s, PortalServer.Request req) throws Exception {
		String version = req.param("version");
		if (version == null || version.isEmpty()) {
			return PortalServer.fail("缺少版本号");
		}
		JSONObject update = s.data.getJSONObject("clientUpdate");
		if (compareVersions(update.getString("newVersion"), version) <= 0) {
			return PortalServer.ok("");
		}
		JSONObject data = new JSONObject();
		data.put("newVersion", update.getString("newVersion"));
		data.put("versionContent", update.getString("versionContent"));
		data.put("forceUpdate", update.optInt("forceUpdate"));
		data.put("downloadUrl", PortalServer.BASE + "/files/start/" + update.getString("file"));
		return PortalServer.ok(data);
	}

	/** The date of the update package's entries (2026-01-01), not the call's: each call gives the same bytes. */
	private static final long PACKAGE_TIME = 1767225600000L;

	/** The update package: a zip naming its file, padded so that a download takes several reads. */
	public static byte[] updatePackage(String file) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes);
		for (String name : new String[] { "version.txt", "assets/filler.bin" }) {
			java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(name);
			entry.setTime(PACKAGE_TIME);
			out.putNextEntry(entry);
			if (name.equals("version.txt")) {
				out.write(file.getBytes("UTF-8"));
			}
		}
		out.setLevel(0);
		byte[] filler = new byte[96 * 1024];
		for (int i = 0; i < filler.length; i++) {
			filler[i] = (byte) (i * 31 + i / 256);
		}
		out.write(filler);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * The whole file (200), or for "bytes=a-b", "bytes=a-" and "bytes=-n" that part of it (206 with
	 * Content-Range); a range that starts past the end is refused with 416.
	 */
	static PortalServer.Response ranged(byte[] all, String range) throws Exception {
		PortalServer.Response res = new PortalServer.Response();
		res.contentType = APK_TYPE;
		if (range == null || !range.startsWith("bytes=") || range.contains(",")) {
			res.body = all;
			return res;
		}
		String[] ends = range.substring(6).trim().split("-", -1);
		long start;
		long end = all.length - 1;
		if (ends[0].isEmpty()) {
			start = Math.max(0, all.length - Long.parseLong(ends[1]));
		} else {
			start = Long.parseLong(ends[0]);
			if (ends.length > 1 && !ends[1].isEmpty()) {
				end = Math.min(end, Long.parseLong(ends[1]));
			}
		}
		if (start >= all.length || start > end) {
			res.status = 416;
			return res.header("Content-Range", "bytes */" + all.length);
		}
		res.status = 206;
		res.body = Arrays.copyOfRange(all, (int) start, (int) end + 1);
		return res.header("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
	}

	/** Compares dotted version numbers part by part: "1.3.0" is newer than "1.2.9". */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
			int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}
}
