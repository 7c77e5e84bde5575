/*
 * A grid whose items the user drags to new places. Each crossing goes to two listeners, and the
 * caller reorders the adapter data. The drag's local state carries the start position.
 * mDragPosition then follows the dragged item through each reported swap and is reset when the
 * drag ends. Taps go to DragReorderListener instead of the usual item click, including taps on
 * empty space, and edit buttons inside items are wired after each layout.
 */
package com.minonix.iportal.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * 可拖动排序的GridView。
 * 长按由使用者自己处理：在某一项上调用 view.startDrag(null, shadow, position, 0)，localState 为被拖动项的位置；
 * 本控件接收系统的拖动事件，拖过别的项时回调 OnReorderingListener.onReordering 和 DragReorderListener.onReorder，
 * 松手时回调 DragReorderListener.onDragEnded。点击某一项（或空白处）回调 DragReorderListener.onItemClicked。
 */
@TargetApi(11)
public class DragSortGridView extends GridView {

	/**
	 * 拖动经过另一项时调用，使用者在此重排数据
	 */
	public static interface OnReorderingListener {
		void onReordering(int fromPosition, int toPosition);
	}

	private int mEditActionViewId = 0;
	private DragReorderListener mDragReorderListener;
	private OnReorderingListener mOnReorderingListener;
	// 正在拖动的项当前所在的位置
	private int mDragPosition = INVALID_POSITION;

	/**
	 * Movement in pixels beyond which a press on empty space no longer counts as a tap.
	 */
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	/**
	 * True while a press that began on empty space can still become a tap.
	 */
	private boolean mIsTap = false;

	public DragSortGridView(Context context) {
		super(context);
		init(context);
	}

	public DragSortGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DragSortGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * @param editActionViewId 每一项中编辑（删除）按钮的id，点击时回调onEditAction
	 */
	public void setDragReorderListener(int editActionViewId, DragReorderListener listener) {
		// An id of 0 turns off the edit-button wiring in layoutChildren.
		mEditActionViewId = editActionViewId;
		mDragReorderListener = listener;
	}

	public void setOnReorderingListener(OnReorderingListener listener) {
		mOnReorderingListener = listener;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// 编辑按钮没有自己的点击处理时，点击回调onEditAction
		if (mEditActionViewId != 0) {
			// Runs after every layout, so items created or rebound since the last pass get the
			// handler. Buttons that already have a click listener, including ones set here
			// earlier, are left alone.
			for (int i = 0; i < getChildCount(); i++) {
				View editView = getChildAt(i).findViewById(mEditActionViewId);
				if (editView != null && !editView.hasOnClickListeners()) {
					editView.setOnClickListener(editActionClick);
				}
			}
		}
	}

	private View.OnClickListener editActionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDragReorderListener != null) {
				// The position of the item that holds the button; it is INVALID_POSITION once the
				// button has left the grid, and then nothing is reported.
				int position = getPositionForView(v);
				if (position != INVALID_POSITION) {
					mDragReorderListener.onEditAction(position);
				}
			}
		}
	};

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (mDragReorderListener != null) {
			// super is skipped, so the click sound it would play is played here, and the grid's
			// own OnItemClickListener is not called.
			playSoundEffect(android.view.SoundEffectConstants.CLICK);
			mDragReorderListener.onItemClicked(position);
			return true;
		}
		return super.performItemClick(view, position, id);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 点在没有项的空白处时，GridView不会产生点击，这里补上onItemClicked(INVALID_POSITION)
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// A tap on empty space counts only if the press began outside every item.
			mIsTap = pointToPosition((int) mDownX, (int) mDownY) == INVALID_POSITION;
			break;
		case MotionEvent.ACTION_MOVE:
			// For example, with a slop of 16 px, a finger that moves 20 px on either axis cancels
			// the tap.
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mIsTap = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Checked again where the finger lifts, so a press that ends over an item reports no
			// empty-space click.
			if (mIsTap && mDragReorderListener != null
					&& pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION) {
				mDragReorderListener.onItemClicked(INVALID_POSITION);
			}
			mIsTap = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mIsTap = false;
			break;
		}
		// Every event still reaches GridView, so scrolling and normal item presses keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			// Returning false here means this view gets no more events for that drag, so drags
			// without a position are ignored.
			if (!(event.getLocalState() instanceof Integer)) {
				return false;
			}
			mDragPosition = (Integer) event.getLocalState();
			if (mDragReorderListener != null) {
				mDragReorderListener.onItemLongClicked(mDragPosition);
			}
			return true;
		case DragEvent.ACTION_DRAG_LOCATION:
			int toPosition = pointToPosition((int) event.getX(), (int) event.getY());
			// For example, dragging item 2 over item 5 reports (2,5) and moves mDragPosition to 5;
			// moving on to 6 then reports (5,6). Hovering over the item's own cell, a gap, or a
			// non-reorderable item reports nothing.
			if (mDragPosition != INVALID_POSITION && toPosition != INVALID_POSITION
					&& toPosition != mDragPosition && isReorderable(mDragPosition)
					&& isReorderable(toPosition)) {
				int fromPosition = mDragPosition;
				mDragPosition = toPosition;
				if (mOnReorderingListener != null) {
					// OnReorderingListener hears of the swap before DragReorderListener.
					mOnReorderingListener.onReordering(fromPosition, toPosition);
				}
				if (mDragReorderListener != null) {
					mDragReorderListener.onReorder(fromPosition, toPosition);
				}
			}
			return true;
		case DragEvent.ACTION_DROP:
			// A drop needs no work, because every swap was already reported while hovering.
			return true;
		case DragEvent.ACTION_DRAG_ENDED:
			// Only a drag this view accepted ends with onDragEnded, and only once per drag.
			if (mDragPosition != INVALID_POSITION) {
				mDragPosition = INVALID_POSITION;
				if (mDragReorderListener != null) {
					mDragReorderListener.onDragEnded();
				}
			}
			return true;
		default:
			return true;
		}
	}

	private boolean isReorderable(int position) {
		ListAdapter adapter = getAdapter();
		// With no adapter or a position outside its range, nothing moves; adapters that are not
		// DragReorderListAdapter allow every position.
		if (adapter == null || position < 0 || position >= adapter.getCount()) {
			return false;
		}
		if (adapter instanceof DragReorderListAdapter) {
			return ((DragReorderListAdapter) adapter).isReorderableItem(position);
		}
		return true;
	}
}
