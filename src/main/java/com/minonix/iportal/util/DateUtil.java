/*
 * Formats epoch-millisecond times as text and tests whether the gap between two times is below a
 * span of days, minutes or seconds. The one-argument forms measure up to the current clock, and
 * one overload reads its time from a stored validation code.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.db.app.MicroApp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Times are epoch milliseconds. Each isIn... check is true when the time passed is below the
 * span.
 */
public class DateUtil {

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	/**
	 * This is 86,400,000 ms. Being long, it makes days * DAY use long arithmetic, so large day
	 * counts don't overflow int.
	 */
	private static final long DAY = 24 * 60 * MINUTE;

	/**
	 * Date and time to the minute, e.g. "2015-03-08 14:05" (the pull-to-refresh label).
	 */
	public static String getDateStr(long time) {
		// A new formatter is made on each call, in the device's default time zone, since
		// SimpleDateFormat instances are not safe to share between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/**
	 * Date and time to the second, e.g. "2015-03-08 14:05:09".
	 */
	public static String convertLongToDateString(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public static boolean isInDays(long time, int days) {
		// The test is strictly below. With days = 1, a time exactly 86,400,000 ms ago gives false,
		// and a time in the future gives a negative gap and so gives true.
		return System.currentTimeMillis() - time < days * DAY;
	}

	public static boolean isInMinutes(long from, long to, int minutes) {
		return to - from < minutes * MINUTE;
	}

	public static boolean isInSeconds(long from, long to, int seconds) {
		return to - from < seconds * SECOND;
	}

	public static boolean isInOneDay(long from, long to) {
		return to - from < DAY;
	}

	/**
	 * True when the validation code stored for the app was issued less than 24 hours ago, by its
	 * "iportal.timestamp" (milliseconds). No code, or one without a readable timestamp, is not
	 * valid.
	 */
	public static boolean isInOneDay(Context ctx, MicroApp app) {
		JSONObject code = SettingManager.getValidCode(ctx, app);
		if (code == null) {
			return false;
		}
		long timestamp;
		try {
			// A missing key, or text that is not a whole number, lands in the catch.
			timestamp = Long.parseLong(code.getString("iportal.timestamp"));
		} catch (Exception e) {
			return false;
		}
		return isInOneDay(timestamp, System.currentTimeMillis());
	}

	public static boolean isInTenMinutes(long time) {
		return isInMinutes(time, System.currentTimeMillis(), 10);
	}

	public static boolean isInTwentyMinutes(long time) {
		return isInMinutes(time, System.currentTimeMillis(), 20);
	}

}
