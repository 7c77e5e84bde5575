/*
 * Opens a site's news screen by siteId, siteName and an optional columnId. The tests wait for the
 * column tabs and the article list to fill from the PortalServer. Article rows are read through
 * title, which skips the header at row 0. Clicking a row must start either
 * OutLilnkArticleDetailActivity or ArticleDetailNoExtraActivity with the extras checked here. The
 * last test adds articles to the server's data and calls onLoadMore directly to load the next
 * page.
 */
package com.minonix.iportal.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.view.HorizontalListView;
import com.minonix.stub.portal.PortalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A site's columns and each column's articles; an article opens its page. */
@RunWith(RobolectricTestRunner.class)
public class TempNewsMainActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = NewsHost.setUp();
	}

	private static TempNewsMainActivity open(long siteId, String siteName, long columnId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TempNewsMainActivity.class);
		intent.putExtra("siteId", siteId);
		intent.putExtra("siteName", siteName);
		// A columnId of 0 means no column, so the extra is left out rather than sent as 0.
		if (columnId != 0) {
			intent.putExtra("columnId", columnId);
		}
		return Robolectric.buildActivity(TempNewsMainActivity.class, intent).setup().get();
	}

	/** The title of the article at that row of the list (row 0 is the refresh header). */
	private static String title(ListView list, int row) {
		// The cast would throw ClassCastException for a row that is not a NewsArticle.
		return ((TempNewsMainActivity.NewsArticle) list.getItemAtPosition(row)).title;
	}

	@Test
	public void columnsListTheirArticlesAndAnArticleOpens() throws Exception {
		TempNewsMainActivity news = open(1, "学校新闻网", 0);
		final HorizontalListView tabs = (HorizontalListView) news.findViewById(R.id.news_column_tabs);
		final ListView list = (ListView) news.findViewById(R.id.news_article_list);
		assertTrue(AppRun.waitFor(() -> tabs.getAdapter().getCount() == 3 && list.getAdapter().getCount() > 2));
		assertEquals("我校举行2026年冬季运动会", title(list, 1));
		assertEquals("学校召开2026年度教学工作会议", title(list, 2));

		// a column with sub-columns lists their articles
		AppRun.clickRow(tabs, 2);
		// Position 1 is checked for null before its title is read, because the list can be
		// refilling after the tab change.
		assertTrue(AppRun.waitFor(() -> list.getCount() > 2 && list.getItemAtPosition(1) != null
				&& title(list, 1).startsWith("《中国教育报》")));
		// A column with sub-columns must be served by the sub-column request.
		assertTrue(AppRun.called(server, "/mobile/getSubColumnArticleList19.mo"));
		// an out-link article opens its link
		AppRun.clickRow(list, 2);
		Intent outlink = NewsHost.nextStarted(news);
		assertEquals(OutLilnkArticleDetailActivity.class.getName(), outlink.getComponent().getClassName());
		assertEquals(PortalServer.BASE + "/news/outlink.htm", outlink.getStringExtra("articleUrl"));
		// a site's own article opens the article page with its comment rules
		AppRun.clickRow(list, 1);
		Intent detail = NewsHost.nextStarted(news);
		assertEquals(ArticleDetailNoExtraActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(105L, detail.getLongExtra("articleId", 0));
		assertEquals(1L, detail.getLongExtra("siteId", 0));
		assertEquals(PortalServer.BASE + "/news/article.htm?articleId=105", detail.getStringExtra("articleUrl"));
		assertEquals("学校新闻网", detail.getStringExtra("siteName"));
		// The comment rules travel with the article, so the article page receives them as 1 and 0
		// instead of -1.
		assertEquals(1, detail.getIntExtra("commentState", -1));
		assertEquals(0, detail.getIntExtra("commentNeedConfirm", -1));
	}

	@Test
	public void aColumnAskedForByAHomeWidgetShowsFirst() throws Exception {
		TempNewsMainActivity news = open(1, "报刊", 14);
		final HorizontalListView tabs = (HorizontalListView) news.findViewById(R.id.news_column_tabs);
		final ListView list = (ListView) news.findViewById(R.id.news_article_list);
		// With column 14 asked for, four tabs are expected, and that column comes first.
		assertTrue(AppRun.waitFor(() -> tabs.getAdapter().getCount() == 4 && list.getAdapter().getCount() > 2));
		assertEquals("报刊", ((TempNewsMainActivity.NewsColumn) tabs.getAdapter().getItem(0)).name);
		assertEquals("《中国教育报》报道我校新工科建设", title(list, 1));
	}

	@Test
	public void aFullPageOffersTheNextPage() throws Exception {
		// eleven published articles in one column: the first page holds ten, the footer loads the rest
		org.json.JSONArray articles = server.section("articles");
		// Adds ten articles to column 12, all with state 3 and timestamps rising by one. The
		// newest, 通知9, is expected at row 1.
		for (int i = 0; i < 10; i++) {
			org.json.JSONObject a = new org.json.JSONObject();
			a.put("id", 900 + i);
			a.put("siteId", 1);
			a.put("columnId", 12);
			a.put("title", "通知" + i);
			a.put("content", "内容");
			a.put("state", 3);
			a.put("publishTimestamp", 1766000000000L + i);
			articles.put(a);
		}
		TempNewsMainActivity news = open(1, "学校新闻网", 12);
		final ListView list = (ListView) news.findViewById(R.id.news_article_list);
		// 12 is the header, ten articles and the footer, as the comment above gives.
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 12));
		assertEquals("通知9", title(list, 1));
		// Called directly instead of scrolling to the footer.
		news.onLoadMore();
		assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 13));
		// The eleventh article, already in the data, lands at row 11 after the second page.
		assertEquals("图书馆寒假开放时间安排", title(list, 11));
	}
}
