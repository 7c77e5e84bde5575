/*
 * Shows one store app, chosen by the id and name passed in the AppId and AppName extras. The
 * screen is filled first from the local CacheApp row and then, when the network is up, from the
 * details and comments requests. showApp is the single place that sets the app field and the
 * views. The operate button reads that field to open an installed MicroApp or to install the app,
 * and a successful install marks it installed in the cache, recommendation and ranking tables.
 * Comments are posted only by a logged-in user with both a rating and text, and a successful post
 * reloads the details and comments.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用详情：应用信息、评分和评论，安装或打开应用，发表评论和评分
 */
public class AppDetailActivity extends SherlockFragmentActivity {
	/**
	 * Intent extra keys: callers put the app id as a long and the name as a String.
	 */
	public static final String AppId = "AppId";
	public static final String AppName = "AppName";

	/**
	 * Stays 0 when the extra is missing, so the lookups then use id 0.
	 */
	private long appId;
	private String appName;
	/**
	 * The app as last shown. It stays null until the cache or the server supplies one, and until
	 * then the operate button does nothing. The button handlers and the install callback all read
	 * it.
	 */
	private CacheApp app;

	private ImageView iconView;
	private TextView nameView;
	private TextView infoView;
	private RatingBar ratingView;
	private TextView operateView;
	private TextView descriptionView;
	private LinearLayout commentsLayout;
	private TextView noCommentView;
	private RatingBar myRatingView;
	private EditText commentEdit;
	private TextView sendView;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appId = getIntent().getLongExtra(AppId, 0);
		appName = getIntent().getStringExtra(AppName);
		setContentView(R.layout.activity_app_detail);
		initActionBar();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();

		iconView = (ImageView) findViewById(R.id.app_detail_icon);
		nameView = (TextView) findViewById(R.id.app_detail_name);
		infoView = (TextView) findViewById(R.id.app_detail_info);
		ratingView = (RatingBar) findViewById(R.id.app_detail_rating);
		operateView = (TextView) findViewById(R.id.app_detail_operate);
		descriptionView = (TextView) findViewById(R.id.app_detail_description);
		commentsLayout = (LinearLayout) findViewById(R.id.app_detail_comments);
		noCommentView = (TextView) findViewById(R.id.app_detail_no_comment);
		myRatingView = (RatingBar) findViewById(R.id.app_detail_my_rating);
		commentEdit = (EditText) findViewById(R.id.app_detail_comment_edit);
		sendView = (TextView) findViewById(R.id.app_detail_comment_send);

		// The name from the intent shows at once; showApp overwrites it.
		nameView.setText(appName);
		operateView.setOnClickListener(operateListener);
		sendView.setOnClickListener(sendListener);

