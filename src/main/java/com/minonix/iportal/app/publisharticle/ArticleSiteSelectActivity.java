/*
 * Makes sure a user is logged in, then fills a site list and opens PublishArticleActivity for the
 * tapped site. initData picks the source by the per-user refresh time. The network path parses the
 * response into Site objects and hands them to MyInsertDBTask, which rewrites the table and stamps
 * the time, while MyReadTask reads the table as it is. Both tasks end in render, which replaces
 * the shared data list that SiteAdapter and the click listener both index into.
 */
package com.minonix.iportal.app.publisharticle;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布文章应用的入口：列出登录用户有发布权限的站点，选中后进入该站点的文件夹（PublishArticleActivity）。
 * 站点存在t_m_site里，十分钟内（articleSiteSelectTime_用户id）直接读本地；从服务器取时先清空该表，
 * 并让新闻站点页（siteSelectTime）下次重新取全部站点，新闻站点页取站点时也会让这里重新取。
 */
public class ArticleSiteSelectActivity extends SherlockActivity {

	private ListView listView;
	private GifMovieView emptyView;
	/**
	 * Backing list shared by SiteAdapter and the item click listener; only render changes its
	 * contents, and it runs on the UI thread.
	 */
	private List<Site> data = new ArrayList<Site>();
	private SiteAdapter adapter;
	/**
	 * Created lazily by getHelper and closed and cleared in onDestroy.
	 */
	private DBHelper dbHelper;
	/**
	 * Assigned on background threads by both tasks just before they use it.
	 */
	private Dao<Site, Long> siteDao;

	/**
	 * Returns the cached helper, fetching it from DBHelper.getInstance on first use or after
	 * onDestroy has cleared it.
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
		setContentView(R.layout.activity_article_site_select);
		initActionBar();
		listView = (ListView) findViewById(R.id.article_site_list);
		adapter = new SiteAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes data directly, which holds because SiteAdapter shows data
				// in the same order.
				Site site = data.get(position);
				Intent intent = new Intent(ArticleSiteSelectActivity.this, PublishArticleActivity.class);
				// The id goes under PublishArticleActivity.SITEID and the name under the literal
				// key siteName, which PublishArticleActivity reads for its title and path root.
				intent.putExtra(PublishArticleActivity.SITEID, site.getId());
				intent.putExtra("siteName", site.getSiteName());
				startActivity(intent);
			}
		});
		// The loading animation stays until a load ends; later steps switch it to no_data on
		// failure or an empty result.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView,
				R.drawable.iportal_loading);

		// 发布文章需要登录
		if (SeuMobileUtil.getLoginUserId(getApplicationContext()) == 0) {
			// A user id of 0 means nobody is logged in, so loading waits for the login result
			// handled in onActivityResult.
			SeuMobileUtil.startLoginActivityForResult(this);
		} else {
			initData();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the login request is handled here: success loads the sites, and any other result
		// closes the screen.
		if (requestCode == SettingManager.LoginActivity_ForResult) {
			if (resultCode == RESULT_OK) {
				initData();
			} else {
				finish();
			}
		}
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("选择站点", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		super.onDestroy();
	}

	/**
	 * Appending the user id gives each user a separate refresh time, e.g. user 42 uses the
	 * constant followed by _42.
	 */
	private String timeKey() {
		return SeuMobileUtil.Article_Site_Select_Time + "_"
				+ SeuMobileUtil.getLoginUserId(getApplicationContext());
	}

	private void initData() {
		// Last time this user's sites were stored from the network.
		long refreshTime = SeuMobileUtil.getLongFromSharedPreferences(this, timeKey());
		// If that time passes DateUtil.isInTenMinutes, the cached table is read in the background;
		// otherwise the server is asked again.
		if (DateUtil.isInTenMinutes(refreshTime)) {
			new MyReadTask().execute();
		} else {
			getDataFromNet();
		}
	}

