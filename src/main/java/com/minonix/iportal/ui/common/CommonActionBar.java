/*
 * Configures an ActionBarSherlock action bar to show only a custom view, turning off the home,
 * logo, up and title parts in every overload. The overloads differ in where the custom view comes
 * from. It can be a layout id, after which child views are found by id and given text, images and
 * click listeners. It can be a ready-made SeuActionBarView or SeuActionBarView1. Or it can be a
 * fixed title-edit layout whose text field becomes editable when tapped. The class stores nothing
 * besides its shared instance, and each call acts on the bar of the activity passed in.
 */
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

public class CommonActionBar {
	/**
	 * Created on the first getInstance call and reused after that; no other state exists, so the
	 * instance only serves to reach the methods.
	 */
	private static CommonActionBar actionBar;

	public static CommonActionBar getInstance() {
		if (actionBar == null) {
			actionBar = new CommonActionBar();
		}
		return actionBar;
	}

	/**
	 * Inflates layoutId as the custom view and fills it. titleTextId must name a TextView, backId
	 * and moreId ImageViews, and funId a LinearLayout. An id absent from the layout makes
	 * findViewById return null, so the next call throws NullPointerException. A view of another
	 * type makes the cast throw ClassCastException.
	 */
	public void setActionBar(SherlockActivity actBarCt, int layoutId,
			Drawable bg, String content, int titleTextId, int backId,
			OnClickListener backClick, int funId, OnClickListener funClick,
			int moreId, OnClickListener moreClick) {
		ActionBar supportActionBar = actBarCt.getSupportActionBar();
		supportActionBar.setDisplayShowCustomEnabled(true);
		// The layout must be set first, because getCustomView below returns the inflated view that
		// every lookup searches.
		supportActionBar.setCustomView(layoutId);
		supportActionBar.setBackgroundDrawable(bg);
		supportActionBar.setDisplayHomeAsUpEnabled(false);
		supportActionBar.setDisplayUseLogoEnabled(false);
		supportActionBar.setHomeButtonEnabled(false);
		supportActionBar.setDisplayShowHomeEnabled(false);
		supportActionBar.setDisplayShowTitleEnabled(false);
		View customView = supportActionBar.getCustomView();

		ImageView backImageView = (ImageView) customView.findViewById(backId);
		backImageView.setOnClickListener(backClick);

		TextView titleTextView = (TextView) customView
				.findViewById(titleTextId);
		titleTextView.setText(content);

		LinearLayout funLinearLayout = (LinearLayout) customView
				.findViewById(funId);
		funLinearLayout.setOnClickListener(funClick);

		ImageView moreImageView = (ImageView) customView.findViewById(moreId);
		moreImageView.setOnClickListener(moreClick);

	}

	/**
	 * Same bar setup for fragment activities. The view under titleIconId shows the imageResId
	 * drawable, and btnId and topImgId must name LinearLayouts.
	 */
	public void setActionBar(SherlockFragmentActivity actBarCt, int layoutId,
			Drawable bg, int titleIconId, int imageResId, int btnTextId,
			boolean hasTopImg, int btnId, OnClickListener btnClick,
			int topImgId, OnClickListener imgClick) {
		ActionBar supportActionBar = actBarCt.getSupportActionBar();
		supportActionBar.setDisplayShowCustomEnabled(true);
		supportActionBar.setCustomView(layoutId);
		supportActionBar.setBackgroundDrawable(bg);
		supportActionBar.setDisplayHomeAsUpEnabled(false);
		supportActionBar.setDisplayUseLogoEnabled(false);
		supportActionBar.setHomeButtonEnabled(false);
		supportActionBar.setDisplayShowHomeEnabled(false);
		supportActionBar.setDisplayShowTitleEnabled(false);
		View customView = supportActionBar.getCustomView();

		ImageView titleIconView = (ImageView) customView
				.findViewById(titleIconId);
		titleIconView.setImageResource(imageResId);

		LinearLayout backLinearLayout = (LinearLayout) customView
				.findViewById(btnId);
		backLinearLayout.setOnClickListener(btnClick);

		LinearLayout topLinearLayout = (LinearLayout) customView
				.findViewById(topImgId);
		topLinearLayout.setOnClickListener(imgClick);

		// btnTextId is looked up as an ImageView, and hasTopImg decides whether it shows. GONE
		// also frees its space in the layout, where INVISIBLE would keep it.
		ImageView attentionImageView = (ImageView) customView
				.findViewById(btnTextId);

		if (hasTopImg) {
			attentionImageView.setVisibility(View.VISIBLE);
		} else {
			attentionImageView.setVisibility(View.GONE);
		}

	}

