/*
 * Brings the local database to the client's current base-line version at start. init reads the
 * stored and current versions from an Initializer and builds everything on a fresh install.
 * Otherwise it runs each patch whose version is above the stored one and at or below the current
 * one. getPatches merges base-line and customer patches into one list sorted by compareVersion.
 * Patch lets both kinds run through the same loop.
 */
package com.minonix.mobile.init.core;

import android.content.Context;
import android.util.Log;

import com.minonix.mobile.init.custom.seu.SeuCustom19_1;
import com.minonix.mobile.init.patches.Initializer;
import com.minonix.mobile.init.patches.Upgrade14;
import com.minonix.mobile.init.patches.Upgrade18_3;
import com.minonix.mobile.init.patches.Upgrade18_93;
import com.minonix.mobile.init.patches.Upgrade18_94;
import com.minonix.mobile.init.patches.Upgrade19_23;
import com.minonix.mobile.init.patches.Upgrade19_28;
import com.minonix.mobile.init.patches.Upgrade20_1;
import com.minonix.mobile.init.patches.Upgrade20_2;
import com.minonix.mobile.init.patches.Upgrade20_3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本地数据库的初始化和升级, run at every start before the database is used.
 * <ul>
 * <li>No stored base line (fresh install): Initializer.doInit builds the current schema and its
 * first rows; no patch runs, the tables already have every column the patches add.</li>
 * <li>An older stored base line: every patch newer than it and not newer than the current
 * version runs, in version order, the customer patches included.</li>
 * </ul>
 * The current version is stored afterwards, so the next start runs nothing.
 */
public class Upgrader {

	private static final String TAG = "Upgrader";

	/**
	 * A patch with its base-line version: an IUpgrader or an ICustomUpgrader.
	 */
	private static class Patch {
		final String version;
		final Object upgrader;

		Patch(String version, Object upgrader) {
			this.version = version;
			this.upgrader = upgrader;
		}

		/**
		 * Anything that is not an IUpgrader is cast to ICustomUpgrader; getPatches only ever
		 * builds those two kinds.
		 */
		void run(Context ctx) {
			if (upgrader instanceof IUpgrader) {
				((IUpgrader) upgrader).upgrade(ctx);
			} else {
				((ICustomUpgrader) upgrader).doUpdate(ctx);
			}
		}
	}

	public static void init(Context ctx) {
		AbstractInitializer initializer = new Initializer(ctx);
		String oldVersion = initializer.getOldVersion();
		String newVersion = initializer.getNewVersion();

		// A null, empty or blank stored version counts as a fresh install.
		if (oldVersion == null || oldVersion.trim().length() == 0) {
			// 全新安装
			Log.i(TAG, "init " + newVersion);
			try {
				initializer.doInit();
			} catch (RuntimeException e) {
				// not recorded: the next start builds the tables again
				Log.e(TAG, "init " + newVersion + " failed", e);
				return;
			}
			initializer.saveVersion(newVersion);
			return;
		}

		// A stored version equal to or above the current one runs nothing and leaves the stored
		// value as it is.
		if (compareVersion(oldVersion, newVersion) >= 0) {
			return;
		}

		for (Patch patch : getPatches()) {
			// The window is open below and closed above: with stored 18.93 and current 19.28, the
			// patches 18.94, 19.1, 19.23 and 19.28 run, and 18.93 itself does not.
			if (compareVersion(patch.version, oldVersion) > 0 && compareVersion(patch.version, newVersion) <= 0) {
				Log.i(TAG, "upgrade " + patch.version);
				// A failing patch does not stop the later ones.
				try {
					patch.run(ctx);
				} catch (Exception e) {
					Log.e(TAG, "upgrade " + patch.version + " failed", e);
				}
			}
		}
		// Saved even when a patch failed, so a failed patch is not tried again at the next start.
		initializer.saveVersion(newVersion);
	}

	/**
	 * All patches, base line and customer, in version order.
	 */
	private static List<Patch> getPatches() {
		List<Patch> patches = new ArrayList<Patch>();
		IUpgrader[] upgrades = { new Upgrade14(), new Upgrade18_3(), new Upgrade18_93(), new Upgrade18_94(),
				new Upgrade19_23(), new Upgrade19_28(), new Upgrade20_1(), new Upgrade20_2(), new Upgrade20_3() };
		for (IUpgrader upgrade : upgrades) {
			patches.add(new Patch(upgrade.getVersion(), upgrade));
		}
		// 客户定制补丁
		patches.add(new Patch("19.1", new SeuCustom19_1()));

		// Collections.sort is stable, so patches of equal version keep the order they were added
		// in; the customer patch 19.1 lands between 18.94 and 19.23.
		Collections.sort(patches, new Comparator<Patch>() {
			@Override
			public int compare(Patch a, Patch b) {
				return compareVersion(a.version, b.version);
			}
		});
		return patches;
	}

	/**
	 * Compares versions such as "14", "18.3" and "18.94" part by part as integers; a missing part
	 * counts as 0, so "14" equals "14.0" and "18.3" is lower than "18.94".
	 */
	static int compareVersion(String a, String b) {
		// Parts are split on dots after trimming; comparing "18.3" with "18.94" finds 18 equal to
		// 18, then 3 below 94, so it returns -1.
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = i < pa.length ? toInt(pa[i]) : 0;
			int vb = i < pb.length ? toInt(pb[i]) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			// A part that is not an integer counts as 0, so "19.x" compares equal to "19".
			return 0;
		}
	}
}