	private void getDataFromNet() {
		RequestParams params = new RequestParams();
		// Marks the request as needing the logged-in session.
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Article_Site_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A network failure leaves the list empty and replaces the loading
						// animation with the no-data image.
						emptyView.setMovieResource(R.drawable.no_data);
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						// A null body skips all parsing and does not change the empty view here.
						if (response != null) {
							try {
								// A result of "1" means success; any other value shows and logs
								// the server's reason and stores nothing.
								if (response.getString("result").equals("1")) {
									JSONArray array = response.getJSONArray("data");
									List<Site> sites = new ArrayList<Site>();
									for (int i = 0; i < array.length(); i++) {
										JSONObject object = array.getJSONObject(i);
										Site site = new Site();
										// id and name are required, so a missing one throws
										// JSONException and abandons the whole batch; the other
										// fields fall back to opt defaults (empty string, false,
										// 0).
										site.setId(object.getLong("id"));
										site.setIconUrl(object.optString("iconUrl"));
										site.setSiteName(object.getString("name"));
										// hasChild is stored as an int flag: true becomes 1, and
										// false or missing becomes 0.
										site.setHasChild(object.optBoolean("hasChild") ? 1 : 0);
										site.setParentId(object.optLong("parentId"));
										site.setIsCategorySite(object.optInt("isCategorySite"));
										sites.add(site);
									}
									// Display waits until the insert task finishes, and that task
									// renders the parsed list even if saving fails.
									new MyInsertDBTask().execute(sites);
								} else {
									emptyView.setMovieResource(R.drawable.no_data);
									SeuUtil.showShortToast(response.getString("reason"), ArticleSiteSelectActivity.this);
									SeuLogUtil.error(ArticleSiteSelectActivity.class.getName(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								emptyView.setMovieResource(R.drawable.no_data);
								SeuLogUtil.error(ArticleSiteSelectActivity.class.getName(), "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	/**
	 * Replaces the whole list; only an empty result switches the empty view to no_data.
	 */
	private void render(List<Site> sites) {
		data.clear();
		data.addAll(sites);
		if (data.size() == 0) {
			emptyView.setMovieResource(R.drawable.no_data);
		}
		adapter.notifyDataSetChanged();
	}

	class MyReadTask extends AsyncTask<Object, Integer, List<Site>> {
		@Override
		protected List<Site> doInBackground(Object... params) {
			// Starts as an empty list, so a database error still renders as no data rather than
			// passing null to render.
			List<Site> sites = new ArrayList<Site>();
			try {
				siteDao = getHelper().getSiteDao();
				sites = siteDao.queryForAll();
			} catch (Exception e) {
				SeuLogUtil.error(ArticleSiteSelectActivity.class.getName(), "读取站点失败", e);
			}
			return sites;
		}

		@Override
		protected void onPostExecute(List<Site> result) {
			render(result);
		}
	}

	class MyInsertDBTask extends AsyncTask<List<Site>, Integer, List<Site>> {
		@Override
		protected List<Site> doInBackground(List<Site>... params) {
			final List<Site> sites = params[0];
			try {
				// Clearing first means the table ends up holding exactly this response, so sites
				// the server no longer returns disappear.
				TableUtils.clearTable(getHelper().getConnectionSource(), Site.class);
				siteDao = getHelper().getSiteDao();
				// callBatchTasks runs all createOrUpdate calls as one batch.
				siteDao.callBatchTasks(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						for (Site site : sites) {
							siteDao.createOrUpdate(site);
						}
						return null;
					}
				});
				// The refresh time is only stamped after the batch succeeds. On an exception the
				// old, already expired time stays, so the next visit asks the server again.
				SeuMobileUtil.putLongFromSharedPreferences(ArticleSiteSelectActivity.this,
						timeKey(), System.currentTimeMillis());
				// 表里现在只有可发布的站点，新闻站点页要重新取
				SeuMobileUtil.putLongFromSharedPreferences(ArticleSiteSelectActivity.this,
						SeuMobileUtil.Site_Select_Time, 0L);
			} catch (Exception e) {
				SeuLogUtil.error(ArticleSiteSelectActivity.class.getName(), "保存站点失败", e);
			}
			// Returns the parsed list whether or not saving worked, so the screen still shows it.
			return sites;
		}

		@Override
		protected void onPostExecute(List<Site> result) {
			render(result);
		}
	}

	/**
	 * Reads the activity's data list directly, so it must be notified only after data changes on
	 * the UI thread.
	 */
	class SiteAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		SiteAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the site's own id as the row id.
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses convertView when one is given; every row gets the same site_logo icon and
			// only the name differs.
			if (view == null) {
				view = inflater.inflate(R.layout.item_article_site, parent, false);
			}
			((ImageView) view.findViewById(R.id.article_site_icon)).setImageResource(R.drawable.site_logo);
			((TextView) view.findViewById(R.id.article_site_name)).setText(data.get(position).getSiteName());
			return view;
		}
	}
}
