/*
 * Shows the current user's conversations from the local database as one list, either chats or app
 * messages depending on a radio toggle. The toggle's choice lives in the static
 * MainActivity.From_Type, so it survives this fragment being rebuilt. Every toggle change, every
 * onResume and every successful login call loadData, which queries again and switches between the
 * list and the empty view. Without a logged-in user, the empty view shows a login prompt that
 * opens the login screen for a result. Tapping a row opens DialogNewActivity with that
 * conversation's user and target.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.DialogNewActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息标签：当前用户的会话列表（MessageSaveUtil保存的t_m_conversation）。
 * MainActivity.From_Type为2时显示应用消息（业务消息箱，系统信息除外），否则显示聊天会话；
 * 点击一行打开该会话的聊天界面。
 */
public class MsgFragment extends SherlockFragment {
	/**
	 * Values stored in MainActivity.From_Type. Any value other than Type_App shows chats.
	 */
	private static final int Type_App = 2;
	private static final int Type_Chat = 3;

	private SherlockFragmentActivity mCtx;
	private RadioGroup typeGroup;
	private ListView listView;
	private View emptyView;
	private TextView emptyText;
	private TextView loginView;
	/**
	 * Backing list of ConversationAdapter, cleared and refilled in place by loadData, so list
	 * positions match row positions.
	 */
	private List<Conversation> convs = new ArrayList<Conversation>();
	private ConversationAdapter adapter = new ConversationAdapter();

	public static MsgFragment newInstance() {
		return new MsgFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a SherlockFragmentActivity; any other host throws
		// ClassCastException.
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sets the shared action bar to the message title and background each time the view is
		// created.
		initActionBar();
		View view = inflater.inflate(R.layout.fragment_msg, null);
		typeGroup = (RadioGroup) view.findViewById(R.id.msg_type_group);
		listView = (ListView) view.findViewById(R.id.msg_list);
		emptyView = view.findViewById(R.id.msg_empty);
		emptyText = (TextView) view.findViewById(R.id.msg_empty_text);
		loginView = (TextView) view.findViewById(R.id.msg_login);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Conversation conv = convs.get(position);
				Intent intent = new Intent(mCtx, DialogNewActivity.class);
				intent.putExtra("userId", conv.getUserId());
				intent.putExtra("targetId", conv.getTargetId());
				intent.putExtra("targetName", conv.getTargetName());
				startActivity(intent);
			}
		});
		loginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SeuMobileUtil.startLoginActivityForResult(MsgFragment.this);
			}
		});
		// The initial check happens before the listener is attached, so it neither writes
		// From_Type nor triggers a load. onResume does the first load.
		typeGroup.check(MainActivity.From_Type == Type_App ? R.id.msg_type_app : R.id.msg_type_chat);
		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Stored globally, so the choice is kept when MainActivity creates a new instance
				// of this fragment on a later tab switch.
				MainActivity.From_Type = checkedId == R.id.msg_type_app ? Type_App : Type_Chat;
				loadData();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login reloads the list; every result still reaches the superclass.
		if (resultCode == Activity.RESULT_OK && requestCode == SettingManager.LoginActivity_ForResult) {
			loadData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initActionBar() {
		SeuActionBarView actionBarView = new SeuActionBarView(mCtx, null);
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(mCtx);
		builder.centerTextViewOptions(getResources().getString(R.string.start_tab_msg), 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(mCtx, actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	/**
	 * 从数据库重新读取当前列表，按最后消息时间倒序
	 */
	public void loadData() {
		// MainActivity can call loadData before onCreateView has run. This null check makes that
		// call do nothing.
		if (listView == null) {
			return;
		}
		convs.clear();
		long userId = SeuMobileUtil.getLoginUserId(mCtx);
		// A user id of 0 counts as logged out: the list stays empty and the login link shows.
		if (userId == 0) {
			emptyText.setText(R.string.start_msg_login_tip);
			loginView.setVisibility(View.VISIBLE);
		} else {
			emptyText.setText(R.string.start_msg_empty);
			loginView.setVisibility(View.GONE);
			try {
				QueryBuilder<Conversation, Long> builder = DBHelper.getInstance(mCtx).getConversationDao().queryBuilder();
				if (MainActivity.From_Type == Type_App) {
					// App messages keep rows whose targetId matches the pattern b:%, except the
					// one equal to the string form of Address("b", "0"). The row's userId must
					// also equal the string form of the current user's Address.
					builder.where().like("targetId", "b:%").and().ne("targetId", new Address("b", "0").toString())
							.and().eq("userId", new Address("u", userId + "").toString());
				} else {
					// Chats keep rows whose targetId matches u:% and that belong to the same user
					// Address.
					builder.where().like("targetId", "u:%").and().eq("userId", new Address("u", userId + "").toString());
				}
				builder.orderBy("timeStamp", false);
				convs.addAll(builder.query());
			} catch (SQLException e) {
				// A failed query leaves convs empty, so the empty view shows with the normal empty
				// text.
				SeuLogUtil.error(MsgFragment.class.getName(), "读取会话失败", e);
			}
		}
		adapter.notifyDataSetChanged();
		// After each load exactly one of the list and the empty view is visible.
		listView.setVisibility(convs.isEmpty() ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(convs.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private class ConversationAdapter extends BaseAdapter {
		/**
		 * Formats times as month-day hour:minute, for example 03-07 14:05.
		 */
		private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");

		@Override
		public int getCount() {
			return convs.size();
		}

		@Override
		public Object getItem(int position) {
			return convs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids shift whenever the list reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_msg_conversation, null);
			}
			Conversation conv = convs.get(position);
			((TextView) convertView.findViewById(R.id.conv_name)).setText(conv.getTargetName());
			((TextView) convertView.findViewById(R.id.conv_content)).setText(conv.getMsgContent());
			((TextView) convertView.findViewById(R.id.conv_time)).setText(conv.getMsgTimeStamp() > 0
					? format.format(new Date(conv.getMsgTimeStamp())) : "");
			TextView unread = (TextView) convertView.findViewById(R.id.conv_unread);
			// Counts of 100 or more show 99+. A count of 0 hides the badge with INVISIBLE, so it
			// keeps its space in the row.
			unread.setText(conv.getUnReadCount() < 100 ? "" + conv.getUnReadCount() : "99+");
			unread.setVisibility(conv.getUnReadCount() > 0 ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
