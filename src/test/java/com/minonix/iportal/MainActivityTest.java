/*
 * Tests MainActivity against a restarted portal server, with a stored signed-in user and one
 * locally stored app-message conversation. setUp resets the database helper, restarts the server
 * and writes the user and the conversation before any screen opens, so the home tab's fetch and
 * the message tab's list both see them. The static From_Type and showType are reset because they
 * outlive each test. The first test walks the footer from home to apps to messages, opens a chat
 * from the list and switches to the app-message filter. The second opens the activity from a
 * new-message notice intent.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.app.AppFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.DialogNewActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.Upgrader;
import com.minonix.stub.portal.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen: its footer switches home, apps and messages; the message tab lists the stored conversations. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// A fresh DB helper keeps conversations from earlier tests out of the list counts below.
		AppRun.resetDbHelper();
		PortalServer.restart();
		Upgrader.init(ctx);
		// The stored user has userId 1, which matches the "u:1" ids used for the conversation and
		// the chat extras below.
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "login_user",
				"{\"userId\":1,\"username\":\"张三\",\"loginName\":\"zhangsan\",\"uxid\":\"1\",\"hasPhoto\":\"0\",\"sex\":\"1\",\"device\":\"d1\"}");
		// a box of app messages kept on the phone; the chats come from the stand-in (李四 and the system box)
		Dao<Conversation, Long> convs = DBHelper.getInstance(ctx).getConversationDao();
		// Written straight through the ORMLite DAO before the activity exists.
		convs.create(AppRun.conversation(2, "u:1", "b:5", "待办事项", "请审批", 1));
		MainActivity.From_Type = 0;
		MainActivity.showType = 0;
	}

	@After
	public void tearDown() throws Exception {
		AppRun.closeScreens();
		AppRun.resetDbHelper();
	}

	@Test
	public void footerSwitchesTabsAndMessagesOpenTheChat() throws Exception {
		MainActivity main = AppRun.open(MainActivity.class, null);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof IndexNoCardFragment);
		// the home tab fetches the conversations; the footer counts their unread messages
		final TextView badge = (TextView) main.findViewById(R.id.msg_footer_count);
		// Waits up to 8000 ms, because the badge is set only after the conversations arrive; "3"
		// is the unread total it must show.
		assertTrue(AppRun.waitFor(() -> badge.getVisibility() == View.VISIBLE && "3".equals(badge.getText().toString()), 8000));

		((RadioButton) main.findViewById(R.id.app_footer)).setChecked(true);
		// The wait's result is ignored; it only gives the tab switch time before the fragment
		// check.
		AppRun.waitFor(() -> true, 200);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof AppFragment);

		// what the home card's chat row does
		MainActivity.From_Type = 3;
		((RadioButton) main.findViewById(R.id.msg_footer)).setChecked(true);
		AppRun.waitFor(() -> true, 200);
		ListView list = (ListView) main.findViewById(R.id.msg_list);
		// With From_Type 3 the list holds only the one chat, not the stored app-message box.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("李四", ((Conversation) list.getAdapter().getItem(0)).getTargetName());

		// getView builds the row so performItemClick has a view to pass; the started intent
		// carries both user ids and the target's name.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(DialogNewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("u:1", chat.getStringExtra("userId"));
		assertEquals("u:2", chat.getStringExtra("targetId"));
		assertEquals("李四", chat.getStringExtra("targetName"));

		// the app messages: the message boxes other than the system box
		((RadioButton) main.findViewById(R.id.msg_type_app)).setChecked(true);
		// Checking the app-message button alone sets From_Type to 2 and refilters the same list
		// down to the stored box.
		assertEquals(2, MainActivity.From_Type);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("待办事项", ((Conversation) list.getAdapter().getItem(0)).getTargetName());
	}

	@Test
	public void newMessageNoticeOpensTheMessageTab() throws Exception {
		Intent notice = new Intent(ctx, MainActivity.class);
		// The extra is put as the string "1", not as an int.
		notice.putExtra("showType", "1");

		MainActivity main = AppRun.open(MainActivity.class, notice);
		AppRun.waitFor(() -> true, 200);

		assertTrue(((RadioButton) main.findViewById(R.id.msg_footer)).isChecked());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MsgFragment);
	}
}
