/*
 * Inflates a fixed left, center and right bar layout into itself and keeps references to its
 * parts; init then applies an ActionBarBuilder to them. Resource ids and colors use 0 to mean not
 * set, so an unset value keeps what the layout defines. Sides that were not requested become
 * INVISIBLE rather than GONE, so they keep their space. init may be called again, but backgrounds
 * and icons left at 0 keep the values from the previous call.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

/**
 * 通用的actionbar视图：左边返回按钮，中间标题，右边文字或图标按钮。
 * 先用ActionBarBuilder设置各部分，再调用init，最后交给CommonActionBar.setActionBar。
 * 没有设置的部分不显示（占位保留，标题始终居中）。
 */
public class SeuActionBarView extends RelativeLayout {

	private LinearLayout leftLayout;
	private ImageView leftImageView;
	private LinearLayout centerLayout;
	private TextView centerTextView;
	private LinearLayout rightLayout;
	private TextView rightTextView;
	private ImageView rightImageView;

	public SeuActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attaching to this view places the layout's views inside it, so the findViewById lookups
		// below search that content.
		LayoutInflater.from(context).inflate(R.layout.actionbar_base, this, true);
		// 作为actionbar的自定义视图时占满整个actionbar
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		leftLayout = (LinearLayout) findViewById(R.id.left_actionbar_base);
		leftImageView = (ImageView) findViewById(R.id.left_actionbar_icon_base);
		centerLayout = (LinearLayout) findViewById(R.id.center_actionbar_base);
		centerTextView = (TextView) findViewById(R.id.title_actionbar_base);
		rightLayout = (LinearLayout) findViewById(R.id.right_actionbar_base);
		rightTextView = (TextView) findViewById(R.id.right_actionbar_text_base);
		rightImageView = (ImageView) findViewById(R.id.right_actionbar_icon_base);
	}

	/**
	 * 按builder的设置显示各部分
	 */
	public void init(ActionBarBuilder builder) {
		if (builder.actionBarBackground != 0) {
			setBackgroundResource(builder.actionBarBackground);
		}

		// 左边
		if (builder.hasLeft) {
			leftLayout.setVisibility(View.VISIBLE);
			if (builder.leftIcon != 0) {
				leftImageView.setImageResource(builder.leftIcon);
			}
			if (builder.leftBackground != 0) {
				leftLayout.setBackgroundResource(builder.leftBackground);
			}
			// The listener is set even when null, which removes any earlier one.
			leftLayout.setOnClickListener(builder.leftListener);
		} else {
			leftLayout.setVisibility(View.INVISIBLE);
		}

		// 中间
		if (builder.centerBackground != 0) {
			centerLayout.setBackgroundResource(builder.centerBackground);
		}
		// Unlike the sides, a null center listener leaves an earlier listener in place.
		if (builder.centerListener != null) {
			centerLayout.setOnClickListener(builder.centerListener);
		}
		// The text is set on every call, so a builder without centerTextViewOptions clears the
		// title.
		centerTextView.setText(builder.centerText);
		// 0（即透明）表示用默认的文字颜色
		if (builder.centerTextColor != 0) {
			centerTextView.setTextColor(builder.centerTextColor);
		}

		// 右边
		if (builder.hasRight) {
			rightLayout.setVisibility(View.VISIBLE);
			if (builder.rightBackground != 0) {
				rightLayout.setBackgroundResource(builder.rightBackground);
			}
			rightLayout.setOnClickListener(builder.rightListener);
		} else {
			rightLayout.setVisibility(View.INVISIBLE);
		}
		// Icon and text are shown independently of each other, so both can appear at once.
		if (builder.rightIcon != 0) {
			rightImageView.setImageResource(builder.rightIcon);
			rightImageView.setVisibility(View.VISIBLE);
		} else {
			rightImageView.setVisibility(View.GONE);
		}
		// Only null hides the text view; an empty string still shows it.
		if (builder.rightText != null) {
			rightTextView.setText(builder.rightText);
			rightTextView.setVisibility(View.VISIBLE);
			if (builder.rightTextColor != 0) {
				rightTextView.setTextColor(builder.rightTextColor);
			}
		} else {
			rightTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * actionbar各部分的设置，后设置的覆盖先设置的
	 */
	public static class ActionBarBuilder {
		/**
		 * These flags are set only by the side methods and decide whether the left and right areas
		 * show. The other fields default to 0 or null, meaning not set.
		 */
		private boolean hasLeft = false;
		private int leftIcon;
		private int leftBackground;
		private View.OnClickListener leftListener;

		private int centerBackground;
		private View.OnClickListener centerListener;
		private String centerText;
		private int centerTextColor;

		private boolean hasRight = false;
		private int rightBackground;
		private View.OnClickListener rightListener;
		private String rightText;
		private int rightTextColor;
		private int rightIcon;

		private int actionBarBackground;

		public ActionBarBuilder(Context context) {
		}

		/** 左边按钮：图标、点击背景、点击事件 **/
		public ActionBarBuilder leftViewOptions(int icon, int background,
				View.OnClickListener listener) {
			// Calling this always shows the left area, even with icon 0 and a null listener.
			hasLeft = true;
			leftIcon = icon;
			leftBackground = background;
			leftListener = listener;
			return this;
		}

		/** 中间区域：点击背景（0为无）、点击事件（可为null） **/
		public ActionBarBuilder centerViewOptions(int background,
				View.OnClickListener listener) {
			centerBackground = background;
			centerListener = listener;
			return this;
		}

		/** 标题文字和颜色（0为默认颜色） **/
		public ActionBarBuilder centerTextViewOptions(String text, int textColor) {
			centerText = text;
			centerTextColor = textColor;
			return this;
		}

		/** 右边按钮：点击背景、点击事件；不调用则右边不显示 **/
		public ActionBarBuilder rightViewOptions(int background,
				View.OnClickListener listener) {
			// Only this call makes the right area visible; the text and icon methods alone do not.
			hasRight = true;
			rightBackground = background;
			rightListener = listener;
			return this;
		}

		/** 右边按钮的文字和颜色（0为默认颜色） **/
		public ActionBarBuilder rightTextViewOptions(String text, int textColor) {
			rightText = text;
			rightTextColor = textColor;
			return this;
		}

		/** 右边按钮的图标 **/
		public ActionBarBuilder rightImageViewOptions(int icon) {
			rightIcon = icon;
			return this;
		}

		/** actionbar的背景 **/
		public ActionBarBuilder actionBarBackgroundOptions(int background) {
			actionBarBackground = background;
			return this;
		}
	}
}
