/*
 * Draws one dot per real item under a looping ViewPager and keeps the pager off its copy pages. It
 * registers itself as the pager's listener and forwards every event to the listener set through
 * setOnPageChangeListener. onPageScrolled supplies the page and offset that onDraw turns into the
 * filled dot's place, and the idle callbacks call jumpFromCopy. The count helpers read the adapter
 * live, so they follow its count at once.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 循环轮播的圆点指示器（ViewPagerIndicator里没有，首页新闻轮播用）。
 * 循环的ViewPager有n+2页：第0页是最后一项的副本，第n+1页是第一项的副本。这里只画n个圆点，
 * 翻到第0页或第n+1页停下后，悄悄跳到对应的真实页（第n页或第1页）。页数不多于2时按普通的指示器画。
 * 颜色和半径取CirclePageIndicator的默认值和样式属性。
 */
public class RoundCirclePageIndicator extends View implements PageIndicator {

	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	/**
	 * Fraction of the way from mCurrentPage to the next page, taken from onPageScrolled; 0 when
	 * settled.
	 */
	private float mPageOffset;
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

	public RoundCirclePageIndicator(Context context) {
		this(context, null);
	}

	public RoundCirclePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
	}

	public RoundCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Resources res = getResources();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
		mPaintPage.setStyle(Paint.Style.FILL);
		mPaintPage.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor,
				res.getColor(R.color.default_circle_indicator_page_color)));
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor,
				res.getColor(R.color.default_circle_indicator_stroke_color)));
		mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth,
				res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor,
				res.getColor(R.color.default_circle_indicator_fill_color)));
		mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius,
				res.getDimension(R.dimen.default_circle_indicator_radius));
		a.recycle();
	}

	/**
	 * 轮播页数（ViewPager的页数）
	 */
	private int getPageCount() {
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return 0;
		}
		return mViewPager.getAdapter().getCount();
	}

	private boolean isLooping() {
		return getPageCount() > 2;
	}

	/**
	 * 圆点数：循环时为页数减2
	 */
	private int getDotCount() {
		int count = getPageCount();
		return isLooping() ? count - 2 : count;
	}

	/**
	 * ViewPager的页对应第几个圆点
	 */
	private int toDot(int page) {
		if (!isLooping()) {
			return page;
		}
		int n = getDotCount();
		// With n = 3 (five pages), page 0 maps to dot 2, pages 1 to 3 map to dots 0 to 2, and page
		// 4 maps to dot 0.
		if (page <= 0) {
			return n - 1;
		}
		if (page > n) {
			return 0;
		}
		return page - 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getDotCount();
		if (count == 0) {
			return;
		}
		float threeRadius = mRadius * 3;
		// The row is count - 1 gaps of three radii plus one diameter: radius 4 with three dots
		// gives 32, so in a 100-pixel content area the centres fall 38, 50 and 62 past the left
		// padding.
		float width = (count - 1) * threeRadius + 2 * mRadius;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2f + mRadius;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float pageRadius = mRadius;
		// A positive stroke shrinks the page fill by half the stroke width, and the ring is drawn
		// at full radius. With no stroke, pageRadius equals mRadius and the ring is skipped.
		if (mPaintStroke.getStrokeWidth() > 0) {
			pageRadius -= mPaintStroke.getStrokeWidth() / 2f;
		}
		for (int i = 0; i < count; i++) {
			float cx = left + i * threeRadius;
			if (mPaintPage.getAlpha() > 0) {
				canvas.drawCircle(cx, cy, pageRadius, mPaintPage);
			}
			if (pageRadius != mRadius) {
				canvas.drawCircle(cx, cy, mRadius, mPaintStroke);
			}
		}
		int dot = toDot(mCurrentPage);
		float cx = left + dot * threeRadius;
		// 从最后一个圆点滑向副本页时不画到圆点外面
		if (dot < count - 1) {
			// During a drag the filled dot slides toward the next dot by the page offset, so an
			// offset of 0.5 puts it halfway between two dots.
			cx += mPageOffset * threeRadius;
		}
		canvas.drawCircle(cx, cy, mRadius, mPaintFill);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getDotCount();
		// Asks for the same row width that onDraw centres, plus padding and one pixel to cover the
		// truncating cast; resolveSize then applies the parent's limits.
		int wantWidth = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + (count - 1) * mRadius + 1);
		int wantHeight = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + 1);
		setMeasuredDimension(resolveSize(wantWidth, widthMeasureSpec), resolveSize(wantHeight, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		setViewPager(view, 0);
	}

	/**
	 * @param initialPosition 第几项（从0起，不算副本页）
	 */
	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		mViewPager = view;
		// Replaces any listener the pager already had; callers pass theirs to this indicator's
		// setOnPageChangeListener instead.
		mViewPager.setOnPageChangeListener(this);
		// mViewPager is set first because isLooping reads its adapter. Looping adds one for the
		// leading copy, so item 0 is page 1.
		int page = isLooping() ? initialPosition + 1 : initialPosition;
		mViewPager.setCurrentItem(page, false);
		mCurrentPage = page;
		mPageOffset = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * 翻到ViewPager的第item页（带动画）；超出页数时按循环折回，例如n=3时第5页即第2页
	 */
	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			return;
		}
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		// Past the last page, a looping pager folds back onto real pages: with n = 3, item 7
		// becomes 6 % 3 + 1 = 1. A non-looping pager stops at its last page.
		if (item >= count) {
			if (isLooping()) {
				int n = getDotCount();
				item = (item - 1) % n + 1;
			} else {
				item = count - 1;
			}
		}
		mViewPager.setCurrentItem(item, true);
		mCurrentPage = mViewPager.getCurrentItem();
		invalidate();
	}

	@Override
	public void notifyDataSetChanged() {
		if (mViewPager != null) {
			mCurrentPage = mViewPager.getCurrentItem();
			jumpFromCopy();
		}
		requestLayout();
		invalidate();
	}

	/**
	 * 停在副本页上时跳到对应的真实页，没有动画
	 */
	private void jumpFromCopy() {
		if (mViewPager == null || !isLooping()) {
			return;
		}
		int count = getPageCount();
		int page = mViewPager.getCurrentItem();
		// Page 0 copies the last item, so it goes to page count - 2, and the trailing copy goes to
		// page 1: with five pages, 0 goes to 3 and 4 goes to 1.
		if (page == 0) {
			mViewPager.setCurrentItem(count - 2, false);
		} else if (page >= count - 1) {
			mViewPager.setCurrentItem(1, false);
		}
		mCurrentPage = mViewPager.getCurrentItem();
		mPageOffset = 0;
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			jumpFromCopy();
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		// 没有滑动动画时（直接跳页）也要离开副本页
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE && isLooping()
				&& (position == 0 || position >= getPageCount() - 1)) {
			// Posted so the jump runs after this callback returns. The idle state is checked again
			// because a drag may have begun in between.
			post(new Runnable() {
				@Override
				public void run() {
					if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
						jumpFromCopy();
						invalidate();
					}
				}
			});
		}
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
