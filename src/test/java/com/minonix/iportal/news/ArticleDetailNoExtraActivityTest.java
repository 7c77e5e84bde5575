/*
 * Drives the article page opened with unknown comment rules, so the page must fetch them itself.
 * The site id selects the rules held in the PortalServer data: the inline comments describe sites
 * 1 and 3, and site 4's article hides the comment parts. The tests check which comment views
 * become visible, post comments and favourites through the page, and then find the resulting rows
 * in both the server's sections and the local database through DBHelper. field reads the favLayout
 * view by reflection after the more button has been clicked.
 */
package com.minonix.iportal.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.stub.portal.PortalServer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The article page loads its comment rules, a comment is stored and listed, favouriting asks a
 * logged-out reader to log in.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailNoExtraActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = NewsHost.setUp();
	}

	/** The article page as a home widget opens it: the comment rules still unknown (-1, -1). */
	private static ArticleDetailNoExtraActivity open(long siteId, long articleId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailNoExtraActivity.class);
		intent.putExtra("articleId", articleId);
		intent.putExtra("siteId", siteId);
		intent.putExtra("articleUrl", PortalServer.BASE + "/news/article.htm?articleId=" + articleId);
		intent.putExtra("articleTitle", "文章");
		intent.putExtra("siteName", "学校新闻网");
		// -1 for both rule extras leaves the page to ask the server for them.
		intent.putExtra("commentNeedConfirm", -1);
		intent.putExtra("commentState", -1);
		return Robolectric.buildActivity(ArticleDetailNoExtraActivity.class, intent).setup().get();
	}

	/**
	 * Looks the field up on the runtime class of target. getDeclaredField sees only fields
	 * declared by that class itself and throws NoSuchFieldException for an absent name.
	 */
	private static View field(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (View) f.get(target);
	}

	@Test
	public void rulesLoadACommentIsStoredAndListed() throws Exception {
		NewsHost.signIn(server, 1);
		final ArticleDetailNoExtraActivity detail = open(1, 101);
		// The WebView is loaded straight from the articleUrl extra.
		assertEquals(PortalServer.BASE + "/news/article.htm?articleId=101",
				shadowOf((android.webkit.WebView) detail.findViewById(R.id.detail_webview_article)).getLastLoadedUrl());
		// site 1: comments by signed-in users, no review
		assertTrue(AppRun.waitFor(() -> detail.findViewById(R.id.article_comment_layout).getVisibility() == View.VISIBLE));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.comment_count_layout).getVisibility());

		((EditText) detail.findViewById(R.id.comment_detail_content)).setText("运动会很精彩");
		detail.findViewById(R.id.send_comment_detail).performClick();
		assertTrue(AppRun.waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast())));
		final JSONObject stored = AppRun.findRow(server, "comments", "content", "运动会很精彩");
		assertNotNull(stored);
		assertEquals(1, stored.getLong("userId"));
		// The local copy is looked up by the server row's id, so the server row must be found
		// first.
		assertTrue(AppRun.waitFor(() -> DBHelper.getInstance(detail).getCommentDao().queryForId(stored.getLong("id")) != null));

		// the comment list, opened from the bar, shows it first
		detail.findViewById(R.id.comment_detail).performClick();
		// The started intent is taken from the detail page, and the comment list activity is built
		// from it by hand.
		Intent list = NewsHost.nextStarted(detail);
		assertEquals(ArticleCommentActivity.class.getName(), list.getComponent().getClassName());
		// articleId travels to the list as a string, although the page received it as a long.
		assertEquals("101", list.getStringExtra("articleId"));
		ArticleCommentActivity comments = Robolectric.buildActivity(ArticleCommentActivity.class, list).setup().get();
		final ListView rows = (ListView) comments.findViewById(R.id.article_comment_list);
		// The list must reach 4 + 2 entries, with the new comment at position 1.
		assertTrue(AppRun.waitFor(() -> rows.getAdapter().getCount() == 4 + 2));
		assertEquals("运动会很精彩", ((Comment) rows.getItemAtPosition(1)).getContent());
		assertEquals("张三", ((Comment) rows.getItemAtPosition(1)).getUserName());
	}

	@Test
	public void favouritingLoggedOutAsksToLogIn() throws Exception {
		ArticleDetailNoExtraActivity detail = open(1, 101);
		// signed-in-only comments: the comment bar stays hidden from a logged-out reader
		assertTrue(AppRun.waitFor(() -> AppRun.called(server, "/mobile/getArticleVisitCount18.mo")));
		assertTrue(AppRun.waitFor(() -> detail.findViewById(R.id.comment_count_layout).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, detail.findViewById(R.id.article_comment_layout).getVisibility());

		detail.findViewById(R.id.more_fun_detail1).performClick();
		((LinearLayout) field(detail, "favLayout")).performClick();
		assertEquals("收藏需要登录", ShadowToast.getTextOfLatestToast());
		// Login is started for a result with request code 3002, and no favourite row is created on
		// the server.
		assertEquals(3002, shadowOf(detail).getNextStartedActivityForResult().requestCode);
		assertNull(AppRun.findRow(server, "favorites", "articleId", 101));
	}

	@Test
	public void favouritingSignedInStoresTheFavourite() throws Exception {
		NewsHost.signIn(server, 1);
		final ArticleDetailNoExtraActivity detail = open(1, 101);
		detail.findViewById(R.id.more_fun_detail1).performClick();
		((LinearLayout) field(detail, "favLayout")).performClick();
		assertTrue(AppRun.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		final JSONObject row = AppRun.findRow(server, "favorites", "articleId", 101);
		assertEquals(1, row.getLong("userId"));
		// from holds the siteName extra that open passed.
		assertEquals("学校新闻网", row.getString("from"));
		// The local favourite is found by the server's id and must carry article 101 and user 1.
		assertTrue(AppRun.waitFor(() -> {
			MyFavorite fav = DBHelper.getInstance(detail).getMyFavoriteDao().queryForId(row.getLong("id"));
			return fav != null && fav.getArticleId() == 101 && fav.getUserId() == 1;
		}));
	}

	@Test
	public void anAnonymousCommentWaitsForReview() throws Exception {
		// site 3: anyone may comment, comments are reviewed
		final ArticleDetailNoExtraActivity detail = open(3, 301);
		assertTrue(AppRun.waitFor(() -> detail.findViewById(R.id.article_comment_layout).getVisibility() == View.VISIBLE));
		((EditText) detail.findViewById(R.id.comment_detail_content)).setText("期待下一届");
		detail.findViewById(R.id.send_comment_detail).performClick();
		assertTrue(AppRun.waitFor(() -> "评论成功，等待管理员审核".equals(ShadowToast.getTextOfLatestToast())));
		JSONObject stored = AppRun.findRow(server, "comments", "content", "期待下一届");
		assertEquals(0, stored.getLong("userId"));
		assertEquals(false, stored.getBoolean("checked"));
	}

	@Test
	public void anArticleWithoutCommentsHidesTheCommentParts() throws Exception {
		final ArticleDetailNoExtraActivity detail = open(4, 411);
		assertTrue(AppRun.waitFor(() -> AppRun.called(server, "/mobile/getArticleVisitCount18.mo")));
		// let the answer be handled
		com.minonix.iportal.AppRun.waitFor(() -> false, 500);
		assertEquals(View.GONE, detail.findViewById(R.id.article_comment_layout).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.comment_count_layout).getVisibility());
	}
}
