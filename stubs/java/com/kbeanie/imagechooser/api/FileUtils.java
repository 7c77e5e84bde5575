/*
 * Replaces com.kbeanie.imagechooser.api.FileUtils of the kbeanie image chooser library, which no
 * registry serves. Only what the app calls: the folder on external storage where the chooser keeps
 * its files (SeniorSettingActivity counts and clears it with the other caches).
 */
package com.kbeanie.imagechooser.api;

import java.io.File;

import android.os.Environment;

public class FileUtils {

	/**
	 * The folder "folderName" under the external storage root, created when missing.
	 */
	public static String getDirectory(String folderName) {
		File directory = new File(Environment.getExternalStorageDirectory(), folderName);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory.getAbsolutePath();
	}
}
