/*
 * Shows the logged-in user's profile, read as JSON from the login_user preference, as a header
 * plus three rows built by row. getEditableProperties decides which rows can be tapped by matching
 * each row id against systemConfig's entries for the user's type. Tapping an editable row opens
 * its edit screen for a result, and onActivityResult rebuilds everything from login_user through
 * initView. Only the default phone result is written into login_user here. Logout asks for
 * confirmation and then lets ExitUtil clear data for userId, which initView must have parsed
 * first.
 */
package com.minonix.iportal.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.app.contact.ContactDefaultTelEditActivity;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料：当前登录用户（login_user）的头像、姓名、登录名、手机、默认电话和邮箱。
 * 手机、默认电话、邮箱按系统配置（systemConfig 的 canEdit）可以修改，修改页返回 RESULT_OK 后重新读取 login_user；
 * 注销通过 ExitUtil 清理本地数据，完成后以 RESULT_OK 返回（MyMainActivity 据此重置头像并刷新）。
 */
public class UserDetailActivity extends SherlockActivity {

	private ImageView headView;
	private TextView nameView;
	private TextView loginNameView;
	private ListView listView;
	private UsreDetailAdapter adapter;
	private ArrayList<ContactSomeOneItem> list = new ArrayList<ContactSomeOneItem>();
	/**
	 * Parsed from login_user in initView and passed to ExitUtil on logout; it stays 0 if the first
	 * parse fails.
	 */
	private long userId;
	/**
	 * Set when logout begins so that another confirm does nothing while ExitUtil runs; it is not
	 * reset, because the screen finishes when ExitUtil is done.
	 */
	private boolean exiting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_user_detail);
		initActionBar();
		headView = (ImageView) findViewById(R.id.user_detail_head);
		nameView = (TextView) findViewById(R.id.user_detail_name);
		loginNameView = (TextView) findViewById(R.id.user_detail_login_name);
		listView = (ListView) findViewById(R.id.user_detail_list);
		adapter = new UsreDetailAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(editListener);
		findViewById(R.id.user_detail_logout).setOnClickListener(logoutListener);
		initView();
	}

	/**
	 * 从 login_user 读取资料并生成各行
	 */
	private void initView() {
		String userJson = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "login_user");
		// Cleared first, so each call (on create and after an edit) rebuilds the rows instead of
		// appending to them.
		list.clear();
		try {
			// A malformed preference or a non-numeric userId lands in the catches below, which
			// leave the rows empty before the adapter is notified.
			JSONObject obj = new JSONObject(userJson);
			// get().toString() accepts a userId stored as either a number or a string, so 1024 and
			// "1024" both give 1024L.
			userId = Long.parseLong(obj.get("userId").toString());
			nameView.setText(obj.optString("username"));
			loginNameView.setText("登录名：" + obj.optString("loginName"));
			ShowHeadUtil.getInstance(getApplicationContext(), false).showContactListHead(SeuMobileUtil.getCurrentUser(), headView);

			// Row ids must equal systemConfig's propertyName values exactly, including case; for
			// example, the email row is editable only if "Email" is listed.
			Set<String> canEdit = getEditableProperties();
			list.add(row("mobilePhone", "手机", "联系方式", obj.optString("mobilePhone"), canEdit));
			// The default phone row reads the telephone field, the same key onActivityResult
			// writes.
			list.add(row("ContactTel", "默认电话", "联系方式", obj.optString("telephone"), canEdit));
			list.add(row("Email", "邮箱", "邮箱", obj.optString("email"), canEdit));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	/** A row of the list; it can be edited when systemConfig lists its id as editable. */
	private static ContactSomeOneItem row(String id, String name, String type, String content, Set<String> canEdit) {
		ContactSomeOneItem item = new ContactSomeOneItem();
		item.setId(id);
		item.setName(name);
		item.setType(type);
		item.setExtra(false);
		item.setContent(content);
		item.setCanEdit(canEdit.contains(id));
		return item;
	}

	/**
	 * 当前用户身份（教师/学生/其他）在 systemConfig 中 canEdit 为 "1" 的属性名
	 */
	private Set<String> getEditableProperties() {
		Set<String> result = new HashSet<String>();
		SystemConfigUtil util = SystemConfigUtil.getInstance(getApplicationContext());
		JSONObject config = util.getSystemConfigJsonObject();
		if (config != null) {
			// Properties are listed under the key returned by util.getType(); a missing key or a
			// non-object entry is skipped, and with no config every row stays read-only.
			JSONArray array = config.optJSONArray(util.getType());
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject property = array.optJSONObject(i);
				// Only the exact string "1" marks a property as editable.
				if (property != null && "1".equals(property.optString(SystemConfigUtil.SYSTEM_CONFIG_PROPERTY_EDIT))) {
					result.add(property.optString("propertyName"));
				}
			}
		}
		return result;
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("个人资料", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * 可修改的行：手机打开 UserPhoneEditActivity，默认电话打开 ContactDefaultTelEditActivity，邮箱打开 UserEmailEditActivity
	 */
	private AdapterView.OnItemClickListener editListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ContactSomeOneItem item = list.get(position);
			// Read-only rows ignore taps, and editable ids without a branch below also do nothing.
			if (!item.isCanEdit()) {
				return;
			}
			if ("mobilePhone".equals(item.getId())) {
				Intent intent = new Intent(UserDetailActivity.this, UserPhoneEditActivity.class);
				// Each edit screen receives the row's current value as its starting text.
				intent.putExtra("mobilePhone", item.getContent());
				startActivityForResult(intent, SettingManager.UserPhoneEditActivity_ForResult);
			} else if ("ContactTel".equals(item.getId())) {
				Intent intent = new Intent(UserDetailActivity.this, ContactDefaultTelEditActivity.class);
				intent.putExtra("defaultTel", item.getContent());
				startActivityForResult(intent, SettingManager.ContactDefaultTelEditActivity_ForResult);
			} else if ("Email".equals(item.getId())) {
				Intent intent = new Intent(UserDetailActivity.this, UserEmailEditActivity.class);
				intent.putExtra("email", item.getContent());
				startActivityForResult(intent, SettingManager.UserEmailEditActivity_ForResult);
			}
		}
	};

	private View.OnClickListener logoutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog dialog = new AlertDialog.Builder(UserDetailActivity.this).create();
			dialog.setTitle("提示");
			dialog.setMessage("确定要退出当前账号吗？");
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logout();
				}
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	};

	/**
	 * 注销：ExitUtil 清理完成后返回 RESULT_OK
	 */
	private void logout() {
		if (exiting) {
			return;
		}
		exiting = true;
		ExitUtil exitUtil = new ExitUtil(this);
		exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
			@Override
			public void onDone() {
				// RESULT_OK after cleanup tells the caller that the account was signed out.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		exitUtil.exitClear(userId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 修改默认电话成功后，新号码存入 login_user
		if (resultCode == Activity.RESULT_OK && requestCode == SettingManager.ContactDefaultTelEditActivity_ForResult) {
			// Only the default phone result is copied into login_user here, before initView
			// rereads it below.
			try {
				JSONObject obj = new JSONObject(SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "login_user"));
				obj.put("telephone", data.getStringExtra("defaultTel"));
				SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "login_user", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 修改手机、默认电话或邮箱成功后，login_user 已更新
		if (resultCode == Activity.RESULT_OK && (requestCode == SettingManager.UserPhoneEditActivity_ForResult || requestCode == SettingManager.ContactDefaultTelEditActivity_ForResult || requestCode == SettingManager.UserEmailEditActivity_ForResult)) {
			// Runs after the block above, so the default phone row already shows the new number.
			initView();
		}
	}
}
