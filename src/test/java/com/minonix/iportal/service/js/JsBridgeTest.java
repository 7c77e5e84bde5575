/*
 * Drives the web views' JavaScript bridge the way a page would. exec builds the JSON command,
 * calls the JsInterface registered on the SeuWebView under JS_NAME, and returns its synchronous
 * answer. callback reads an asynchronous answer from the last javascript: URL the view loaded.
 * Each test opens an OpenWindowActivity on a page through Robolectric and then checks either the
 * JSON result ({result, data} or {result, reason}) or the Intents that were started. The last test
 * stores a MicroApp and a Component so that the window's id ties the page to one app's
 * jsPermission list.
 */
package com.minonix.iportal.service.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginHost;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.stub.portal.PortalServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The JS bridge of the app's web views: each service answers a page's exec call (Ajax through
 * the stand-in, Window open/close, News detail, Phone/Message intents, User detail, Location,
 * Photo, Log); a page in an app's window may use only the capabilities its app was granted.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
	private Context ctx;
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = LoginHost.setUp();
	}

	@Test
	public void ajaxGoesThroughTheStandInWithThePagesSession() throws Exception {
		// Signs in before the window exists, so the session is in place when the page's requests
		// run.
		LoginHost.signIn("zhangsan", "123456");
		OpenWindowActivity window = window("http://127.0.0.1/page.html");
		SeuWebView web = web(window);

		// With async false, exec returns the answer itself; the headers, body and charset fields
		// are sent even when empty.
		JSONObject request = new JSONObject().put("url", PortalServer.BASE + "/mobile/initClientConfig.mo").put("method", "GET")
				.put("headers", new JSONObject()).put("async", false).put("body", "").put("charset", "UTF-8");
		// An empty callback name asks for the result as exec's return value.
		JSONObject answer = new JSONObject(exec(web, "Ajax", "send", "", "request", request.toString()));
		assertEquals(1, answer.getInt("result"));
		assertEquals(200, answer.getJSONObject("data").getInt("status"));
		assertTrue(answer.getJSONObject("data").getString("body").contains("loginType"));
		assertTrue(answer.getJSONObject("data").getJSONObject("headers").length() > 0);

		// asynchronous, with the cookies the web view holds: the signed-in user
		request.put("url", PortalServer.BASE + "/_ids_mobile/loginedUser15").put("method", "POST").put("async", true);
		// An asynchronous send returns an empty string at once; the answer arrives later through
		// the named callback.
		assertEquals("", exec(web, "Ajax", "send", "onAnswer", "request", request.toString()));
		JSONObject result = callback(web, "onAnswer");
		assertEquals(1, result.getInt("result"));
		JSONObject body = new JSONObject(result.getJSONObject("data").getString("body"));
		// userId 1 belongs to the signed-in user, which shows the POST carried the web view's
		// session cookies.
		assertEquals(1, body.getJSONObject("data").getLong("userId"));
	}

	@Test
	public void windowOpensAndItsResultGoesBackToTheOpener() throws Exception {
		final OpenWindowActivity opener = window("http://127.0.0.1/opener.html");
		SeuWebView web = web(opener);
		// options travels as a JSON string inside params; its title becomes a string extra and its
		// hideCloseButton true becomes the int extra 1.
		exec(web, "WindowService", "openWindow", "", "url", "http://127.0.0.1/child.html", "callback", "onClosed",
				"options", "{\"title\":\"详情\",\"hideCloseButton\":true}");
		Intent intent = shadowOf(opener).getNextStartedActivity();
		assertEquals(OpenWindowActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://127.0.0.1/child.html", intent.getStringExtra("url"));
		assertEquals("详情", intent.getStringExtra("title"));
		assertEquals(1, intent.getIntExtra("hideCloseButton", 0));

		// Builds the child window from the captured Intent, the way Android would launch it.
		OpenWindowActivity child = Robolectric.buildActivity(OpenWindowActivity.class, intent).setup().get();
		assertEquals("http://127.0.0.1/child.html", shadowOf(web(child)).getLastLoadedUrl());
		// closeWindow finishes the child and hands result=done to the opener's onClosed callback.
		exec(web(child), "WindowService", "closeWindow", "", "result", "done");
		assertTrue(child.isFinishing());
		final SeuWebView openerWeb = web;
		// Delivery to the opener's web view is asynchronous, so the evaluated script is polled.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String js = shadowOf(openerWeb).getLastEvaluatedJavascript();
				return js != null && js.contains("onClosed") && js.contains("result=done;");
			}
		}));
		// an expression the page can run: the outer function is called inside parentheses
		assertTrue(shadowOf(openerWeb).getLastEvaluatedJavascript().startsWith("javascript:\n(function(){"));
		// Closing the child must not finish the opener.
		assertFalse(opener.isFinishing());
	}

	@Test
	public void newsUserPhoneAndMessageServicesOpenTheirScreens() throws Exception {
		OpenWindowActivity window = window("http://127.0.0.1/widget.html");
		SeuWebView web = web(window);
		ShadowActivity shadow = shadowOf(window);

		// All params are strings, but the screen receives longs: "31" becomes articleId 31L and
		// "3" becomes siteId 3L.
		exec(web, "NewsService", "showNewsDetail", "", "siteId", "3", "siteName", "新闻网", "articleId", "31",
				"articleTitle", "开学典礼", "url", "http://127.0.0.1/news/article.htm?id=31");
		Intent news = shadow.getNextStartedActivity();
		assertEquals(ArticleDetailNoExtraActivity.class.getName(), news.getComponent().getClassName());
		assertEquals(31L, news.getLongExtra("articleId", 0));
		assertEquals(3L, news.getLongExtra("siteId", 0));
		assertEquals("开学典礼", news.getStringExtra("articleTitle"));

		exec(web, "UserService", "showUserDetail", "", "userId", "2", "userName", "李四");
		Intent user = shadow.getNextStartedActivity();
		assertEquals(ContactSomeOneDetailActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(2L, user.getLongExtra("user", 0));

		// The call opens the dialer with ACTION_DIAL and a tel: URI; it never places the call
		// directly.
		exec(web, "PhoneService", "call", "", "phoneNumber", "02583790001");
		Intent dial = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02583790001", dial.getDataString());

		exec(web, "MessageService", "sendMsg", "", "phoneNumber", "13800000002", "msg", "下午开会");
		Intent sms = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000002", sms.getDataString());
		assertEquals("下午开会", sms.getStringExtra("sms_body"));
	}

	@Test
	public void locationPhotoAndLogAnswerThePage() throws Exception {
		// Grants the permission, enables GPS and simulates a fix before the window opens, so
		// currentPosition has a location to report.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.06);
		here.setLongitude(118.79);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);

		OpenWindowActivity window = window("http://127.0.0.1/widget.html");
		SeuWebView web = web(window);
		exec(web, "LocationService", "currentPosition", "onPosition");
		JSONObject position = callback(web, "onPosition");
		assertEquals(1, position.getInt("result"));
		assertEquals(32.06, position.getJSONObject("data").getDouble("latitude"), 0.0001);

		exec(web, "PhotoService", "takePhoto", "onPhoto");
		Intent take = shadowOf(window).getNextStartedActivity();
		assertEquals(TakePhotoEmptyActivity.class.getName(), take.getComponent().getClassName());
		// takePhoto opens TakePhotoEmptyActivity, which starts the camera for a result; the test
		// answers with an 8x8 bitmap as the "data" extra.
		TakePhotoEmptyActivity camera = Robolectric.buildActivity(TakePhotoEmptyActivity.class, take).setup().get();
		ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, photo);
		assertTrue(camera.isFinishing());
		JSONObject picture = callback(web, "onPhoto");
		assertEquals(1, picture.getInt("result"));
		// The captured bitmap comes back to the page as a file whose realUrl ends in .jpg.
		assertTrue(picture.getJSONObject("data").getString("realUrl").endsWith(".jpg"));

		assertEquals(1, new JSONObject(exec(web, "LogService", "error", "", "tag", "page", "msg", "页面出错")).getInt("result"));
		// An action LogService does not know, here "shout", answers with result 0.
		assertEquals(0, new JSONObject(exec(web, "LogService", "shout", "", "msg", "x")).getInt("result"));
	}

	@Test
	public void anAppsWindowUsesOnlyWhatItsAppWasGranted() throws Exception {
		MicroApp app = new MicroApp();
		app.setId(501);
		// The component below has appId 500, which matches orginAppId rather than id 501, so the
		// permission lookup links a component to its app through the original app id.
		app.setOrginAppId(500);
		app.setName("校园地图");
		app.setJsPermission("accessLocation");
		DBHelper.getInstance(ctx).getMicroAppDao().create(app);
		Component widget = new Component();
		widget.setId(77);
		widget.setAppId(500);
		widget.setName("校园地图");
		DBHelper.getInstance(ctx).getComponentDao().create(widget);

		OpenWindowActivity window = window("http://127.0.0.1/map-widget.html");
		SeuWebView web = web(window);
		// The current window id built from JSAddress("w", "77") ties this page to component 77 and
		// therefore to the app's jsPermission list.
		web.setCurWindowId(new JSAddress("w", "77").toString());

		// callPhone is not in the app's jsPermission, so the call is refused with result 0 and a
		// reason, and no dial Intent is started.
		exec(web, "PhoneService", "call", "onCall", "phoneNumber", "02583790001");
		JSONObject refused = callback(web, "onCall");
		assertEquals(0, refused.getInt("result"));
		assertEquals("该应用没有拨打电话的权限（callPhone）", refused.getString("reason"));
		assertNull(shadowOf(window).getNextStartedActivity());

		// accessLocation was granted, so the same page can still get its position.
		exec(web, "LocationService", "currentPosition", "onPosition");
		assertEquals(1, callback(web, "onPosition").getInt("result"));
	}

	private OpenWindowActivity window(String url) {
		Intent intent = new Intent(ctx, OpenWindowActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", "页面");
		return Robolectric.buildActivity(OpenWindowActivity.class, intent).setup().get();
	}

	private static SeuWebView web(Activity window) {
		return (SeuWebView) window.findViewById(R.id.app_html_webview);
	}

	/** What a page's script calls: window.iportal.exec(...) with string parameters. */
	private static String exec(SeuWebView web, String service, String action, String callback, String... params) throws Exception {
		JSONObject p = new JSONObject();
		// params are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException when it
		// reads params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		JSONObject cmd = new JSONObject().put("service", service).put("action", action).put("callback", callback).put("params", p);
		// Calls the object registered on the web view directly, on the test thread, as the page's
		// exec would.
		return ((JsInterface) shadowOf(web).getJavascriptInterface(SeuWebView.JS_NAME)).exec(cmd.toString());
	}

	/** The result the page's callback function got: the web view's last javascript:fn(result). */
	private static JSONObject callback(final SeuWebView web, final String function) throws Exception {
		final String prefix = "javascript:" + function + "(";
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String url = shadowOf(web).getLastLoadedUrl();
				return url != null && url.startsWith(prefix);
			}
		}));
		String url = shadowOf(web).getLastLoadedUrl();
		// Drops the prefix and the last two characters that close the call, leaving the JSON
		// argument; for example onPosition({...}); yields {...}.
		return new JSONObject(url.substring(prefix.length(), url.length() - 2));
	}
}
