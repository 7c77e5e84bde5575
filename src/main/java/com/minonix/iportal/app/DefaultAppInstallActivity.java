/*
 * Fetches the server's default app list after login, stores it locally and installs the apps one
 * at a time, showing progress in a list. The entry with id "0" only updates the visibility and
 * order of existing Component rows. Every other entry becomes a CacheApp in the apps list the
 * adapter shows. installNext walks that list through installCount: apps with a home widget are
 * installed through AppOperationUtil and advance from its callbacks, while the rest are only
 * written as MicroApp rows and advance at once. After the last app it opens MainActivity, or shows
 * the enter button if anything failed.
 */
package com.minonix.iportal.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.DefaultAppInstallAdapter;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录后安装默认应用（登录时还没有取过默认应用才打开）：从服务器取默认应用列表，
 * id为0的一项是首页卡片的显示设置，其余是应用。有首页组件要显示的应用逐个下载安装，
 * 其余应用只记为已安装（第一次打开时再下载）。全部安装成功后进入首页；安装失败的可以重试，也可以直接进入首页。
 */
public class DefaultAppInstallActivity extends Activity {

	/**
	 * Obtained lazily by getHelper, and closed and cleared in onDestroy.
	 */
	private DBHelper dbHelper;
	private Dao<MicroApp, Long> appDao;
	private Dao<CacheApp, Long> cacheAppDao;
	private Dao<Component, Long> comDao;
	/**
	 * Shared with the adapter; saveDefaultApps refills it in server order and installNext walks it
	 * by index.
	 */
	private List<CacheApp> apps = new ArrayList<CacheApp>();
	private DefaultAppInstallAdapter adapter;
	private TextView tipView;
	private TextView enterView;
	/**
	 * Index of the next app to handle; it advances before each install starts, so the callbacks
	 * only need to call installNext.
	 */
	private int installCount = 0;
	/**
	 * Set by any failed install; when the walk ends it decides between opening MainActivity and
	 * staying on this screen with the enter button.
	 */
	private boolean hasFailure = false;

	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default_app_install);

		tipView = (TextView) findViewById(R.id.default_app_install_tip);
		enterView = (TextView) findViewById(R.id.default_app_install_enter);
		ListView listView = (ListView) findViewById(R.id.default_app_install_list);
		adapter = new DefaultAppInstallAdapter(this, apps);
		listView.setAdapter(adapter);

		enterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toMainActivity();
			}
		});
		// Hidden until the list has been fetched or fetching has failed.
		enterView.setVisibility(View.GONE);
		tipView.setText("正在获取默认应用,请稍后！");

		getDefaultAppsFromNet();
	}

	private void getDefaultAppsFromNet() {
		RequestParams params = new RequestParams();
		params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(this));
		params.put("mobileType", SeuMobileUtil.getPhoneModel());
		params.put("os", SeuMobileUtil.getPhoneRelease());
		params.put("clientType", "android");
		params.put("version", "1.2.9");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Get_Default_App_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				showEnter("获取默认应用失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.getString("result").equals("1")) {
						saveDefaultApps(response.getJSONArray("data"));
						// The preference "Get_Default_App_URL" is set to "1" only after the list
						// has been stored.
						SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "Get_Default_App_URL", "1");
						adapter.notifyDataSetChanged();
						// 安装中也可以直接进入首页
						enterView.setVisibility(View.VISIBLE);
						// Restarts the walk from the first app.
						installCount = 0;
						installNext();
					} else {
						// A null response also ends up here, with an empty reason.
						String reason = response == null ? "" : response.getString("reason");
						SeuLogUtil.error(DefaultAppInstallActivity.class.getName(), reason);
						showEnter("获取默认应用失败：" + reason);
					}
				} catch (JSONException e) {
					SeuLogUtil.error(DefaultAppInstallActivity.class.getName(), "解析json数据失败", e);
					showEnter("获取默认应用失败");
				}
				// The base handler runs after the handling above, whatever the outcome.
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * id为0：首页卡片的显示(index)和顺序(sort)；其余：应用，组件JSON存在CacheApp.json
	 */
	private void saveDefaultApps(JSONArray array) throws JSONException {
		apps.clear();
		try {
			// All three DAOs are fetched before the loop, which uses comDao and cacheAppDao
			// directly.
			appDao = getHelper().getMicroAppDao();
			cacheAppDao = getHelper().getCacheAppDao();
			comDao = getHelper().getComponentDao();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			// The id is compared as a string; "0" marks the home card settings entry rather than
			// an app.
			if (obj.getString("id").equals("0")) {
				if (obj.has("component")) {
					JSONArray widgets = obj.getJSONObject("component").getJSONArray("widget");
					for (int j = 0; j < widgets.length(); j++) {
						JSONObject widget = widgets.getJSONObject(j);
						try {
							Component com = comDao.queryForId(Long.parseLong(widget.getString("id")));
							if (com != null) {
								// index becomes the component's state and sort its order, with 0
								// for a missing key; a bad widget is skipped without stopping the
								// rest.
								com.setState(widget.has("index") ? Integer.parseInt(widget.getString("index")) : 0);
								com.setSort(widget.has("sort") ? Integer.parseInt(widget.getString("sort")) : 0);
								comDao.update(com);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				CacheApp app = JSONObjectUtil.analysisCacheApp(obj);
				// The component JSON is kept as text so hasIndexWidget can read it later; apps
				// without one store null.
				app.setJson(obj.has("component") ? obj.getJSONObject("component").toString() : null);
				// Install state starts at 0; installNext sets 1 while installing, 2 on success and
				// 3 on failure.
				app.setInstallState(0);
				try {
					cacheAppDao.createOrUpdate(app);
				} catch (Exception e) {
					e.printStackTrace();
				}
				apps.add(app);
			}
		}
	}

	/**
	 * 应用是否有要显示在首页的组件
	 */
	private boolean hasIndexWidget(CacheApp app) {
		if (app.getJson() == null) {
			return false;
		}
		try {
			JSONArray widgets = new JSONObject(app.getJson()).getJSONArray("widget");
			for (int i = 0; i < widgets.length(); i++) {
				JSONObject widget = widgets.getJSONObject(i);
				// Only an index of exactly "1" counts; null JSON or a parse error gives false, so
				// the app takes the no-download path.
				if (widget.has("index") && widget.getString("index").equals("1")) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void installNext() {
		// With three apps, the calls with installCount 0, 1 and 2 each handle one app, and the
		// call with 3 ends the walk.
		if (installCount >= apps.size()) {
			if (hasFailure) {
				showEnter("部分应用安装失败，可点击重试");
			} else {
				toMainActivity();
			}
			return;
		}
		final CacheApp app = apps.get(installCount);
		installCount++;
		tipView.setText("正在安装" + app.getName() + ",请稍后！");
		if (hasIndexWidget(app)) {
			app.setInstallState(1);
			adapter.notifyDataSetChanged();
			// The next app starts only from the success or failure callback, so installs run one
			// after another.
			AppOperationUtil.getInstance(this, false, true).setInstallSuccessListener(new InstallListener() {
				@Override
				public void onInstallSuccess() {
					app.setState(1);
					app.setInstallState(2);
					try {
						// The download flag is set on the stored MicroApp row that has the same
						// id.
						MicroApp storedApp = appDao.queryForId(app.getId());
						storedApp.setDownload(true);
						appDao.update(storedApp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					adapter.notifyDataSetChanged();
					installNext();
				}

				@Override
				public void onInstallFailure() {
					super.onInstallFailure();
					app.setInstallState(3);
					hasFailure = true;
					adapter.notifyDataSetChanged();
					installNext();
				}
			}).installApp(app);
		} else {
			// 没有首页组件的应用第一次打开时再下载
			try {
				// The MicroApp row is stored as installed (state 1) but not downloaded; if this
				// fails, the app is marked failed and the walk still continues.
				MicroApp mApp = AppOperationUtil.copyCacheApp2MicroApp(app);
				mApp.setDownload(false);
				mApp.setState(1);
				appDao.createOrUpdate(mApp);
				app.setInstallState(2);
			} catch (Exception e) {
				e.printStackTrace();
				app.setInstallState(3);
				hasFailure = true;
			}
			adapter.notifyDataSetChanged();
			// This branch moves on synchronously, so a run of such apps nests one call per app.
			installNext();
		}
	}

	private void showEnter(String tip) {
		tipView.setText(tip);
		enterView.setVisibility(View.VISIBLE);
	}

	private void toMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and removes the
		// activities above it; finish then removes this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			// Pairs with getHelper; a later getHelper call would fetch the instance again.
			dbHelper.close();
			dbHelper = null;
		}
	}
}
