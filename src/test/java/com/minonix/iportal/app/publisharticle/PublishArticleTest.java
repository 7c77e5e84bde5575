/*
 * Robolectric tests of article publishing, run against a PortalServer that NewsHost sets up with
 * user 1 signed in. Screens are built one by one with Robolectric.buildActivity and linked by
 * replaying what the previous screen started: getNextStartedActivityForResult yields the intent
 * and request code, the next screen is built from that intent, and receiveResult hands its result
 * code and intent back. openFolder and chooseSave wrap the two paths most tests share, entering
 * folders of site 1 and answering the save menu, while pictureFile writes a real JPEG for the
 * picker steps. Assertions read the server's stored rows, the local FolderArticle table and the
 * latest toast.
 */
package com.minonix.iportal.app.publisharticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;
import com.minonix.iportal.news.NewsHost;
import com.minonix.iportal.service.js.Callback;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.service.js.Result;
import com.minonix.iportal.util.SettingManager;
import com.minonix.stub.portal.PortalServer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A new article with a photo is published to the stand-in and shows in its folder, editing an
 * article saves its new title, an empty title is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishArticleTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		// Signing in as user 1 gives the tests the sites and folders the server holds for that
		// user, two sites in the first test.
		server = NewsHost.setUp();
		NewsHost.signIn(server, 1);
	}

	/** A picture file as the picker hands it over. */
	private static String pictureFile() throws Exception {
		// Written to the app's cache directory and reused under the same name on each call, so a
		// second call overwrites the first file.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test-picture.jpg");
		// A small 40 by 30 bitmap is enough to give the picture steps a decodable image.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The absolute path is what the tests pass as both thumbUrl and realUrl, and what the
		// picker must hand back unchanged.
		return file.getAbsolutePath();
	}

	/** Picks one choice of the save menu the create screen opened and hands its answer back. */
	private static void chooseSave(PublishArticleCreateActivity create, int choice) {
		// The create screen must already have opened the save menu, so a caller first clicks the
		// action bar's right button; this takes that start off the queue.
		ShadowActivity.IntentForResult menuStart = shadowOf(create).getNextStartedActivityForResult();
		assertEquals(SaveArticleMenuWindow.class.getName(), menuStart.intent.getComponent().getClassName());
		assertEquals(SettingManager.SaveArticleActivity_ForResult, menuStart.requestCode);
		// Building the menu from the very intent the create screen sent keeps any extras it passed
		// in.
		SaveArticleMenuWindow menu = Robolectric.buildActivity(SaveArticleMenuWindow.class, menuStart.intent).setup().get();
		menu.findViewById(choice).performClick();
		// Any of the choices used here closes the menu, so its result code and intent are final
		// before being handed back.
		assertTrue(menu.isFinishing());
		// Delivering the result to the create screen is what runs the chosen save; without it
		// nothing reaches the server.
		shadowOf(create).receiveResult(menuStart.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
	}

	/** The publishing screen of site 1, after entering the folders with the given rows one after the other. */
	private static PublishArticleActivity openFolder(int... rows) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishArticleActivity.class);
		intent.putExtra(PublishArticleActivity.SITEID, 1L);
		intent.putExtra("siteName", "学校新闻网");
		// The extras name site 1, so the list starts with that site's top folders.
		PublishArticleActivity publish = Robolectric.buildActivity(PublishArticleActivity.class, intent).setup().get();
		final ListView list = (ListView) publish.findViewById(R.id.publish_article_list);
		for (int row : rows) {
			// The folder list loads after the screen is set up, so each step waits for rows before
			// taking one.
			assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() > 0));
			// The folder object is kept to tell when the list has moved on to the next level.
			final Object folder = list.getAdapter().getItem(row);
			AppRun.clickRow(list, row);
			// The step is done when the list is empty or its first row is no longer that folder
			// object; for example openFolder(0, 0) enters row 0, waits for the change, then enters
			// row 0 of the new list.
			assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 0 || list.getAdapter().getItem(0) != folder));
		}
		return publish;
	}

	@Test
	public void aNewArticleWithAPhotoIsPublishedAndShowsInItsFolder() throws Exception {
		// the publishing app: the user's sites, then the site's folders
		ArticleSiteSelectActivity sites = Robolectric.buildActivity(ArticleSiteSelectActivity.class).setup().get();
		final ListView siteList = (ListView) sites.findViewById(R.id.article_site_list);
		// Two sites for user 1; row 0 is site 1, the site every later step works on.
		assertTrue(AppRun.waitFor(() -> siteList.getAdapter().getCount() == 2));
		AppRun.clickRow(siteList, 0);
		Intent folders = NewsHost.nextStarted(sites);
		assertEquals(PublishArticleActivity.class.getName(), folders.getComponent().getClassName());
		assertEquals(1L, folders.getLongExtra(PublishArticleActivity.SITEID, 0));

		PublishArticleActivity publish = openFolder(0);
		final ListView list = (ListView) publish.findViewById(R.id.publish_article_list);
		// The first folder already holds one article, so after publishing the list must show 2.
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 1));
		AppRun.clickActionBarRight(publish);
		ShadowActivity.IntentForResult createStart = shadowOf(publish).getNextStartedActivityForResult();
		assertEquals(SettingManager.PublishArticleCreateActivity_ForResult, createStart.requestCode);
		// The create screen gets the folder it writes into as a serialized Folder under the FOLDER
		// key; here folder 1.
		assertEquals(1L, ((Folder) createStart.intent.getSerializableExtra(PublishArticleActivity.FOLDER)).getId());

		PublishArticleCreateActivity create = Robolectric.buildActivity(PublishArticleCreateActivity.class,
				createStart.intent).setup().get();
		((EditText) create.findViewById(R.id.article_title)).setText("新年音乐会圆满落幕");
		((EditText) create.findViewById(R.id.article_content)).setText("音乐会上，师生共同演出了十余个节目。");
		// the "+" cell opens the picture picker
		GridView photos = (GridView) create.findViewById(R.id.article_create_photo);
		// Position 0 of the photo grid is the add cell, which opens SelectArticlePicWindow instead
		// of showing a photo.
		photos.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
		assertEquals(SelectArticlePicWindow.class.getName(), pick.intent.getComponent().getClassName());
		String picture = pictureFile();
		Intent picked = new Intent();
		picked.putExtra("thumbUrl", picture);
		picked.putExtra("realUrl", picture);
		// Stands in for the picker's answer, with the same two extras
		// thePickerHandsOverTheChosenPicture expects the picker to return.
		shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		// One picture plus the add cell gives 2 grid items.
		assertEquals(2, photos.getAdapter().getCount());

		AppRun.clickActionBarRight(create);
		chooseSave(create, R.id.save_article_publish);
		// Publishing runs off the main thread, so the test polls until the server holds a row with
		// the new title.
		assertTrue(AppRun.waitFor(() -> AppRun.findRow(server, "articles", "title", "新年音乐会圆满落幕") != null));
		JSONObject stored = AppRun.findRow(server, "articles", "title", "新年音乐会圆满落幕");
		// State 3 is the value the server holds after a publish; the same value is reached through
		// the long-press menu in anArticleChangesStateFromItsMenu.
		assertEquals(3, stored.getInt("state"));
		assertEquals(1, stored.getLong("folderId"));
		// The single picked photo arrives as one entry in the images array.
		assertEquals(1, stored.getJSONArray("images").length());
		assertTrue(AppRun.waitFor(() -> create.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		assertEquals("发布文章成功", ShadowToast.getTextOfLatestToast());

		// back in the folder the new article is listed
		shadowOf(publish).receiveResult(createStart.intent, Activity.RESULT_OK, null);
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 2));
		// The new article is listed after the one the folder already held, at row 1.
		FolderArticle listed = (FolderArticle) list.getAdapter().getItem(1);
		assertEquals("新年音乐会圆满落幕", listed.getTitle());
		assertEquals("已发布", listed.getStatus());
	}

	@Test
	public void editingAnArticleSavesItsNewTitle() throws Exception {
		// Enters row 0 of site 1 and then row 0 of the subfolder list, the folder holding article
		// 201.
		final PublishArticleActivity publish = openFolder(0, 0);
		final ListView list = (ListView) publish.findViewById(R.id.publish_article_list);
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 1));
		// Waits until article 201 is stored in the local FolderArticle table; the last assertion
		// reads that same row back after the edit.
		assertTrue(AppRun.waitFor(() -> DBHelper.getInstance(publish).getFolderArticleDao().queryForId(201L) != null));
		AppRun.clickRow(list, 0);
		ShadowActivity.IntentForResult editStart = shadowOf(publish).getNextStartedActivityForResult();
		// A row click on an editable article starts the create screen with the FolderArticle under
		// the Article key.
		assertEquals(201L, ((FolderArticle) editStart.intent.getSerializableExtra(PublishArticleActivity.Article)).getId());

		final PublishArticleCreateActivity edit = Robolectric.buildActivity(PublishArticleCreateActivity.class,
				editStart.intent).setup().get();
		final EditText content = (EditText) edit.findViewById(R.id.article_content);
		// The body is filled in after the screen starts, so the test polls for its text before
		// reading the title.
		assertTrue(AppRun.waitFor(() -> content.getText().toString().startsWith("闭幕式上")));
		EditText title = (EditText) edit.findViewById(R.id.article_title);
		assertEquals("运动会闭幕式侧记", title.getText().toString());
		title.setText("运动会闭幕式侧记（二）");
		AppRun.clickActionBarRight(edit);
		// The plain save choice is used here, so the server state becomes 1 and not the published
		// state.
		chooseSave(edit, R.id.save_article_save);
		assertTrue(AppRun.waitFor(() -> edit.isFinishing()));
		assertEquals("修改文章成功", ShadowToast.getTextOfLatestToast());
		assertEquals("运动会闭幕式侧记（二）", server.find("articles", 201).getString("title"));
		assertEquals(1, server.find("articles", 201).getInt("state"));
		// The save also rewrites the local copy, not only the server row.
		assertEquals("运动会闭幕式侧记（二）", DBHelper.getInstance(publish).getFolderArticleDao().queryForId(201L).getTitle());
	}

	@Test
	public void anEmptyTitleIsRefused() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishArticleCreateActivity.class);
		Folder folder = new Folder();
		folder.setId(1);
		intent.putExtra(PublishArticleActivity.SITEID, 1L);
		// Only the site and folder 1 are supplied, so this screen creates a new article.
		intent.putExtra(PublishArticleActivity.FOLDER, folder);
		PublishArticleCreateActivity create = Robolectric.buildActivity(PublishArticleCreateActivity.class, intent)
				.setup().get();
		((EditText) create.findViewById(R.id.article_content)).setText("只有正文");
		AppRun.clickActionBarRight(create);
		// The title is checked before the save menu opens: the toast appears and, below, no menu
		// was started.
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(create).getNextStartedActivityForResult());
	}

	@Test
	public void aRefusedSaveKeepsTheScreenAndItsText() throws Exception {
		// opened without extras: no site and no folder
		final PublishArticleCreateActivity create = Robolectric.buildActivity(PublishArticleCreateActivity.class).setup().get();
		((EditText) create.findViewById(R.id.article_title)).setText("新文章");
		((EditText) create.findViewById(R.id.article_content)).setText("正文");
		AppRun.clickActionBarRight(create);
		chooseSave(create, R.id.save_article_save);
		assertTrue(AppRun.waitFor(() -> "没有该站点的发布权限".equals(ShadowToast.getTextOfLatestToast())));
		// A refused save leaves the screen open and keeps the typed body, so nothing the user
		// wrote is lost.
		assertFalse(create.isFinishing());
		assertEquals("正文", ((EditText) create.findViewById(R.id.article_content)).getText().toString());
	}

	@Test
	public void anArticleChangesStateFromItsMenu() throws Exception {
		// folder 通知稿 holds a finalized article written on the web
		PublishArticleActivity publish = openFolder(1);
		final ListView list = (ListView) publish.findViewById(R.id.publish_article_list);
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 1));
		AppRun.clickRow(list, 0);
		// A tap on an article not made on the phone only shows a toast and starts no editor.
		assertEquals("该文章不是手机端创建的，请在网页上修改", ShadowToast.getTextOfLatestToast());

		// The long-press listener is called directly with article id 202, the id the server checks
		// below use.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 202);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// 已定稿: 退回草稿, 发布, 删除
		shadowOf(menu).clickOnItem(1);
		assertTrue(AppRun.waitFor(() -> server.find("articles", 202).getInt("state") == 3));
		// The list is polled until its single row reports the published status.
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 1
				&& "已发布".equals(((FolderArticle) list.getAdapter().getItem(0)).getStatus())));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 202);
		// 已发布: 取消发布, 删除
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The positive button of the confirm dialog carries out the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The delete removes the row on the server, and the folder list becomes empty.
		assertTrue(AppRun.waitFor(() -> server.find("articles", 202) == null));
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 0));
	}

	@Test
	public void theSaveMenuReturnsTheChosenWay() throws Exception {
		// The two arrays are read in step: each menu item id at index i must return the state at
		// the same index.
		int[] choices = { R.id.save_article_save, R.id.save_article_final, R.id.save_article_publish };
		int[] states = { SettingManager.STATE_SAVE, SettingManager.STATE_DRAFT, SettingManager.STATE_PUBLISH };
		for (int i = 0; i < choices.length; i++) {
			// A fresh menu is built for each choice because every click finishes the screen.
			SaveArticleMenuWindow menu = Robolectric.buildActivity(SaveArticleMenuWindow.class).setup().get();
			menu.findViewById(choices[i]).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
			// The chosen way comes back as the state extra of an OK result.
			assertEquals(states[i], shadowOf(menu).getResultIntent().getIntExtra("state", 0));
		}
		SaveArticleMenuWindow menu = Robolectric.buildActivity(SaveArticleMenuWindow.class).setup().get();
		menu.findViewById(R.id.save_article_cancel).performClick();
		assertTrue(menu.isFinishing());
		// Cancel finishes with RESULT_CANCELED, so the create screen gets no state to act on.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
	}

	@Test
	public void thePickerHandsOverTheChosenPicture() throws Exception {
		final String picture = pictureFile();
		SelectArticlePicWindow picker = Robolectric.buildActivity(SelectArticlePicWindow.class).setup().get();
		picker.findViewById(R.id.select_pic_gallery).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
		// The gallery button asks the system for content with ACTION_GET_CONTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// A file Uri for the written JPEG is returned, so the picker can turn it back into the
		// same path.
		shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(picture))));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// A gallery pick hands back the same path as both realUrl and thumbUrl.
		assertEquals(picture, shadowOf(picker).getResultIntent().getStringExtra("realUrl"));
		assertEquals(picture, shadowOf(picker).getResultIntent().getStringExtra("thumbUrl"));

		// opened by a page's "takePicture": the page's callback gets the picture
		final Result[] sent = new Result[1];
		// The callback stores whatever the picker sends, so the test can inspect it after the
		// pick.
		Callback callback = new Callback() {
			private static final long serialVersionUID = 1L;

			@Override
			public void sendResult(Result result) {
				sent[0] = result;
			}
		};
		Intent fromPage = new Intent(RuntimeEnvironment.getApplication(), SelectArticlePicWindow.class);
		// The callback is handed over through ParameterPipe, and only the key it returns travels
		// in the intent as jsKey.
		fromPage.putExtra("jsKey", ParameterPipe.putParam(callback));
		picker = Robolectric.buildActivity(SelectArticlePicWindow.class, fromPage).setup().get();
		picker.findViewById(R.id.select_pic_gallery).performClick();
		gallery = shadowOf(picker).getNextStartedActivityForResult();
		shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(picture))));
		// With a jsKey present, the picker reports the chosen picture to the callback, whose
		// result names the file.
		assertTrue(sent[0].toString().contains("test-picture.jpg"));
	}
}
