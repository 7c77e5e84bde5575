/*
 * Shows a grid of app categories and a paged list of apps, filled from the server when the network
 * is up and from a local ORMLite database otherwise. initData starts a background category read;
 * MyReadCategoryTask shows the stored categories, or fetches them when none are stored or the last
 * fetch is older than 15 days, and MyInsertDBTask writes the fetched ones and reads them back. App
 * pages from getAppFromNet are merged with stored per-user flags in insertAppToDb and then paged
 * out of the database by readAppFromDb, which advances beginIndex. A daily check for newer app
 * versions fills the update table and posts an AppUpdateEvent on the Otto bus, which refreshes the
 * update badge while the fragment is resumed.
 */
package com.minonix.iportal.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.events.AppUpdateEvent;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.NewsSiteSelectActivity;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.BadgeView;
import com.minonix.iportal.view.NewsListView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListFragment extends SherlockFragment implements XListView.IXListViewListener {

    /**
     * Set by newInstance to the most recently created fragment.
     */
    static private AppListFragment appFragment;
    /**
     * Read from shared preferences in onCreateView and shared across instances. "scroll" makes
     * readAppFromDb put the global-top recommended apps at the head of the list, and "list" sorts
     * cached apps by their top flag first.
     */
    public static String appTopDisplayType = "";
    public SherlockFragmentActivity mCtx;
    private GridView gridView;
    private AppCategoryAdapter appCategoryAdapter;
    private DBHelper dbHelper = null;
    /**
     * The DAO fields are filled lazily inside the methods that use them, from whatever helper
     * getHelper returns at that moment.
     */
    private Dao<CacheApp, Long> appDao;
    private Dao<AppCategory, Long> appCategoryDao;
    private Dao<RecommendApp, Long> rappDao;
    private Dao<UpdateApp, Long> updateAppDao = null;
    private List<AppCategory> appCategoryData = new ArrayList<AppCategory>();
    private AppListViewAdapter appListViewAdapter;
    private NewsListView listView;
    private AppListViewHasDeleteAdapter appListViewDelAdapter;
    /**
     * Becomes true once a category fetch starts and is never reset. MyReadCategoryTask therefore
     * fetches at most once per fragment; without this, an empty server response would start a new
     * fetch on every reread.
     */
    private boolean categoryFromNet = false;
    /**
     * Offset of the next page in the cached app table. It is also sent to the server, and
     * readAppFromDb advances it by the number of rows it reads.
     */
    private long beginIndex = 0;
    private BadgeView badgeView;
    // 应用升级图标
    private ImageView appUpdateView;
    // 应用升级按钮
    private FrameLayout rightActionBar;
    /**
     * Stays true until the first insertAppToDb that succeeds, and that call first deletes the old
     * rows with state 0.
     */
    private boolean isFirst = true;
    /**
     * Adapter data. When the first page is read in scroll mode, this may hold one List of
     * RecommendApp entries ahead of the CacheApp rows.
     */
    private List<Object> objs = new ArrayList<Object>();
    /**
     * When true, the next readAppFromDb empties objs before appending and then resets the flag.
     */
    private boolean isActivityResult = false;

    /**
     * onPause and onDestroy close the helper and set it to null, so the next call here fetches a
     * new one.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(mCtx);
        }
        return dbHelper;
    }

    public static AppListFragment newInstance() {
        appFragment = new AppListFragment();
        return appFragment;
    }

    /**
     * The host must be a SherlockFragmentActivity, or this cast throws. mCtx is used for view
     * lookups, preferences and cancelling HTTP requests.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCtx = (SherlockFragmentActivity) activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_app_add, null);

        // initActionBar must run before the lookups below. The badge, the update icon and the
        // right button are found on the activity, inside the custom action bar view that
        // initActionBar installs.
        initActionBar();
        badgeView = (BadgeView) mCtx.findViewById(R.id.app_update_count);
        // The badge starts hidden until initUpdateApp runs in onResume.
        badgeView.setText("0");
        badgeView.setVisibility(View.INVISIBLE);
        appUpdateView = (ImageView) mCtx.findViewById(R.id.app_footer_update);
        rightActionBar = (FrameLayout) mCtx.findViewById(R.id.right_actionbar_app);
        rightActionBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void
            onClick(View v) {
                Intent intent = new Intent(mCtx, AppUpdateActivity.class);
                // AppUpdateActivity is started for a result, but onActivityResult does not handle
                // its request code.
                startActivityForResult(intent, SettingManager.AppUpdateActivity_ForResult);
            }
        });
        gridView = (GridView) view.findViewById(R.id.app_categorys_gridview);

        appCategoryAdapter = new AppCategoryAdapter(mCtx, appCategoryData);
        gridView.setAdapter(appCategoryAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The grid has no header, so position indexes appCategoryData directly.
                AppCategory appCategory = appCategoryData.get(position);
                Intent intent = new Intent(mCtx, AppCategoryActivity.class);
                intent.putExtra(AppCategoryActivity.CategoryId, appCategory
                        .getId());
                intent.putExtra(AppCategoryActivity.CategoryName, appCategory
                        .getName());
                startActivity(intent);
            }
        });

        listView = (NewsListView) view.findViewById(R.id.listview_app_add);

        appListViewDelAdapter = new AppListViewHasDeleteAdapter(mCtx, objs);
        listView.setAdapter(appListViewDelAdapter);
        // 设置item的点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are one ahead of objs, so position - 1 indexes it. Entries that
                // are not CacheApp, such as the recommended-app list, are ignored.
                if (objs != null && objs.size() > 0) {
                    if (objs.get(position - 1) instanceof CacheApp) {
                        CacheApp app = (CacheApp) objs.get(position - 1);
                        Intent intent = new Intent(mCtx,
                                AppDetailActivity.class);
                        intent.putExtra(AppDetailActivity.AppId, app.getId());
                        intent.putExtra(AppDetailActivity.AppName, app.getName());
                        // The request code is matched in onActivityResult to refresh the list after the detail
                        // screen closes.
                        startActivityForResult(intent, SettingManager.AppDetailActivity_ForResult);
                    }
                }
            }
        });
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);
        // Pull-to-refresh is off, which is why onRefresh is empty; only pull-to-load drives
        // paging.
        listView.setPullRefreshEnable(false);
        appTopDisplayType = SeuMobileUtil.getStringFromSharedPreferences(mCtx, "appTopDisplayType");
        // New-app names are cleared each time the view is built. getNewAppsFromNet appends to this
        // value, so the names collect only over this view's lifetime.
        SeuMobileUtil.putStringFromSharedPreferences(mCtx, "NEW_APPS_NAMES", "");
        try {
            // A failure here is only printed, and the view is still returned.
            initData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onDestroy() {
        // Cancels the pending HTTP requests started with this activity before the database helper
        // is closed below.
        SeuHttpClient.getClient().cancelByContext(mCtx);
        super.onDestroy();

        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    public void onResume() {
        // Paired with the pause in onPause, so images load only while the fragment is visible.
        ImageLoader.getInstance().resume();
        // Refreshes the badge from the update table on every resume. This also covers events that
        // were posted while the fragment was unregistered.
        initUpdateApp();
        AppOperationUtil.isOpening = false;
        // The fragment is on the bus only between onResume and onPause, so onAppUpdateComplete
        // fires only while visible.
        BusProvider.getInstance().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        ImageLoader.getInstance().pause();
        if (AppOperationUtil.appOpenHandler != null) {
            // Cancels the open request that AppOperationUtil keeps, if there is one.
            SeuHttpClient.getClient().cancel(AppOperationUtil.appOpenHandler);
        }
        BusProvider.getInstance().unregister(this);
        // Released here and fetched again on the next use, so each getInstance has one close.
        dbHelper.close();
        dbHelper = null;
        super.onPause();
    }

    /**
     * load the app categories and the app list
     *
     * @throws Exception
     */
    private void initData() throws Exception {

        // 读取应用分类
        new MyReadCategoryTask().execute();

        // 读取应用列表数据
        if (NetWorkHelper.isNetworkAvailable(mCtx)) {
            // Online, the first page comes from the server and the category read runs in parallel.
            getAppFromNet();
            // 检查已安装应用的新版本
            getNewAppsFromNet();
        } else {
            // Offline, the first page is read straight from the cached app table.
            readAppFromDb();
        }

    }

    /**
     * 向服务器查询已安装应用的新版本，存为待更新应用(t_m_updateapp)，新出现的应用名记入NEW_APPS_NAMES，
     * 然后通知更新数量。一天查一次；安装替换了旧版本(Update_App_List)或换了用户(NEW_APPS_TIME)后重新查。
     */
    private void getNewAppsFromNet() {
        // The time is captured once, so both preference keys in the callback get the same
        // timestamp.
        final long now = System.currentTimeMillis();
        // The query is skipped only when DateUtil reports both timestamps within a day of now. If
        // either one is older, the server is asked again.
        if (DateUtil.isInOneDay(SeuMobileUtil.getLongFromSharedPreferences(mCtx, "Update_App_List"), now)
                && DateUtil.isInOneDay(SeuMobileUtil.getLongFromSharedPreferences(mCtx, "NEW_APPS_TIME"), now)) {
            return;
        }
        // Builds a comma-separated list of the ids of micro apps with state 1, for example ids 3
        // and 7 give "3,7". If the query fails, the ids collected so far are sent, possibly none.
        StringBuilder appIds = new StringBuilder();
        try {
            for (MicroApp app : getHelper().getMicroAppDao().queryForEq("state", 1)) {
                appIds.append(appIds.length() > 0 ? "," : "").append(app.getId());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();
        params.put("appIds", appIds.toString());
        SeuHttpClient.getClient().post(Urls.Query_New_Apps, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.getString("result").equals("1")) {
                        JSONArray data = response.getJSONArray("data");
                        // The stored ids are wrapped in commas so contains matches whole ids only.
                        // For example, "12,5" becomes ",12,5,", which contains ",5," but not
                        // ",1,".
                        String knownIds = "," + SeuMobileUtil.getStringFromSharedPreferences(mCtx, "NEW_APPS_IDS") + ",";
                        StringBuilder ids = new StringBuilder();
                        StringBuilder names = new StringBuilder(SeuMobileUtil.getStringFromSharedPreferences(mCtx, "NEW_APPS_NAMES"));
                        updateAppDao = getHelper().getUpdateAppDao();
                        // The table is cleared before inserting, so afterwards it holds exactly
                        // this response. An empty data array leaves it empty.
                        TableUtils.clearTable(getHelper().getConnectionSource(), UpdateApp.class);
                        for (int i = 0; i < data.length(); i++) {
                            UpdateApp updateApp = JSONObjectUtil.analysisUpdateApp(data.getJSONObject(i));
                            updateAppDao.createOrUpdate(updateApp);
                            ids.append(ids.length() > 0 ? "," : "").append(updateApp.getId());
                            // Names are added only for ids missing from the previous response, so
                            // each app is announced once.
                            if (!knownIds.contains("," + updateApp.getId() + ",")) {
                                names.append(names.length() > 0 ? "," : "").append(updateApp.getName());
                            }
                        }
                        // The stored ids are replaced with this response's ids, so the next
                        // comparison is against the latest set.
                        SeuMobileUtil.putStringFromSharedPreferences(mCtx, "NEW_APPS_IDS", ids.toString());
                        SeuMobileUtil.putStringFromSharedPreferences(mCtx, "NEW_APPS_NAMES", names.toString());
                        SeuMobileUtil.putLongFromSharedPreferences(mCtx, "NEW_APPS_TIME", now);
                        SeuMobileUtil.putLongFromSharedPreferences(mCtx, "Update_App_List", now);
                        // A listener on the bus, this fragment included while resumed, rereads the
                        // update table on this event.
                        BusProvider.getInstance().post(new AppUpdateEvent("y"));
                    }
                } catch (Exception e) {
                    // Any JSON or database failure lands here. The timestamps are then not
                    // written, so the next call queries again.
                    SeuLogUtil.error(AppListFragment.class.getName(), "解析json数据失败", e);
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * 获取应用更新数量
     *
     * @param event
     */
    @Subscribe
    public void onAppUpdateComplete(AppUpdateEvent event) {
        String msg = event.msg;
        // Only the "y" message refreshes the badge.
        if (msg.equals("y")) {
            initUpdateApp();
        }
    }

    private void initUpdateApp() {
        // 查询是否有程序更新
        try {
            updateAppDao = getHelper().getUpdateAppDao();
            List<UpdateApp> updateApps = updateAppDao.queryForAll();
            String names = SeuMobileUtil.getStringFromSharedPreferences(mCtx, "NEW_APPS_NAMES");
            // The badge is capped: 7 updates show "7", and 120 show "99+".
            if (updateApps.size() > 0) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(updateApps.size() < 100 ? "" + updateApps.size()
                        : "99+");

            } else {
                badgeView.setVisibility(View.GONE);
            }
            // The update icon also stays visible when new-app names were recorded, even if the
            // table is now empty.
            if (updateApps.size() > 0 || names.length() > 0) {
                appUpdateView.setVisibility(View.VISIBLE);
            } else {
                appUpdateView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the detail screen redraws the list whatever the result code. A return
        // from login redraws it only on RESULT_OK.
        if (requestCode == SettingManager.AppDetailActivity_ForResult) {
            appListViewDelAdapter.notifyDataSetChanged();
        } else if (resultCode == Activity.RESULT_OK && requestCode == SettingManager.LoginActivity_ForResult) {
            appListViewDelAdapter.notifyDataSetChanged();
        } else if (3050 == requestCode) {
            appListViewDelAdapter.notifyDataSetChanged();

        }
    }

    /**
     * 初始化App的actionBar
     */
    private void initActionBar() {
        // The host activity must already have a support action bar, since it is used without a
        // null check.
        final ActionBar actionBar = mCtx.getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.actionbar_bg_app));
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // This layout supplies the badge, update icon and right button views that onCreateView
        // looks up on the activity.
        actionBar.setCustomView(R.layout.actionbar_app);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    public void onRefresh() {
    }

    /**
     * Loads the next page from beginIndex. It takes the same online or offline branch as initData,
     * without the category and update checks.
     */
    public void onLoadMore() {
        // 正常更新信息
        if (NetWorkHelper.isNetworkAvailable(mCtx)) {
            getAppFromNet();
        } else {
            readAppFromDb();
        }
    }

    /**
     * get app category from net
     */
    private void getAppCategoryFromNet() {
        // Set before the request goes out, so even a failed fetch stops later reads in this
        // instance from fetching again.
        categoryFromNet = true;
        RequestParams params = new RequestParams();

        SeuHttpClient.getClient().post(Urls.Query_App_Category_URL,
                params, new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        // The time is stored before the result is checked, so an error result also
                        // postpones the next fetch by 15 days.
                        long currentTime = System.currentTimeMillis();
                        SeuMobileUtil.putLongFromSharedPreferences(mCtx,
                                "App_Category_Time", currentTime);
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equals("1")) {
                                    JSONArray data = response
                                            .getJSONArray("data");
                                    List<AppCategory> categories = new ArrayList<AppCategory>();
                                    for (int i = 0; i < data.length(); i++) {
                                        AppCategory category = new AppCategory();
                                        JSONObject object = data
                                                .getJSONObject(i);
                                        category.setId(Long.parseLong(object
                                                .getString("id").toString()));
                                        category.setName(object.getString(
                                                "name").toString());
                                        category.setIconUrl(object.getString(
                                                "icon").toString());
                                        categories.add(category);
                                    }
                                    // Writing happens off the UI thread, and MyInsertDBTask then
                                    // rereads the table to fill the grid.
                                    new MyInsertDBTask().execute(categories);
                                } else {
                                    Toast.makeText(
                                            mCtx,
                                            response.getString("reason"),
                                            Toast.LENGTH_SHORT).show();
                                    SeuLogUtil.error(
                                            NewsSiteSelectActivity.class
                                                    .getName(), response
                                                    .getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(
                                        AppListFragment.class.getName(),
                                        "解析json数据失败", e);
                            }

                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                });
    }

    /**
     * 插入数据
     *
     * @param categories
     * @throws Exception
     */
    private void insertDB(final List<AppCategory> categories) throws Exception {

        // The createOrUpdate calls run as one ORMLite batch. appCategoryDao was already set by
        // MyReadCategoryTask, which always runs before any fetch.
        appCategoryDao.callBatchTasks(new Callable<Void>() {
            public Void call() throws Exception {
                for (AppCategory category : categories) {
                    appCategoryDao.createOrUpdate(category);
                }
                return null;
            }
        });
    }

    /**
     * get app from net
     */
    private void getAppFromNet() {
        RequestParams params = new RequestParams();
        String url = "";
        // Login status picks both the URL and whether the request is sent as a logged-in one.
        if (MainActivity.isLogin) {
            url = Urls.Query_Index_App_URL;
        } else {
            url = Urls.Query_Index_App_Anony_URL;
        }
        // The server offset equals the number of rows already read locally, so both stay in step
        // when every fetched page is stored.
        params.put("beginIndex", beginIndex);
        params.put("pageSize", SettingManager.PageSize);
        params.setNeedLogin(MainActivity.isLogin);
        SeuHttpClient.getClient().post(url, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            if (response != null) {
                                String result = response.getString("result");
                                if (result.equals("1")) {
                                    JSONObject data = response
                                            .getJSONObject("data");
                                    JSONArray tops = data
                                            .getJSONArray("tops");
                                    JSONArray ranks = data
                                            .getJSONArray("ranks");
                                    List<RecommendApp> rapps = new ArrayList<RecommendApp>();
                                    for (int i = 0; i < tops.length(); i++) {
                                        RecommendApp rapp = new RecommendApp();
                                        JSONObject object = tops
                                                .getJSONObject(i);
                                        rapp.setId(Long.parseLong(object
                                                .getString("id")));
                                        rapp.setName(object
                                                .getString("name"));
                                        rapp.setPushShowUrl(object
                                                .getString("pushShowUrl"));
                                        // Marking top apps as global top lets readAppFromDb find
                                        // them in scroll mode through its isGlobalTop query.
                                        rapp.setGlobalTop(true);
                                        rapp.setAppCategoryId(Long
                                                .parseLong(object
                                                        .getString("categoryId")));
                                        rapps.add(rapp);
                                    }

                                    List<CacheApp> apps = new ArrayList<CacheApp>();
                                    for (int i = 0; i < ranks.length(); i++) {
                                        JSONObject object = ranks
                                                .getJSONObject(i);
                                        CacheApp app = JSONObjectUtil
                                                .analysisCacheApp(object);
                                        apps.add(app);
                                    }
                                    // Fetched data is shown only by reading it back from the
                                    // database, never directly from the response.
                                    insertAppToDb(rapps, apps);
                                } else {
                                    Toast.makeText(
                                            mCtx,
                                            response.getString("reason"),
                                            Toast.LENGTH_SHORT).show();

                                    SeuLogUtil.error(
                                            NewsSiteSelectActivity.class
                                                    .getName(), response
                                                    .getString("reason"));
                                }
                                // super.onSuccess is reached only when the response is not null.
                                super.onSuccess(statusCode, headers, response);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }
                });
    }

    /**
     * read app from db
     */
    private void readAppFromDb() {
        List<RecommendApp> rapps = null;
        try {
            rapps = new ArrayList<RecommendApp>();
            // Only scroll mode loads recommended apps; "list" and any other value leave rapps
            // empty.
            if (appTopDisplayType.equals("scroll")) {
                rappDao = getHelper().getRappDao();
                QueryBuilder<RecommendApp, Long> rbuilder = rappDao
                        .queryBuilder();
                rbuilder.where().eq("isGlobalTop", true);
                rapps = rbuilder.query();
            } else if (appTopDisplayType.equals("list")) {
            }

            appDao = getHelper().getCacheAppDao();
            QueryBuilder<CacheApp, Long> abuilder = appDao.queryBuilder();
            // Offset and limit give one page. For example, with PageSize 10 and beginIndex 20 the
            // query returns rows 21 to 30.
            abuilder.offset(Long.valueOf(beginIndex));
            abuilder.limit(Long.valueOf(SettingManager.PageSize));
            // In list mode, rows with the top flag come first, and all rows are then ordered by
            // sort ascending.
            if (appTopDisplayType.equals("list")) {
                abuilder.orderBy("top", false);
            }
            abuilder.orderBy("sort", true);
            List<CacheApp> apps = abuilder.query();
            if (isActivityResult) {
                isActivityResult = false;
                objs.clear();
            }

            // 首次读
            if (beginIndex == 0) {
                // The recommended apps go in as a single entry, and only with the first page,
                // ahead of the app rows.
                if (rapps != null && rapps.size() > 0) {
                    objs.add(rapps);
                }
            }
            for (CacheApp dbApp : apps) {
                objs.add(dbApp);
            }
            listView.setPullRefreshEnable(false);
            // A short page means the table is exhausted. For example, with PageSize 10 and
            // beginIndex 20, four rows move beginIndex to 24 and turn load-more off. A full page
            // keeps it on, and an empty page turns it off without moving the index.
            if (apps != null && !apps.isEmpty()) {
                if (apps != null && apps.size() > 0
                        && apps.size() < SettingManager.PageSize) {
                    beginIndex = beginIndex + apps.size();
                    listView.setPullLoadEnable(false);
                } else {
                    beginIndex = beginIndex + apps.size();
                    listView.setPullLoadEnable(true);
                }


            } else {
                listView.setPullLoadEnable(false);
            }

            appListViewDelAdapter.notifyDataSetChanged();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * insert app to db
     *
     * @param rapps
     * @param apps
     */
    private void insertAppToDb(List<RecommendApp> rapps, List<CacheApp> apps) {
        try {

            // The DAOs are fetched on each call because onPause may have replaced the helper since
            // the last one.
            rappDao = getHelper().getRappDao();
            appDao = getHelper().getCacheAppDao();
            // 第一次拉取数据 同时删除之前的脏数据

            if (isFirst) {
                // Only on the first insert, rows with state 0 are deleted from both tables; rows
                // with state 1 survive.
                rappDao.executeRaw(
                        "delete from t_m_recommendapp where state=? and isGlobalTop=1", "0");
                appDao.executeRaw("delete from t_m_cacheapp where state=? ", "0"
                );
            }

            for (RecommendApp app : rapps) {
                rappDao.createOrUpdate(app);
            }
            for (CacheApp app : apps) {
                // When the stored row has state 1, its state, main URL and set flags are copied
                // onto the server record, so the createOrUpdate below does not overwrite them.
                // Flags are copied only when set, so a flag the server sent as set stays set.
                CacheApp storedApp = appDao.queryForId(app.getId());
                if (storedApp != null && storedApp.getState() == 1) {
                    app.setState(1);
                    app.setMainUrl(storedApp.getMainUrl());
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

            // The writes happen only after the merge loop, so every record already carries its
            // kept values.
            for (CacheApp app : apps) {
                appDao.createOrUpdate(app);
            }

            // Reads back the page at beginIndex, which adds it to the list and advances the index.
            readAppFromDb();
            // This is cleared only after success. A SQLException leaves it true, so the next call
            // deletes again.
            isFirst = false;

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * async task insert db app category
     */
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<AppCategory>> {

        @Override
        protected List<AppCategory> doInBackground(Object... params) {
            // The caller must pass the category list as the first parameter.
            List<AppCategory> categories = (List<AppCategory>) params[0];

            try {
                // Clearing first removes categories the server no longer sends. If the insert then
                // fails, the table is left empty.
                TableUtils.clearTable(getHelper().getConnectionSource(), AppCategory.class);
                insertDB(categories);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return categories;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<AppCategory> result) {
            // Runs on the UI thread. categoryFromNet is now true, so this reread shows the stored
            // data instead of fetching again.
            new MyReadCategoryTask().execute();
            super.onPostExecute(result);
        }
    }

    /**
     * async task read db app category
     */
    class MyReadCategoryTask extends AsyncTask<Object, Integer, List<AppCategory>> {

        @Override
        protected List<AppCategory> doInBackground(Object... params) {
            List<AppCategory> categorys = new ArrayList<AppCategory>();
            try {
                // This sets the field that insertDB later relies on.
                appCategoryDao = getHelper().getAppCategoryDao();
                categorys = appCategoryDao.queryForAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return categorys;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<AppCategory> result) {
            // The list is emptied first. When a fetch is started, the grid stays as it is until
            // the reread that follows the insert.
            appCategoryData.clear();
            long lastRequestTime = SeuMobileUtil.getLongFromSharedPreferences(mCtx, "App_Category_Time");
            // 当数据库没有数据,或者间隔15天，重新拉取
            if (!categoryFromNet
                    && NetWorkHelper.isNetworkAvailable(mCtx)
                    && (result.size() == 0 || !DateUtil.isInDays(
                    lastRequestTime, 15))) {
                // For example, with 8 stored categories, a last fetch 20 days ago, a network and
                // no earlier fetch in this instance, the categories are fetched again.
                getAppCategoryFromNet();
            } else {
                if (result != null && !result.isEmpty()) {

                    // The column count is capped at 5: 3 categories give 3 columns, and 8 give 5.
                    if (result.size() > 5) {
                        gridView.setNumColumns(5);
                    } else {
                        gridView.setNumColumns(result.size());
                    }

                    // appCategoryData is the list the adapter was built on, so notifying it is
                    // enough to redraw the grid.
                    appCategoryData.addAll(result);
                    appCategoryAdapter.notifyDataSetChanged();
                }

            }
            super.onPostExecute(result);
        }
    }

}
