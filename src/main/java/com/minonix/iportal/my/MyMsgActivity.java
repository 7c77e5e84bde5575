/*
 * Window that adds a single MsgFragment to my_msg_container and leaves all list behaviour to it.
 */
package com.minonix.iportal.my;

import android.os.Bundle;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.MsgFragment;

/**
 * 我的消息：当前用户的会话列表（MessageSaveUtil 保存在 t_m_conversation 中的会话）。
 * 列表、读取和打开会话都由消息标签页 MsgFragment 完成，这里只是承载它的窗口。
 */
public class MyMsgActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_msg);
		// Only on first creation: after a restore the fragment manager brings back the existing
		// MsgFragment, and adding another would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.my_msg_container, MsgFragment.newInstance()).commit();
		}
	}
}
