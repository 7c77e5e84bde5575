/*
 * Robolectric tests of RoundCirclePageIndicator on a 300×200 ViewPager in a real activity. The
 * adapter has five pages: three articles plus a copy at each end. The tests check that
 * setViewPager moves off the leading copy, that a stop on either copy jumps to the page it copies,
 * and that an index past the end wraps round. They also check that the measured width grows by one
 * dot per article. No drawing happens in the test, so settle drives the pager's scrolling by
 * calling computeScroll.
 */
package com.viewpagerindicator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home carousel loops: of n+2 pages the first and the last are copies, and a stop on one jumps to the page it copies. */
@RunWith(RobolectricTestRunner.class)
public class RoundCirclePageIndicatorTest {
	private ViewPager pager;
	private RoundCirclePageIndicator indicator;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		pager = new ViewPager(activity);
		indicator = new RoundCirclePageIndicator(activity);
		root.addView(pager, new LinearLayout.LayoutParams(300, 200));
		root.addView(indicator);
		activity.setContentView(root);
		// three articles: C A B C A
		pager.setAdapter(new Pages(5));
	}

	@Test
	public void startsOnTheFirstRealPageAndLeavesTheCopies() throws Exception {
		// Asking for page 0 still lands on 1, because page 0 is the copy of the last article.
		indicator.setViewPager(pager, 0);
		assertEquals(1, pager.getCurrentItem());

		// Page 4 copies the first article (page 1), so once the scroll settles the pager jumps to
		// 1.
		indicator.setCurrentItem(4);
		settle(1);
		assertEquals(1, pager.getCurrentItem());

		// Page 0 copies the last article, page 3.
		indicator.setCurrentItem(0);
		settle(3);
		assertEquals(3, pager.getCurrentItem());

		// past the end counts on round the loop: the 7th page is the first article
		indicator.setCurrentItem(7);
		settle(1);
		assertEquals(1, pager.getCurrentItem());
	}

	/** Runs the pager's scrolling (as drawing does) until it stands on that page. */
	private void settle(final int page) throws Exception {
		// AppRun.waitFor polls for up to 3000 ms; each poll advances the pager's scroller one
		// step, as a draw would, and without it the pager never arrives.
		AppRun.waitFor(() -> {
			pager.computeScroll();
			return pager.getCurrentItem() == page;
		}, 3000);
	}

	@Test
	public void measuresOneDotPerArticle() {
		indicator.setViewPager(pager, 0);
		int one = measuredWidth();
		// Six pages hold four articles; notifyDataSetChanged makes the indicator count them again.
		pager.setAdapter(new Pages(6));
		indicator.notifyDataSetChanged();
		// four articles need one dot more: twice the radius and a radius of space
		float radius = indicator.getResources().getDimension(R.dimen.default_circle_indicator_radius);
		// One more dot adds its diameter 2r plus r of spacing, 3r in all; the tolerance of 1
		// covers the rounding of the width to whole pixels.
		assertEquals(3 * radius, measuredWidth() - one, 1);
	}

	private int measuredWidth() {
		// UNSPECIFIED in both directions measures the indicator's own desired width, unbounded by
		// any parent.
		indicator.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return indicator.getMeasuredWidth();
	}

	/**
	 * Each page is a TextView showing its position, and that view is its own key, so
	 * isViewFromObject compares identity.
	 */
	private static class Pages extends PagerAdapter {
		private final int count;

		Pages(int count) {
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TextView page = new TextView(container.getContext());
			page.setText(String.valueOf(position));
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
