/*
 * Exercises LoginActivity and EditLoginInfoActivity against the PortalServer that LoginHost.setUp
 * prepares for each test. Most tests type an account and password, click the login button and then
 * poll AppRun.waitFor for a toast, a finishing screen or a started activity, because the login
 * answer arrives after the click. Success is checked on both sides: on the device, the stored user
 * fields and MainActivity.isLogin; on the server, its sessions and its userDevices and userMobiles
 * rows. The first-login test follows the whole chain: the login answer opens the info page, the
 * page closes through its JS bridge, and its result goes back into LoginActivity, which logs in
 * again. The sign-on test calls onActivityResult by reflection with the SDK's request code.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.stub.portal.PortalServer;
import com.telratra.sso.sdk.SSO;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Password login: the right password signs in and stores the user, a wrong one shows the 20001
 * message, an empty field is refused before any request; the other refusals of the login endpoint.
 * The login-info page of a first login: its "success" logs in again, "reLogin" clears the password.
 * The YiBan sign-on's user data and token log in as "yiban".
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private Context ctx;
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = LoginHost.setUp();
	}

	@Test
	public void rightPasswordSignsInAndStoresTheUser() throws Exception {
		LoginActivity screen = LoginHost.signIn("zhangsan", "123456");

		// RESULT_OK is what the login screen returns to the activity that started it.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("1", AppRun.loginUserField("userId"));
		assertEquals("张三", AppRun.loginUserField("username"));
		assertEquals("d1", SeuMobileUtil.getStringFromSharedPreferences(ctx, SeuMobileUtil.USER_DEVICE_KEY));
		assertTrue(MainActivity.isLogin);
		// the client holds the session the stand-in gave user 1; the phone is bound to the account
		assertEquals(Long.valueOf(1), server.sessions.get(LoginHost.session()));
		// The device row is keyed by the md5 of the serial and tied to user 1.
		assertNotNull(AppRun.findRow(server, "userDevices", "serialNo", LoginHost.md5(LoginHost.SERIAL), "userId", 1));
		// then the warning settings and the push binding, both behind the login gate
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return "1".equals(SeuMobileUtil.getStringFromSharedPreferences(ctx, "msgVoiceConfig_1"))
						&& AppRun.findRow(server, "userMobiles", "mobileId", LoginHost.md5(LoginHost.SERIAL), "userId", 1) != null;
			}
		}));
	}

	@Test
	public void storedUserMissingAFieldIsNotKept() throws Exception {
		// The in-memory user is cleared so getCurrentUser has to parse the stored JSON again.
		AppRun.clearCachedUser();
		SeuMobileUtil.putStringFromSharedPreferences(ctx, "login_user",
				"{\"userId\":1,\"username\":\"张三\",\"loginName\":\"zhangsan\",\"uxid\":\"1\",\"hasPhoto\":\"0\",\"device\":\"d1\"}");
		// The JSON lacks a field, so no user comes back; the second call shows that no partial
		// user was kept from the first.
		assertNull(SeuMobileUtil.getCurrentUser());
		assertNull(SeuMobileUtil.getCurrentUser());
	}

	@Test
	public void wrongPasswordShowsTheMessageOf20001() throws Exception {
		final LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		LoginHost.type(screen, "zhangsan", "654321");
		screen.findViewById(R.id.btn_login).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "用户名或密码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		// A wrong password leaves the screen open, with no user stored and no session cookie.
		assertFalse(screen.isFinishing());
		assertNull(AppRun.loginUserField("userId"));
		assertNull(LoginHost.session());
	}

	@Test
	public void emptyFieldIsRefusedBeforeAnyRequest() throws Exception {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A password of only spaces is refused like an empty one, and the toast appears at once,
		// with no wait.
		LoginHost.type(screen, "zhangsan", "   ");
		screen.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入正确的用户名或密码", ShadowToast.getTextOfLatestToast());
		LoginHost.type(screen, "", "123456");
		screen.findViewById(R.id.btn_login).performClick();
		// The pause gives any request time to reach the server, so it would show up in the
		// server's calls if one had been sent.
		AppRun.settle(500);
		assertFalse(AppRun.called(server, "/_ids_mobile/login16"));
	}

	@Test
	public void disabledAndFormerAccountsAreRefusedWithTheirMessages() throws Exception {
		final LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// User row 2 is marked disabled; the same typed account is then tried again with the user
		// marked as left instead.
		server.find("users", 2).put("disabled", "1");
		LoginHost.type(screen, "lisi", "654321");
		screen.findViewById(R.id.btn_login).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "此账号已禁用".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		server.find("users", 2).put("disabled", "0").put("left", "1");
		// The fields are still filled, so the same account is sent again.
		screen.findViewById(R.id.btn_login).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "该学号/工号已不是在校师生了".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		assertNull(AppRun.loginUserField("userId"));
	}

	@Test
	public void loginInfoPageSuccessLogsInAgain() throws Exception {
		final LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		LoginHost.type(screen, "zhaoliu", "222222");
		screen.findViewById(R.id.btn_login).performClick();
		// A one-element array carries the intent out of the anonymous Callable, which can only
		// capture effectively final locals.
		final Intent[] started = new Intent[1];
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each call takes an entry off Robolectric's queue of results, so polling keeps
				// reading until the start with code 5002 shows up.
				org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
				started[0] = next == null ? null : next.intent;
				return next != null && next.requestCode == 5002;
			}
		}));
		assertEquals(EditLoginInfoActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals(PortalServer.BASE + "/_ids_mobile/editLoginInfo?account=zhaoliu", started[0].getStringExtra("editUrl"));

		// the page: its form saves the information, then it closes through the JS bridge
		EditLoginInfoActivity page = Robolectric.buildActivity(EditLoginInfoActivity.class, started[0]).setup().get();
		SeuWebView web = (SeuWebView) page.findViewById(R.id.app_html_webview);
		assertEquals(started[0].getStringExtra("editUrl"), shadowOf(web).getLastLoadedUrl());
		// The form is posted to the server directly, since Robolectric's WebView runs no page
		// script.
		HttpURLConnection save = AppRun.post("/_ids_mobile/saveLoginInfo", "account", "zhaoliu", "password", "222222",
				"mobilePhone", "13900000004", "newPassword", "");
		String result = new JSONObject(AppRun.body(save)).getString("data");
		assertEquals("success", result);
		((JsInterface) shadowOf(web).getJavascriptInterface(SeuWebView.JS_NAME)).exec(closeWindow(result));
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("success", shadowOf(page).getResultIntent().getStringExtra("webViewResult"));

		// The page's result is handed back to the login screen the way the system would.
		shadowOf(screen).receiveResult(started[0], Activity.RESULT_OK, shadowOf(page).getResultIntent());
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		}));
		// The repeated login signs in as user 4.
		assertEquals("4", AppRun.loginUserField("userId"));
	}

	@Test
	public void loginInfoPageReLoginClearsThePassword() throws Exception {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		LoginHost.type(screen, "zhaoliu", "222222");
		// The page is started by hand without a login; a "reLogin" result must empty the password
		// field and show the toast, with no new login request.
		Intent page = new Intent(screen, EditLoginInfoActivity.class);
		screen.startActivityForResult(page, 5002);
		shadowOf(screen).receiveResult(page, Activity.RESULT_OK, new Intent().putExtra("webViewResult", "reLogin"));
		assertEquals("", ((EditText) screen.findViewById(R.id.password_login)).getText().toString());
		assertEquals("用户信息变更，请重新登录。", ShadowToast.getTextOfLatestToast());
		assertFalse(AppRun.called(server, "/_ids_mobile/login16"));
	}

	@Test
	public void yiBanSignOnLogsInWithItsToken() throws Exception {
		final LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent data = new Intent();
		data.putExtra("userId", 80231);
		data.putExtra("userName", "张三");
		data.putExtra("nickName", "zs");
		data.putExtra("accessToken", "yb-3f9c2e7a51d84b06");
		data.putExtra("accessYear", 2030);
		// onActivityResult is protected, so it is called by reflection; SSO.REQCODE_SSO_LOGIN
		// selects the sign-on branch.
		ReflectionHelpers.callInstanceMethod(screen, "onActivityResult", ClassParameter.from(int.class, SSO.REQCODE_SSO_LOGIN),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		}));
		// The sign-on data logs in as user 1 on the server.
		assertEquals("1", AppRun.loginUserField("userId"));
		// The token and user name are stored in the default SharedPreferences under access_token
		// and user_name.
		assertEquals("yb-3f9c2e7a51d84b06", PreferenceManager.getDefaultSharedPreferences(ctx).getString("access_token", null));
		assertEquals("张三", PreferenceManager.getDefaultSharedPreferences(ctx).getString("user_name", null));
	}

	/**
	 * Builds a WindowService closeWindow command with the result under params and an empty
	 * callback.
	 */
	static String closeWindow(String result) throws Exception {
		JSONObject cmd = new JSONObject();
		cmd.put("service", "WindowService");
		cmd.put("action", "closeWindow");
		cmd.put("callback", "");
		cmd.put("params", new JSONObject().put("result", result));
		return cmd.toString();
	}
}
