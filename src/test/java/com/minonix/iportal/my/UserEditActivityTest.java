/*
 * Drives the e-mail and phone edit screens under Robolectric against a PortalServer that holds
 * user 1. Each test types a value, presses the action bar's right button, and then checks the
 * server's users row, the stored login user and whether the screen finished. setUp gives every
 * test a fresh server and a signed-in user. The screens are opened with the old value in their
 * intent extra, so the refused cases can assert that the old value survives.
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

import com.minonix.iportal.AppRun;
import com.minonix.stub.portal.PortalServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A valid e-mail and phone are saved at the stand-in and in the stored user; an invalid one is refused with its message. */
@RunWith(RobolectricTestRunner.class)
public class UserEditActivityTest {
	/**
	 * Replaced in every setUp, so rows and recorded calls never carry over between tests.
	 */
	private PortalServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		server = MyHost.setUp();
		ctx = RuntimeEnvironment.getApplication();
		MyHost.signIn(server, 1);
	}

	/**
	 * Seeds the "email" extra with user 1's current address. validEmailIsSaved first checks that
	 * the field shows it, and invalidEmailIsRefused expects it to still be stored after the
	 * refusal.
	 */
	private UserEmailEditActivity openEmail() {
		Intent intent = new Intent(ctx, UserEmailEditActivity.class);
		intent.putExtra("email", "zhangsan@campus.example");
		return Robolectric.buildActivity(UserEmailEditActivity.class, intent).setup().get();
	}

	private UserPhoneEditActivity openPhone() {
		Intent intent = new Intent(ctx, UserPhoneEditActivity.class);
		intent.putExtra("mobilePhone", "13800000001");
		return Robolectric.buildActivity(UserPhoneEditActivity.class, intent).setup().get();
	}

	@Test
	public void validEmailIsSaved() throws Exception {
		final UserEmailEditActivity screen = openEmail();
		EditText edit = (EditText) screen.findViewById(R.id.email_edit);
		assertEquals("zhangsan@campus.example", edit.getText().toString());
		// The surrounding spaces are typed on purpose: the assertions below expect the saved
		// address to be trimmed.
		edit.setText(" zhang.san@mail.campus.example ");
		AppRun.clickActionBarRight(screen);
		// Saving goes to the server before the screen finishes. The test waits for isFinishing
		// before it reads the result code and the stored values.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		}));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("zhang.san@mail.campus.example", server.find("users", 1).getString("email"));
		assertEquals("zhang.san@mail.campus.example", AppRun.loginUserField("email"));
	}

	@Test
	public void invalidEmailIsRefused() throws Exception {
		UserEmailEditActivity screen = openEmail();
		((EditText) screen.findViewById(R.id.email_edit)).setText("zhangsan@");
		AppRun.clickActionBarRight(screen);
		// The toast is read right after the click, so the screen must reject the input before it
		// makes any request.
		assertEquals("您输入的邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		// Lets pending work run before asserting that the screen stayed open and no update request
		// was recorded.
		AppRun.settle(300);
		assertFalse(screen.isFinishing());
		// The same update path serves both the e-mail and the phone screen, so its absence shows
		// that nothing was saved.
		assertFalse(AppRun.called(server, "/_ids_mobile/updateUser14"));
		assertEquals("zhangsan@campus.example", AppRun.loginUserField("email"));
	}

	@Test
	public void validPhoneIsSaved() throws Exception {
		final UserPhoneEditActivity screen = openPhone();
		((EditText) screen.findViewById(R.id.phone_number_edit)).setText("13912345678");
		AppRun.clickActionBarRight(screen);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		}));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("13912345678", server.find("users", 1).getString("mobilePhone"));
		assertEquals("13912345678", AppRun.loginUserField("mobilePhone"));
	}

	@Test
	public void invalidPhoneIsRefused() throws Exception {
		UserPhoneEditActivity screen = openPhone();
		((EditText) screen.findViewById(R.id.phone_number_edit)).setText("1281234567");
		AppRun.clickActionBarRight(screen);
		assertEquals("您输入的手机号不正确", ShadowToast.getTextOfLatestToast());
		AppRun.settle(300);
		assertFalse(screen.isFinishing());
		assertFalse(AppRun.called(server, "/_ids_mobile/updateUser14"));
		assertEquals("13800000001", server.find("users", 1).getString("mobilePhone"));
	}
}
