/*
 * Browses the locally synced organisation tree one level at a time and opens a person's detail
 * screen from it. A stack of entered departments decides the level. load updates the header and
 * breadcrumb, then a LoadTask reads departments and members off the UI thread and swaps them into
 * the list it shares with the adapter. The sync-complete bus event, the refresh button and
 * returning to this screen all call load again. General-contact ids from shared preferences are
 * pushed into the adapter after every load and whenever a detail or search screen returns.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.msg.GeneralContactActivity;
import com.minonix.iportal.msg.GroupMessageSelectReceiverActivity;
import com.minonix.iportal.msg.MsgFriendManageActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.PowerImageView;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 通讯录：顶级部门（设置 contact_toporgs），逐级进入下级部门及其人员，数据来自同步下来的
 * t_m_department / t_m_dept_user / t_m_user。fromType 为 1 时是“添加常用联系人”的选人模式。
 */
public class ContactActivity extends SherlockActivity {

	/** 0 通讯录；1 选择常用联系人 */
	public static int fromType = 0;
	/** 通讯录正在同步 */
	public static boolean isIniting = false;
	/** 上次同步出错 */
	public static boolean isError = false;

	private ListView listView;
	private TextView pathView;
	private LinearLayout headerLayout;
	private LinearLayout loadingLayout;
	private PowerImageView loadingIcon;
	private TextView emptyView;
	private ContactAdapter adapter;
	/**
	 * The adapter is given this same list instance and onPostExecute refills it in place, so the
	 * field must not be reassigned.
	 */
	private List<ContactItem> items = new ArrayList<ContactItem>();
	/** 已进入的部门，栈顶为当前部门；为空时显示顶级部门 */
	private ArrayList<ContactItem> deptStack = new ArrayList<ContactItem>();
	/**
	 * The login user id picks the per-user general-contact preference key and, in picking mode,
	 * excludes that user from member lists.
	 */
	private long myId;
	/** 上次读库时同步尚未结束：回到本页时若已结束则重读 */
	private boolean loadedWhileIniting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		String type = getIntent().getStringExtra("fromType");
		// fromType is static, so each new instance resets it; any value other than "1" means the
		// plain address book.
		fromType = "1".equals(type) ? 1 : 0;
		myId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		initActionBar();

		listView = (ListView) findViewById(R.id.contact_listview);
		pathView = (TextView) findViewById(R.id.contact_path_text);
		headerLayout = (LinearLayout) findViewById(R.id.contact_header_layout);
		loadingLayout = (LinearLayout) findViewById(R.id.contact_loading_layout);
		loadingIcon = (PowerImageView) findViewById(R.id.contact_loading_icon);
		emptyView = (TextView) findViewById(R.id.contact_empty_text);
		listView.setEmptyView(emptyView);

