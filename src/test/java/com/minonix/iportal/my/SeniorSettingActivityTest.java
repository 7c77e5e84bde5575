/*
 * Tests SeniorSettingActivity: clearing the cache, the home-rows setting, and the login gate when
 * no user is stored. The cache test writes files into the image loader's cache, the image
 * chooser's folder and the app's cache dir. It then reads the size label before and after the
 * clear button and converts it with kb. The rows test follows the setting through
 * UserIndexAppRowsEditActivity and back into the screen through the activity result.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import cn.edu.selnotro.iportal.R;

import com.kbeanie.imagechooser.api.FileUtils;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Clearing the cache empties the cache folders; the home-rows choice is stored and shown. */
@RunWith(RobolectricTestRunner.class)
public class SeniorSettingActivityTest {
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		MyHost.setUp();
		ctx = RuntimeEnvironment.getApplication();
		// "2" is what the screen must show before the editor changes it to "4".
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "indexAppRows", "2");
	}

	/**
	 * Creates the folder if needed and writes size zero bytes, so the file is exactly size bytes
	 * long.
	 */
	private static void write(File dir, String name, int size) throws Exception {
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(new byte[size]);
		out.close();
	}

	/** A size label of SeuUtil.getFileSizeStr in KB. */
	private static double kb(String label) {
		// The last two characters are taken as the unit, and anything other than GB or MB counts
		// as KB. For example, "1.5MB" leaves "1.5", and 1.5 × 1024 = 1536.0.
		double factor = label.endsWith("GB") ? 1024 * 1024 : label.endsWith("MB") ? 1024 : 1;
		return Double.parseDouble(label.substring(0, label.length() - 2)) * factor;
	}

	@Test
	public void clearingEmptiesTheCacheFolders() throws Exception {
		File imageCache = StorageUtils.getCacheDirectory(ctx);
		File chooser = new File(FileUtils.getDirectory(SeuUtil.SUDY_TAG));
		File temp = ctx.getCacheDir();
		// 300 + 200 + 100 KB make 600 KB, the lower bound checked on the label before clearing;
		// any other cache content only adds to it.
		write(imageCache, "img.cache", 300 * 1024);
		write(chooser, "crop.jpg", 200 * 1024);
		write(new File(temp, "sub"), "tmp.bin", 100 * 1024);
		// A nonzero App_Category_Time lets the test show that clearing also resets this stored
		// time to 0.
		SeuMobileUtil.putLongFromSharedPreferences(ctx, "App_Category_Time", 123L);

		SeniorSettingActivity screen = Robolectric.buildActivity(SeniorSettingActivity.class).setup().get();
		String before = AppRun.text(screen, R.id.content_detail_my2);
		assertTrue(before, kb(before) >= 600);

		MyHost.click(screen, R.id.my_clear);
		// The chooser folder itself remains but is empty, while the subfolder in the cache dir is
		// removed entirely.
		assertEquals(0, chooser.list().length);
		assertTrue(!new File(imageCache, "img.cache").exists());
		assertTrue(!new File(temp, "sub").exists());
		assertEquals(0L, (long) SeuMobileUtil.getLongFromSharedPreferences(ctx, "App_Category_Time"));
		String after = AppRun.text(screen, R.id.content_detail_my2);
		// After clearing, the label must fall below the 600 KB written by this test.
		assertTrue(after, kb(after) < 600);
	}

	@Test
	public void homeRowsChoiceIsStored() throws Exception {
		SeniorSettingActivity screen = Robolectric.buildActivity(SeniorSettingActivity.class).setup().get();
		assertEquals("2", AppRun.text(screen, R.id.index_rows_setting_detail));
		MyHost.click(screen, R.id.index_rows_setting);
		ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(UserIndexAppRowsEditActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals("2", next.intent.getStringExtra("indexAppRows"));

		// the row editor, as the user fills it in
		UserIndexAppRowsEditActivity editor = Robolectric.buildActivity(UserIndexAppRowsEditActivity.class,
				new Intent(next.intent)).setup().get();
		((EditText) editor.findViewById(R.id.index_app_rows_edit)).setText("4");
		// The right action-bar button stores the typed rows value in preferences and finishes with
		// RESULT_OK.
		AppRun.clickActionBarRight(editor);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals("4", SeuMobileUtil.getStringFromSharedPreferences(ctx, "indexAppRows"));

		// Returning the result to the settings screen makes it re-read "indexAppRows" and show
		// "4".
		shadowOf(screen).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertEquals("4", AppRun.text(screen, R.id.index_rows_setting_detail));
	}

	@Test
	public void loggedOutSettingsAskToLogIn() throws Exception {
		SeniorSettingActivity screen = Robolectric.buildActivity(SeniorSettingActivity.class).setup().get();
		// setUp signs no one in, so each of these rows must start login for a result with request
		// code 3002.
		for (int row : new int[] { R.id.my_setting, R.id.gesture_lock_setting, R.id.my_device_setting }) {
			MyHost.click(screen, row);
			ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(3002, login.requestCode);
		}
	}
}
