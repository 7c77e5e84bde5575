/*
 * Shows one site's news as column tabs above a paged article list. onCreate reads siteId, siteName
 * and an optional columnId. loadColumns then fetches the tabs, picks the one to open first and
 * calls selectColumn, which resets the list and calls loadArticles(0). current is the selected
 * tab's index and stays -1 until columns arrive, so refresh and load-more do nothing before that.
 * Every article request takes a new loadToken value, and a reply whose token is no longer the
 * latest is ignored, so only the most recent request can change the list.
 */
package com.minonix.iportal.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.HorizontalListView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个站点的新闻：上方是站点的栏目，下方是所选栏目的文章，最新的在前，下拉刷新、点击底部加载下一页。
 * 有子栏目的栏目列出它和所有子栏目的文章。点击文章打开文章页，外链文章直接打开其链接。
 * 首页组件打开时另带columnId，先显示该栏目；它不是站点的一级栏目时，以siteName为名排在最前。
 */
public class TempNewsMainActivity extends SherlockActivity implements XListView.IXListViewListener {

	/** 外链文章 */
	private static final int LinkType_OutLink = 1;

	/**
	 * One tab; hasChild switches the article request to the URL that also covers sub-columns.
	 */
	class NewsColumn {
		long id;
		String name;
		boolean hasChild;
	}

	/**
	 * One list row; commentState and isNeedConfirm are -1 when the reply omitted them.
	 */
	class NewsArticle {
		long id;
		long siteId;
		String title;
		String articleUrl;
		String picUrl;
		String publishTime;
		int commentCount;
		int linkType;
		int commentState;
		int isNeedConfirm;
	}

	private long siteId;
	private String siteName;
	/**
	 * 0 when the extra is absent, in which case the first tab opens.
	 */
	private long columnId;

	private HorizontalListView columnView;
	private ColumnAdapter columnAdapter;
	private List<NewsColumn> columns = new ArrayList<NewsColumn>();
	/**
	 * Index into columns of the selected tab, or -1 before any is selected. ColumnAdapter
	 * highlights it and loadArticles reads it.
	 */
	private int current = -1;

