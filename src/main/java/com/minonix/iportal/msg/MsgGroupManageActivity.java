/*
 * Shows the locally stored friend groups ordered by sort and works as a picker or as a manager,
 * depending on whether it was started for a result. The list is filled from the database only
 * after friend data has been synced. Until initDone is true, the screen shows the loading view,
 * starts FriendUtil.initFriendFromNet and waits for a FriendInitCompleteEvent on the bus, which is
 * registered only between onResume and onPause. Adding, renaming and deleting go through post,
 * which on success starts a new sync. The list then refreshes through that same event instead of
 * editing groups locally.
 */
package com.minonix.iportal.msg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.PowerImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友分组。被 startActivityForResult 打开时是分组选择器（extra groupId 为当前分组，点选后 RESULT_OK
 * 带回 groupId、groupName）；否则是分组管理：新建、改名、删除自定义分组。系统分组 id 为负（-1 我的好友，
 * -10 黑名单）。
 */
public class MsgGroupManageActivity extends SherlockActivity {

	/** 好友与分组已从服务器同步到本地 */
	public static boolean initDone = false;

	private ListView listView;
	private PowerImageView loadingView;
	private List<Group> groups = new ArrayList<Group>();
	private GroupAdapter adapter;
	/**
	 * Group whose row is ticked; Long.MIN_VALUE when no groupId extra is given, so a row is ticked
	 * only if a group has exactly that id.
	 */
	private long currentGroupId = Long.MIN_VALUE;
	/**
	 * True only when a calling activity exists, meaning the screen was opened with
	 * startActivityForResult; decided once in onCreate.
	 */
	private boolean picker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_group_manage);
		picker = getCallingActivity() != null;
		currentGroupId = getIntent().getLongExtra("groupId", Long.MIN_VALUE);
		// The 新建 button is wired in both modes, so a group can also be created while picking.
		FriendScreens.initActionBar(this, picker ? "选择分组" : "分组管理", "新建", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editGroupDialog(null);
			}
		});
		listView = (ListView) findViewById(R.id.msg_group_listview);
		loadingView = (PowerImageView) findViewById(R.id.msg_group_loading);
		adapter = new GroupAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Group group = groups.get(position);
				if (picker) {
					Intent data = new Intent();
					data.putExtra("groupId", group.getId());
					data.putExtra("groupName", group.getName());
					setResult(RESULT_OK, data);
					finish();
				} else if (group.getId() > 0) {
					manageDialog(group);
				}
			}
		});
		// Starts a sync only when none has completed; onResume then shows the loading view until
		// the completion event arrives.
		if (!initDone) {
			FriendUtil.initFriendFromNet(getApplicationContext());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so an event posted while the screen is
		// paused does not reach it; onResume reloads directly when initDone is already set.
		BusProvider.getInstance().register(this);
		if (initDone) {
			loadGroups();
		} else {
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onFriendInit(FriendInitCompleteEvent event) {
		loadGroups();
	}

	private void loadGroups() {
		// Hidden before the query, so a database error still ends the loading state and leaves an
		// empty list.
		loadingView.setVisibility(View.GONE);
		groups.clear();
		try {
			// Groups come only from the local table, ascending by its sort column; on an exception
			// the list stays cleared.
			groups.addAll(DBHelper.getInstance(getApplicationContext()).getGroupDao().queryBuilder()
					.orderBy("sort", true).query());
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	private void manageDialog(final Group group) {
		new AlertDialog.Builder(this).setTitle(group.getName())
				.setItems(new String[] { "重命名", "删除分组" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is 重命名 and any other index is 删除分组, matching the order of the
						// array above.
						if (which == 0) {
							editGroupDialog(group);
						} else {
							RequestParams params = new RequestParams();
							params.put("groupId", group.getId());
							// Deletes by id only; the local list is not touched until the sync
							// started by post reloads it.
							post(Urls.DeleteGroup_URL, params, "分组已删除");
						}
					}
				}).show();
	}

	/** 新建分组（group 为 null）或给分组改名 */
	private void editGroupDialog(final Group group) {
		// Built here and captured by the positive button's listener, which reads its text when 确定
		// is tapped.
		final EditText nameView = new EditText(this);
		nameView.setSingleLine(true);
		if (group != null) {
			nameView.setText(group.getName());
		}
		new AlertDialog.Builder(this).setTitle(group == null ? "新建分组" : "重命名分组").setView(nameView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = nameView.getText().toString().trim();
						// A blank name sends nothing, but the dialog still closes because
						// AlertDialog buttons dismiss it, so the user has to open it again.
						if (name.length() == 0) {
							Toast.makeText(getApplicationContext(), "分组名不能为空", Toast.LENGTH_SHORT).show();
							return;
						}
						RequestParams params = new RequestParams();
						params.put("name", name);
						// A null group means create; otherwise the same name parameter plus
						// groupId renames.
						if (group == null) {
							post(Urls.AddGroup_URL, params, "分组已创建");
						} else {
							params.put("groupId", group.getId());
							post(Urls.Update_Group_Name_URL, params, "分组已重命名");
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	/** 分组改动后重新同步好友列表，同步完成的事件会刷新本页 */
	private void post(String url, RequestParams params, final String okText) {
		// Every group call needs login, so the flag is set once here for all callers.
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if ("1".equals(response.getString("result"))) {
							Toast.makeText(getApplicationContext(), okText, Toast.LENGTH_SHORT).show();
							// Shown again until the sync's completion event calls loadGroups,
							// which hides it.
							loadingView.setVisibility(View.VISIBLE);
							FriendUtil.initFriendFromNet(getApplicationContext());
						} else {
							String reason = response.getString("reason");
							SeuLogUtil.error(MsgGroupManageActivity.class.getName(), reason);
							Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						SeuLogUtil.error(MsgGroupManageActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private class GroupAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the group id, so onItemClick receives the group id, though the click handler
			// still looks groups up by position.
			return groups.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MsgGroupManageActivity.this).inflate(R.layout.item_msg_group, parent,
						false);
			}
			Group group = groups.get(position);
			((TextView) convertView.findViewById(R.id.item_msg_group_name)).setText(group.getName());
			((ImageView) convertView.findViewById(R.id.item_msg_group_check))
					.setVisibility(group.getId() == currentGroupId ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
