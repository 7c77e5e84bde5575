/*
 * Tests UserDetailActivity for signed-in user 1. The header and the three-row contact list come
 * from the stored login user. Tapping an editable row starts the phone, default-phone or e-mail
 * editor for a result, and results read back from the stored user update the rows. The logout
 * tests confirm or cancel the dialog, then check the result code, the cleared stored user,
 * MainActivity.isLogin and the cookie store, including when the server's unbind call fails.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.app.contact.ContactDefaultTelEditActivity;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.portal.PortalServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The user detail shows the signed-in user, opens the phone and e-mail editors, and logs out with RESULT_OK. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailActivityTest {
	private PortalServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		server = MyHost.setUp();
		ctx = RuntimeEnvironment.getApplication();
		MyHost.signIn(server, 1);
	}

	private ContactSomeOneItem row(ListView list, int position) {
		// Rows are read as ContactSomeOneItem models from the adapter rather than as views, so
		// their content and edit flag are checked directly.
		return (ContactSomeOneItem) list.getAdapter().getItem(position);
	}

	@Test
	public void showsTheProfileAndOpensTheEditors() throws Exception {
		UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
		assertEquals("张三", AppRun.text(detail, R.id.user_detail_name));
		assertEquals("登录名：zhangsan", AppRun.text(detail, R.id.user_detail_login_name));
		ListView list = (ListView) detail.findViewById(R.id.user_detail_list);
		// Row 0 is the mobile phone, row 1 the default phone and row 2 the e-mail; the other tests
		// rely on these positions.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("13800000001", row(list, 0).getContent());
		assertTrue(row(list, 0).isCanEdit());
		assertEquals("zhangsan@campus.example", row(list, 2).getContent());

		AppRun.clickRow(list, 0);
		ShadowActivity.IntentForResult phone = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(UserPhoneEditActivity.class.getName(), phone.intent.getComponent().getClassName());
		assertEquals("13800000001", phone.intent.getStringExtra("mobilePhone"));
		// Each editor has its own request code, 3001 for the phone and 3010 for the e-mail,
		// checked together with its class and extra.
		assertEquals(3001, phone.requestCode);

		AppRun.clickRow(list, 2);
		ShadowActivity.IntentForResult email = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(UserEmailEditActivity.class.getName(), email.intent.getComponent().getClassName());
		assertEquals("zhangsan@campus.example", email.intent.getStringExtra("email"));
		assertEquals(3010, email.requestCode);

		// the editor saved a new number into the stored user
		org.json.JSONObject login = new org.json.JSONObject(SeuMobileUtil.getStringFromSharedPreferences(ctx, "login_user"));
		// The phone editor's save is simulated by writing into the stored login user;
		// receiveResult then makes the screen rebuild row 0 from it.
		login.put("mobilePhone", "13912345678");
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "login_user", login.toString());
		shadowOf(detail).receiveResult(phone.intent, Activity.RESULT_OK, null);
		assertEquals("13912345678", row(list, 0).getContent());
	}

	@Test
	public void aRecycledCallRowDoesNotCallFromAnEditableRow() throws Exception {
		UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
		ListView list = (ListView) detail.findViewById(R.id.user_detail_list);
		row(list, 1).setCanEdit(false); // a number the user may not edit: a tap calls it
		// A view built for the non-editable row 1 is reused as convertView for the editable row 0,
		// so the adapter must replace the click behaviour it gave row 1.
		View recycled = list.getAdapter().getView(1, null, list);
		View editable = list.getAdapter().getView(0, recycled, list);
		// performClick returns false when no click listener is attached, so the reused view must
		// have lost row 1's call action, and nothing is started.
		assertFalse(editable.performClick());
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	/** The default-phone row opens its editor; the number saved at the stand-in shows on the row and in the stored user. */
	@Test
	public void editsTheDefaultPhone() throws Exception {
		UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
		ListView list = (ListView) detail.findViewById(R.id.user_detail_list);
		assertEquals("025-83790001", row(list, 1).getContent());
		assertTrue(row(list, 1).isCanEdit());

		AppRun.clickRow(list, 1);
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(ContactDefaultTelEditActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(3025, started.requestCode);
		final ContactDefaultTelEditActivity edit = Robolectric.buildActivity(ContactDefaultTelEditActivity.class, started.intent).setup().get();
		EditText tel = (EditText) edit.findViewById(R.id.editText_default_tel);
		assertEquals("025-83790001", tel.getText().toString());
		// The spaces around the number show that the editor trims it before sending it to the
		// server.
		tel.setText(" 025-66668888 ");
		AppRun.clickActionBarRight(edit);
		// The editor finishes only after its save, so polling isFinishing waits for the server's
		// answer.
		assertTrue(AppRun.waitFor(() -> edit.isFinishing()));
		assertEquals("025-66668888", server.find("users", 1).getString("telephone"));

		// The editor's own result code and intent are passed back unchanged, and from them the
		// detail screen updates row 1 and the stored user.
		shadowOf(detail).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("025-66668888", row(list, 1).getContent());
		assertEquals("025-66668888", AppRun.loginUserField("telephone"));
	}

	@Test
	public void logsOutWithResultOk() throws Exception {
		final UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
		MyHost.click(detail, R.id.user_detail_logout);
		assertTrue(AppRun.confirmLatestDialog(AlertDialog.BUTTON_POSITIVE));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		}));
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals("", SeuMobileUtil.getStringFromSharedPreferences(ctx, "login_user"));
		// A confirmed logout finishes with RESULT_OK, empties the stored user and clears the
		// static login flag.
		assertEquals(false, MainActivity.isLogin);
	}

	@Test
	public void aFailedUnbindStillDropsTheSession() throws Exception {
		// Every unbind request throws on the server, yet the logout must still finish and leave
		// the cookie store empty.
		server.on("/im/unBindDevice.do", req -> { throw new IllegalStateException("down"); });
		final UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
		MyHost.click(detail, R.id.user_detail_logout);
		assertTrue(AppRun.confirmLatestDialog(AlertDialog.BUTTON_POSITIVE));
		assertTrue(AppRun.waitFor(() -> detail.isFinishing()));
		assertTrue(SeuHttpClient.getClient().cookieStore().getCookies().isEmpty());
	}

	@Test
	public void cancelledLogoutKeepsTheUser() throws Exception {
		UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
		MyHost.click(detail, R.id.user_detail_logout);
		// The negative button cancels; the settle gives any logout work time to run before the
		// test checks that the user is still stored.
		assertTrue(AppRun.confirmLatestDialog(AlertDialog.BUTTON_NEGATIVE));
		AppRun.settle(300);
		assertEquals("1", AppRun.loginUserField("userId"));
		assertTrue(!detail.isFinishing());
	}
}
