/*
 * Lists one article's comments page by page and lets the user post a new one. loadComments(0)
 * fetches the first page on create and on pull-to-refresh, and onLoadMore requests the next page
 * starting at the number of comments already held. Every page received is merged into comments and
 * written to the local database on a background thread. When the first page can't be fetched, the
 * stored comments for the article are read instead. commentState and commentNeedConfirm come from
 * the intent; they decide whether the input bar shows, which URL a post goes to, and whether the
 * list reloads after posting.
 */
package com.minonix.iportal.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一篇文章的评论，最新的在前，下拉刷新、点击底部加载下一页；取到的评论存入本地，取不到时显示本地存的。
 * 下方的评论栏按文章的评论设置显示：commentState 0 不能评论，1 登录后可评论，2 允许匿名评论；
 * commentNeedConfirm 为1时评论要等管理员审核后才列出。
 */
public class ArticleCommentActivity extends SherlockActivity implements XListView.IXListViewListener {

	/**
	 * Kept as strings because they are sent as request parameters. articleId is also parsed to a
	 * long for the database, so it has to be numeric.
	 */
	private String articleId;
	private String siteId;
	/**
	 * Both default to 0 when the extra is missing, so a caller that passes neither gets a
	 * read-only page. Any commentState other than 1 or 2, including -1, hides the input bar.
	 */
	private int commentNeedConfirm;
	private int commentState;
	/**
	 * Refreshed by initInput; it chooses between the login and anonymous post URLs.
	 */
	private boolean isLogin = false;

