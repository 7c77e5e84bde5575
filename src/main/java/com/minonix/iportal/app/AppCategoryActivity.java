/*
 * Shows the apps of one category in two tabs, recommended and ranked, with paging by load-more and
 * a detail screen on tap. Each load goes through initData, which either posts a paged request or
 * falls back to the local database. A network reply is written to the ORMLite tables and then read
 * back by readAppFromDb, so online and offline loads fill the list the same way. The shared fields
 * state, beginIndex, objs and isLoading hold the current tab, the next page offset, the rows shown
 * and a guard against overlapping loads.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.NewsSiteSelectActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.NewsListView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCategoryActivity extends SherlockFragmentActivity implements
		XListView.IXListViewListener {
	/**
	 * Intent extra keys: onCreate reads the category id as a long (0 when absent) and the name as
	 * a string, which becomes the action bar title.
	 */
	public static String CategoryId = "categoryId";
	public static String CategoryName = "categoryName";
	// 0为推荐，1为排行
	private int state = 0;
	/**
	 * Adapter bound to the list; it reads objs directly, so each change to objs is followed by
	 * notifyDataSetChanged on it.
	 */
	private AppListViewHasDeleteAdapter appListViewDelAdapter;
	private AppListViewAdapter appListViewAdapter;
	private NewsListView listView;
	private long appCategoryId = 0;
	private String categoryName = "";
	private GifMovieView emptyView;

	/**
	 * DAOs are fetched from the helper inside the insert methods, not in onCreate, so they are set
	 * only once a network reply is being stored.
	 */
	private Dao<RankApp, Long> rankAppDao;
	private Dao<RecoApp, Long> recoAppDao;
	private Dao<AppCategoryApp, String> acDao;
	private Dao<RecommendApp, Long> rappDao;

	private DBHelper dbHelper;

	private RadioGroup radioGroup;
	private RadioButton recommendRadio;
	private RadioButton rankRadio;
	/**
	 * Read once in onCreate; only the value "scroll" makes readAppFromDb put the category's top
	 * apps above the list.
	 */
	private String appTopDisplayType;
	/**
	 * Handles of the recommend and rank requests, kept so initData can cancel the other tab's
	 * request before starting its own.
	 */
	private RequestHandle reHandler;
	private RequestHandle raHandler;

	/**
	 * 当前加载的起始位置*
	 */
	private long beginIndex = 0;

	/**
	 * Rows shown by the adapter: CacheApp entries plus, on the first page only, the whole top-app
	 * list added as one List element.
	 */
	private List<Object> objs = new ArrayList<Object>();

	/**
	 * Set before each initData call and cleared when a load ends, so load-more, a login return and
	 * onCreate do not start a second load while one runs.
	 */
	private boolean isLoading = false;

	/**
	 * Fetches the shared DBHelper on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null)
			dbHelper = DBHelper.getInstance(AppCategoryActivity.this);
		return dbHelper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		appCategoryId = intent.getLongExtra(CategoryId, 0);
		categoryName = intent.getStringExtra(CategoryName);
		setContentView(R.layout.activity_app_category);
		this.initActionBar();
		radioGroup = (RadioGroup) this.findViewById(R.id.radio_group);
		recommendRadio = (RadioButton) this.findViewById(R.id.app_recommend_radio);
		rankRadio = (RadioButton) this.findViewById(R.id.app_rank_radio);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkId) {
						// Switching tabs restarts paging at offset 0, and the colours swap so the
						// checked tab shows in white.
						if (checkId == recommendRadio.getId()) {
							recommendRadio.setTextColor(getResources().getColor(R.color.white_bg));
							rankRadio.setTextColor(getResources().getColor(R.color.fun_window_pressed));

							state = 0;
							beginIndex = 0;
						} else if (checkId == rankRadio.getId()) {
							rankRadio.setTextColor(getResources().getColor(R.color.white_bg));
							recommendRadio.setTextColor(getResources().getColor(R.color.fun_window_pressed));

							state = 1;
							beginIndex = 0;
						}
						// The chosen tab is always reloaded: initData cancels a request of the other
						// tab still running, so its reply cannot fill this tab's list.
						objs.clear();
						appListViewDelAdapter.notifyDataSetChanged();
						isLoading = true;
						initData();
					}
				});
		listView = (NewsListView) this.findViewById(R.id.listview_app_category);
		appListViewDelAdapter = new AppListViewHasDeleteAdapter(this, objs);
		listView.setAdapter(appListViewDelAdapter);
		/** 禁用下拉刷新 **/
		listView.setPullRefreshEnable(false);
		// The activity gets onLoadMore when the user pulls past the end of the list; onRefresh
		// stays unused while pull-refresh is off.
		listView.setXListViewListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (objs != null && objs.size() > 0) {
					// List positions run one ahead of objs, hence position - 1. Only CacheApp entries
					// open details; the top-app list stored as one entry is skipped.
					if (objs.get(position - 1) instanceof CacheApp) {
						CacheApp app = (CacheApp) objs.get(position - 1);
						Intent intent = new Intent(
								getApplicationContext(),
								AppDetailActivity.class);
						intent.putExtra(AppDetailActivity.AppId, app.getId());
						intent.putExtra(AppDetailActivity.AppName,
								app.getName());
						// Started for a result so the list is redrawn on return, see
						// onActivityResult.
						startActivityForResult(intent, SettingManager.AppDetailActivity_ForResult);
					}
				}
			}
		});
		appTopDisplayType = SeuMobileUtil
				.getStringFromSharedPreferences(getApplicationContext(),
						"appTopDisplayType");
		// The empty view shows a loading animation until readAppFromDb finds no rows and switches
		// it to the no-app image.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView,
				R.drawable.iportal_loading);
		try {
			// On a fresh activity isLoading is still false here, so the first load starts the
			// recommend tab (state 0) at offset 0.
			if (!isLoading) {
				objs.clear();
				appListViewDelAdapter.notifyDataSetChanged();
				isLoading = true;
				initData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the custom bar with back on the left, the category name centred and a search icon on
	 * the right, then installs it through CommonActionBar; categoryName must already be read from
	 * the intent.
	 */
	private void initActionBar() {
		// 初始化actionbar
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(categoryName, 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightImageViewOptions(R.drawable.search);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);

		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(
				this,
				barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	/** 点击右边搜索图标的时候打开搜索界面 **/
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AppCategoryActivity.this,
					AppSearchActivity.class);
			startActivity(intent);
		}

	};

	/**
	 * Cancels the requests registered under the application context before closing, so their
	 * replies are not handled for a finished screen.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SeuHttpClient.getClient().cancelByContext(
					getApplicationContext());
			AppCategoryActivity.this.finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the detail screen only redraws rows, which may reflect a changed app
		// state; a successful login instead starts a new load when none is running.
		if (requestCode == SettingManager.AppDetailActivity_ForResult) {
			appListViewDelAdapter.notifyDataSetChanged();
		} else {
			try {
				if (requestCode == SettingManager.LoginActivity_ForResult) {
					if (resultCode == RESULT_OK) {
						if (!isLoading) {
							objs.clear();
							appListViewDelAdapter.notifyDataSetChanged();
							isLoading = true;
							initData();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Picks the source for the current tab: offline reads the database; online first cancels the
	 * other tab's request, then looks up the time stored for this category, user and offset. A
	 * false result from DateUtil.isInTwentyMinutes on that time fetches from the server, a true
	 * one reads cached rows. Example: category 5 at offset 0 on the recommend tab uses the key
	 * 5getReAppFromNet_20_1_ followed by the user id and _0.
	 */
	private void initData() {
		boolean isConnection = NetWorkHelper
				.isNetworkAvailable(getApplicationContext());
		if (isConnection) {
			if (state == 0) {
				if (raHandler != null) {
					SeuHttpClient.getClient().cancel(raHandler);
				}
				/**
				 * 如果判断有网络情况，比较当前时间与上次获取数据时间，如果大于20分钟，则重新向服务器获取数据
				 * **/
				long refreshTime = SeuMobileUtil
						.getLongFromSharedPreferences(
								getApplicationContext(),
								appCategoryId
										+ "getReAppFromNet_20_1"
										+ "_"
										+ SeuMobileUtil
												.getLoginUserId(getApplicationContext())
										+ "_" + beginIndex);
				boolean isOutOfDate = DateUtil.isInTwentyMinutes(refreshTime);
				if (!isOutOfDate) {
					getReAppFromNet();
				} else {
					readAppFromDb();
				}
			} else {
				if (reHandler != null)
					SeuHttpClient.getClient().cancel(reHandler);
				/**
				 * 如果判断有网络情况，比较当前时间与上次获取数据时间，如果大于20分钟，则重新向服务器获取数据
				 * **/
				long refreshTime = SeuMobileUtil
						.getLongFromSharedPreferences(
								getApplicationContext(),
								appCategoryId
										+ "getRaAppFromNet_20_1"
										+ "_"
										+ SeuMobileUtil
												.getLoginUserId(getApplicationContext())
										+ "_" + beginIndex);
				boolean isOutOfDate = DateUtil.isInTwentyMinutes(refreshTime);
				if (!isOutOfDate) {
					getRaAppFromNet();
				} else {
					readAppFromDb();
				}
			}
		} else {
			readAppFromDb();
		}

	}

	/**
	 * Posts a rank page request with the current offset and page size, choosing the logged-in or
	 * anonymous URL from MainActivity.isLogin. On result "1" each data element is parsed into a
	 * RankApp and handed to insertAppToDb, which stores and then displays them.
	 */
	private void getRaAppFromNet() {
		RequestParams params = new RequestParams();
		String url;
		if (MainActivity.isLogin) {
			url = Urls.Query_Apps_URL;
		} else {
			url = Urls.Query_Apps_Anony_URL;
		}

		params.put("beginIndex", beginIndex);
		params.put("pageSize", SettingManager.PageSize);
		params.put("appCategoryId", appCategoryId);
		params.setNeedLogin(MainActivity.isLogin);

		raHandler = SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The fetch time is stored before the body is checked, so it is recorded
						// even when result is not "1" or parsing fails; the key matches the one
						// initData reads.
						SeuMobileUtil
								.putLongFromSharedPreferences(
										getApplicationContext(),
										appCategoryId
												+ "getRaAppFromNet_20_1"
												+ "_"
												+ SeuMobileUtil
														.getLoginUserId(getApplicationContext())
												+ "_" + beginIndex,
										System.currentTimeMillis());
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONArray data = response
											.getJSONArray("data");
									List<RankApp> apps = new ArrayList<RankApp>();
									for (int i = 0; i < data.length(); i++) {
										JSONObject object = data
												.getJSONObject(i);
										RankApp app = JSONObjectUtil
												.analysisRankApp(object);
										apps.add(app);
									}

									insertAppToDb(apps);
								} else {
									// A rejection from the server shows its reason and releases
									// the load guard without touching the list.
									isLoading = false;
									Toast.makeText(getApplicationContext(),
											response.getString("reason"),
											Toast.LENGTH_SHORT).show();
									SeuLogUtil.error(NewsSiteSelectActivity.class.getName(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								isLoading = false;
								SeuLogUtil.error(AppCategoryActivity.class.getName(),
										"解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// A transport failure only releases the guard, so a later load-more can
						// try again.
						isLoading = false;
					}

				});
	}

	/**
	 * Same request shape as the rank fetch but for recommendations: data holds two arrays, tops
	 * built into RecommendApp rows flagged as top and recommends parsed into RecoApp rows, both
	 * stored in one call.
	 */
	private void getReAppFromNet() {
		RequestParams params = new RequestParams();
		String url;
		if (MainActivity.isLogin) {
			url = Urls.Query_Category_ReApp_URL;
		} else {
			url = Urls.Query_Category_ReApp_Anony_URL;
		}

		params.put("beginIndex", beginIndex);
		params.put("pageSize", SettingManager.PageSize);
		params.put("appCategoryId", appCategoryId);
		params.setNeedLogin(MainActivity.isLogin);

		reHandler = SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						SeuMobileUtil
								.putLongFromSharedPreferences(
										getApplicationContext(),
										appCategoryId
												+ "getReAppFromNet_20_1"
												+ "_"
												+ SeuMobileUtil
														.getLoginUserId(getApplicationContext())
												+ "_" + beginIndex,
										System.currentTimeMillis());
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONObject data = response.getJSONObject("data");
									JSONArray tops = data
											.getJSONArray("tops");
									JSONArray recommends = data
											.getJSONArray("recommends");
									List<RecommendApp> rapps = new ArrayList<RecommendApp>();
									for (int i = 0; i < tops.length(); i++) {
										RecommendApp rapp = new RecommendApp();
										JSONObject object = tops
												.getJSONObject(i);
										// id and categoryId arrive as strings and are parsed to
										// long; a non-numeric value is handled like bad JSON.
										rapp.setId(Long.parseLong(object
												.getString("id")));
										rapp.setName(object.getString("name"));
										rapp.setPushShowUrl(object
												.getString("pushShowUrl"));
										rapp.setRecommendTop(true);
										rapp.setAppCategoryId(Long.parseLong(object
												.getString("categoryId")));
										rapps.add(rapp);
									}
									List<RecoApp> apps = new ArrayList<RecoApp>();
									for (int i = 0; i < recommends.length(); i++) {
										JSONObject object = recommends
												.getJSONObject(i);
										RecoApp app = JSONObjectUtil
												.analysisRecoApp(object);
										apps.add(app);
									}

									insertAppToDb(rapps, apps);
								} else {
									isLoading = false;
									Toast.makeText(getApplicationContext(),
											response.getString("reason"),
											Toast.LENGTH_SHORT).show();
									SeuLogUtil.error(NewsSiteSelectActivity.class.getName(),
											response.getString("reason"));
								}
							} catch (JSONException | NumberFormatException e) {
								isLoading = false;
								SeuLogUtil.error(AppCategoryActivity.class.getName(),
										"解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						isLoading = false;
					}

				});
	}

	/**
	 * Appends the page at beginIndex for the current tab from the database to objs, then moves
	 * beginIndex on by the rows found. A page shorter than SettingManager.PageSize, or an empty
	 * one, turns load-more off; a full page leaves it on. Example with a page size of 10: 7 rows
	 * move beginIndex from 0 to 7 and stop further loading, while 10 rows move it to 10 and allow
	 * another page.
	 */
	private void readAppFromDb() {
		try {
			List<RecommendApp> rapps = new ArrayList<RecommendApp>();
			List<RecoApp> recoApp = new ArrayList<RecoApp>();
			List<RankApp> rankApp = new ArrayList<RankApp>();
			// 首页滚动图类型
			if (appTopDisplayType.equals("scroll")) {
				rapps = DBQueryUtil.queryReApps(getApplicationContext(),
						appCategoryId);
			}
			// The top list is added only with the first page, as one element, so later pages do
			// not repeat it.
			if (beginIndex == 0) {
				if (rapps != null && rapps.size() > 0) {
					objs.add(rapps);
				}
			}
			if (state == 0) {
				recoApp = DBQueryUtil.queryRecoApps(getApplicationContext(),
						appCategoryId, beginIndex);
				objs.addAll(recoApp);
				if (recoApp != null && !recoApp.isEmpty()) {
					if (recoApp != null && recoApp.size() > 0
							&& recoApp.size() < SettingManager.PageSize) {
						beginIndex = beginIndex + recoApp.size();
						listView.setPullLoadEnable(false);
					} else {
						beginIndex = beginIndex + recoApp.size();
						listView.setPullLoadEnable(true);
					}

				} else {
					listView.setPullLoadEnable(false);
				}
			} else {
				rankApp = DBQueryUtil.queryRankApps(getApplicationContext(),
						appCategoryId, beginIndex);
				objs.addAll(rankApp);
				if (rankApp != null && !rankApp.isEmpty()) {
					if (rankApp != null && rankApp.size() > 0
							&& rankApp.size() < SettingManager.PageSize) {
						beginIndex = beginIndex + rankApp.size();
						listView.setPullLoadEnable(false);
					} else {
						beginIndex = beginIndex + rankApp.size();
						listView.setPullLoadEnable(true);
					}
				} else {
					listView.setPullLoadEnable(false);
				}
			}

			// When this load leaves the list empty, the loading animation is swapped for the
			// no-app image.
			if (objs.size() == 0) {
				emptyView.setMovieResource(R.drawable.no_app);
			}
			listView.setPullRefreshEnable(false);
			appListViewDelAdapter.notifyDataSetChanged();
			isLoading = false;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores a recommend page. On the first page it deletes this category's rows with state "0"
	 * and its link rows of type 2 (top) and 0 (recommend), so old entries go while rows in other
	 * states stay. Each app gets a link row whose id is appId_categoryId_type, for example app 42
	 * in category 5 as type 0 gives 42_5_0, so createOrUpdate overwrites instead of duplicating.
	 * It ends by reading the page back through readAppFromDb.
	 */
	private void insertAppToDb(List<RecommendApp> rapps, List<RecoApp> apps) {
		try {
			rappDao = getHelper().getRappDao();
			recoAppDao = getHelper().getRecoAppDao();
			rankAppDao = getHelper().getRankAppDao();
			acDao = getHelper().getCategoryAppDao();
			if (beginIndex == 0) {
				// The state and category id are passed as strings because executeRaw takes only
				// string arguments.
				rappDao.executeRaw("delete from t_m_recommendapp where state=? and isGlobalTop=1 and appCategoryId=?", "0", appCategoryId + "");
				recoAppDao.executeRaw("delete from t_m_recoapp where state=? and appCategoryId=?", "0", appCategoryId + "");
				acDao.executeRaw("delete from t_m_appcategory_app where type=2 and appCategoryId=?",
						appCategoryId + "");
				acDao.executeRaw("delete from t_m_appcategory_app where type=0 and appCategoryId=?",
						appCategoryId + "");
			}
			for (RecommendApp app : rapps) {
				rappDao.createOrUpdate(app);
				AppCategoryApp ac = new AppCategoryApp();
				ac.setAppId(app.getId());
				ac.setAppCategoryId(appCategoryId);
				// Top apps all get sort 0; regular recommendations below use the server's sort
				// value.
				ac.setSort(0);
				ac.setType(2);
				ac.setId(app.getId() + "_" + appCategoryId + "_"
						+ 2);
				acDao.createOrUpdate(ac);
			}

			// Before overwriting, a row already stored with state 1 passes state 1 and any set
			// index, download and hide-actionbar flags to the incoming copy, since createOrUpdate
			// would otherwise replace them with the server's values.
			for (RecoApp app : apps) {
				RecoApp storedApp = recoAppDao.queryForId(app.getId());
				if (storedApp != null) {
					if (storedApp.getState() == 1) {
						app.setState(1);
						if (storedApp.getIsIndexApp() == 1) {
							app.setIsIndexApp(1);
						}
						if (storedApp.isDownload()) {
							app.setDownload(true);
						}
						if (storedApp.getHideActionbar() == 1) {
							app.setHideActionbar(1);
						}
					}
				}
			}
			for (RecoApp app : apps) {
				recoAppDao.createOrUpdate(app);
				AppCategoryApp ac = new AppCategoryApp();
				ac.setAppId(app.getId());
				ac.setAppCategoryId(appCategoryId);
				ac.setSort(app.getSort());
				ac.setType(0);
				ac.setId(app.getId() + "_" + appCategoryId + "_"
						+ 0);
				acDao.createOrUpdate(ac);
			}
			readAppFromDb();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores a rank page the same way with link type 1; on the first page it first clears this
	 * category's rank rows with state "0" and their type 1 links.
	 */
	private void insertAppToDb(List<RankApp> apps) {
		try {
			rankAppDao = getHelper().getRankAppDao();
			acDao = getHelper().getCategoryAppDao();
			if (beginIndex == 0) {
				rankAppDao
						.executeRaw(
								"delete from t_m_rankapp where state=? and appCategoryId=?",
								"0", appCategoryId + "");
				acDao.executeRaw("delete from t_m_appcategory_app where type=1 and appCategoryId=?",
						appCategoryId + "");
			}

			// Rank rows already stored with state 1 keep that state and their stored mainUrl over
			// the server's values.
			for (RankApp app : apps) {
				CacheApp storedApp = rankAppDao.queryForId(app.getId());
				if (storedApp != null) {
					if (storedApp.getState() == 1) {
						app.setMainUrl(storedApp.getMainUrl());
						app.setState(1);
					}
				}
			}
			for (RankApp app : apps) {
				rankAppDao.createOrUpdate(app);
				AppCategoryApp ac = new AppCategoryApp();
				ac.setAppId(app.getId());
				ac.setAppCategoryId(appCategoryId);
				ac.setSort(app.getSort());
				ac.setType(1);
				ac.setId(app.getId() + "_" + appCategoryId + "_"
						+ 1);
				acDao.createOrUpdate(ac);
			}

			readAppFromDb();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		// Image loading is paused while hidden and resumed here; the shared
		// AppOperationUtil.isOpening flag is reset each time this screen comes back to the front.
		ImageLoader.getInstance().resume();
		AppOperationUtil.isOpening = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	/**
	 * Left empty because pull-to-refresh is disabled on this list.
	 */
	@Override
	public void onRefresh() {
	}

	/**
	 * Loads the next page from the current beginIndex unless a load is already running;
	 * readAppFromDb moves the offset on when the page arrives.
	 */
	@Override
	public void onLoadMore() {
		if (!isLoading) {
			isLoading = true;
			initData();
		}

	}
}
