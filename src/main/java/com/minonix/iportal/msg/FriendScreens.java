/*
 * Builds the action bar shared by the friend and group-send screens and installs it through
 * CommonActionBar. It has a back button that calls the activity's own onBackPressed, so overrides
 * such as directory navigation still apply. It also has a centred title and an optional right text
 * button.
 */
package com.minonix.iportal.msg;

import android.view.View;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * 好友与群发各页共用的标题栏：返回、标题、可选的右侧文字按钮。
 */
class FriendScreens {

	static void initActionBar(final SherlockActivity activity, String title, String rightText,
			View.OnClickListener rightListener) {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(activity);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(title, 0);
		// When rightText is null, no right view is set up and rightListener is ignored, as in
		// MsgFriendManageActivity.
		if (rightText != null) {
			builder.rightViewOptions(R.drawable.app_bg, rightListener);
			builder.rightTextViewOptions(rightText, 0);
		}
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(activity, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(activity, barView,
				activity.getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
}
