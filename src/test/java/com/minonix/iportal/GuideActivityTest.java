/*
 * Drives GuideActivity under Robolectric to check that leaving the last of its four pages starts
 * MainActivity and stores "1" under the "noNeedGuide1.2.9" preference. There are two ways to
 * leave: tapping the title that only the last page shows, or a drag on that page that settles back
 * to idle. Each test starts from a reset database helper and a restarted PortalServer. The helpers
 * lay the window out so the pager has page views to search, and read the pager's change listener
 * by reflection so drag states can be fed in without touch events.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.portal.PortalServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Leaving the last guide page opens MainActivity, and the next start skips the guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// The helper is reset on both sides of every test so no test reads rows left by another.
		AppRun.resetDbHelper();
		PortalServer.restart();
	}

	@After
	public void tearDown() throws Exception {
		AppRun.resetDbHelper();
	}

	@Test
	public void tappingTheLastPageOpensMainActivityAndIsRemembered() throws Exception {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_view_pager_index);
		assertEquals(4, pager.getAdapter().getCount());
		// Page indexes start at 0, so 3 is the last of the four pages; passing false skips the
		// scroll animation, so the item changes at once.
		pager.setCurrentItem(3, false);
		// Until a measure and layout pass runs, the pager has no page children, and visibleTitle
		// would find nothing.
		layout(guide);

		View title = visibleTitle(pager);
		assertNotNull(title);
		title.performClick();

		// The guide must have started MainActivity from the click and be finishing itself.
		Intent next = AppRun.nextStarted(guide, 1000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());
		assertEquals("1", SeuMobileUtil.getStringFromSharedPreferences(ctx, "noNeedGuide1.2.9"));

		// A new WelcomeActivity reads the "1" stored above and must go straight to MainActivity
		// instead of the guide.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), AppRun.nextStarted(welcome, 8000).getComponent().getClassName());
	}

	@Test
	public void draggingPastTheLastPageOpensMainActivity() throws Exception {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_view_pager_index);
		ViewPager.OnPageChangeListener listener = pageListener(pager);

		// a drag on the first page that settles back does not end the guide
		listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
		// A drag then idle on page 0 must not leave the guide, so the preference stays unset.
		listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		assertEquals("", SeuMobileUtil.getStringFromSharedPreferences(ctx, "noNeedGuide1.2.9"));

		pager.setCurrentItem(3, false);
		// on the last page a drag can only bounce: dragging, then idle without settling
		listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
		listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);

		// The bounce on the last page alone must have started MainActivity and stored the flag.
		Intent next = AppRun.nextStarted(guide, 1000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", SeuMobileUtil.getStringFromSharedPreferences(ctx, "noNeedGuide1.2.9"));
	}

	private static void layout(GuideActivity guide) {
		// The decor view is measured and laid out at exactly 480 by 800 so the pager builds and
		// places its page views.
		View decor = guide.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	/** The title of the page on show: only the last page's title is visible. */
	private static View visibleTitle(ViewGroup pager) {
		// Only pages the pager has attached are its children, so this scans them instead of the
		// adapter; it returns null when no attached page has a visible title.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View title = pager.getChildAt(i).findViewById(R.id.index_guide_image_title);
			if (title != null && title.getVisibility() == View.VISIBLE) {
				return title;
			}
		}
		return null;
	}

	/** The listener GuideActivity set; the pager calls it when a finger drags it. */
	private static ViewPager.OnPageChangeListener pageListener(ViewPager pager) throws Exception {
		// mOnPageChangeListener is the support ViewPager's private field that
		// setOnPageChangeListener fills; listeners added with addOnPageChangeListener are held in
		// a separate list.
		Field f = ViewPager.class.getDeclaredField("mOnPageChangeListener");
		f.setAccessible(true);
		return (ViewPager.OnPageChangeListener) f.get(pager);
	}
}
