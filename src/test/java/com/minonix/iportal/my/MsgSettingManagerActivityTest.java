/*
 * Tests the four message switches of MsgSettingManagerActivity for user 1 on a fresh PortalServer.
 * setUp seeds the server's user row (e-mail and notice warnings "0", voice "1", receiveConfig "0")
 * and the local snsConfig and receScope preferences, then signs user 1 in. open() waits for the
 * screen's two load calls before any switch is read. After each click the test waits until the
 * server's user row changes, so later assertions see the saved value. A second open() then checks
 * that a new screen reads those values back.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ToggleButton;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.portal.PortalServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each message-setting switch is saved at the stand-in and read back when the screen opens again. */
@RunWith(RobolectricTestRunner.class)
public class MsgSettingManagerActivityTest {
	private PortalServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		server = MyHost.setUp();
		ctx = RuntimeEnvironment.getApplication();
		// ",1,2,3,4," lists every id, so every row is visible in the first test;
		// rowsFollowTheSnsConfig overwrites it with ",2,".
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "snsConfig", ",1,2,3,4,");
		// With receScope "0" the strangers switch is inverted relative to receiveConfig, as the
		// main test relies on.
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "receScope", "0");
		org.json.JSONObject user = server.find("users", 1);
		user.put("emailWarn", "0");
		user.put("noticeWarn", "0");
		user.put("voiceWarn", "1");
		user.put("receiveConfig", "0");
		MyHost.signIn(server, 1);
	}

	/** Opens the screen and waits until both settings have been loaded. */
	private MsgSettingManagerActivity open() throws Exception {
		// The call count is recorded first so the wait looks only at calls made after this point;
		// otherwise a second open() would pass on the first screen's calls.
		final int before = server.calls.size();
		MsgSettingManagerActivity screen = Robolectric.buildActivity(MsgSettingManagerActivity.class).setup().get();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The sublist is read under the list's lock, so the view is taken over the same
				// calls that size() just counted.
				synchronized (server.calls) {
					java.util.List<String> since = server.calls.subList(before, server.calls.size());
					return since.contains("/mobile/getEmailWarn.mo") && since.contains("/_ids_mobile/findReceiveConfig");
				}
			}
		}));
		// A short settle after both answers arrive lets the screen apply them to the switches
		// before the caller reads them.
		AppRun.settle(500);
		return screen;
	}

	private ToggleButton toggle(MsgSettingManagerActivity screen, int id) {
		return (ToggleButton) screen.findViewById(id);
	}

	private void waitForUserField(final String field, final String value) throws Exception {
		// The field and value form the failure message, so a timed-out wait names the setting that
		// was never saved.
		assertTrue(field + "=" + value, AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// optString gives "" for a missing field, so the wait keeps polling instead of
				// throwing until the value arrives.
				return value.equals(server.find("users", 1).optString(field));
			}
		}));
	}

	@Test
	public void eachSwitchIsSavedAndReadBack() throws Exception {
		MsgSettingManagerActivity screen = open();
		assertEquals("接收陌生人消息", AppRun.text(screen, R.id.setting_msg));
		// e-mail and offline warnings off, voice on, strangers' messages received
		assertFalse(toggle(screen, R.id.slipBtn_email).isChecked());
		assertFalse(toggle(screen, R.id.msg_exit_slipBtn).isChecked());
		assertTrue(toggle(screen, R.id.msg_voice_slipBtn).isChecked());
		assertTrue(toggle(screen, R.id.slipBtn_msg).isChecked());

		toggle(screen, R.id.slipBtn_email).performClick();
		waitForUserField("emailWarn", "1");
		toggle(screen, R.id.msg_exit_slipBtn).performClick();
		waitForUserField("noticeWarn", "1");
		toggle(screen, R.id.msg_voice_slipBtn).performClick();
		waitForUserField("voiceWarn", "0");
		// with scope 0 the switch is inverted: off sends receiveConfig 1
		toggle(screen, R.id.slipBtn_msg).performClick();
		waitForUserField("receiveConfig", "1");
		// Beyond the server, the stored login user and three per-user preference keys must also
		// hold the new values; those keys carry user id 1 in their names.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return "1".equals(AppRun.loginUserField("receiveConfig"))
						&& "0".equals(SeuMobileUtil.getStringFromSharedPreferences(ctx, "msgVoiceConfig_1"))
						&& "1".equals(SeuMobileUtil.getStringFromSharedPreferences(ctx, "receiveEmailConfig1"))
						&& "1".equals(SeuMobileUtil.getStringFromSharedPreferences(ctx, "exitIsReceiveMsg_1"));
			}
		}));

		// Reopening builds a new activity, so these checked states come from the saved settings
		// rather than from the buttons clicked above.
		MsgSettingManagerActivity again = open();
		assertTrue(toggle(again, R.id.slipBtn_email).isChecked());
		assertTrue(toggle(again, R.id.msg_exit_slipBtn).isChecked());
		assertFalse(toggle(again, R.id.msg_voice_slipBtn).isChecked());
		assertFalse(toggle(again, R.id.slipBtn_msg).isChecked());
	}

	@Test
	public void rowsFollowTheSnsConfig() throws Exception {
		// With only id 2 listed, only the e-mail row stays visible among the configurable rows.
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "snsConfig", ",2,");
		MsgSettingManagerActivity screen = open();
		assertEquals(android.view.View.VISIBLE, MyHost.visibility(screen, R.id.rece_email_layout));
		assertEquals(android.view.View.GONE, MyHost.visibility(screen, R.id.msg_voice_layout));
		assertEquals(android.view.View.GONE, MyHost.visibility(screen, R.id.msg_exit_layout));
		// the strangers row is always shown
		assertEquals(android.view.View.VISIBLE, MyHost.visibility(screen, R.id.rece_msg_layout));
	}
}
