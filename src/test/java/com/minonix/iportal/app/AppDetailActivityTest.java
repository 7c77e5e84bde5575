/*
 * Opens AppDetailActivity for store ids against the PortalServer stub and drives the operate
 * button from 安装 to 打开 through install(). It then checks what installing left on disk, in the
 * MicroApp, Component and CacheApp tables and on the server, and which screen opening starts. The
 * store id and the app id differ: store row 12 installs into app directory 11, and its component
 * 1101 and its comments carry appId 11. A native app installs only when its package is present in
 * Robolectric's package manager.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.news.NewsSiteSelectActivity;
import com.minonix.iportal.util.SettingManager;
import com.minonix.stub.portal.PortalServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Details and comments, installing a local HTML app, opening a local HTML, a built-in and a
 * native app from their details.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {
	private PortalServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		server = AppsHost.setUp();
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		AppRun.resetDbHelper();
	}

	private AppDetailActivity open(long id, String name) {
		Intent intent = new Intent(ctx, AppDetailActivity.class);
		intent.putExtra(AppDetailActivity.AppId, id);
		intent.putExtra(AppDetailActivity.AppName, name);
		return Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
	}

	/** Presses install and waits until the button says the app can be opened. */
	private void install(AppDetailActivity detail) throws Exception {
		// install() is shared by every install test, and each test opens its own screen.
		final TextView operate = (TextView) detail.findViewById(R.id.app_detail_operate);
		// Both the text and the visibility are awaited before clicking, because the details arrive
		// asynchronously.
		assertTrue(AppsHost.waitFor(() -> "安装".equals(operate.getText().toString())
				&& operate.getVisibility() == android.view.View.VISIBLE));
		operate.performClick();
		// The button switches to 打开 once the install has finished, so the file and table checks
		// that follow see its results.
		assertTrue(AppsHost.waitFor(() -> "打开".equals(operate.getText().toString())));
	}

	@Test
	public void showsTheAppAndStoresANewComment() throws Exception {
		AppsHost.signIn(server);
		AppDetailActivity detail = open(12, "校园指南");
		final LinearLayout comments = (LinearLayout) detail.findViewById(R.id.app_detail_comments);
		final TextView info = (TextView) detail.findViewById(R.id.app_detail_info);

		// One comment row and info text starting with 版本1.1 together show that both the details
		// and the comments have arrived.
		assertTrue(AppsHost.waitFor(() -> comments.getChildCount() == 1 && info.getText().toString().startsWith("版本1.1")));
		assertEquals("新生报到很有用", ((TextView) comments.getChildAt(0).findViewById(R.id.app_comment_content)).getText().toString());
		// The overall rating starts at 4, from the single existing comment.
		assertEquals(4f, ((RatingBar) detail.findViewById(R.id.app_detail_rating)).getRating(), 0.01);

		((RatingBar) detail.findViewById(R.id.app_detail_my_rating)).setRating(2);
		((EditText) detail.findViewById(R.id.app_detail_comment_edit)).setText("地图不够详细");
		detail.findViewById(R.id.app_detail_comment_send).performClick();

		assertTrue(AppsHost.waitFor(() -> comments.getChildCount() == 2));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// the newest comment comes first, and the rating is now the average of 4 and 2
		assertEquals("地图不够详细", ((TextView) comments.getChildAt(0).findViewById(R.id.app_comment_content)).getText().toString());
		// (4 + 2) / 2 = 3. The rating is awaited on its own because it refreshes separately from
		// the comment list.
		assertTrue(AppsHost.waitFor(() -> ((RatingBar) detail.findViewById(R.id.app_detail_rating)).getRating() == 3f));
		JSONArray stored = server.section("appComments");
		JSONObject last = stored.getJSONObject(stored.length() - 1);
		// The stored comment carries app id 11, not the store id 12 the screen was opened with.
		assertEquals(11, last.getLong("appId"));
		assertEquals(AppsHost.USER_ID, last.getLong("userId"));
		assertEquals(2, last.getInt("rank"));
	}

	@Test
	public void commentNeedsSignIn() throws Exception {
		AppDetailActivity detail = open(12, "校园指南");
		((RatingBar) detail.findViewById(R.id.app_detail_my_rating)).setRating(5);
		((EditText) detail.findViewById(R.id.app_detail_comment_edit)).setText("好");
		detail.findViewById(R.id.app_detail_comment_send).performClick();

		// Without a signed-in user, send starts LoginActivity instead of posting.
		Intent login = shadowOf(detail).getNextStartedActivity();
		assertNotNull(login);
		assertTrue(login.getComponent().getClassName().endsWith("LoginActivity"));
		// The comments table still holds the two rows the stub starts with, so nothing was posted.
		assertEquals(2, server.section("appComments").length());
	}

	@Test
	public void installsALocalHtmlApp() throws Exception {
		AppDetailActivity detail = open(12, "校园指南");
		install(detail);

		// The files go under app directory 11, even though the details were opened with store id
		// 12.
		File www = new File(SettingManager.getSettingsManager(ctx).getAppDirectory(11), "www/index.html");
		assertTrue(www.exists());
		assertTrue(new String(Files.readAllBytes(www.toPath()), "UTF-8").contains("版本 1.1"));
		assertTrue(new File(SettingManager.getSettingsManager(ctx).getAppDirectory(11), "res/icon/icon.png").exists());

		// The MicroApp row is keyed by store id 12. State 1 and isDownload mark it installed, and
		// its main URL is a file: URL into the app's www directory.
		MicroApp installed = DBHelper.getInstance(ctx).getMicroAppDao().queryForId(12L);
		assertEquals(1, installed.getState());
		assertTrue(installed.isDownload());
		assertTrue(installed.getMainUrl().startsWith("file:"));
		assertTrue(installed.getMainUrl().endsWith("/apps/11/www/index.html"));
		// its home widget, and the store's row marked installed
		Component widget = DBHelper.getInstance(ctx).getComponentDao().queryForId(1101L);
		assertEquals(11, widget.getAppId());
		assertTrue(widget.getMainUrl().endsWith("/apps/11/www/widget.html"));
		assertEquals(1, DBHelper.getInstance(ctx).getCacheAppDao().queryForId(12L).getState());
		// The server records exactly one install for store id 12.
		assertEquals(1, AppsHost.count(server, "appInstalls", "appId", 12));
		assertTrue(server.calls.contains("/mobile/getAppComponent15.mo"));
	}

	@Test
	public void opensALocalHtmlAppOnItsWwwPage() throws Exception {
		AppDetailActivity detail = open(12, "校园指南");
		install(detail);
		// Takes any activity start left over from the install, so the next started intent checked
		// is the one from the open click.
		shadowOf(detail).getNextStartedActivity();

		detail.findViewById(R.id.app_detail_operate).performClick();
		Intent html = AppRun.nextStarted(detail);
		assertEquals(HtmlAppActivity.class.getName(), html.getComponent().getClassName());
		String url = html.getStringExtra("appUrl");
		assertTrue(url, url.startsWith("file:"));
		// The "?" shows the local page is opened with a query string appended.
		assertTrue(url, url.contains("/apps/11/www/index.html?"));
		assertEquals("校园指南", html.getStringExtra("title"));
		assertEquals("12", html.getStringExtra("APP_ID"));
		assertTrue(server.calls.contains("/mobile/openApp18.mo"));

		HtmlAppActivity app = Robolectric.buildActivity(HtmlAppActivity.class, html).setup().get();
		// HtmlAppActivity accepts the file: URL intent and stays open.
		assertFalse(app.isFinishing());
	}

	@Test
	public void opensABuiltInAppsScreen() throws Exception {
		AppDetailActivity detail = open(3, "新闻");
		install(detail);
		// For a built-in app the stored main URL is an activity class name, and opening the app
		// starts that class.
		assertEquals(NewsSiteSelectActivity.class.getName(),
				DBHelper.getInstance(ctx).getMicroAppDao().queryForId(3L).getMainUrl());

		detail.findViewById(R.id.app_detail_operate).performClick();
		Intent news = AppRun.nextStarted(detail);
		assertEquals(NewsSiteSelectActivity.class.getName(), news.getComponent().getClassName());
	}

	@Test
	public void opensANativeAppsActivity() throws Exception {
		// the card app's own client is on the phone: the portal only registers it
		PackageInfo card = new PackageInfo();
		card.packageName = "cn.edu.selnotro.card";
		card.applicationInfo = new ApplicationInfo();
		card.applicationInfo.packageName = card.packageName;
		// Registers the card package with Robolectric's package manager, so the install's lookup
		// of the native package succeeds.
		shadowOf(ctx.getPackageManager()).installPackage(card);

		AppDetailActivity detail = open(22, "一卡通");
		install(detail);
		assertEquals(1, AppsHost.count(server, "appInstalls", "appId", 22));

		detail.findViewById(R.id.app_detail_operate).performClick();
		Intent started = AppRun.nextStarted(detail);
		assertEquals("cn.edu.selnotro.card", started.getComponent().getPackageName());
		// Opening starts the named CardActivity inside the card package, not the portal's own HTML
		// screen.
		assertEquals("cn.edu.selnotro.card.CardActivity", started.getComponent().getClassName());
	}

	@Test
	public void nativeAppNotOnThePhoneIsNotInstalled() throws Exception {
		AppDetailActivity detail = open(22, "一卡通");
		final TextView operate = (TextView) detail.findViewById(R.id.app_detail_operate);
		assertTrue(AppsHost.waitFor(() -> operate.getVisibility() == android.view.View.VISIBLE));
		operate.performClick();
		// Without the package, install stops with the not-found toast, the button stays 安装 and no
		// install reaches the server.
		assertTrue(AppsHost.waitFor(() -> "应用未找到！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("安装", operate.getText().toString());
		assertEquals(0, AppsHost.count(server, "appInstalls", "appId", 22));
	}

	@Test
	public void unknownAppShowsTheReason() throws Exception {
		open(999, "无此应用");
		// Id 999 is not in the stub's catalogue, and the server's reason is shown as a toast.
		assertTrue(AppsHost.waitFor(() -> "应用不存在".equals(ShadowToast.getTextOfLatestToast())));
	}
}
