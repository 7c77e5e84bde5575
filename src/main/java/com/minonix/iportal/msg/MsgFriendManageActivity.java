/*
 * Menu screen for friend management, with a title-only action bar and four rows. open wires each
 * row to start its own screen: the friend list, friend requests, add friend and group management.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * 好友管理入口：我的好友、新的朋友、添加好友、分组管理。
 */
public class MsgFriendManageActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_friend_manage);
		FriendScreens.initActionBar(this, "好友", null, null);
		open(R.id.friend_manage_list_row, FriendGroupManageActivity.class);
		open(R.id.friend_manage_request_row, DealFriendRequestActivity.class);
		open(R.id.friend_manage_add_row, MsgFriendsAddActivity.class);
		open(R.id.friend_manage_group_row, MsgGroupManageActivity.class);
	}

	/**
	 * target is final so the anonymous listener can capture it; each row gets its own listener
	 * with a plain intent.
	 */
	private void open(int rowId, final Class<?> target) {
		findViewById(rowId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MsgFriendManageActivity.this, target));
			}
		});
	}
}
