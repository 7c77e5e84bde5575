/*
 * Shows the user's friends in one list, each group followed by its friends, and starts a server
 * sync on create and on every new intent. refresh shows the loading view and asks FriendUtil to
 * sync. While resumed, the activity listens on the Otto bus, and a FriendInitCompleteEvent calls
 * load, which rebuilds rows from the local database. rows is the single flat list shared by the
 * click listener and FriendAdapter. Each Group sits directly before its friends, and both the
 * header counts and the click handling depend on that order.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.PowerImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的好友：按分组列出好友（分组行后跟其好友）。每次打开及从“更多”页删除好友回来时从服务器同步。
 * 点好友打开名片（fromType "friend"，user 为好友记录 id，fromActivity "friendManage"）。
 */
public class FriendGroupManageActivity extends SherlockActivity {

	/** 好友与分组已从服务器同步到本地 */
	public static boolean initDone = false;

	private ListView listView;
	private PowerImageView loadingView;
	/**
	 * Holds only Group and Friend objects, which the adapter and click listener tell apart with
	 * instanceof; any other type would be drawn as a friend and fail the cast.
	 */
	private List<Object> rows = new ArrayList<Object>();
	private FriendAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_group_manage);
		FriendScreens.initActionBar(this, "我的好友", "添加", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FriendGroupManageActivity.this, MsgFriendsAddActivity.class));
			}
		});
		listView = (ListView) findViewById(R.id.friend_group_listview);
		loadingView = (PowerImageView) findViewById(R.id.friend_group_loading);
		listView.setEmptyView(findViewById(R.id.friend_group_empty));
		adapter = new FriendAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// isEnabled already disables header rows, and this instanceof check also makes
				// sure only a friend row opens the detail page.
				Object row = rows.get(position);
				if (row instanceof Friend) {
					Friend friend = (Friend) row;
					Intent intent = new Intent(FriendGroupManageActivity.this, ContactSomeOneDetailActivity.class);
					intent.putExtra("fromType", "friend");
					intent.putExtra("fromActivity", "friendManage");
					intent.putExtra("userName", friend.getUserName());
					intent.putExtra("user", friend.getId());
					// Started for a result with the shared request code, but this class does not
					// override onActivityResult.
					startActivityForResult(intent, SettingManager.ContactSomeOneDetailActivity_ForResult);
				}
			}
		});
		refresh();
	}

	/**
	 * Only starts the sync; the list is filled later, when the completion event reaches
	 * onFriendInit and clears the loading view.
	 */
	private void refresh() {
		loadingView.setVisibility(View.VISIBLE);
		FriendUtil.initFriendFromNet(getApplicationContext());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Events are delivered only between here and onPause. If initDone is already true, the
		// list is reloaded from the database at once, without waiting for an event.
		BusProvider.getInstance().register(this);
		if (initDone) {
			load();
		}
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onFriendInit(FriendInitCompleteEvent event) {
		load();
	}

	/**
	 * Groups are ordered by sort ascending and friends within each group by pinyin ascending. If a
	 * query throws, the loop stops, rows keeps what was added so far, and the adapter is still
	 * notified.
	 */
	private void load() {
		loadingView.setVisibility(View.GONE);
		// Cleared first so repeated events or resumes rebuild the list instead of appending
		// duplicates.
		rows.clear();
		try {
			DBHelper helper = DBHelper.getInstance(getApplicationContext());
			List<Group> groups = helper.getGroupDao().queryBuilder().orderBy("sort", true).query();
			for (Group group : groups) {
				rows.add(group);
				rows.addAll(helper.getFriendDao().queryBuilder().orderBy("pinyin", true).where()
						.eq("groupId", group.getId()).query());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	private class FriendAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types let ListView recycle header views only for header rows; without this
			// a friend row could be handed a header layout as convertView.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is a group header and type 0 a friend, matching the count of two above.
			return rows.get(position) instanceof Group ? 1 : 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return rows.get(position) instanceof Friend;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rows.get(position);
			LayoutInflater inflater = LayoutInflater.from(FriendGroupManageActivity.this);
			if (row instanceof Group) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_friend_group_header, parent, false);
				}
				Group group = (Group) row;
				int count = 0;
				// Counts friends by scanning forward until the next non-Friend row. For example,
				// rows [G1, F, F, G2] give "G1 (2)" and "G2 (0)".
				for (int i = position + 1; i < rows.size() && rows.get(i) instanceof Friend; i++) {
					count++;
				}
				((TextView) convertView.findViewById(R.id.item_friend_group_name)).setText(group.getName() + " (" + count
						+ ")");
				return convertView;
			}
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_friend, parent, false);
			}
			Friend friend = (Friend) row;
			// A non-blank remark is shown with the username in parentheses, so remark "Bob" with
			// user "b01" shows "Bob(b01)". A null or whitespace-only remark shows only the
			// username.
			String remark = friend.getRemark();
			((TextView) convertView.findViewById(R.id.item_friend_name))
					.setText(remark != null && remark.trim().length() > 0 ? remark + "(" + friend.getUserName() + ")"
							: friend.getUserName());
			ShowHeadUtil.getInstance(getApplicationContext()).showFriendListHead(friend,
					(ImageView) convertView.findViewById(R.id.item_friend_head));
			return convertView;
		}
	}
}
