/*
 * Measures itself tall enough to show every row by swapping the height limit for a very large
 * AT_MOST, so an enclosing scroll view does the scrolling.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可放在ScrollView里的ListView：测量时展开全部行，不自己滚动。
 */
public class SimpleScrollListView extends ListView {

	public SimpleScrollListView(Context context) {
		super(context);
	}

	public SimpleScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimpleScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The shift keeps the size within the bits a MeasureSpec can hold, because its top two
		// bits store the mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
