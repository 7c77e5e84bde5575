/*
 * Hosts AppListFragment as a standalone screen. The fragment is added only on a first start,
 * because after recreation the FragmentManager restores the existing fragment.
 */
package com.minonix.iportal.app;

import android.os.Bundle;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * 添加应用：应用商店(AppListFragment)的独立页面
 */
public class AppAddActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_store);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.app_store_container, AppListFragment.newInstance())
					.commit();
		}
	}
}
