/*
 * Tests MyMainActivity both signed in and logged out, against a fresh PortalServer each time.
 * Signed in, the header shows the user and each visible row starts its own screen. Logged out, the
 * tip view shows and the rows that need a user start LoginActivity for a result. A third test
 * clears the stored user and feeds the user-detail result back. The last posts a chat event on the
 * bus and checks the conversation table.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.my.favorite.MyFavoriteActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.portal.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The "我" screen shows the signed-in user and its rows lead where they say; logged out it asks to log in. */
@RunWith(RobolectricTestRunner.class)
public class MyMainActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = MyHost.setUp();
	}

	@After
	public void tearDown() {
		AppRun.closeScreens();
	}

	@Test
	public void signedInShowsUserAndRowsLeadWhereTheySay() throws Exception {
		MyHost.signIn(server, 1);
		MyMainActivity my = AppRun.open(MyMainActivity.class, null);
		assertEquals("张三", AppRun.text(my, R.id.content_title_my));
		assertEquals(View.GONE, MyHost.visibility(my, R.id.friendlly_tip_view));
		assertEquals("当前版本是 1.2.9", AppRun.text(my, R.id.content_current_updateApp));

		// The header row opens UserDetailActivity for a result;
		// logoutAnswerShowsTheLoggedOutScreen answers that same request.
		MyHost.click(my, R.id.my_login);
		ShadowActivity.IntentForResult detail = shadowOf(my).getNextStartedActivityForResult();
		assertEquals(UserDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
		assertEquals(3028, detail.requestCode);

		// rows and targets are parallel arrays, and a click on rows[i] must start targets[i].
		// getNextStartedActivity removes each intent as it reads it, so every click is checked on
		// its own.
		int[] rows = { R.id.my_fav, R.id.my_senior_setting, R.id.my_back, R.id.about_us, R.id.app_help_layout, R.id.my_share };
		Class<?>[] targets = { MyFavoriteActivity.class, SeniorSettingActivity.class, UserFeedBackActivity.class,
				AboutUsActivity.class, AppUseHelperActivity.class, ShareAppActivity.class };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(View.VISIBLE, MyHost.visibility(my, rows[i]));
			MyHost.click(my, rows[i]);
			assertEquals(targets[i].getName(), MyHost.nextStartedClass(my));
		}
		// rows that stay hidden
		assertEquals(View.GONE, MyHost.visibility(my, R.id.my_msg));
		assertEquals(View.GONE, MyHost.visibility(my, R.id.my_about_setting));
		assertEquals(View.GONE, MyHost.visibility(my, R.id.my_app_intro));
	}

	@Test
	public void loggedOutAsksToLogIn() throws Exception {
		MyMainActivity my = AppRun.open(MyMainActivity.class, null);
		assertEquals(View.VISIBLE, MyHost.visibility(my, R.id.friendlly_tip_view));

		// Each of these rows must start LoginActivity for a result with the same request code,
		// 3002.
		for (int row : new int[] { R.id.my_login, R.id.my_fav, R.id.my_back }) {
			MyHost.click(my, row);
			ShadowActivity.IntentForResult login = shadowOf(my).getNextStartedActivityForResult();
			assertNotNull(login);
			assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
			assertEquals(3002, login.requestCode);
		}
		// settings and about need no login
		MyHost.click(my, R.id.my_senior_setting);
		// The settings row opens its screen directly even with no user stored.
		assertEquals(SeniorSettingActivity.class.getName(), MyHost.nextStartedClass(my));
	}

	@Test
	public void logoutAnswerShowsTheLoggedOutScreen() throws Exception {
		MyHost.signIn(server, 1);
		MyMainActivity my = AppRun.open(MyMainActivity.class, null);
		MyHost.click(my, R.id.my_login);
		ShadowActivity.IntentForResult detail = shadowOf(my).getNextStartedActivityForResult();
		// what UserDetailActivity leaves after a logout
		SeuMobileUtil.putStringFromSharedPreferences(RuntimeEnvironment.getApplication(), "login_user", "");
		// Delivering RESULT_OK for the detail intent makes the screen re-read the now empty stored
		// user and show the logged-out tip.
		shadowOf(my).receiveResult(detail.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, MyHost.visibility(my, R.id.friendlly_tip_view));
		// Once logged out, the header row leads to LoginActivity instead of the user detail.
		MyHost.click(my, R.id.my_login);
		assertEquals(LoginActivity.class.getName(), shadowOf(my).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aReceivedMessageKeepsTheOtherConversations() throws Exception {
		MyHost.signIn(server, 1);
		Dao<Conversation, Long> convs = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getConversationDao();
		// Conversation 1 exists before the screen opens; the event's conversation 2 must be added
		// beside it without replacing it.
		convs.create(AppRun.conversation(1, "u:1", "u:3", "u:3", "", 0));
		AppRun.open(MyMainActivity.class, null);
		// The event is built with null and its conv field is set by hand before posting.
		ReceiveChatMsgEvent event = new ReceiveChatMsgEvent(null);
		event.conv = AppRun.conversation(2, "u:1", "b:0", "b:0", "", 0);
		BusProvider.getInstance().post(event);

		// A count of two shows that conversation 2 was added while conversation 1 was kept.
		assertEquals(2, convs.countOf());
		// the system conversation of the signed-in user (u:1) counts the new message
		assertEquals(1, convs.queryForId(2L).getUnReadCount());
	}
}
