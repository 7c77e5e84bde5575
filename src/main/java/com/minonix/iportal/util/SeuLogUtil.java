/*
 * Sends each log call to logcat and also appends it to a text file, which can later be packed for
 * sending and then deleted. error always appends; debug appends only while the preference stored
 * under logDebug is on. keep, saveErrorLog2File and deleteErrorLog are synchronized on the class,
 * so appending, zipping and deleting never overlap.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Logs to logcat and keeps every error entry in /sdcard/errorLog/errorLog.txt, until the user
 * sends the entries (saveErrorLog2File packs them into errorLog.zip beside it) and the server has
 * taken them (deleteErrorLog). Debug entries are kept too while the debug mode (a switch on the
 * about screen) is on.
 */
public class SeuLogUtil {

	private static final String LOG_DIR = "/sdcard/errorLog";
	private static final String LOG_FILE = LOG_DIR + "/errorLog.txt";
	private static final String ZIP_FILE = LOG_DIR + "/errorLog.zip";

	private static final String PREF_LOG_DEBUG = "logDebug";

	public static void error(String tag, String msg) {
		// String.valueOf turns a null message into "null".
		Log.e(tag, String.valueOf(msg));
		keep("E", tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, String.valueOf(msg), e);
		keep("E", tag, msg, e);
	}

	/**
	 * A failed HTTP request: the status code, the response (with the request URI that
	 * SudyJsonHttpResponseHandler adds to it) and the response headers.
	 */
	public static void error(String tag, JSONObject errorResponse, Throwable t, Header[] headers, int statusCode) {
		// Builds text such as "statusCode=500, response=null, headers=[Content-Type: text/html]".
		// The headers part is left out when headers is null.
		StringBuilder msg = new StringBuilder();
		msg.append("statusCode=").append(statusCode);
		msg.append(", response=").append(errorResponse);
		if (headers != null) {
			msg.append(", headers=[");
			for (int i = 0; i < headers.length; i++) {
				if (i > 0) {
					msg.append(", ");
				}
				msg.append(headers[i].getName()).append(": ").append(headers[i].getValue());
			}
			msg.append("]");
		}
		error(tag, msg.toString(), t);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
		// Without a context the preference cannot be read, so the entry goes to logcat only.
		Context ctx = SeuMobileUtil.getContext();
		if (ctx != null && isLogDebug(ctx)) {
			keep("D", tag, msg, null);
		}
	}

	public static boolean isLogDebug(Context ctx) {
		return SeuMobileUtil.getBooleanFromSharedPreferences(ctx, PREF_LOG_DEBUG);
	}

	public static void setLogDebug(Context ctx, boolean logDebug) {
		SeuMobileUtil.putBooleanFromSharedPreferences(ctx, PREF_LOG_DEBUG, logDebug);
	}

	/**
	 * True when entries are waiting to be sent.
	 */
	public static boolean checkHasErrorLog() {
		File file = new File(LOG_FILE);
		// An empty file counts as no entries.
		return file.exists() && file.length() > 0;
	}

	/**
	 * Packs the kept entries into /sdcard/errorLog/errorLog.zip. Without entries no zip is left.
	 */
	public static synchronized void saveErrorLog2File(String tag) {
		File zip = new File(ZIP_FILE);
		// Any old zip is removed first, so a leftover zip never holds stale entries.
		zip.delete();
		if (!checkHasErrorLog()) {
			return;
		}
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
			try {
				out.putNextEntry(new ZipEntry("errorLog.txt"));
				InputStream in = new FileInputStream(LOG_FILE);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				out.closeEntry();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A partial zip is removed, while the text file stays for a later attempt.
			Log.e(tag, "errorLog.zip could not be written", e);
			zip.delete();
		}
	}

	/**
	 * Drops the kept entries and the zip (after the server has taken them).
	 */
	public static synchronized void deleteErrorLog() {
		new File(LOG_FILE).delete();
		new File(ZIP_FILE).delete();
	}

	private static synchronized void keep(String level, String tag, String msg, Throwable e) {
		StringBuilder entry = new StringBuilder();
		// Each entry is a line of the form "yyyy-MM-dd HH:mm:ss E/Tag: message", followed by the
		// stack trace when there is one.
		entry.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		entry.append(' ').append(level).append('/').append(tag).append(": ").append(msg).append('\n');
		if (e != null) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			entry.append(trace);
		}
		try {
			new File(LOG_DIR).mkdirs();
			// The true flag opens the file for appending, so earlier entries are kept.
			Writer out = new OutputStreamWriter(new FileOutputStream(LOG_FILE, true), "UTF-8");
			try {
				out.write(entry.toString());
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			// A failed write only warns in logcat, so logging never throws to its caller.
			Log.w("SeuLogUtil", "error log could not be kept: " + ex.getMessage());
		}
	}

}
