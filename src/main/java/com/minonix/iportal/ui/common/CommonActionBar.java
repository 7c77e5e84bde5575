package com.minonix.iportal.ui.common;

import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView1;

/**
 * Holds no state. Every call reconfigures the action bar of the activity passed in, so one shared
 * instance serves all screens.
 */
public class CommonActionBar {
	private static CommonActionBar actionBar;

	public static CommonActionBar getInstance() {
		if (actionBar == null) {
			actionBar = new CommonActionBar();
		}
		return actionBar;
	}

	/**
	 * Inflates layoutId as the whole bar and hides home, logo and title. Inside that layout,
	 * backId and moreId must name ImageViews, funId a LinearLayout and titleTextId a TextView. An
	 * id that is not found gives null and then a NullPointerException.
	 */
	public void setActionBar(SherlockActivity actBarCt, int layoutId,
			Drawable bg, String content, int titleTextId, int backId,
			OnClickListener backClick, int funId, OnClickListener funClick,
			int moreId, OnClickListener moreClick) {
		ActionBar localActionBar = actBarCt.getSupportActionBar();
		localActionBar.setDisplayShowCustomEnabled(true);
		// Must run before getCustomView, which then returns the view just inflated from layoutId.
		localActionBar.setCustomView(layoutId);
		localActionBar.setBackgroundDrawable(bg);
		localActionBar.setDisplayHomeAsUpEnabled(false);
		localActionBar.setDisplayUseLogoEnabled(false);
		localActionBar.setHomeButtonEnabled(false);
		localActionBar.setDisplayShowHomeEnabled(false);
		localActionBar.setDisplayShowTitleEnabled(false);
		View localView = localActionBar.getCustomView();

		ImageView localImageView = (ImageView) localView.findViewById(backId);
		localImageView.setOnClickListener(backClick);

		TextView titleTextView = (TextView) localView
				.findViewById(titleTextId);
		titleTextView.setText(content);

		LinearLayout funLinearLayout = (LinearLayout) localView
				.findViewById(funId);
		funLinearLayout.setOnClickListener(funClick);

		ImageView imageView2 = (ImageView) localView.findViewById(moreId);
		imageView2.setOnClickListener(moreClick);

	}

