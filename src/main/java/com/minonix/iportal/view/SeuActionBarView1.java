/*
 * Behaves exactly as SeuActionBarView; its one constructor only forwards the context and
 * attributes.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 与SeuActionBarView相同的actionbar视图，供CommonActionBar的SeuActionBarView1重载使用
 */
public class SeuActionBarView1 extends SeuActionBarView {

	public SeuActionBarView1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
