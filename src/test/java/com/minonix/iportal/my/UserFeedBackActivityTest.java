/*
 * Exercises the feedback screen. Photos are added by clicking the grid's last cell and answering
 * the faked picker, text is typed, and the submit button is pressed. The tests then read the
 * feedbacks section of the PortalServer, the latest toast, and whether the screen finished. photo
 * writes a real JPEG into the app's files directory, so the screen has bytes to upload. The
 * refused cases check that no createFeedBack request was recorded.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.GridView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.stub.portal.PortalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Feedback with two photos reaches the stand-in with its zip; an empty text is refused. */
@RunWith(RobolectricTestRunner.class)
public class UserFeedBackActivityTest {
	private PortalServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		server = MyHost.setUp();
		ctx = RuntimeEnvironment.getApplication();
		MyHost.signIn(server, 1);
	}

	/** A picture file as the photo picker leaves it. */
	private File photo(String name, int color) throws Exception {
		// Builds a 64 by 48 bitmap filled with one colour and compresses it as JPEG at quality 90,
		// so the file is never empty. The submit test asserts that the uploaded size is above
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(ctx.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Taps the "+" cell and answers the picker with the file. */
	private void addPhoto(UserFeedBackActivity screen, File file) {
		GridView grid = (GridView) screen.findViewById(R.id.feedback_add_photo);
		// The add cell is always the adapter's last item. With no photos the count is 1 and
		// position 0 is clicked; after one photo the count is 2 and position 1 is clicked.
		int plus = grid.getAdapter().getCount() - 1;
		// performItemClick needs a view, so one is built from the adapter for that position.
		grid.performItemClick(grid.getAdapter().getView(plus, null, grid), plus, plus);
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertNotNull(picker);
		// The screen must start the picker for a result with request code 1000. The result below
		// is delivered for that same intent.
		assertEquals(1000, picker.requestCode);
		Intent data = new Intent();
		// The thumbnail and the full picture point to the same file.
		data.putExtra("thumbUrl", file.getAbsolutePath());
		data.putExtra("realUrl", file.getAbsolutePath());
		// Hands the result back to the activity as if the picker had returned it with RESULT_OK.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, data);
	}

	@Test
	public void feedbackWithTwoPhotosReachesTheStandIn() throws Exception {
		final UserFeedBackActivity screen = Robolectric.buildActivity(UserFeedBackActivity.class).setup().get();
		addPhoto(screen, photo("a.jpg", Color.RED));
		addPhoto(screen, photo("b.jpg", Color.BLUE));
		GridView grid = (GridView) screen.findViewById(R.id.feedback_add_photo);
		// Two photos plus the add cell give 3.
		assertEquals(3, grid.getAdapter().getCount());

		((EditText) screen.findViewById(R.id.feedback_my)).setText("  通讯录加载有点慢  ");
		MyHost.click(screen, R.id.submit_feed_back);
		// Both conditions are needed: the feedback row must exist and the screen must have closed.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.section("feedbacks").length() == 1 && screen.isFinishing();
			}
		}));
		JSONObject feedback = server.section("feedbacks").getJSONObject(0);
		assertEquals(1, feedback.getLong("userId"));
		assertEquals("通讯录加载有点慢", feedback.getString("content"));
		// No URLs are sent. The two photos arrive as entries in images instead.
		assertEquals(0, feedback.getJSONArray("imageUrls").length());
		JSONArray images = feedback.getJSONArray("images");
		assertEquals(2, images.length());
		// Uploads are named by their position, starting from 1, not by the source names a.jpg and
		// b.jpg.
		assertEquals("feedback1.jpg", images.getJSONObject(0).getString("name"));
		assertEquals("feedback2.jpg", images.getJSONObject(1).getString("name"));
		assertTrue(images.getJSONObject(0).getLong("size") > 0);
		assertEquals("反馈成功，谢谢反馈", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyTextIsRefused() throws Exception {
		UserFeedBackActivity screen = Robolectric.buildActivity(UserFeedBackActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.feedback_my)).setText("   ");
		MyHost.click(screen, R.id.submit_feed_back);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		AppRun.settle(300);
		assertFalse(AppRun.called(server, "/mobile/createFeedBack.mo"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void textOverTwoHundredIsRefused() throws Exception {
		UserFeedBackActivity screen = Robolectric.buildActivity(UserFeedBackActivity.class).setup().get();
		StringBuilder text = new StringBuilder();
		// 201 characters, one over the maximum of 200 that the test name gives.
		for (int i = 0; i < 201; i++) {
			text.append('字');
		}
		((EditText) screen.findViewById(R.id.feedback_my)).setText(text);
		MyHost.click(screen, R.id.submit_feed_back);
		assertEquals("输入的长度超过最大长度", ShadowToast.getTextOfLatestToast());
		AppRun.settle(300);
		assertFalse(AppRun.called(server, "/mobile/createFeedBack.mo"));
	}
}