	/**
	 * Same bar setup for fragment activities. The view under titleIconId shows the ImageRId
	 * drawable, and btnId and topImgId must name LinearLayouts.
	 */
	public void setActionBar(SherlockFragmentActivity actBarCt, int layoutId,
			Drawable bg, int titleIconId, int ImageRId, int btnTextId,
			boolean hasTopImg, int btnId, OnClickListener btnClick,
			int topImgId, OnClickListener ImgClick) {
		ActionBar localActionBar = actBarCt.getSupportActionBar();
		localActionBar.setDisplayShowCustomEnabled(true);
		localActionBar.setCustomView(layoutId);
		localActionBar.setBackgroundDrawable(bg);
		localActionBar.setDisplayHomeAsUpEnabled(false);
		localActionBar.setDisplayUseLogoEnabled(false);
		localActionBar.setHomeButtonEnabled(false);
		localActionBar.setDisplayShowHomeEnabled(false);
		localActionBar.setDisplayShowTitleEnabled(false);
		View localView = localActionBar.getCustomView();

		ImageView localImageView = (ImageView) localView
				.findViewById(titleIconId);
		localImageView.setImageResource(ImageRId);

		LinearLayout backLinearLayout = (LinearLayout) localView
				.findViewById(btnId);
		backLinearLayout.setOnClickListener(btnClick);

		LinearLayout topLinearLayout = (LinearLayout) localView
				.findViewById(topImgId);
		topLinearLayout.setOnClickListener(ImgClick);

		// The view under btnTextId must be an ImageView; it is the one toggled by hasTopImg.
		ImageView attentionImageView = (ImageView) localView
				.findViewById(btnTextId);

		if (hasTopImg) {
			attentionImageView.setVisibility(View.VISIBLE);
		} else {
			// GONE also frees its space in the bar, unlike INVISIBLE.
			attentionImageView.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns the bar so callers can adjust it further after the prebuilt view is installed.
	 */
	public ActionBar setActionBar(SherlockFragmentActivity actBarMgr,
			SeuActionBarView actionBarView, Drawable bg) {
		ActionBar localActionBar = actBarMgr.getSupportActionBar();
		localActionBar.setDisplayShowCustomEnabled(true);
		localActionBar.setBackgroundDrawable(bg);
		localActionBar.setDisplayHomeAsUpEnabled(false);
		localActionBar.setDisplayUseLogoEnabled(false);
		localActionBar.setHomeButtonEnabled(false);
		localActionBar.setDisplayShowHomeEnabled(false);
		localActionBar.setCustomView(actionBarView);
		localActionBar.setDisplayShowTitleEnabled(false);

		return localActionBar;

	}

	public ActionBar setActionBar(SherlockFragmentActivity actBarMgr,
			SeuActionBarView1 actionBarView, Drawable bg) {
		ActionBar localActionBar = actBarMgr.getSupportActionBar();
		localActionBar.setDisplayShowCustomEnabled(true);
		localActionBar.setBackgroundDrawable(bg);
		localActionBar.setDisplayHomeAsUpEnabled(false);
		localActionBar.setDisplayUseLogoEnabled(false);
		localActionBar.setHomeButtonEnabled(false);
		localActionBar.setDisplayShowHomeEnabled(false);
		localActionBar.setCustomView(actionBarView);
		localActionBar.setDisplayShowTitleEnabled(false);

		return localActionBar;

	}

	public void setActionBar(SherlockActivity actBarMgr,
			SeuActionBarView actionBarView, Drawable bg) {
		ActionBar localActionBar = actBarMgr.getSupportActionBar();
		localActionBar.setDisplayShowCustomEnabled(true);
		localActionBar.setBackgroundDrawable(bg);
		localActionBar.setDisplayHomeAsUpEnabled(false);
		localActionBar.setDisplayUseLogoEnabled(false);
		localActionBar.setHomeButtonEnabled(false);
		localActionBar.setDisplayShowHomeEnabled(false);
		localActionBar.setCustomView(actionBarView);
		localActionBar.setDisplayShowTitleEnabled(false);

	}

	/**
	 * Installs an editable title bar that starts with the given title. A tap on the field switches
	 * it into editing, and the clear button empties it.
	 */
	public ActionBar setActionBar(final SherlockFragmentActivity actBarMgr,
			String title) {
		ActionBar localActionBar = actBarMgr.getSupportActionBar();
		localActionBar.setCustomView(R.layout.actionbar_title_edit);
		localActionBar.setDisplayShowCustomEnabled(true);
		localActionBar.setDisplayHomeAsUpEnabled(false);
		localActionBar.setDisplayUseLogoEnabled(false);
		localActionBar.setHomeButtonEnabled(false);
		localActionBar.setDisplayShowHomeEnabled(false);
		localActionBar.setDisplayShowTitleEnabled(false);
		View localView = localActionBar.getCustomView();
		final EditText editTitle = (EditText) localView.findViewById(R.id.title_actionbar_icon_title_edit);
		editTitle.setText(title);
		final LinearLayout clearLayout = (LinearLayout) localView
				.findViewById(R.id.clear_title);
		clearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editTitle.setText("");
			}
		});
		editTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// These steps make the field editable and move the cursor to the end of the
				// existing text.
				editTitle.setEnabled(true);
				editTitle.setInputType(InputType.TYPE_CLASS_TEXT);
				editTitle.setSelection(editTitle.getText().length());
				// Focusability must be set before requestFocus, which does nothing on a view that
				// cannot take focus.
				editTitle.setFocusableInTouchMode(true);
				editTitle.setFocusable(true);
				// 获取焦点
				editTitle.requestFocus();
				editTitle.setBackgroundResource(R.color.white_bg);
				editTitle.setTextColor(actBarMgr.getResources().getColor(
						R.color.black_bg));
				// The clear button is made visible when editing begins.
				clearLayout.setVisibility(View.VISIBLE);
			}
		});
		return localActionBar;
	}

}
