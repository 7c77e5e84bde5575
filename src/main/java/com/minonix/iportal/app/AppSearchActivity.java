/*
 * Searches apps by name over the network and lists the matches, leaving out any whose id matches a
 * locally cached app with state 1. Tapping the search image trims the typed text and rejects empty
 * input with a toast. Otherwise it posts the text as "name" to a URL chosen by the login flag. The
 * response handler turns the "data" array into CacheApp objects, reads the state-1 rows from the
 * local cache, and rewrites appListViewData, which backs the list adapter. The clear button
 * empties both the text and the list, and a tap on a row opens AppDetailActivity with that app's
 * id and name.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.NewsSiteSelectActivity;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用搜索activity
 * 
 * 
 */
public class AppSearchActivity extends SherlockFragmentActivity {
	private ListView listView;
	/**
	 * Backing list handed to the adapter by reference; every change to it here is followed by
	 * notifyDataSetChanged so the ListView matches it. It holds Objects, so the click handler
	 * checks each element's type.
	 */
	private List<Object> appListViewData = new ArrayList<Object>();
	private AppListViewAdapter appListViewAdapter;
	private ImageView searchBack;
	private EditText searchEdit;
	private ImageView searchImg;
	/**
	 * Last trimmed query, stored by the search click and reused by initData when login returns, so
	 * a re-run repeats the same search.
	 */
	private String searchContent;
	private LinearLayout clearsell;

	private boolean listAppFromNet = false;

	private final String TAG = AppSearchActivity.class.getSimpleName();
	private Dao<CacheApp, Long> appDao;
	private DBHelper dbHelper;