	private XListView listView;
	private CommentAdapter adapter;
	private List<Comment> comments = new ArrayList<Comment>();
	private GifMovieView emptyView;
	private LinearLayout inputLayout;
	private EditText contentView;
	/**
	 * Created lazily by getHelper, which can run on a background thread from saveLocal or
	 * readLocal, and closed in onDestroy.
	 */
	private DBHelper dbHelper;
	/** 评论发送中，不再重复发送 */
	private boolean isSending = false;

	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_comment);
		Intent intent = getIntent();
		articleId = intent.getStringExtra("articleId");
		siteId = intent.getStringExtra("siteId");
		commentNeedConfirm = intent.getIntExtra("commentNeedConfirm", 0);
		commentState = intent.getIntExtra("commentState", 0);
		initActionBar();

		listView = (XListView) findViewById(R.id.article_comment_list);
		adapter = new CommentAdapter(this);
		listView.setAdapter(adapter);
		// Load-more stays off until a full page arrives.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		// Shows a loading animation while the list is empty; render swaps it for the no-data image
		// once a load leaves no comments.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView,
				R.drawable.iportal_loading);

		inputLayout = (LinearLayout) findViewById(R.id.article_comment_input_layout);
		contentView = (EditText) findViewById(R.id.article_comment_content);
		findViewById(R.id.article_comment_send).setOnClickListener(sendListener);
		// Has to run after inputLayout is found, because it toggles that view's visibility.
		initInput();

		loadComments(0);
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_black, R.drawable.normal_bg,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("评论", getResources().getColor(R.color.news_text));
		builder.actionBarBackgroundOptions(R.drawable.selectsite_bg_news);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.selectsite_bg_news));
	}

	/**
	 * 评论栏：允许匿名评论时总显示，登录后可评论时只对已登录用户显示。
	 */
	private void initInput() {
		// Any non-zero user id counts as logged in.
		isLogin = SeuMobileUtil.getLoginUserId(getApplicationContext()) != 0;
		if (commentState == 2 || (commentState == 1 && isLogin)) {
			inputLayout.setVisibility(View.VISIBLE);
		} else {
			inputLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 登录回来
		if (requestCode == SettingManager.LoginActivity_ForResult && resultCode == RESULT_OK) {
			// After a successful login the login state is read again, which reveals the input bar
			// when commentState is 1.
			initInput();
		}
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null) {
			// Closes the helper only if getHelper ever opened one.
			dbHelper.close();
			dbHelper = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		loadComments(0);
	}

	@Override
	public void onLoadMore() {
		// beginIndex is the count already loaded. With a page size of 20 and 20 comments held, the
		// next request starts at 20.
		loadComments(comments.size());
	}

	private void loadComments(final int beginIndex) {
		RequestParams params = new RequestParams();
		params.put("articleId", articleId);
		params.put("siteId", siteId);
		params.put("beginIndex", beginIndex + "");
		params.put("pageSize", SettingManager.PageSize + "");
		SeuHttpClient.getClient().post(Urls.CommentsByArticleId_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// The refresh header is stopped on both outcomes.
						listView.stopRefresh();
						// Only a failed first page falls back to the local copy. A failed later
						// page keeps what is shown and re-enables load-more so the user can try
						// again.
						if (beginIndex == 0) {
							readLocal();
						} else {
							listView.setPullLoadEnable(true);
						}
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						listView.stopRefresh();
						// more stays false unless a successful reply parses fully, so an error
						// result or a parse failure also turns off load-more.
						boolean more = false;
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONArray data = response.getJSONArray("data");
									List<Comment> page = new ArrayList<Comment>();
									for (int i = 0; i < data.length(); i++) {
										JSONObject object = data.getJSONObject(i);
										Comment comment = new Comment();
										comment.setId(Long.parseLong(object.getString("id")));
										// The article id comes from this screen, not from the
										// reply, so each stored comment is tied to the article
										// being shown.
										comment.setArticleId(Long.parseLong(articleId));
										comment.setContent(object.getString("content"));
										comment.setPublishTime(object.getString("pubTime"));
										comment.setUserHeadUrl(object.getString("userHeadUrl"));
										comment.setUserId(Long.parseLong(object.getString("userId")));
										comment.setUserName(object.getString("userName"));
										page.add(comment);
									}
									// A first-page result replaces the whole list, as on refresh;
									// later pages are appended.
									if (beginIndex == 0) {
										comments.clear();
									}
									comments.addAll(page);
									// A page shorter than the page size is treated as the last
									// one. With a size of 20, a reply of 20 items keeps load-more
									// on and 19 turns it off.
									more = data.length() >= SettingManager.PageSize;
									// Only the new page is saved, not the whole list.
									saveLocal(page);
								} else {
									SeuLogUtil.error(ArticleCommentActivity.class.getName(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(ArticleCommentActivity.class.getName(), "解析json数据失败", e);
							}
						}
						listView.setPullLoadEnable(more);
						// Called even when the reply failed, so the empty view switches from
						// loading to no-data.
						render();
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	private void render() {
		if (comments.size() == 0) {
			// The empty image is switched to no-data here and never back to loading.
			emptyView.setMovieResource(R.drawable.no_data);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 把取到的评论存入本地（已有的更新）。
	 */
	private void saveLocal(final List<Comment> page) {
		AsyncUtil.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Dao<Comment, Long> dao = getHelper().getCommentDao();
					// callBatchTasks runs the page's createOrUpdate calls as one batch; an
					// existing id is updated instead of duplicated.
					dao.callBatchTasks(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							for (Comment comment : page) {
								dao.createOrUpdate(comment);
							}
							return null;
						}
					});
				} catch (Exception e) {
					SeuLogUtil.error(ArticleCommentActivity.class.getName(), "保存评论失败", e);
				}
			}
		});
	}

	/**
	 * 连不上服务器时显示本地存的该文章的评论。
	 */
	private void readLocal() {
		AsyncUtil.execute(new Runnable() {
			@Override
			public void run() {
				// Starts as an empty list, so a failed query still replaces comments with nothing
				// and render shows no-data.
				List<Comment> local = new ArrayList<Comment>();
				try {
					// Sorted by id, largest first.
					local = getHelper().getCommentDao().queryBuilder().orderBy("id", false)
							.where().eq("articleId", Long.parseLong(articleId)).query();
				} catch (Exception e) {
					SeuLogUtil.error(ArticleCommentActivity.class.getName(), "读取评论失败", e);
				}
				final List<Comment> result = local;
				// The list and adapter are touched only on the main thread, so the result is
				// handed back there.
				AsyncUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						comments.clear();
						comments.addAll(result);
						render();
					}
				});
			}
		});
	}

	private View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String content = contentView.getText().toString();
			// The checks run in this order. The length limit counts the trimmed text, while the
			// untrimmed text is what gets sent.
			if (content.trim().length() == 0) {
				Toast.makeText(ArticleCommentActivity.this, "请填写评论内容", Toast.LENGTH_SHORT).show();
			} else if (content.trim().length() > SettingManager.EDITTEXT_CONTENT_LENGTH_200) {
				Toast.makeText(getApplicationContext(), "输入的长度超过最大长度", Toast.LENGTH_LONG).show();
			} else if (commentState == 0) {
				Toast.makeText(getApplicationContext(), "该文章不能评论！", Toast.LENGTH_SHORT).show();
			} else if (commentState == 1 && !isLogin) {
				// A logged-out user on a login-only article is sent to log in; onActivityResult
				// then refreshes the input bar.
				SeuMobileUtil.startLoginActivityForResult(ArticleCommentActivity.this);
			} else if ((commentState == 1 || commentState == 2) && !isSending) {
				SoftInputUtil.hideSoftInput(v);
				createComment(content);
			}
		}
	};

	private void createComment(String content) {
		// Set before the request and cleared in both callbacks, so only one post is in flight at a
		// time.
		isSending = true;
		RequestParams params = new RequestParams();
		params.put("articleId", articleId);
		params.put("siteId", siteId);
		params.put("content", content);
		// 登录用户和匿名评论走不同的地址
		String url = isLogin ? Urls.CreateCommentByArticleId_URL : Urls.CreateCommentNoUserByArticleId_URL;
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				isSending = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				isSending = false;
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							// The input is cleared only on success, so a failed post keeps the
							// text for another try.
							contentView.setText("");
							// A comment awaiting approval wouldn't be listed yet, so the list is
							// reloaded only when no review is needed.
							if (commentNeedConfirm == 1) {
								Toast.makeText(getApplicationContext(), "评论成功，等待管理员审核", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
								loadComments(0);
							}
						} else {
							Toast.makeText(getApplicationContext(), "评论失败，" + response.getString("reason"),
									Toast.LENGTH_SHORT).show();
							SeuLogUtil.error(ArticleCommentActivity.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(ArticleCommentActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	class CommentAdapter extends BaseAdapter {
		/**
		 * Caches a row's views in the view tag so recycled rows skip the findViewById lookups.
		 */
		class CommentHolder {
			TextView nameView;
			TextView timeView;
			TextView contentView;
		}

		private LayoutInflater inflater;

		CommentAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return comments.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Comment comment = comments.get(position);
			View view = convertView;
			CommentHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.item_article_comment, parent, false);
				holder = new CommentHolder();
				holder.nameView = (TextView) view.findViewById(R.id.comment_user_name);
				holder.timeView = (TextView) view.findViewById(R.id.comment_time);
				holder.contentView = (TextView) view.findViewById(R.id.comment_content);
				view.setTag(holder);
			} else {
				holder = (CommentHolder) view.getTag();
			}
			holder.nameView.setText(comment.getUserName());
			holder.timeView.setText(comment.getPublishTime());
			holder.contentView.setText(comment.getContent());
			return view;
		}
	}
}
