/*
 * Lays out every adapter item once in a single row and scrolls them horizontally by moving the
 * children, not by View scrolling. Every touch goes through dispatchTouchEvent into a
 * GestureDetector. Drags call scrollTo directly, flings start a Scroller that computeScroll drains
 * frame by frame, and taps hit-test the children. An offset change only stores mOffset and
 * requests layout; onLayout clamps it and places the children. Adapter changes and setAdapter drop
 * all children through rebuild, and the next measure or layout pass recreates them through
 * fillChildren.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向排列的列表（如站点导航的路径），可左右拖动、快速滑动，点击某一项回调OnItemClickListener。
 * 项数不多，所有项一次建好，不复用。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/** 内容向左滚动的距离（px） */
	private int mOffset = 0;
	/**
	 * Largest allowed mOffset: total child width minus view width, never below 0. It is recomputed
	 * on each layout, so it is 0 before the first layout and drags before then do nothing.
	 */
	private int mMaxOffset = 0;
	/**
	 * Index of the selected child, or -1. rebuild resets it to -1 when it is no longer below the
	 * adapter count.
	 */
	private int mSelection = -1;
	/** setSelection之后，下次布局时把该项滚动到可见处 */
	private boolean mShowSelection = false;
	private GestureDetector mGesture;
	private Scroller mScroller;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling so that touching the row halts it. Returning true keeps
				// the detector receiving the rest of the gesture.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous x minus the current x, so dragging the finger left
				// gives a positive value and raises the offset, which moves the content left.
				scrollTo(mOffset + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The Scroller works in offset space, so velocity is negated for the same reason
				// as in onScroll. Its bounds 0..mMaxOffset match the clamp in scrollTo, and
				// invalidate leads to computeScroll being called while drawing.
				mScroller.fling(mOffset, 0, (int) -velocityX, 0, 0, mMaxOffset, 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect rect = new Rect();
				// The child index equals the adapter position because fillChildren adds exactly
				// one child per item, in order. Hit rects are in this view's coordinates, the same
				// as the event's x and y.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains((int) e.getX(), (int) e.getY())) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregisters from the old adapter so that its changes no longer rebuild this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		rebuild();
	}

	@Override
	public View getSelectedView() {
		if (mSelection >= 0 && mSelection < getChildCount()) {
			return getChildAt(mSelection);
		}
		return null;
	}

	/**
	 * 选中某一项并滚动到能看见它；position不在范围内（如-1）时只清除选中。
	 */
	@Override
	public void setSelection(int position) {
		mSelection = position;
		mShowSelection = position >= 0;
		requestLayout();
	}

	private void rebuild() {
		// Children are only removed here. fillChildren recreates them during the next measure or
		// layout, because it does nothing while any child exists.
		removeAllViewsInLayout();
		// Example: with 3 items, a selection of 4 becomes -1. With a null adapter, any selection
		// of 0 or more is cleared.
		if (mSelection >= (mAdapter == null ? 0 : mAdapter.getCount())) {
			mSelection = -1;
		}
		requestLayout();
		invalidate();
	}

	private void fillChildren() {
		// This is a no-op on ordinary layouts and only refills after rebuild. Every item is
		// created with a null convertView, so item views are never reused.
		if (getChildCount() > 0 || mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				// onMeasure gives such items an unbounded width and the parent's height
				// constraint.
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		fillChildren();
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Children get the parent's height as an exact or at-most limit, while widths are left
		// unbounded so the row can be wider than the view and scroll.
		int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(heightSize, heightMode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			int childWidthSpec = params.width > 0
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(childWidthSpec, params.height > 0
					? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// Example: AT_MOST 100 with a tallest child of 80 gives a height of 80; EXACTLY 100 gives
		// 100 whatever the children measure. Width always takes the size from the spec.
		int height = heightMode == MeasureSpec.EXACTLY ? heightSize
				: heightMode == MeasureSpec.AT_MOST ? Math.min(heightSize, maxHeight) : maxHeight;
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fillChildren();
		int width = right - left;
		int height = bottom - top;
		int total = 0;
		int selectionLeft = 0;
		int selectionRight = 0;
		// The first pass sums measured widths and records the selected child's span in content
		// coordinates.
		for (int i = 0; i < getChildCount(); i++) {
			if (i == mSelection) {
				selectionLeft = total;
				selectionRight = total + getChildAt(i).getMeasuredWidth();
			}
			total += getChildAt(i).getMeasuredWidth();
		}
		mMaxOffset = Math.max(0, total - width);
		// The reveal request is used up once and scrolls the least amount needed. Example: width
		// 300, offset 0 and a selected span of 250..400 give an offset of 100.
		if (mShowSelection && mSelection >= 0 && mSelection < getChildCount()) {
			mShowSelection = false;
			if (selectionLeft < mOffset) {
				mOffset = selectionLeft;
			} else if (selectionRight > mOffset + width) {
				mOffset = selectionRight - width;
			}
		}
		// Clamping after the adjustment keeps blank space from showing when content shrinks.
		// Example: a total of 200 in a width of 300 forces the offset to 0.
		mOffset = Math.max(0, Math.min(mOffset, mMaxOffset));
		int x = -mOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Children are vertically centred and placed left to right from -mOffset, so the
			// scroll exists only in these positions.
			int y = (height - h) / 2;
			child.layout(x, y, x + w, y + h);
			x += w;
		}
	}

	private void scrollTo(int offset) {
		int clamped = Math.max(0, Math.min(offset, mMaxOffset));
		// Only a real change triggers layout, so drags past either end cost nothing.
		if (clamped != mOffset) {
			mOffset = clamped;
			requestLayout();
		}
	}

	@Override
	public void computeScroll() {
		// While the fling runs, this feeds the current x into scrollTo and posts another
		// invalidate to get the next frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX());
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before normal dispatch does, so drags and flings also work
		// over clickable items. The result is true if either one consumed the event.
		boolean handled = mGesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}
}