		findViewById(R.id.contact_search_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContactActivity.this, SearchContactActivity.class);
				// Search is scoped to the current department, or to 0 at the top level.
				intent.putExtra("deptId", deptStack.isEmpty() ? 0L : deptStack.get(deptStack.size() - 1).getId());
				startActivityForResult(intent, SettingManager.SearchContactActivity_ForResult);
			}
		});
		findViewById(R.id.contact_friend_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this, MsgFriendManageActivity.class));
			}
		});
		findViewById(R.id.contact_general_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this, GeneralContactActivity.class));
			}
		});
		findViewById(R.id.contact_groupsend_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this, GroupMessageSelectReceiverActivity.class));
			}
		});

		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true).cacheOnDisk(true).build();
		adapter = new ContactAdapter(this, items, options, generalContacts(), myId);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactItem item = items.get(position);
				// Departments are pushed onto the stack and the next level is loaded. People open
				// the detail screen for a result, so general-contact marks are refreshed on
				// return.
				if (item.isDept()) {
					deptStack.add(item);
					load();
				} else {
					Intent intent = new Intent(ContactActivity.this, ContactSomeOneDetailActivity.class);
					intent.putExtra("fromType", "user");
					intent.putExtra("fromActivity", "ContactActivity");
					intent.putExtra("userName", item.getName());
					intent.putExtra("user", item.getId());
					startActivityForResult(intent, SettingManager.ContactSomeOneDetailActivity_ForResult);
				}
			}
		});

		// 超过两小时未同步时开始同步，结果以 ContactInitCompleteEvent 通知
		ContactUtilNew.initContactFromNet(this, false);
		load();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(fromType == 0 ? "通讯录" : "添加常用联系人", 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactUtilNew.initContactFromNet(ContactActivity.this, true);
				// The spinner appears only if isIniting is already true when the sync call
				// returns; this class reads that flag but never sets it.
				showLoading();
			}
		});
		builder.rightTextViewOptions("更新", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private String generalContacts() {
		// The key is per login user; for example, user 42 reads general_contact42.
		return SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "general_contact" + myId);
	}

	private void showLoading() {
		// The spinner mirrors isIniting only at the moment of the call and does not follow later
		// changes until showLoading runs again.
		if (isIniting) {
			loadingLayout.setVisibility(View.VISIBLE);
			loadingIcon.setVisibility(View.VISIBLE);
		} else {
			loadingLayout.setVisibility(View.GONE);
			loadingIcon.setVisibility(View.GONE);
		}
	}

	/** 读当前层级：部门在前（按 sort），人员在后（按拼音） */
	private void load() {
		showLoading();
		// Records whether this read happened mid-sync, so onResume can reread once the sync has
		// finished.
		loadedWhileIniting = isIniting;
		// The friend, general-contact and group-send rows appear only at the top level of the
		// plain address book.
		headerLayout.setVisibility(fromType == 0 && deptStack.isEmpty() ? View.VISIBLE : View.GONE);
		StringBuilder path = new StringBuilder("通讯录");
		for (ContactItem d : deptStack) {
			path.append(" > ").append(d.getName());
		}
		pathView.setText(path.toString());
		// For example, with the stack [A, B] the path reads 通讯录 > A > B and B's id is loaded; an
		// empty stack loads id 0, the top level.
		new LoadTask(deptStack.isEmpty() ? 0 : deptStack.get(deptStack.size() - 1).getId()).execute();
	}

	private class LoadTask extends AsyncTask<Void, Void, List<ContactItem>> {
		private long deptId;

		LoadTask(long deptId) {
			this.deptId = deptId;
		}

		@Override
		protected List<ContactItem> doInBackground(Void... params) {
			List<ContactItem> result = new ArrayList<ContactItem>();
			try {
				DBHelper helper = DBHelper.getInstance(getApplicationContext());
				Dao<Department, Long> deptDao = helper.getDeptDao();
				List<Department> depts = new ArrayList<Department>();
				// Id 0 is the top level: the departments listed in the Contact_TopOrgs setting, or
				// all departments with parentId 0 when that setting is blank.
				if (deptId == 0) {
					String top = SettingManager.getSettingsManager(getApplicationContext())
							.getStringSetting(SettingManager.Contact_TopOrgs);
					if (top != null && top.trim().length() > 0) {
						// For example, "12, ,30" skips the blank entry and looks up 12 and 30,
						// dropping any id with no local row. A non-numeric entry throws, and the
						// catch below keeps only the rows gathered before it.
						for (String id : top.split(",")) {
							if (id.trim().length() == 0) {
								continue;
							}
							Department d = deptDao.queryForId(Long.parseLong(id.trim()));
							if (d != null) {
								depts.add(d);
							}
						}
					} else {
						depts.addAll(deptDao.queryBuilder().where().eq("parentId", 0L).query());
					}
				} else {
					depts.addAll(deptDao.queryBuilder().where().eq("parentId", deptId).query());
				}
				Collections.sort(depts, new Comparator<Department>() {
					@Override
					public int compare(Department a, Department b) {
						return a.getSort() - b.getSort();
					}
				});
				for (Department d : depts) {
					result.add(ContactItem.dept(d.getId(), d.getName()));
				}
				// Members are listed only below the top level; the top shows departments alone.
				if (deptId != 0) {
					Dao<User, Long> userDao = helper.getUserDao();
					QueryBuilder<DepartmentUser, Long> deptUsers = helper.getDepartmentUserDao().queryBuilder();
					// Members are the users whose ids appear in the department-user link rows for
					// this department, ordered by pinyin.
					deptUsers.selectColumns("userId").where().eq("deptId", deptId);
					List<User> users = userDao.queryBuilder().orderBy("pinyin", true).where().in("id", deptUsers).query();
					for (User u : users) {
						// In picking mode the login user is left out of the list.
						if (fromType != 0 && u.getId() == myId) {
							continue;
						}
						result.add(new ContactItem(u));
					}
				}
			} catch (Exception e) {
				// Any failure ends the read, and the rows collected so far are still shown.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<ContactItem> result) {
			// Runs on the UI thread; refilling the shared list and then notifying keeps the
			// adapter and its data in step.
			items.clear();
			items.addAll(result);
			adapter.setIds(generalContacts());
			adapter.notifyDataSetChanged();
			// The empty text tells a sync in progress apart from a level that has no entries.
			emptyView.setText(isIniting ? "通讯录更新中…" : "暂无联系人");
		}
	}

	@Subscribe
	public void onContactInitComplete(ContactInitCompleteEvent event) {
		// Delivered only while registered, between onResume and onPause; a sync that finishes
		// while paused is caught by the loadedWhileIniting check in onResume.
		load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
		// General contacts may have changed on another screen, so the marks are refreshed on every
		// return.
		adapter.setIds(generalContacts());
		adapter.notifyDataSetChanged();
		// Rereads only when the last read ran during a sync that has since finished; otherwise it
		// just updates the spinner.
		if (loadedWhileIniting && !isIniting) {
			load();
		} else {
			showLoading();
		}
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The department stack is kept, so the current level is reread.
		load();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SettingManager.ContactSomeOneDetailActivity_ForResult
				|| requestCode == SettingManager.SearchContactActivity_ForResult) {
			adapter.setIds(generalContacts());
			adapter.notifyDataSetChanged();
		}
	}

	private void goBack() {
		// Back and the bar's back button climb one level; the activity closes only at the top.
		if (deptStack.isEmpty()) {
			finish();
		} else {
			deptStack.remove(deptStack.size() - 1);
			load();
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
}
