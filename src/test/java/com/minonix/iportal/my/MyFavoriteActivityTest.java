/*
 * Tests MyFavoriteActivity for user 2. The list loads one favourite from PortalServer and mirrors
 * it in the local favourite table. A row click starts the article screen with the article's ids
 * and site, and a confirmed long press removes the favourite from the server, from the table and
 * from the list. The waits poll the adapter count because loading and removal finish
 * asynchronously.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.my.favorite.MyFavoriteActivity;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.stub.portal.PortalServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's favourites are listed from the stand-in, open their article, and a long press cancels one. */
@RunWith(RobolectricTestRunner.class)
public class MyFavoriteActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = MyHost.setUp();
		// The single expected row and its article and site values come from the server's data for
		// user 2.
		MyHost.signIn(server, 2);
	}

	@Test
	public void listsOpensAndCancels() throws Exception {
		final MyFavoriteActivity screen = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.my_favorite_list);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		}));
		// The row view is built straight from the adapter, so its title can be read without a
		// layout pass.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("图书馆寒假开放时间安排", ((android.widget.TextView) row.findViewById(R.id.item_favorite_title)).getText().toString());
		// kept locally as well
		assertEquals(1, DBHelper.getInstance(RuntimeEnvironment.getApplication()).getMyFavoriteDao().countOf());

		AppRun.clickRow(list, 0);
		Intent article = shadowOf(screen).getNextStartedActivity();
		assertEquals(ArticleDetailNoExtraActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(102L, article.getLongExtra("articleId", 0));
		assertEquals(1L, article.getLongExtra("siteId", 0));
		assertEquals("学校新闻网", article.getStringExtra("siteName"));
		// commentState is checked as -1 against a default of 0, so a missing extra fails the test
		// instead of passing.
		assertEquals(-1, article.getIntExtra("commentState", 0));

		// The listener is called directly with position 0 and id 1, the same id that is later
		// looked up in the server's favorites table.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 1);
		assertTrue(AppRun.confirmLatestDialog(AlertDialog.BUTTON_POSITIVE));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 0;
			}
		}));
		// After the delete, the server has no favorite with id 1, the local table is empty and the
		// empty view shows.
		assertNull(AppRun.findRow(server, "favorites", "id", 1));
		assertEquals(0, DBHelper.getInstance(RuntimeEnvironment.getApplication()).getMyFavoriteDao().countOf());
		assertEquals(View.VISIBLE, MyHost.visibility(screen, R.id.my_favorite_empty));
	}
}
