/*
 * Lets the user walk a tree of news sites one level at a time and pick one. A level is every Site
 * row whose parentId equals currentSiteId, where 0 is the top level; MyReadTask loads those rows
 * from the local ORMLite table into data, the list that the adapter also holds. If
 * DateUtil.isInTenMinutes is false for the stored refresh time and no fetch has run yet, the read
 * also calls getDataFromNet, and MyInsertDBTask then rewrites the table and reads again.
 * horSiteData is the breadcrumb path in the horizontal bar: drilling in appends to it, while the
 * bar, the home tab and the back button trim it, and each change is followed by a fresh read.
 * positionMap keeps a level's scroll offset so it can be restored when that level is shown again.
 */
package com.minonix.iportal.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.minonix.iportal.app.AppFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.HorizontalListView;
import com.minonix.iportal.view.HorizontalListViewSiteAdapter;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsSiteSelectActivity extends SherlockActivity {
	private SiteAdapter adapter;
	private TextView indexView;// 首页
	private ListView listview;
	private GifMovieView emptyView;
	/**
	 * The same list object is handed to SiteAdapter, so clearing and refilling it in MyReadTask
	 * changes what the adapter shows; the click handlers index into it by row position.
	 */
	private List<Site> data = new ArrayList<Site>();
	private DisplayImageOptions options;
	private DBHelper dbHelper = null;
	private Dao<Site, Long> siteDao = null;
	/**
	 * This is set to false when the first request starts and is never reset, so each instance of
	 * the activity makes at most one network request, even if that request fails.
	 */
	private boolean needQueryOnNet = true;
	/**
	 * This is read once in onCreate; a successful fetch writes the preference but not this field.
	 */
	private long refreshTime = 0;
	private String from = "";

	private HorizontalListView horColumnListView;
	private HorizontalListViewSiteAdapter horColumnAdapter;
	private ArrayList<Site> horSiteData = new ArrayList<Site>();
	/**
	 * This is the parent id of the level on screen; 0 selects the top-level rows, whose parentId
	 * is 0.
	 */
	private long currentSiteId=0;
	/**
	 * The key is a level's parent id and the value is its pixel scroll offset, recorded just
	 * before leaving that level for a child.
	 */
	private Map<Long, Integer> positionMap = new HashMap<Long, Integer>();

	// 获取数据库帮助类
	private DBHelper getHelper() {
		// The helper is created lazily; onDestroy closes it and sets it back to null.
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(NewsSiteSelectActivity.this);
		}

		return dbHelper;
	}

	private long siteId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site);
		LinearLayout infoLayout = (LinearLayout) findViewById(R.id.tabs_news_layout);
		infoLayout.setVisibility(View.VISIBLE);
		from = this.getIntent().getStringExtra("from");

		refreshTime = SeuMobileUtil.getLongFromSharedPreferences(this,
				SeuMobileUtil.Site_Select_Time);

		// This stores 0 under a per-user key, built as the constant, then "_", then the login user
		// id.
		SeuMobileUtil.putLongFromSharedPreferences(this,
				SeuMobileUtil.Article_Site_Select_Time+"_"+SeuMobileUtil.getLoginUserId(
		                getApplicationContext()), 0L);

		initActionBar();
		try {
			// The read starts before listview, adapter and emptyView are assigned below; this
			// works because AsyncTask delivers onPostExecute on the main thread, which cannot
			// happen until onCreate returns.
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		listview = (ListView) findViewById(R.id.siteListView);
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.imgload_news)
				.showImageOnLoading(R.drawable.imgload_news)
				.showImageOnFail(R.drawable.imgload_news).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();

		adapter = new SiteAdapter(this, data, options);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(itemListener);
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listview,
				R.drawable.iportal_loading);
		
		indexView = (TextView) findViewById(R.id.news_to_index_publish);
		indexView.setText("站点");
		indexView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The home tab empties the breadcrumb and returns to the top level (id 0),
				// restoring its saved offset if one was recorded.
				horSiteData.clear();
	        	horColumnAdapter.notifyDataSetChanged();
	        	currentSiteId=0;
	        	try {
					initData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		horColumnListView = (HorizontalListView) findViewById(R.id.tabs_news);
		horSiteData.clear();
		horColumnAdapter = new HorizontalListViewSiteAdapter(this, horSiteData);
		horColumnListView.setAdapter(horColumnAdapter);
		horColumnListView.setSelection(horSiteData.size()-1);
		horColumnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// This trims the path back to the tapped entry, which becomes the last
						// one; for example, with [A, B, C] and a tap at position 0, C and then B
						// are removed, leaving [A], and currentSiteId becomes A's id.
						for(int i=horSiteData.size()-1;i>position;i--){
							horSiteData.remove(i);
						}
						currentSiteId=horSiteData.get(position).getId();
						horColumnAdapter.notifyDataSetChanged();
						
						try {
							initData();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Image loading is paused while the activity is in the background and resumed when it
		// returns.
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				NewsSiteSelectActivity.this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("选择站点", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this,
				null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	public void exitActivity() {
		finish();
		// The activity closes with the push_bottom_out animation while the screen beneath it stays
		// still.
		overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
	}

	/**
	 * Each navigation step calls this, and every call starts a new background read of the level
	 * given by currentSiteId at the time the read runs.
	 */
	private void initData() throws Exception {
		siteDao = getHelper().getSiteDao();
		(new MyReadTask()).execute();
	}

	@Override
	public void onBackPressed() {
		// The hardware back key always closes the activity, while the bar's back button first
		// steps up one level.
		exitActivity();
	}

	
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Inside a sublevel, this pops the last breadcrumb and shows its parent: [A, B]
			// becomes [A] with A's id, and [A] becomes [] with id 0. At the top level it closes
			// the activity.
			if(currentSiteId!=0&&horSiteData.size()>0){
				horSiteData.remove(horSiteData.size()-1);
				if(horSiteData.size()>0){
					currentSiteId=horSiteData.get(horSiteData.size()-1).getId();
				}else{
					currentSiteId=0;
				}
				horColumnAdapter.notifyDataSetChanged();
				try {
					initData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				exitActivity();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	private void getDataFromNet() {
		// The flag is cleared before the request, so a failed request is never retried here.
		needQueryOnNet = false;
		RequestParams params = new RequestParams();
		SeuHttpClient.getClient().get(Urls.Site_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						// The refresh time is stored on any successful HTTP response, before
						// "result" is checked or parsed.
						SeuMobileUtil.putLongFromSharedPreferences(
								NewsSiteSelectActivity.this,
								SeuMobileUtil.Site_Select_Time,
								System.currentTimeMillis());
						if (response != null) {
							JSONArray data;
							try {
								// Each element must have id, iconUrl, name, a boolean hasChild
								// (stored as 1 or 0), parentId and isCategorySite. A missing or
								// mistyped key throws a JSONException at the catch below, which
								// drops the whole batch without writing to the database.
								if (response.getString("result").equals("1")) {
									data = response.getJSONArray("data");
									List<Site> sites = new ArrayList<Site>();
									for (int i = 0; i < data.length(); i++) {
										Site site = new Site();
										JSONObject object = data.getJSONObject(i);
										site.setId(object.getLong("id"));
										site.setIconUrl(object.getString("iconUrl"));
										site.setSiteName(object.getString("name"));
										site.setHasChild(object.getBoolean("hasChild")?1:0);
										site.setParentId(object.getLong("parentId"));
										site.setIsCategorySite(object.getInt("isCategorySite"));
										sites.add(site);
									}
									(new MyInsertDBTask()).execute(sites);
								} else {
									// When "result" is not "1", the server's "reason" string is
									// logged and the local rows stay as they are.
									SeuLogUtil.error(
											NewsSiteSelectActivity.class
													.getName(), response
													.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(AppFragment.class.getName(),
										"解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Here sites is the activity's data list, and getItemId returns the site's own id rather than
	 * its row position.
	 */
	public class SiteAdapter extends BaseAdapter {

		class SiteHolder {
			ImageView imageView;
			TextView textView;
			TextView childView;
		}
		private Context mCtx;
		private LayoutInflater inflater;
		private List<Site> sites = new ArrayList<Site>();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private DisplayImageOptions options;

		public SiteAdapter(Context ctx, List<Site> sites,
				DisplayImageOptions options) {
			this.mCtx = ctx;
			this.inflater = LayoutInflater.from(ctx);
			this.sites = sites;
			this.options = options;
		}

		@Override
		public int getCount() {
			return sites.size();
		}

		@Override
		public Object getItem(int position) {
			return sites.get(position);
		}

		@Override
		public long getItemId(int position) {
			return sites.get(position).getId();
		}

		/**
		 * Rows are recycled through a SiteHolder stored as the view tag. Category sites show the
		 * category logo and no arrow; other sites show the site logo, plus a tappable arrow only
		 * when hasChild is 1.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Site site = sites.get(position);
			final SiteHolder holder;
			View view = convertView;
			if (convertView == null) {
				holder = new SiteHolder();
				view = inflater.inflate(R.layout.item_news_site, null);
				holder.imageView = (ImageView) view
						.findViewById(R.id.content_icon_site);
				holder.textView = (TextView) view
						.findViewById(R.id.content_title_site);
				holder.childView = (TextView) view
						.findViewById(R.id.into_child_site_nav);
			} else {
				holder = (SiteHolder) view.getTag();
			}
			// Recycled rows keep the previous site's state, so visibility, image and listener are
			// set again for every row.
			holder.imageView.setVisibility(View.VISIBLE);
			holder.textView.setText(site.getSiteName());
			if(site.getIsCategorySite()==1){
				holder.childView.setVisibility(View.GONE);
				holder.imageView.setImageResource(R.drawable.category_site_logo);
			}else{
				holder.imageView.setImageResource(R.drawable.site_logo);
				holder.childView.setVisibility(View.VISIBLE);
				if(site.getHasChild()==1){
					holder.childView.setVisibility(View.VISIBLE);
					holder.childView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The offset assumes all rows are the same height: y =
							// firstVisiblePosition × rowHeight − top. For example, first visible
							// row 3, height 100 and top −40 give y = 340, which is stored under
							// the level being left.
							if(data.size()>0){
				            	View firstChild=listview.getChildAt(0);
				            	int firstVisiblePosition = listview.getFirstVisiblePosition();
				            	int top=(firstChild.getTop());
								int y=-top+(firstVisiblePosition*firstChild.getHeight());
								positionMap.put(currentSiteId, y);
							}
							currentSiteId=site.getId();
							horSiteData.add(site);
							horColumnAdapter.notifyDataSetChanged();
							try {
								initData();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}else{
					holder.childView.setVisibility(View.GONE);
				}
			}
			view.setTag(holder);
			return view;
		}
	}

	/**
	 * A category site with children drills in, just as the arrow does, and a category site without
	 * children does nothing. A non-category site is returned to the caller as siteId and siteName
	 * when "from" is "1"; otherwise it opens TempNewsMainActivity and this activity stays
	 * underneath.
	 */
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Site site = data.get(position);
			siteId = site.getId();
			if(site.getIsCategorySite()==1){
				if(site.getHasChild()==1){
					if(data.size()>0){
		            	View firstChild=listview.getChildAt(0);
		            	int firstVisiblePosition = listview.getFirstVisiblePosition();
		            	int top=(firstChild.getTop());
						int y=-top+(firstVisiblePosition*firstChild.getHeight());
						positionMap.put(currentSiteId, y);
					}
					currentSiteId=site.getId();
					horSiteData.add(site);
					horColumnAdapter.notifyDataSetChanged();
					try {
						initData();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				if(from!=null&&from.equals("1")){
					Intent intent=new Intent();
					intent.putExtra("siteId", siteId);
					intent.putExtra("siteName", site.getSiteName());
					setResult(RESULT_OK,intent);
					exitActivity();
				}else{
					Intent intent = new Intent(NewsSiteSelectActivity.this,TempNewsMainActivity.class);
					intent.putExtra("siteId", siteId);
					intent.putExtra("siteName", site.getSiteName());
					NewsSiteSelectActivity.this.startActivity(intent);
				}
			}
		}
	};

	/**
	 * The first time a URI finishes loading, the image fades in over 500 ms. The URI list is
	 * static and synchronized, so it is shared by every instance and every loader thread.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * The list is refreshed first, and the scroll restore is posted 50 ms later on a Handler bound
	 * to the calling thread's looper.
	 */
	private void render() {
		adapter.notifyDataSetChanged();
		Handler handler = new Handler();
		handler.postDelayed(scrollRunnable, 50);
	}
	
	// 恢复进入子站点前记录的列表滚动位置
	Runnable scrollRunnable = new Runnable() {

        @Override
        public void run() {

            AsyncUtil.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                	// The saved offset is applied to row 0 as a negative top (for example, 340
                	// becomes −340) and removed after use, so a later visit starts at the top
                	// unless a new offset was recorded.
                	if(positionMap.containsKey(currentSiteId)){
                		listview.setSelectionFromTop(0, -positionMap.get(currentSiteId));
                		positionMap.remove(currentSiteId);
                	}
                }
            });
        }
    };

	/**
	 * This queries only the rows whose parentId matches currentSiteId; on any exception it returns
	 * the empty list it started with.
	 */
	class MyReadTask extends AsyncTask<Object, Integer, List<Site>> {

		@Override
		protected List<Site> doInBackground(Object... params) {

			List<Site> sites = new ArrayList<Site>();
			try {
				siteDao = getHelper().getSiteDao();
				sites = siteDao.queryBuilder().where().eq("parentId", currentSiteId).query();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sites;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Site> result) {
			data.clear();
			// If the fetch is stale and not yet done here, the local rows show until the insert
			// task reads again, and that read is served locally because needQueryOnNet is then
			// false; a failed fetch leaves them shown.
			if (!DateUtil.isInTenMinutes(refreshTime) && needQueryOnNet) {
				data.addAll(result);
				getDataFromNet();
			} else {
				// The no_data image replaces the loading animation when the level has no rows.
				if (result == null || result.size() == 0) {
					emptyView.setMovieResource(R.drawable.no_data);
				}
				data.addAll(result);
			}
			render();
			super.onPostExecute(result);
		}
	}

	/**
	 * This empties the whole Site table, for every level, and then inserts the fetched rows. If
	 * that throws, the exception is printed and the next read shows whatever the table then holds.
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<Site>> {
		@SuppressWarnings("unchecked")
		@Override
		protected List<Site> doInBackground(Object... params) {
			final List<Site> sites = (List<Site>) params[0];
			try {
				// 先清空缓存
				TableUtils.clearTable(getHelper().getConnectionSource(),
						Site.class);
				siteDao = getHelper().getSiteDao();

				insertDB(sites);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return sites;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * The read that follows does not fetch again, because needQueryOnNet is already false.
		 */
		@Override
		protected void onPostExecute(List<Site> result) {
			(new MyReadTask()).execute();
			super.onPostExecute(result);
		}
	}

	/**
	 * All inserts run as one ORMLite batch; createOrUpdate matches rows by id, so when an id
	 * appears more than once in the list, its last occurrence is the one stored.
	 */
	private void insertDB(final List<Site> sites) throws Exception {
		siteDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (Site site : sites) {
					siteDao.createOrUpdate(site);
				}
				return null;
			}
		});
	}
}