	/**
	 * Fetches the DBHelper singleton on first use and keeps it for later calls.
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
		setContentView(R.layout.activity_app_search);

		clearsell = (LinearLayout) findViewById(R.id.app_clear_sc);
		clearsell.setOnClickListener(clearListener);
		// Hidden at start because the edit text is empty; the TextWatcher below shows or hides it
		// from then on.
		clearsell.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.app_search_listview);

		searchBack = (ImageView) findViewById(R.id.search_back);
		searchEdit = (EditText) findViewById(R.id.app_search_edit);
		searchImg = (ImageView) findViewById(R.id.search_img);

		searchBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		searchImg.setOnClickListener(searchListener);

		appListViewAdapter = new AppListViewAdapter(this, appListViewData);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only CacheApp elements open the detail page; taps on any other element in the
				// list do nothing.
				if (appListViewData != null && appListViewData.size() > 0 && appListViewData.get(position) instanceof CacheApp) {
					CacheApp app = (CacheApp) appListViewData.get(position);
					Intent intent = new Intent(getApplicationContext(),
							AppDetailActivity.class);
					intent.putExtra(AppDetailActivity.AppId, app.getId());
					intent.putExtra(AppDetailActivity.AppName, app.getName());
					startActivityForResult(intent,
							3022);
				}
			}
		});
		listView.setAdapter(appListViewAdapter);
		
		// 有输入内容时显示清除按钮
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including the setText("") done by clearListener, so
				// clearing the text also hides this button.
				if (s.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
				} else {
					clearsell.setVisibility(View.GONE);
				}
			}
		});
	}

	private void initData() {
		getLAppFromNet(searchContent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the detail page only redraws the existing rows without a new query; a
		// successful login instead re-runs the stored search.
		if (requestCode == SettingManager.AppDetailActivity_ForResult) {
			appListViewAdapter.notifyDataSetChanged();
		} else if (requestCode == SettingManager.LoginActivity_ForResult
				&& resultCode == RESULT_OK) {
			try {
				initData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void getLAppFromNet(String searchContent) {
		RequestParams params = new RequestParams();
		listAppFromNet = true;
		final String url;
		// MainActivity.isLogin picks the URL and also sets whether the request needs login, so the
		// two always agree.
		if (MainActivity.isLogin) {
			url = Urls.Query_Apps_Like_URL;
		} else {
			url = Urls.Query_Apps_Like_Anony_URL;
		}
		params.put("name", searchContent);
		params.setNeedLogin(MainActivity.isLogin);
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// A null response skips all handling and leaves the list unchanged. A
						// "result" other than "1" shows and logs the server's "reason" text
						// instead.
						if (response != null) {
							try {
								String result = response.getString("result");
								if (result.equals("1")) {
									JSONArray appArray = response
											.getJSONArray("data");
									List<CacheApp> apps = new ArrayList<CacheApp>();
									List<CacheApp> storedApps = new ArrayList<CacheApp>();
									// A JSONException on any element jumps to the outer catch
									// before the list is touched, so one bad element leaves the
									// old results on screen.
									for (int i = 0; i < appArray.length(); i++) {
										JSONObject object = appArray
												.getJSONObject(i);
										CacheApp app = JSONObjectUtil
												.analysisCacheApp(object);
										apps.add(app);
									}
									// If this query fails, storedApps stays empty and no search result
									// is filtered out.
									try {
										appDao = getHelper().getCacheAppDao();
										QueryBuilder<CacheApp, Long> appBuilder = appDao
												.queryBuilder();
										// Only cached rows whose state column equals 1 are loaded;
										// only their ids are used below, to filter the results.
										appBuilder.where().eq("state", 1);
										storedApps = appBuilder.query();
									} catch (SQLException e) {
										e.printStackTrace();
									}
									// An empty "data" array clears the list and shows the "not
									// found" toast. Results that are all filtered out also end
									// with an empty list, but without the toast.
									if (apps != null && apps.size() > 0) {
										appListViewData.clear();
										for (CacheApp app : apps) {
											boolean state = false;
											// Linear scan by id for each result. Example: results
											// with ids 4, 7 and 9 against stored ids {7} leave
											// rows 4 and 9.
											for (CacheApp storedApp : storedApps) {
												if (app.getId() == storedApp.getId()) {
													state = true;
													break;
												}
											}

											if (!state) {
												appListViewData.add(app);
											}
										}
										appListViewAdapter
												.notifyDataSetChanged();

									} else {
										appListViewData.clear();
										appListViewAdapter
												.notifyDataSetChanged();
										Toast.makeText(
												getApplicationContext(),
												"查询不到此应用", Toast.LENGTH_SHORT)
												.show();
									}

								} else {
									Toast.makeText(getApplicationContext(),
											response.getString("reason"),
											Toast.LENGTH_SHORT).show();
									SeuLogUtil.error(NewsSiteSelectActivity.class.getName(),response.getString("reason"));
								
								}
							} catch (JSONException e) {
								SeuLogUtil.error(AppSearchActivity.class.getName(),"解析json数据失败",e);
							}
						}
						// The parent handler runs after the list is updated, and also when the
						// response was null.
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	private View.OnClickListener clearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			searchEdit.setText("");
			appListViewData.clear();
			appListViewAdapter.notifyDataSetChanged();
		}
	};

	
	private View.OnClickListener searchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listAppFromNet = false;
			// Trimming makes an input of only spaces count as empty, so it gets the toast and no
			// request is sent.
			searchContent = searchEdit.getText().toString().trim();
			try {
				if (!searchContent.equals("")) {
					initData();
				} else {
					Toast.makeText(getApplicationContext(), "请输入搜索内容",
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		// Resets AppOperationUtil.isOpening every time the screen comes back to the front.
		AppOperationUtil.isOpening = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Pauses image loading while the screen is hidden and cancels any pending request held in
		// AppOperationUtil.appOpenHandler.
		ImageLoader.getInstance().pause();

		if (AppOperationUtil.appOpenHandler != null) {
			SeuHttpClient.getClient().cancel(AppOperationUtil.appOpenHandler);
		}
		super.onPause();
	}
}
