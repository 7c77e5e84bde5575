/*
 * Hosts the bottom tab bar and swaps one fragment into main_content for each tab: AppFragment,
 * MsgFragment, or IndexNoCardFragment for any other id. checkStartTab picks the starting tab from
 * the static showType or the intent's showType extra, both at creation and on every new intent.
 * The radio listener builds a fresh fragment whenever the checked tab changes. The activity
 * registers on the Otto bus in onCreate and unregisters in onDestroy, and its bus handlers refresh
 * the unread badge and the message list on the UI thread.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.app.AppFragment;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.LoadMsgFragmentOkEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.events.ReceivePushMsgEvent;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.events.WidgetGetNewsEvent;
import com.minonix.iportal.news.TempNewsMainActivity;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.squareup.otto.Subscribe;

/**
 * 主界面：底部标签切换首页、应用和消息。
 */
public class MainActivity extends SherlockFragmentActivity {

	/**
	 * 是否已登录，进程启动时取本地保存的登录用户
	 */
	public static boolean isLogin = SeuMobileUtil.getContext() != null
			&& SeuMobileUtil.isLoginLocal(SeuMobileUtil.getContext());
	/**
	 * 账号被强制下线（另一台设备登录），重新登录时清除本地的用户数据
	 */
	public static boolean isKick = false;
	/**
	 * 打开时显示的标签：1 从新消息通知打开，显示消息；2 离线登录后返回，恢复首页
	 */
	public static int showType = 0;
	/**
	 * 消息标签显示的列表：2 应用消息，3 聊天会话
	 */
	public static int From_Type = 0;

	private RadioGroup radioGroup;
	private TextView msgCountView;
	/**
	 * The fragment last placed in main_content; onActivityResult and refreshMsg forward to it.
	 */
	private Fragment currentFragment;
	/**
	 * Checked id of the tab whose fragment is shown. It starts at 0, so the first check always
	 * builds a fragment.
	 */
	private int currentTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup_footer);
		msgCountView = (TextView) findViewById(R.id.msg_footer_count);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// check() reports the same tab twice: build its fragment once
				if (checkedId != currentTab) {
					showTab(checkedId);
				}
			}
		});
		// Runs before registering on the bus, so the first tab exists before any event is
		// delivered here.
		checkStartTab(getIntent());
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		checkStartTab(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshMsgCount();
	}

	@Override
	protected void onDestroy() {
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	private void checkStartTab(Intent intent) {
		int tab = R.id.index_footer;
		// Either the static flag or the extra value "1" selects the message tab. The flag is
		// cleared right after, so a later start falls back to the home tab.
		if (showType == 1 || "1".equals(intent.getStringExtra("showType"))) {
			tab = R.id.msg_footer;
		}
		showType = 0;
		// Checking a button that is already checked fires no change event, so in that case the tab
		// is rebuilt directly. This is how a new intent reloads the tab already shown.
		if (radioGroup.getCheckedRadioButtonId() == tab) {
			showTab(tab);
		} else {
			radioGroup.check(tab);
		}
	}

	private void showTab(int checkedId) {
		currentTab = checkedId;
		if (checkedId == R.id.app_footer) {
			currentFragment = AppFragment.newInstance();
		} else if (checkedId == R.id.msg_footer) {
			currentFragment = MsgFragment.newInstance();
		} else {
			currentFragment = IndexNoCardFragment.newInstance();
		}
		// commitAllowingStateLoss lets the swap happen even after state has been saved, for
		// example from onNewIntent, at the cost that this transaction may not be restored.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_content, currentFragment)
				.commitAllowingStateLoss();
	}

	/**
	 * 首页适配器以本界面启动的请求（登录3002、卸载3006、添加应用3008），结果交给当前标签
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes stop here, and the fragment is called only when one is shown.
		if ((requestCode == SettingManager.LoginActivity_ForResult || requestCode == SettingManager.UninstallActivity_ForResult || requestCode == SettingManager.IndexAppAddActivity_ForResult) && currentFragment != null) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 底部消息标签上的未读数
	 */
	private void refreshMsgCount() {
		int count = MessageSaveUtil.getSysFromConversation(this) + MessageSaveUtil.getDialogFromConversation(this)
				+ MessageSaveUtil.getTodoFromConversation(this);
		if (count > 0) {
			msgCountView.setText(count < 100 ? "" + count : "99+");
			msgCountView.setVisibility(View.VISIBLE);
		} else {
			msgCountView.setVisibility(View.GONE);
		}
	}

	private void refreshMsg() {
		// Otto delivers an event on the thread that posted it, so view work is moved to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshMsgCount();
				// Only a shown MsgFragment reloads its list; other tabs only get the new badge
				// count.
				if (currentFragment instanceof MsgFragment) {
					((MsgFragment) currentFragment).loadData();
				}
			}
		});
	}

	@Subscribe
	public void onRefreshMainActivity(RefreshMainActivityEvent event) {
		refreshMsg();
	}

	@Subscribe
	public void onLoadMsgFragmentOk(LoadMsgFragmentOkEvent event) {
		refreshMsg();
	}

	@Subscribe
	public void onReceiveChatMsg(ReceiveChatMsgEvent event) {
		refreshMsg();
	}

	/**
	 * 推送来的聊天消息只有通知，会话从服务器重新读取
	 */
	@Subscribe
	public void onReceivePushMsg(ReceivePushMsgEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isLogin) {
					// The network fetch starts only when logged in. refreshMsg below runs right
					// after it is scheduled and reads whatever is already stored.
					MessageSaveUtil.getConversationDataFromNet(MainActivity.this);
				}
			}
		});
		refreshMsg();
	}

	/**
	 * 首页组件请求打开某栏目的新闻列表
	 */
	@Subscribe
	public void onWidgetGetNews(final WidgetGetNewsEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(MainActivity.this, TempNewsMainActivity.class);
				// siteId and columnId arrive as strings. A non-numeric value throws
				// NumberFormatException on the UI thread.
				intent.putExtra("siteId", Long.parseLong(event.siteId));
				intent.putExtra("siteName", event.columnName);
				intent.putExtra("columnId", Long.parseLong(event.columnId));
				startActivity(intent);
			}
		});
	}
}
