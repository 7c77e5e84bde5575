/*
 * Shows the logged-in user's favorited articles. onCreate first loads that user's cached rows from
 * the local database into list and shows them at once. It then posts to the favorites endpoint
 * and, on a successful reply, overwrites the user's rows with the server's list and reads the
 * table again. list is the only data source for the adapter and both click listeners, and showList
 * must follow every change to it so the adapter and the empty view stay in step. A tap opens the
 * article page; a confirmed long press sends a cancel request and, on success, removes the item
 * from the database and from the list.
 */
package com.minonix.iportal.my.favorite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏：当前用户收藏的文章。先显示本地 t_m_favorite 中的记录，再从 listMyFavorites.mo 取得最新列表并替换本地记录；
 * 点击打开文章（ArticleDetailNoExtraActivity），长按可取消收藏（cancelFavorite.mo）。
 */
public class MyFavoriteActivity extends SherlockActivity {

	private ListView listView;
	private TextView emptyView;
	/**
	 * Backing data for FavoriteAdapter and both listeners; a position in the ListView indexes
	 * straight into it.
	 */
	private List<MyFavorite> list = new ArrayList<MyFavorite>();
	private FavoriteAdapter adapter = new FavoriteAdapter();
	/**
	 * Read once in onCreate. It filters every local query and delete, and it is stamped on each
	 * item parsed from the server.
	 */
	private long userId;
	/**
	 * True while a cancel request is in flight. cancelFavorite returns at once when it is set, so
	 * a second confirmation during that time is dropped without feedback; both response callbacks
	 * reset it.
	 */
	private boolean isCanceling = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_favorite);
		initActionBar();
		userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		listView = (ListView) findViewById(R.id.my_favorite_list);
		emptyView = (TextView) findViewById(R.id.my_favorite_empty);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(openListener);
		listView.setOnItemLongClickListener(cancelListener);
		// The cached list is shown first so the screen isn't blank while the request is pending;
		// if the request fails, the cached rows simply stay.
		readFromDB();
		getFavoritesFromNet();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("我的收藏", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * 本地收藏，按收藏时间倒序
	 */
	private void readFromDB() {
		// Cleared before querying, so a failed query leaves an empty list and showList turns on
		// the empty view rather than showing stale rows.
		list.clear();
		try {
			Dao<MyFavorite, Long> dao = DBHelper.getInstance(this).getMyFavoriteDao();
			// Only rows with this user's id are read, so favorites cached for another account on
			// the same device are never shown.
			list.addAll(dao.queryBuilder().orderBy("favTime", false).where().eq("userId", userId).query());
		} catch (SQLException e) {
			SeuLogUtil.error(MyFavoriteActivity.class.getName(), "读取收藏失败", e);
		}
		showList();
	}

	private void showList() {
		adapter.notifyDataSetChanged();
		// The list and the empty text are mutually exclusive, and exactly one of them is visible.
		listView.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void getFavoritesFromNet() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Get_MyFavorite_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Nothing else happens on failure, so the cached list from readFromDB remains on
				// screen.
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// Any result other than "1" shows the server's reason and leaves the local
						// data untouched.
						if (response.getString("result").equals("1")) {
							JSONArray data = response.getJSONArray("data");
							List<MyFavorite> favs = new ArrayList<MyFavorite>();
							for (int i = 0; i < data.length(); i++) {
								JSONObject obj = data.getJSONObject(i);
								MyFavorite myFav = new MyFavorite();
								// Numeric fields arrive as strings. One bad value throws
								// NumberFormatException, caught below, and because saveToDB runs
								// only after the whole loop, nothing is written for that response.
								myFav.setId(Long.parseLong(obj.getString("id")));
								myFav.setFavTime(Long.parseLong(obj.getString("favTime")));
								myFav.setArticleTitle(obj.getString("articleTitle"));
								myFav.setArticleId(Long.parseLong(obj.getString("articleId")));
								myFav.setArticleUrl(obj.getString("articleUrl"));
								myFav.setSiteId(Long.parseLong(obj.getString("siteId")));
								// optString makes from optional: a missing key gives an empty
								// string rather than an exception.
								myFav.setFrom(obj.optString("from"));
								myFav.setUserId(userId);
								favs.add(myFav);
							}
							// Saving and then rereading means the list shown is the stored copy
							// sorted by favTime, not the server's order.
							saveToDB(favs);
							readFromDB();
						} else {
							Toast.makeText(getApplicationContext(), response.getString("reason"), Toast.LENGTH_SHORT).show();
							SeuLogUtil.error(MyFavoriteActivity.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(MyFavoriteActivity.class.getName(), "解析json数据失败", e);
					} catch (NumberFormatException e) {
						SeuLogUtil.error(MyFavoriteActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * 用服务器的列表替换该用户的本地收藏
	 */
	private void saveToDB(List<MyFavorite> favs) {
		try {
			Dao<MyFavorite, Long> dao = DBHelper.getInstance(this).getMyFavoriteDao();
			// All of this user's rows are deleted first, so favorites removed on the server
			// disappear. An empty server list therefore leaves the user with no local favorites
			// and shows the empty view.
			DeleteBuilder<MyFavorite, Long> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("userId", userId);
			deleteBuilder.delete();
			for (MyFavorite fav : favs) {
				// createOrUpdate is keyed on id, so if the response repeats an id, the last entry
				// wins.
				dao.createOrUpdate(fav);
			}
		} catch (SQLException e) {
			SeuLogUtil.error(MyFavoriteActivity.class.getName(), "保存收藏失败", e);
		}
	}

	private AdapterView.OnItemClickListener openListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only fields stored with the favorite are passed; the title and site name shown on
			// the article page come from this row.
			MyFavorite fav = list.get(position);
			Intent intent = new Intent(MyFavoriteActivity.this, ArticleDetailNoExtraActivity.class);
			intent.putExtra("articleId", fav.getArticleId());
			intent.putExtra("siteId", fav.getSiteId());
			intent.putExtra("articleUrl", fav.getArticleUrl());
			intent.putExtra("articleTitle", fav.getArticleTitle());
			intent.putExtra("siteName", fav.getFrom());
			// -1/-1：评论规则由文章页向服务器查询
			intent.putExtra("commentNeedConfirm", -1);
			intent.putExtra("commentState", -1);
			startActivity(intent);
		}
	};

	private AdapterView.OnItemLongClickListener cancelListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The item is captured at long-press time, so the dialog acts on the row that was
			// pressed even if list changes before the user confirms.
			final MyFavorite fav = list.get(position);
			AlertDialog dialog = new AlertDialog.Builder(MyFavoriteActivity.this).create();
			dialog.setTitle("提示");
			dialog.setMessage("确定要取消收藏吗？");
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelFavorite(fav);
				}
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
			// Returning true consumes the long press, so the item click listener doesn't also open
			// the article.
			return true;
		}
	};

	private void cancelFavorite(final MyFavorite fav) {
		if (isCanceling) {
			return;
		}
		isCanceling = true;
		RequestParams params = new RequestParams();
		// The favorite record's own id is sent, not the article id.
		params.put("id", fav.getId());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Delete_MyFavorite_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isCanceling = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				isCanceling = false;
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							try {
								// A failed local delete is only logged. The item still leaves the
								// screen, and the next successful sync rewrites the user's rows
								// anyway.
								DBHelper.getInstance(MyFavoriteActivity.this).getMyFavoriteDao().deleteById(fav.getId());
							} catch (SQLException e) {
								SeuLogUtil.error(MyFavoriteActivity.class.getName(), "删除收藏失败", e);
							}
							// list.remove matches by equals against the captured object. showList
							// then refreshes the adapter and switches to the empty view when the
							// last item goes.
							list.remove(fav);
							showList();
							Toast.makeText(getApplicationContext(), "已取消收藏", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), response.getString("reason"), Toast.LENGTH_SHORT).show();
							SeuLogUtil.error(MyFavoriteActivity.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(MyFavoriteActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private class FavoriteAdapter extends BaseAdapter {
		/**
		 * One formatter per adapter, used only from getView on the UI thread.
		 */
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return list.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MyFavoriteActivity.this).inflate(R.layout.item_my_favorite, null);
			}
			MyFavorite fav = list.get(position);
			((TextView) convertView.findViewById(R.id.item_favorite_title)).setText(fav.getArticleTitle());
			// A null from gives no prefix. An empty string, which optString yields for a missing
			// key, still adds the two-space separator. favTime is treated as milliseconds since
			// the epoch and formatted in the device's time zone.
			String from = fav.getFrom() == null ? "" : fav.getFrom() + "  ";
			((TextView) convertView.findViewById(R.id.item_favorite_info)).setText(from + format.format(new Date(fav.getFavTime())));
			return convertView;
		}
	}
}
