/*
 * Drives one carousel from static state. init records the indicator and follows its page
 * selections, start and stop post or remove a self-reposting task on the main-thread handler, and
 * each run of that task moves the indicator one page on. init never starts the timer, so start
 * must follow it.
 */
package com.minonix.iportal.util;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.PageIndicator;

/**
 * Turns the home page's article carousel on by itself: every SCROLL_TIME milliseconds the
 * indicator's pager moves to the next page. One carousel at a time; init takes over from the
 * previous one.
 */
public class AutoScrollUtil {

	/** Interval between two pages, in milliseconds. */
	public static int SCROLL_TIME = 4000;

	/**
	 * Main looper, so moves run on the UI thread whichever thread calls start.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private static PageIndicator indicator;

	private static int currentItem;

	private static final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			if (indicator != null) {
				// Counted ahead, for a move that selects no new page (the pager already stood
				// there); the listener puts in the page actually reached.
				currentItem++;
				indicator.setCurrentItem(currentItem);
				handler.postDelayed(this, SCROLL_TIME);
			}
		}
	};

	/**
	 * Follows the given indicator, which has just been put on its first item. The page the pager
	 * reaches (by a move of this class, a swipe of the user or the indicator's own jump) comes in
	 * through the indicator's page change listener.
	 */
	public static void init(PageIndicator pageIndicator) {
		// Clears the old task so it cannot move this indicator before start is called.
		stop();
		indicator = pageIndicator;
		currentItem = 0;
		pageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentItem = position;
			}
		});
	}

	/**
	 * (Re)starts the timer; the first move comes SCROLL_TIME after the call.
	 */
	public static void start() {
		// Removing first leaves one pending task, so repeated starts don't speed up the moves.
		handler.removeCallbacks(scrollTask);
		handler.postDelayed(scrollTask, SCROLL_TIME);
	}

	public static void stop() {
		handler.removeCallbacks(scrollTask);
	}

}
