/*
 * At the start of each touch, asks every ancestor to stop intercepting so the pager gets the whole
 * gesture. It then intercepts by the normal ViewPager rules.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

/**
 * 首页新闻轮播用的ViewPager：它放在可横向滑动的行（MyHorizontalScrollView）和列表里，
 * 按下后不让外层拦截触摸事件，左右滑动只翻页。
 */
public class IndexViewPager extends ViewPager {

	public IndexViewPager(Context context) {
		super(context);
	}

	public IndexViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The request holds only for the current gesture, so it is renewed on every down event.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
