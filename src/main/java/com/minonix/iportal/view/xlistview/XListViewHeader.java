/*
 * Pull-to-refresh header whose visible part is a container inflated at height 0 inside this
 * bottom-gravity layout, so a taller container reveals the header from its bottom up.
 * setVisibleHeight and getVisibleHeight write and read that height through the container's layout
 * params. setState swaps the arrow, progress bar and hint text, and remembers the state in mState.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

/**
 * XListView的下拉刷新头部：可见高度随下拉距离变化，提示文字随状态变化
 */
public class XListViewHeader extends LinearLayout {

	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_REFRESHING = 2;

	private LinearLayout mContainer;
	private View mContent;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private TextView mTimeTextView;
	/**
	 * Starts at STATE_NORMAL, so a first setState(STATE_NORMAL) changes nothing and the layout's
	 * own texts stay.
	 */
	private int mState = STATE_NORMAL;

	public XListViewHeader(Context context) {
		super(context);
		// 初始时可见高度为0
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.xlistview_header, null);
		addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		setGravity(Gravity.BOTTOM);

		mContent = mContainer.findViewById(R.id.xlistview_header_content);
		mArrowImageView = (ImageView) mContainer.findViewById(R.id.xlistview_header_arrow);
		mProgressBar = (ProgressBar) mContainer.findViewById(R.id.xlistview_header_progressbar);
		mHintTextView = (TextView) mContainer.findViewById(R.id.xlistview_header_hint_textview);
		mTimeTextView = (TextView) mContainer.findViewById(R.id.xlistview_header_time);
	}

	public void setState(int state) {
		// Repeating the current state returns before touching any view.
		if (state == mState) {
			return;
		}
		if (state == STATE_REFRESHING) {
			mArrowImageView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
		} else {
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			// 松开即可刷新时箭头朝上
			mArrowImageView.setRotation(state == STATE_READY ? 180 : 0);
			mHintTextView.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
		mState = state;
	}

	public int getState() {
		return mState;
	}

	public void setVisibleHeight(int height) {
		// Negative heights clamp to 0, so -15 gives the same fully hidden header as 0.
		if (height < 0) {
			height = 0;
		}
		LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisibleHeight() {
		return mContainer.getLayoutParams().height;
	}

	/** 禁用下拉刷新时内容不显示 **/
	public void setContentVisibility(int visibility) {
		// Only the content hides; the container keeps whatever height setVisibleHeight gave it.
		mContent.setVisibility(visibility);
	}

	public void setTime(String time) {
		mTimeTextView.setText(time);
	}
}
