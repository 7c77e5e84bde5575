/*
 * A small round number badge: white bold 11sp text centred in a red rounded background, kept on
 * one line. It stays at least 18dp in both directions and widens only as the text grows. Callers
 * set the text and visibility.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

/**
 * 红底白字的数字角标（如待更新应用的个数），文字和显示与否由调用者设置
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		this(context, null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		// Chains with the platform TextView style, so the normal text defaults still apply before
		// the overrides below.
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 布局里没有给背景时用红色圆角背景
		if (getBackground() == null) {
			setBackgroundResource(R.drawable.views_badge_bg);
		}
		// At density 2, 5dp becomes 10px of side padding and 18dp becomes a 36px minimum, so a
		// single digit sits in a square.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		setPadding(padding, 0, padding, 0);
		int minSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				18, getResources().getDisplayMetrics());
		setSingleLine(true);
		setMinWidth(minSize);
		setMinHeight(minSize);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setTypeface(Typeface.DEFAULT_BOLD);
	}
}
