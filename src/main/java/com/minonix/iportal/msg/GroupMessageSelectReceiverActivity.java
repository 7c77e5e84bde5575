/*
 * Lets the user browse the organisation tree and pick people or whole departments as receivers of
 * a notice. orgStack is the path of opened departments. load reads its top entry, shows the path,
 * and requests the sub-departments. Below the root it also requests the department's users. Both
 * replies feed done, which merges them once every pending request for the current loadSerial has
 * returned. Picks go into the static dataOption, which the edit and contact screens also read and
 * change, so the list and count are redrawn on every resume.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群发通知第一步：选择接收人。按组织机构逐级浏览（fetchOrgServlet17_5 下级部门、fetchUserServlet17_5
 * 部门人员），可整部门或逐人加入；右上角从常用联系人添加。已选的人与部门放在 dataOption，
 * “下一步”进入编辑内容页。
 */
public class GroupMessageSelectReceiverActivity extends SherlockActivity {

	/** 已选接收人（人员或部门），编辑页与常用联系人页共用 */
	public static List<ContactItem> dataOption = new ArrayList<ContactItem>();

	private List<ContactItem> items = new ArrayList<ContactItem>();
	/**
	 * Departments the user has opened, deepest last; when it is empty the root is shown and org id
	 * 0 is sent.
	 */
	private ArrayList<ContactItem> orgStack = new ArrayList<ContactItem>();
	private ReceiverAdapter adapter;
	private TextView pathView;
	private TextView countView;
	private TextView emptyView;
	/** 本级的两个请求各自回来后才刷新 */
	private int pending = 0;
	/**
	 * Increased on each load; done drops replies carrying an older serial, so quick navigation
	 * never shows a stale level.
	 */
	private int loadSerial = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_message_select_receiver);
		FriendScreens.initActionBar(this, "选择接收人", "常用联系人", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupMessageSelectReceiverActivity.this, GeneralContactActivity.class);
				intent.putExtra("fromType", "1");
				startActivity(intent);
			}
		});
		pathView = (TextView) findViewById(R.id.group_select_path);
		countView = (TextView) findViewById(R.id.group_select_count);
		emptyView = (TextView) findViewById(R.id.group_select_empty);
		ListView listView = (ListView) findViewById(R.id.group_select_listview);
		listView.setEmptyView(emptyView);
		adapter = new ReceiverAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactItem item = items.get(position);
				// Tapping a department opens it and tapping a person toggles them. Each row's add
				// button toggles either kind, so a whole department can be chosen without opening
				// it.
				if (item.isDept()) {
					orgStack.add(item);
					load();
				} else {
					toggle(item);
				}
			}
		});
		findViewById(R.id.group_select_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dataOption.isEmpty()) {
					Toast.makeText(getApplicationContext(), "请选择接收人", Toast.LENGTH_SHORT).show();
					return;
				}
				startActivity(new Intent(GroupMessageSelectReceiverActivity.this, GroupMessageEditContentActivity.class));
			}
		});
		load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// dataOption may have changed on the contact or edit screens, so the row labels and the
		// count are redrawn.
		adapter.notifyDataSetChanged();
		showCount();
	}

	/**
	 * Matches on id and on whether the entry is a department, so a person and a department with
	 * the same number stay distinct; returns -1 when not found.
	 */
	static int indexOf(ContactItem item) {
		for (int i = 0; i < dataOption.size(); i++) {
			ContactItem c = dataOption.get(i);
			if (c.getId() == item.getId() && c.isDept() == item.isDept()) {
				return i;
			}
		}
		return -1;
	}

	private void toggle(ContactItem item) {
		int i = indexOf(item);
		if (i >= 0) {
			dataOption.remove(i);
		} else {
			item.setAdd(true);
			dataOption.add(item);
		}
		adapter.notifyDataSetChanged();
		showCount();
	}

	private void showCount() {
		countView.setText("已选 " + dataOption.size());
	}

	private void load() {
		// For example, orgStack [A(5), B(12)] gives orgId 12 and the path "组织机构 > A > B".
		final long orgId = orgStack.isEmpty() ? 0 : orgStack.get(orgStack.size() - 1).getId();
		StringBuilder path = new StringBuilder("组织机构");
		for (ContactItem d : orgStack) {
			path.append(" > ").append(d.getName());
		}
		pathView.setText(path.toString());
		// Clearing at once lets the empty view show the loading text until done fills the list.
		items.clear();
		adapter.notifyDataSetChanged();
		emptyView.setText("加载中…");
		final int serial = ++loadSerial;
		final List<ContactItem> orgs = new ArrayList<ContactItem>();
		final List<ContactItem> users = new ArrayList<ContactItem>();
		// The root asks only for departments, so one reply is awaited; deeper levels wait for both
		// the departments and the users.
		pending = orgId == 0 ? 1 : 2;
		fetch(Urls.FetchOrg17_5_Url, orgId, true, orgs, users, serial);
		if (orgId != 0) {
			fetch(Urls.FetchUser17_5_Url, orgId, false, orgs, users, serial);
		}
	}

	private void fetch(String url, long orgId, final boolean dept, final List<ContactItem> orgs,
			final List<ContactItem> users, final int serial) {
		RequestParams params = new RequestParams();
		params.put("orgId", orgId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A failed request still counts down pending, so the other reply can still
				// complete the level.
				done(serial, orgs, users);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if ("1".equals(response.getString("result"))) {
							JSONArray array = response.getJSONArray("data");
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								long id = Long.parseLong(obj.get("id").toString());
								String name = obj.getString("name");
								if (dept) {
									orgs.add(ContactItem.dept(id, name));
								} else {
									ContactItem item = new ContactItem();
									item.setId(id);
									item.setName(name);
									item.setType("uc_u");
									item.setNoUser(false);
									users.add(item);
								}
							}
						} else {
							SeuLogUtil.error(GroupMessageSelectReceiverActivity.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(GroupMessageSelectReceiverActivity.class.getName(), "解析json数据失败", e);
					}
				}
				done(serial, orgs, users);
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private void done(int serial, List<ContactItem> orgs, List<ContactItem> users) {
		// Below the root, pending starts at 2: the first reply brings it to 1 and returns, and the
		// second brings it to 0 and shows the list. A reply with an old serial returns before
		// pending is touched.
		if (serial != loadSerial || --pending > 0) {
			return;
		}
		items.clear();
		// Departments always come before people whatever the reply order, since each request fills
		// its own list.
		items.addAll(orgs);
		items.addAll(users);
		emptyView.setText("没有下级部门或人员");
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Back first moves up one department and only then leaves the screen; the action bar back
		// button also goes through here.
		if (orgStack.isEmpty()) {
			super.onBackPressed();
		} else {
			orgStack.remove(orgStack.size() - 1);
			load();
		}
	}

	private class ReceiverAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(GroupMessageSelectReceiverActivity.this)
						.inflate(R.layout.item_group_receiver, parent, false);
			}
			final ContactItem item = items.get(position);
			((TextView) convertView.findViewById(R.id.item_group_receiver_name))
					.setText(item.isDept() ? item.getName() + " >" : item.getName());
			TextView addView = (TextView) convertView.findViewById(R.id.item_group_receiver_add);
			boolean added = indexOf(item) >= 0;
			addView.setText(added ? "已添加" : "添加");
			addView.setSelected(added);
			// The listener is set on every bind because a recycled view still holds the previous
			// row's item.
			addView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle(item);
				}
			});
			return convertView;
		}
	}
}