	private XListView listView;
	private ArticleAdapter articleAdapter;
	private List<NewsArticle> articles = new ArrayList<NewsArticle>();
	private GifMovieView emptyView;
	private DisplayImageOptions options;
	/** 每次换栏目加一，旧栏目迟到的结果按它丢弃 */
	private int loadToken = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_main);
		Intent intent = getIntent();
		siteId = intent.getLongExtra("siteId", 0);
		siteName = intent.getStringExtra("siteName");
		columnId = intent.getLongExtra("columnId", 0);
		initActionBar();

		// One set of display options for every thumbnail: the same placeholder while loading, on
		// failure and for an empty URL, with caching in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.imgload_news)
				.showImageOnLoading(R.drawable.imgload_news)
				.showImageOnFail(R.drawable.imgload_news).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();

		columnView = (HorizontalListView) findViewById(R.id.news_column_tabs);
		columnAdapter = new ColumnAdapter(this);
		columnView.setAdapter(columnAdapter);
		columnView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the tab that is already selected does nothing, so it doesn't reset the
				// list.
				if (position != current) {
					selectColumn(position);
				}
			}
		});

		listView = (XListView) findViewById(R.id.news_article_list);
		articleAdapter = new ArticleAdapter(this);
		listView.setAdapter(articleAdapter);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 列表有下拉刷新的头部，取项要经过列表自己的适配器
				Object item = parent.getItemAtPosition(position);
				// The instanceof check drops clicks on positions that don't map to an article.
				if (item instanceof NewsArticle) {
					openArticle((NewsArticle) item);
				}
			}
		});
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView,
				R.drawable.iportal_loading);

		loadColumns();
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
		builder.centerTextViewOptions(siteName == null ? "" : siteName, 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_news);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_news));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Image loading is paused while the activity isn't in the foreground and resumed when it
		// returns.
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	private void loadColumns() {
		RequestParams params = new RequestParams();
		params.put("siteId", siteId + "");
		SeuHttpClient.getClient().post(Urls.ColumnBySiteId_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// With no columns, current stays -1 and no articles are ever requested;
						// only the no-data image is shown.
						emptyView.setMovieResource(R.drawable.no_data);
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						// Cleared even when the reply can't be parsed, so a failed reply leaves no
						// tabs.
						columns.clear();
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONArray data = response.getJSONArray("data");
									for (int i = 0; i < data.length(); i++) {
										JSONObject object = data.getJSONObject(i);
										NewsColumn column = new NewsColumn();
										column.id = object.getLong("id");
										column.name = object.getString("name");
										// optBoolean reads a missing hasChild as false.
										column.hasChild = object.optBoolean("hasChild");
										columns.add(column);
									}
								} else {
									SeuLogUtil.error(TempNewsMainActivity.class.getName(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(TempNewsMainActivity.class.getName(), "解析json数据失败", e);
							}
						}
						int first = 0;
						if (columnId != 0) {
							first = -1;
							// The loop doesn't stop at a match, so if an id occurs twice the later
							// tab is chosen.
							for (int i = 0; i < columns.size(); i++) {
								if (columns.get(i).id == columnId) {
									first = i;
								}
							}
							if (first == -1) {
								// 首页组件指定的栏目不在一级栏目中（如子栏目）
								NewsColumn column = new NewsColumn();
								column.id = columnId;
								column.name = siteName;
								// hasChild is set to true so the request uses the sub-column URL.
								// For example, a columnId of 57 that is missing from the tabs
								// becomes tab 0, named after the site.
								column.hasChild = true;
								columns.add(0, column);
								first = 0;
							}
						}
						columnAdapter.notifyDataSetChanged();
						// With zero columns nothing is selected. This also covers a failed or
						// unparsable reply when no columnId was given.
						if (columns.size() > 0) {
							selectColumn(first);
						} else {
							emptyView.setMovieResource(R.drawable.no_data);
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	private void selectColumn(int position) {
		// current has to be set before loadArticles, which reads the selected column through it.
		current = position;
		columnAdapter.notifyDataSetChanged();
		columnView.setSelection(position);
		// The old column's articles are cleared first, so stale rows never show under the new tab.
		articles.clear();
		articleAdapter.notifyDataSetChanged();
		listView.setPullLoadEnable(false);
		// Returns to the loading animation until this column's first page answers.
		emptyView.setMovieResource(R.drawable.iportal_loading);
		loadArticles(0);
	}

	@Override
	public void onRefresh() {
		if (current >= 0) {
			loadArticles(0);
		} else {
			// With no column yet, the pull gesture is ended at once instead of leaving the header
			// spinning.
			listView.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		if (current >= 0) {
			loadArticles(articles.size());
		}
	}

	/**
	 * 取当前栏目从beginIndex起的一页文章；从0取时替换整个列表。
	 */
	private void loadArticles(final int beginIndex) {
		// Taken before the request and compared in both callbacks.
		final int token = ++loadToken;
		NewsColumn column = columns.get(current);
		RequestParams params = new RequestParams();
		params.put("siteId", siteId + "");
		params.put("columnId", column.id + "");
		params.put("beginIndex", beginIndex + "");
		params.put("pageSize", SettingManager.PageSize + "");
		// hasChild picks the endpoint that also covers sub-columns; the parameters are the same
		// for both.
		String url = column.hasChild ? Urls.Query_SubColumn_Article : Urls.ArticlesByColumnId_URL;
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// A stale failure is ignored. A current one keeps the rows shown, leaves load-more
				// on only if there are rows to continue from, and shows no-data when there are
				// none.
				if (token == loadToken) {
					listView.stopRefresh();
					listView.setPullLoadEnable(articles.size() > 0);
					if (articles.size() == 0) {
						emptyView.setMovieResource(R.drawable.no_data);
					}
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A reply for a superseded request is dropped entirely, including stopping the
				// refresh header, which the newer request will do.
				if (token != loadToken) {
					return;
				}
				listView.stopRefresh();
				boolean more = false;
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray data = response.getJSONArray("data");
							// Clearing happens only after a successful result, so a failed refresh
							// keeps the old rows.
							if (beginIndex == 0) {
								articles.clear();
							}
							for (int i = 0; i < data.length(); i++) {
								// parseArticle throws for a missing id, title or URL. Articles
								// parsed before the bad item stay in the list, and more stays
								// false.
								articles.add(parseArticle(data.getJSONObject(i)));
							}
							// The same last-page rule applies: fewer items than the page size
							// turns off load-more.
							more = data.length() >= SettingManager.PageSize;
						} else {
							SeuUtil.showShortToast(response.getString("reason"), TempNewsMainActivity.this);
							SeuLogUtil.error(TempNewsMainActivity.class.getName(),
									response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TempNewsMainActivity.class.getName(), "解析json数据失败", e);
					}
				}
				listView.setPullLoadEnable(more);
				if (articles.size() == 0) {
					emptyView.setMovieResource(R.drawable.no_data);
				}
				articleAdapter.notifyDataSetChanged();
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private NewsArticle parseArticle(JSONObject object) throws JSONException {
		NewsArticle article = new NewsArticle();
		article.id = object.getLong("id");
		// Falls back to this screen's site when the reply has no siteId.
		article.siteId = object.optLong("siteId", siteId);
		article.title = object.getString("title").trim();
		article.articleUrl = object.getString("articleUrl");
		article.picUrl = object.optString("picUrl");
		article.publishTime = object.optString("publishTime");
		article.commentCount = object.optInt("commentCount");
		// A missing linkType reads as 0, which is not an outlink, so the article opens in the
		// in-app page.
		article.linkType = object.optInt("linkType");
		// -1 marks a missing value, which openArticle checks for.
		article.commentState = object.optInt("commentState", -1);
		article.isNeedConfirm = object.optInt("isNeedConfirm", -1);
		return article;
	}

	private void openArticle(NewsArticle article) {
		Intent intent;
		if (article.linkType == LinkType_OutLink) {
			// An outlink needs only its URL.
			intent = new Intent(this, OutLilnkArticleDetailActivity.class);
			intent.putExtra("articleUrl", article.articleUrl);
		} else {
			intent = new Intent(this, ArticleDetailNoExtraActivity.class);
			intent.putExtra("articleId", article.id);
			intent.putExtra("siteId", article.siteId);
			intent.putExtra("articleUrl", article.articleUrl);
			intent.putExtra("articleTitle", article.title);
			intent.putExtra("siteName", siteName);
			// 列表没给评论设置时两项都是-1，由文章页向服务器查询
			if (article.commentState == -1 || article.isNeedConfirm == -1) {
				intent.putExtra("commentNeedConfirm", -1);
				intent.putExtra("commentState", -1);
			} else {
				// Values from the list are passed only when both are present. The key names
				// differ: isNeedConfirm is sent as commentNeedConfirm.
				intent.putExtra("commentNeedConfirm", article.isNeedConfirm);
				intent.putExtra("commentState", article.commentState);
			}
		}
		startActivity(intent);
	}

	class ColumnAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		ColumnAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return columns.size();
		}

		@Override
		public Object getItem(int position) {
			return columns.get(position);
		}

		@Override
		public long getItemId(int position) {
			return columns.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.item_news_column, parent, false);
			}
			TextView name = (TextView) view.findViewById(R.id.news_column_name);
			name.setText(columns.get(position).name);
			// The selected tab is marked by the text's selected state and by the underline.
			// INVISIBLE keeps the underline's space, so tab sizes don't change on selection.
			name.setSelected(position == current);
			view.findViewById(R.id.news_column_line).setVisibility(
					position == current ? View.VISIBLE : View.INVISIBLE);
			return view;
		}
	}

	class ArticleAdapter extends BaseAdapter {
		/**
		 * Caches a row's views in its tag so recycled rows skip the lookups.
		 */
		class ArticleHolder {
			ImageView picView;
			TextView titleView;
			TextView timeView;
			TextView commentView;
		}

		private LayoutInflater inflater;

		ArticleAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return articles.size();
		}

		@Override
		public Object getItem(int position) {
			return articles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return articles.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NewsArticle article = articles.get(position);
			View view = convertView;
			ArticleHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.item_news_article, parent, false);
				holder = new ArticleHolder();
				holder.picView = (ImageView) view.findViewById(R.id.news_article_pic);
				holder.titleView = (TextView) view.findViewById(R.id.news_article_title);
				holder.timeView = (TextView) view.findViewById(R.id.news_article_time);
				holder.commentView = (TextView) view.findViewById(R.id.news_article_comment);
				view.setTag(holder);
			} else {
				holder = (ArticleHolder) view.getTag();
			}
			// Rows with no picture hide the image view; optString gives an empty string for a
			// missing picUrl, which takes this branch.
			if (article.picUrl == null || article.picUrl.length() == 0) {
				holder.picView.setVisibility(View.GONE);
			} else {
				// VISIBLE is set again because a recycled row may come from a row that hid the
				// image.
				holder.picView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(article.picUrl, holder.picView, options);
			}
			holder.titleView.setText(article.title);
			holder.timeView.setText(article.publishTime);
			// No count is shown for outlinks or for articles closed to comments (0). An unknown
			// state, -1, still shows the count.
			if (article.linkType == LinkType_OutLink || article.commentState == 0) {
				holder.commentView.setVisibility(View.GONE);
			} else {
				holder.commentView.setVisibility(View.VISIBLE);
				holder.commentView.setText(article.commentCount + "评论");
			}
			return view;
		}
	}
}