		// 先显示本地缓存的应用，再从服务器取详情
		try {
			// queryForId returns null when the app was never cached; the screen then waits for the
			// server.
			CacheApp cacheApp = DBHelper.getInstance(this).getCacheAppDao().queryForId(appId);
			if (cacheApp != null) {
				showApp(cacheApp);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Without a network only the cached data shows, and no comments load.
		if (NetWorkHelper.isNetworkAvailable(this)) {
			getAppDetailFromNet();
			getCommentsFromNet();
		}
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(appName, 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private void showApp(CacheApp cacheApp) {
		app = cacheApp;
		String url = app.getIconUrl();
		ImageUtil.showNetWorkRoundImage(url == null ? "" : url, iconView, options);
		nameView.setText(app.getName());
		infoView.setText(AppListViewAdapter.getAppInfo(app));
		ratingView.setRating(AppListViewAdapter.getRank(app.getRankAmount(), app.getRankCount()));
		descriptionView.setText(app.getDescription() == null ? "" : app.getDescription());
		operateView.setVisibility(View.VISIBLE);
		// The label follows getInstalledApp, not the state field of the cached record.
		operateView.setText(getInstalledApp() != null ? "打开" : "安装");
	}

	/**
	 * 本机已安装的此应用(任一版本)，没有时为null
	 */
	private MicroApp getInstalledApp() {
		if (app == null) {
			return null;
		}
		try {
			Dao<MicroApp, Long> appDao = DBHelper.getInstance(this).getMicroAppDao();
			// Looks up the same id first, then orginAppId, so a version installed under a
			// different id still counts. With several matches, the first row returned is used.
			MicroApp microApp = appDao.queryForId(app.getId());
			if (microApp == null) {
				List<MicroApp> apps = appDao.queryForEq("orginAppId", app.getOrginAppId());
				if (apps != null && apps.size() > 0) {
					microApp = apps.get(0);
				}
			}
			return microApp;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A database error is treated as not installed.
		return null;
	}

	private void getAppDetailFromNet() {
		RequestParams params = new RequestParams();
		params.put("id", appId);
		SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						if (response != null) {
							try {
								// A result of "1" means success. A missing result, data or reason
								// key throws JSONException, which is logged.
								if (response.getString("result").equals("1")) {
									CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(response.getJSONObject("data"));
									// 保留本地的安装状态
									if (app != null && app.getState() == 1) {
										cacheApp.setState(1);
										cacheApp.setDownload(app.isDownload());
										cacheApp.setMainUrl(app.getMainUrl());
										cacheApp.setIsIndexApp(app.getIsIndexApp());
									}
									showApp(cacheApp);
								} else {
									Toast.makeText(getApplicationContext(), response.getString("reason"),
											Toast.LENGTH_SHORT).show();
									SeuLogUtil.error(AppDetailActivity.class.getName(), response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(AppDetailActivity.class.getName(), "解析json数据失败", e);
							}
						}
						// super runs after the handling in every case, including a null response.
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	private void getCommentsFromNet() {
		RequestParams params = new RequestParams();
		params.put("appId", appId);
		// Always asks for the first page of SettingManager.PageSize comments; this screen requests
		// no further pages.
		params.put("beginIndex", 0L);
		params.put("pageSize", SettingManager.PageSize);
		SeuHttpClient.getClient().post(Urls.AppsCommentsByArticleId_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									showComments(response.getJSONArray("data"));
								} else {
									SeuLogUtil.error(AppDetailActivity.class.getName(), response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(AppDetailActivity.class.getName(), "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	private void showComments(JSONArray comments) throws JSONException {
		// Clears the old rows first, so reloading after a post does not duplicate comments.
		commentsLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < comments.length(); i++) {
			JSONObject comment = comments.getJSONObject(i);
			View view = inflater.inflate(R.layout.item_app_comment, commentsLayout, false);
			((TextView) view.findViewById(R.id.app_comment_name)).setText(comment.optString("userName"));
			((RatingBar) view.findViewById(R.id.app_comment_rating)).setRating(comment.optInt("rank"));
			((TextView) view.findViewById(R.id.app_comment_content)).setText(comment.optString("content"));
			((TextView) view.findViewById(R.id.app_comment_time)).setText(comment.optString("publishTime"));
			commentsLayout.addView(view);
		}
		// The empty note shows only when the server returned zero comments.
		noCommentView.setVisibility(comments.length() == 0 ? View.VISIBLE : View.GONE);
	}

	private View.OnClickListener operateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (app == null) {
				return;
			}
			// Installation is checked at click time rather than taken from the label, so an
			// install made elsewhere is seen.
			MicroApp microApp = getInstalledApp();
			if (microApp != null) {
				AppOperationUtil.getInstance(AppDetailActivity.this, null).openAppMethod(microApp,
						AppDetailActivity.this);
			} else {
				AppOperationUtil.getInstance(AppDetailActivity.this, null, false)
						.setInstallSuccessListener(new InstallListener() {

							@Override
							public void onInstallSuccess() {
								// The records are saved before the label changes. setResult marks
								// this screen's result as OK for whoever started it.
								saveInstalled();
								operateView.setText("打开");
								setResult(RESULT_OK);
								Toast.makeText(getApplicationContext(), app.getName() + "安装成功",
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onInstallFailure() {
								super.onInstallFailure();
								Toast.makeText(getApplicationContext(), app.getName() + "安装失败",
										Toast.LENGTH_SHORT).show();
							}
						}).installApp(app);
			}
		}
	};

	/**
	 * 商店里的这条应用记为已安装，列表和搜索据此显示
	 */
	private void saveInstalled() {
		try {
			DBHelper dbHelper = DBHelper.getInstance(this);
			// The in-memory app is changed as well, so later showApp calls agree with the cached
			// record. The two raw updates bind the id as a parameter, and a table with no row for
			// that id is left unchanged. If a later step fails, the earlier ones stay applied and
			// the exception is only printed.
			app.setState(1);
			app.setDownload(true);
			dbHelper.getCacheAppDao().createOrUpdate(app);
			dbHelper.getRecoAppDao().executeRaw("update t_m_recoapp set state=1, isDownload=1 where id=?", app.getId() + "");
			dbHelper.getRankAppDao().executeRaw("update t_m_rankapp set state=1, isDownload=1 where id=?", app.getId() + "");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Not logged in (id 0): the login screen opens for a result and the send stops here.
			if (SeuMobileUtil.getLoginUserId(AppDetailActivity.this) == 0) {
				SeuMobileUtil.startLoginActivityForResult(AppDetailActivity.this);
				return;
			}
			// The rating is truncated to an int, so 3.5 stars would send 3 and anything below one
			// star counts as 0, which is rejected.
			int rank = (int) myRatingView.getRating();
			// Trimmed, so text made only of whitespace is rejected as empty.
			String content = commentEdit.getText().toString().trim();
			if (rank == 0) {
				Toast.makeText(getApplicationContext(), "请先评分", Toast.LENGTH_SHORT).show();
				return;
			}
			if (content.length() == 0) {
				Toast.makeText(getApplicationContext(), "请输入评论内容", Toast.LENGTH_SHORT).show();
				return;
			}
			commentToNet(rank, content);
		}
	};

	private void commentToNet(int rank, String content) {
		RequestParams params = new RequestParams();
		params.put("appId", appId);
		params.put("rank", rank);
		params.put("content", content);
		params.setNeedLogin(true);
		// Send stays disabled while the request is in flight and is enabled again in both
		// onSuccess and onFailure, which blocks a second post of the same comment.
		sendView.setEnabled(false);
		SeuHttpClient.getClient().post(Urls.CommentAndRank_App_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						sendView.setEnabled(true);
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
									// The form is reset, and both details and comments are
									// requested again so the new comment and rating show.
									commentEdit.setText("");
									myRatingView.setRating(0);
									getAppDetailFromNet();
									getCommentsFromNet();
								} else {
									Toast.makeText(getApplicationContext(), response.getString("reason"),
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								SeuLogUtil.error(AppDetailActivity.class.getName(), "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						sendView.setEnabled(true);
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 登录回来后刷新按钮
		if (requestCode == SettingManager.LoginActivity_ForResult && resultCode == RESULT_OK && app != null) {
			showApp(app);
		}
	}

	@Override
	protected void onResume() {
		AppOperationUtil.isOpening = false;
		// The label is recomputed whenever the screen returns, since an install or uninstall may
		// have happened on another screen.
		if (app != null) {
			operateView.setText(getInstalledApp() != null ? "打开" : "安装");
		}
		super.onResume();
	}
}
