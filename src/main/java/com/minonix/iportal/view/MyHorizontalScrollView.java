/*
 * Scrolls horizontally like a HorizontalScrollView, but on release snaps to one of two positions:
 * closed at 0 or open at backWidth. Each snap reports to the holder set through setHolderAndType,
 * passing the stored type: dealBack on opening, dealFront on closing. coverClick closes the row
 * the same way from outside.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.minonix.iportal.IndexAdapter;

/**
 * 首页卡片的横向滑动行：前面是卡片内容，后面是删除/锁定按钮（宽度backWidth）。
 * 松手时滑过一半就停在打开位置（露出后面的按钮并盖上遮罩），否则回到关闭位置。
 * 后面没有可点的按钮时（setBackIsClicked(false)）松手总是弹回。
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	private int backWidth = 0;
	private boolean backIsClicked = false;
	private IndexAdapter.IndexHolder holder;
	private int type;

	public MyHorizontalScrollView(Context context) {
		super(context);
		setHorizontalScrollBarEnabled(false);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
	}

	public void setBackWidth(int backWidth) {
		this.backWidth = backWidth;
	}

	public void setBackIsClicked(boolean backIsClicked) {
		this.backIsClicked = backIsClicked;
	}

	/**
	 * 打开、关闭时通知holder显示或隐藏遮罩；holder可以为空
	 */
	public void setHolderAndType(IndexAdapter adapter, IndexAdapter.IndexHolder holder, int type, int position) {
		this.holder = holder;
		this.type = type;
	}

	/**
	 * 点击遮罩：关闭
	 */
	public void coverClick() {
		smoothScrollTo(0, 0);
		if (holder != null) {
			holder.dealFront(type);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The default handling runs first, and the snap issued afterwards decides the final
		// position.
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Opens only when the back is enabled, has a width and was dragged at least halfway.
			// Example: with backWidth 200 the row opens at scrollX 100 and springs back at 99.
			if (backIsClicked && backWidth > 0 && getScrollX() >= backWidth / 2) {
				smoothScrollTo(backWidth, 0);
				if (holder != null) {
					holder.dealBack(type);
				}
			} else {
				smoothScrollTo(0, 0);
				if (holder != null) {
					holder.dealFront(type);
				}
			}
		}
		return handled;
	}
}
