/*
 * Helpers shared across screens: toasts, clearing and measuring cache directories, an empty view
 * for lists, email and mobile checks, a tablet test and a jump to login. clearFiles and
 * getFileSizeStr walk directory trees recursively through delete and getSize.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.minonix.iportal.view.GifMovieView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class SeuUtil {

	/**
	 * The application package. It is also the package of the app's resources, so it is passed to
	 * Resources.getIdentifier, and it serves as log tag and as the name of the app's crop
	 * directory.
	 */
	public static final String SUDY_TAG = "cn.edu.selnotro.iportal";

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	public static void showShortToast(String msg, Context ctx) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Deletes everything inside the given directories (a plain file is deleted itself). The
	 * directories stay; null or missing ones are skipped.
	 */
	public static void clearFiles(File... files) {
		for (File file : files) {
			if (file == null || !file.exists()) {
				continue;
			}
			if (file.isDirectory()) {
				// listFiles returns null on an I/O error, and that directory is then left as it
				// is.
				File[] children = file.listFiles();
				if (children != null) {
					for (File child : children) {
						delete(child);
					}
				}
			} else {
				file.delete();
			}
		}
	}

	/**
	 * Children go first because File.delete fails on a directory that is not empty.
	 */
	private static void delete(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * Total size of the given files and directories, e.g. "0KB", "356KB", "1.2MB" or "1.05GB".
	 */
	public static String getFileSizeStr(File... files) {
		long size = 0;
		for (File file : files) {
			size += getSize(file);
		}
		if (size < 1024L * 1024) {
			// Below 1 MiB the KB figure is truncated: 1023 bytes gives "0KB" and 2047 bytes gives
			// "1KB".
			return (size / 1024) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			// At most one decimal is shown: 1,572,864 bytes gives "1.5MB", and exactly 2 MiB gives
			// "2MB".
			return new DecimalFormat("0.#").format(size / (1024.0 * 1024)) + "MB";
		} else {
			return new DecimalFormat("0.##").format(size / (1024.0 * 1024 * 1024)) + "GB";
		}
	}

	private static long getSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getSize(child);
			}
		}
		return size;
	}

	/**
	 * Puts a GifMovieView playing drawableRes beside the list, in the list's parent, and makes it
	 * the list's empty view: it shows instead of the list while the list has no items.
	 */
	public static GifMovieView setListEmptyView(Context ctx, ListView listView, int drawableRes) {
		// The list must already sit in a ViewGroup parent, or the cast below fails.
		GifMovieView emptyView = new GifMovieView(ctx);
		emptyView.setMovieResource(drawableRes);
		// Starts hidden. setEmptyView then switches this view and the list as the adapter's item
		// count changes.
		emptyView.setVisibility(View.GONE);
		((ViewGroup) listView.getParent()).addView(emptyView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setEmptyView(emptyView);
		return emptyView;
	}

	public static boolean isEmailAddress(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * Eleven digits starting with 1 and then 3 to 9 (a mainland mobile number).
	 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	public static boolean isTablet(Context ctx) {
		// The size bits are masked out of screenLayout before comparing, so both large and xlarge
		// screens count.
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Shows the tip, then opens the login screen; the activity gets the login result under
	 * request code 3002.
	 */
	public static void passToLoginActivity(Activity activity, String tip) {
		showShortToast(tip, activity);
		SeuMobileUtil.startLoginActivityForResult(activity);
	}

}
