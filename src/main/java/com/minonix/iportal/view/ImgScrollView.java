/*
 * On every scroll change, fades the title bar's background from transparent to opaque as the
 * scroll nears the bottom of the header image, and tells a listener when the title crosses that
 * point. The image height is read from the content's first child on each call, so it follows
 * relayouts. The title bar and the listener may each be left unset; a null is skipped.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 名片页的滚动视图：顶部是头图，标题栏随滚动由透明渐变为不透明。第一个子视图的第一个子视图当作头图，
 * 其高度随 onScrollChanged(t, imgHeight) 交给监听器。
 */
public class ImgScrollView extends ScrollView {

	public interface TitleChangeListener {
		void onTitleChange(boolean show);

		void onScrollChanged(int t, float imgHeight);
	}

	private LinearLayout viewGroup;
	private TitleChangeListener titleChangeListener;
	private boolean titleShown = false;
	/** 标题栏不透明时的颜色（不含透明度） */
	private static final int TITLE_RGB = 0x2659af;

	public ImgScrollView(Context context) {
		super(context);
	}

	public ImgScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImgScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setViewGroup(LinearLayout viewGroup) {
		this.viewGroup = viewGroup;
	}

	public void setTitleChangeListener(TitleChangeListener listener) {
		this.titleChangeListener = listener;
	}

	/** 头图高度：内容里第一个视图的高度 */
	private float getImgHeight() {
		if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
			ViewGroup content = (ViewGroup) getChildAt(0);
			if (content.getChildCount() > 0) {
				View img = content.getChildAt(0);
				return img.getHeight();
			}
		}
		return 0;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		float imgHeight = getImgHeight();
		int titleHeight = viewGroup != null ? viewGroup.getHeight() : 0;
		if (viewGroup != null) {
			// Example: image 400 and title 100 give a range of 300; at t=150 alpha is 255*150/300
			// = 127. A non-positive range makes the bar opaque at once.
			float range = imgHeight - titleHeight;
			int alpha;
			if (range <= 0 || t >= range) {
				alpha = 255;
			} else if (t <= 0) {
				alpha = 0;
			} else {
				alpha = (int) (255 * t / range);
			}
			viewGroup.setBackgroundColor(Color.argb(alpha, (TITLE_RGB >> 16) & 0xff, (TITLE_RGB >> 8) & 0xff,
					TITLE_RGB & 0xff));
		}
		if (titleChangeListener != null) {
			// titleShown keeps the last reported state, so onTitleChange fires only on a crossing
			// while onScrollChanged is sent on every scroll. Without a title bar its height counts
			// as 0.
			boolean show = t >= imgHeight - titleHeight;
			if (show != titleShown) {
				titleShown = show;
				titleChangeListener.onTitleChange(show);
			}
			titleChangeListener.onScrollChanged(t, imgHeight);
		}
	}
}