	/**
	 * Uses an already built view as the custom view, so no child views are looked up. It returns
	 * the bar so the caller can keep adjusting it.
	 */
	public ActionBar setActionBar(SherlockFragmentActivity actBarMgr,
			SeuActionBarView actionBarView, Drawable bg) {
		ActionBar supportActionBar = actBarMgr.getSupportActionBar();
		supportActionBar.setDisplayShowCustomEnabled(true);
		supportActionBar.setBackgroundDrawable(bg);
		supportActionBar.setDisplayHomeAsUpEnabled(false);
		supportActionBar.setDisplayUseLogoEnabled(false);
		supportActionBar.setHomeButtonEnabled(false);
		supportActionBar.setDisplayShowHomeEnabled(false);
		supportActionBar.setCustomView(actionBarView);
		supportActionBar.setDisplayShowTitleEnabled(false);

		return supportActionBar;

	}

	/**
	 * Same steps as the overload above, for a SeuActionBarView1.
	 */
	public ActionBar setActionBar(SherlockFragmentActivity actBarMgr,
			SeuActionBarView1 actionBarView, Drawable bg) {
		ActionBar supportActionBar = actBarMgr.getSupportActionBar();
		supportActionBar.setDisplayShowCustomEnabled(true);
		supportActionBar.setBackgroundDrawable(bg);
		supportActionBar.setDisplayHomeAsUpEnabled(false);
		supportActionBar.setDisplayUseLogoEnabled(false);
		supportActionBar.setHomeButtonEnabled(false);
		supportActionBar.setDisplayShowHomeEnabled(false);
		supportActionBar.setCustomView(actionBarView);
		supportActionBar.setDisplayShowTitleEnabled(false);

		return supportActionBar;

	}

	/**
	 * Variant for a SherlockActivity; unlike the fragment-activity overloads it returns nothing.
	 */
	public void setActionBar(SherlockActivity actBarMgr,
			SeuActionBarView actionBarView, Drawable bg) {
		ActionBar supportActionBar = actBarMgr.getSupportActionBar();
		supportActionBar.setDisplayShowCustomEnabled(true);
		supportActionBar.setBackgroundDrawable(bg);
		supportActionBar.setDisplayHomeAsUpEnabled(false);
		supportActionBar.setDisplayUseLogoEnabled(false);
		supportActionBar.setHomeButtonEnabled(false);
		supportActionBar.setDisplayShowHomeEnabled(false);
		supportActionBar.setCustomView(actionBarView);
		supportActionBar.setDisplayShowTitleEnabled(false);

	}

	/**
	 * Shows the fixed title-edit layout with title filled in. No background drawable is set here,
	 * so the bar keeps whatever it had. The clear control empties the field, and tapping the field
	 * switches it into editing.
	 */
	public ActionBar setActionBar(final SherlockFragmentActivity actBarMgr,
			String title) {
		ActionBar supportActionBar = actBarMgr.getSupportActionBar();
		supportActionBar.setCustomView(R.layout.actionbar_title_edit);
		supportActionBar.setDisplayShowCustomEnabled(true);
		supportActionBar.setDisplayHomeAsUpEnabled(false);
		supportActionBar.setDisplayUseLogoEnabled(false);
		supportActionBar.setHomeButtonEnabled(false);
		supportActionBar.setDisplayShowHomeEnabled(false);
		supportActionBar.setDisplayShowTitleEnabled(false);
		View customView = supportActionBar.getCustomView();
		final EditText editTitle = (EditText) customView.findViewById(R.id.title_actionbar_icon_title_edit);
		editTitle.setText(title);
		final LinearLayout clearLayout = (LinearLayout) customView
				.findViewById(R.id.clear_title);
		clearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the text is cleared; the field's enabled state and colors stay as they are.
				editTitle.setText("");
			}
		});
		editTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enables the field, sets plain text input, makes it focusable and focused, and
				// applies the white_bg background and black_bg text color before the clear control
				// is made visible.
				editTitle.setEnabled(true);
				editTitle.setInputType(InputType.TYPE_CLASS_TEXT);
				// Places the cursor after the last character, e.g. for the text "Notes" the
				// selection goes to index 5.
				editTitle.setSelection(editTitle.getText().length());
				editTitle.setFocusableInTouchMode(true);
				editTitle.setFocusable(true);
				// 获取焦点
				editTitle.requestFocus();
				editTitle.setBackgroundResource(R.color.white_bg);
				editTitle.setTextColor(actBarMgr.getResources().getColor(
						R.color.black_bg));
				clearLayout.setVisibility(View.VISIBLE);
			}
		});
		return supportActionBar;
	}

}
