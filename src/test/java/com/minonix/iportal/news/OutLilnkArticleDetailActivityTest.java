/*
 * Checks that the out-link viewer loads its articleUrl extra into its WebView with JavaScript
 * enabled, and loads that URL again after a pause and resume.
 */
package com.minonix.iportal.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cn.edu.selnotro.iportal.R;

import com.minonix.stub.portal.PortalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The out-link viewer loads its URL, again each time it comes back. */
@RunWith(RobolectricTestRunner.class)
public class OutLilnkArticleDetailActivityTest {

	@Before
	public void setUp() throws Exception {
		NewsHost.setUp();
	}

	@Test
	public void loadsItsUrlOnEachReturn() throws Exception {
		String url = PortalServer.BASE + "/news/outlink.htm";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutLilnkArticleDetailActivity.class);
		intent.putExtra("articleUrl", url);
		ActivityController<OutLilnkArticleDetailActivity> controller = Robolectric
				.buildActivity(OutLilnkArticleDetailActivity.class, intent).setup();
		WebView web = (WebView) controller.get().findViewById(R.id.detail_webview_article);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(true, web.getSettings().getJavaScriptEnabled());

		// Another URL is loaded first, so finding the original URL after resume proves that it was
		// loaded afresh.
		web.loadUrl(PortalServer.BASE + "/news/article.htm?articleId=101");
		// Passes the activity through onPause and onResume, as a return to the screen would.
		controller.pause().resume();
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}
}
