/*
 * Shows the app updates stored in the local update table; nothing here goes to the network.
 * onCreate builds the action bar, binds the adapter to the shared data list, attaches an
 * empty-list image, and then queries. The query loads UpdateApp rows whose type is greater than
 * MicroApp.AppType_PreApk, sorted by type in ascending order, and replaces the list contents. The
 * same query runs again when a login started from this screen returns RESULT_OK.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用的更新列表
 * 
 */

public class AppUpdateActivity extends SherlockActivity{
	private ListView listView;
	private GifMovieView emptyView;
	/**
	 * Passed by reference to AppUpdateAdapter, which removes items after an install; those
	 * removals shrink this list as well.
	 */
	private List<UpdateApp> data = new ArrayList<UpdateApp>();
	private AppUpdateAdapter adapter;
	
	private DBHelper dbHelper = null;
	private Dao<UpdateApp, Long> updateAppDao = null;

	/**
	 * Fetches the DBHelper singleton on first use and caches it.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_update);
		initActionBar();
		
		listView = (ListView) findViewById(R.id.app_update_list_view);		
		adapter = new AppUpdateAdapter(this, data);
		listView.setAdapter(adapter);
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(),
				listView, R.drawable.no_update_app);
		
		initData();
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private void initData() {
		queryDb();
	}
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this.getApplicationContext());
		// The left action-bar button runs backListener, which closes the screen.
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("应用更新",
				Color.TRANSPARENT);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView bar = new SeuActionBarView(getApplicationContext(), null);
		bar.init(builder);
	
		CommonActionBar.getInstance().setActionBar(this, bar, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
	
	private void queryDb() {
		try {
			updateAppDao = getHelper().getUpdateAppDao();
			QueryBuilder<UpdateApp, Long> builder = updateAppDao.queryBuilder();
			builder.orderBy("type", true);
			// Keeps only rows with type strictly above AppType_PreApk; sorted ascending, lower
			// types come first.
			builder.where().gt("type", MicroApp.AppType_PreApk);
			List<UpdateApp> result = builder.query();
		
			// The list is cleared and refilled in place rather than replaced, because the adapter
			// holds this same list object.
			data.clear();
			data.addAll(result);
			adapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The login page can be opened by the adapter's update button; re-querying refreshes the
		// list after a successful login.
		if (requestCode == SettingManager.LoginActivity_ForResult
				&& resultCode == RESULT_OK) {
			initData();
		}
	}
	
	
	@Override
	public void onResume() {
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}
}
