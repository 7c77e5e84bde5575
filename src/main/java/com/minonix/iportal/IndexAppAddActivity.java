/*
 * Lets the user choose installed apps that are not yet on the home grid and put them there.
 * onCreate connects the list to the inner AppAddAdapter, which reads the apps field, and loadApps
 * fills that field from the MicroApp table. Tapping a row's add text calls addToIndex, which
 * updates the record, drops it from the list and sets hasAdd. Both the bar's back icon and the
 * back key go through exitActivity, which turns hasAdd into the result code. The DBHelper is
 * fetched lazily and closed in onDestroy.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加首页应用：列出已安装但不在首页的应用，点"添加"放到首页应用格子的最后。
 * 有添加时返回RESULT_OK（首页重新加载）。
 */
public class IndexAppAddActivity extends SherlockActivity {

	private DBHelper dbHelper;
	/**
	 * Set by loadApps. addToIndex relies on it, and a row to tap exists only after loadApps got
	 * this DAO and its query succeeded.
	 */
	private Dao<MicroApp, Long> appDao;
	/**
	 * Backing list of AppAddAdapter. It is refilled in place, so the adapter keeps the same
	 * reference.
	 */
	private List<MicroApp> apps = new ArrayList<MicroApp>();
	private AppAddAdapter adapter;
	/**
	 * Becomes true after the first successful add and never goes back; exitActivity reads it.
	 */
	private boolean hasAdd = false;

	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_app_add);
		initActionBar();

		ListView listView = (ListView) findViewById(R.id.index_app_add_list);
		adapter = new AppAddAdapter();
		listView.setAdapter(adapter);
		SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.no_data);
		loadApps();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("添加首页应用", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_news);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_news));
	}

	/**
	 * 已安装（state=1）且不在首页的应用
	 */
	private void loadApps() {
		try {
			appDao = getHelper().getMicroAppDao();
			QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
			// The ne comparison keeps rows whose isIndexApp is anything other than 1, not only
			// rows where it is 0.
			builder.where().eq("state", 1).and().ne("isIndexApp", 1);
			builder.orderBy("sort", true);
			// The clear runs before the query is executed, so if the query throws, the list is
			// left empty and the adapter still refreshes.
			apps.clear();
			apps.addAll(builder.query());
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 放到首页应用的最后
	 */
	private void addToIndex(MicroApp app) {
		try {
			int maxSort = 0;
			// Finds the highest indexSort among home apps by sorting in descending order and
			// taking the first row. For example, home apps with 1, 2 and 5 give 5, so the new app
			// gets 6. With no home apps maxSort stays 0 and the first app gets 1.
			MicroApp last = appDao.queryBuilder().orderBy("indexSort", false).where().eq("isIndexApp", 1).queryForFirst();
			if (last != null) {
				maxSort = last.getIndexSort();
			}
			app.setIsIndexApp(1);
			app.setIndexSort(maxSort + 1);
			appDao.update(app);
			// The instance removed here is the one taken from apps. Removing it, rather than
			// reloading, keeps the list order and takes the row away so the same app cannot be
			// added twice.
			apps.remove(app);
			adapter.notifyDataSetChanged();
			hasAdd = true;
			Toast.makeText(this, "已添加到首页", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			// If the update fails, no toast shows and hasAdd keeps its previous value.
			e.printStackTrace();
		}
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	private void exitActivity() {
		// Both back paths go through here, so a result is always set before finish.
		setResult(hasAdd ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
			// Setting the field to null after closing means getHelper would fetch a new instance
			// rather than reuse the closed one.
			dbHelper = null;
		}
	}

	private class AppAddAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return apps.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled. The name and the click listener are set again on every bind,
				// so a reused row never keeps the previous app.
				convertView = LayoutInflater.from(IndexAppAddActivity.this).inflate(R.layout.item_index_app_add, null);
			}
			final MicroApp app = apps.get(position);
			((TextView) convertView.findViewById(R.id.index_app_add_name)).setText(app.getName());
			convertView.findViewById(R.id.index_app_add_text).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addToIndex(app);
				}
			});
			return convertView;
		}
	}
}
