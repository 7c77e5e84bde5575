/*
 * Checks the screen that edits how many rows of apps the home page shows, stored as a string under
 * indexAppRows in shared preferences. setUp stores "2" before each test. open passes the stored
 * value in the intent as the screen's starting text, and save types a value and clicks the action
 * bar's right button. The tests then read the preference back, both as the raw string and through
 * SeuMobileUtil.getIndexAppRows.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.util.SeuMobileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home app rows setting stores 1 to 9, refuses 10 and more with its message, and stores 2 for an empty field. */
@RunWith(RobolectricTestRunner.class)
public class UserIndexAppRowsEditActivityTest {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// Reset so that each test starts from 2, whatever earlier tests wrote.
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "indexAppRows", "2");
	}

	private UserIndexAppRowsEditActivity open() {
		Intent intent = new Intent(ctx, UserIndexAppRowsEditActivity.class);
		intent.putExtra("indexAppRows", SeuMobileUtil.getStringFromSharedPreferences(ctx, "indexAppRows"));
		return Robolectric.buildActivity(UserIndexAppRowsEditActivity.class, intent).setup().get();
	}

	private void save(UserIndexAppRowsEditActivity screen, String rows) {
		((EditText) screen.findViewById(R.id.index_app_rows_edit)).setText(rows);
		// The click is handled synchronously, so the preference and the finishing state are read
		// without waiting.
		screen.findViewById(R.id.right_actionbar_base).performClick();
	}

	@Test
	public void storesOneToNine() {
		UserIndexAppRowsEditActivity screen = open();
		assertEquals("2", ((EditText) screen.findViewById(R.id.index_app_rows_edit)).getText().toString());
		save(screen, "5");
		assertEquals("5", SeuMobileUtil.getStringFromSharedPreferences(ctx, "indexAppRows"));
		// getIndexAppRows must turn the stored "5" into the number 5.
		assertEquals(5, SeuMobileUtil.getIndexAppRows(ctx));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void refusesTenOrMore() {
		UserIndexAppRowsEditActivity screen = open();
		save(screen, "10");
		assertEquals("请输入10以内数字", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// The refusal leaves the value at the "2" from setUp.
		assertEquals("2", SeuMobileUtil.getStringFromSharedPreferences(ctx, "indexAppRows"));
	}

	@Test
	public void emptyOrZeroStoresTwo() {
		// Set to 4 first, so a stored "2" can only come from the save and not from setUp.
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "indexAppRows", "4");
		save(open(), "");
		assertEquals("2", SeuMobileUtil.getStringFromSharedPreferences(ctx, "indexAppRows"));

		SeuMobileUtil.putStringFromSharedPreferences(ctx, "indexAppRows", "4");
		save(open(), "0");
		assertEquals("2", SeuMobileUtil.getStringFromSharedPreferences(ctx, "indexAppRows"));
	}
}
