/*
 * Browses one site's folder tree on the server and manages the articles in each folder. The path
 * list is the navigation state: tapping a folder pushes it, back pops it, and every change goes
 * through loadData. loadData clears the list, requests the current folder's subfolders and
 * articles, and fills items with folders first. Article taps open PublishArticleCreateActivity
 * with the site, folder and article. Long presses offer state changes or deletion, and
 * ResultHandler reloads the folder when one succeeds. loadToken makes sure only the newest request
 * updates the screen.
 */
package com.minonix.iportal.app.publisharticle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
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
 * 一个站点的发布文件夹：先列子文件夹，再列当前文件夹里的文章（状态：草稿、已定稿、已发布）。
 * 点文件夹进入，返回键回到上一级；点手机端创建的文章修改它，长按文章改变状态（定稿、发布、取消发布、
 * 退回草稿）或删除；右上角在当前文件夹里新建文章。列出的文章存入t_m_folderarticle，修改页保存时更新它。
 */
public class PublishArticleActivity extends SherlockActivity {
	/**
	 * Intent extra keys: ArticleSiteSelectActivity also uses SITEID, and FOLDER and Article are
	 * sent to PublishArticleCreateActivity.
	 */
	public static final String SITEID = "siteId";
	public static final String FOLDER = "folder";
	public static final String Article = "article";

	/** 路径上的一个文件夹 */
	class FolderItem {
		/**
		 * Server folder id, sent as folderId while this folder is the deepest in path.
		 */
		long id;
		String name;
	}

	/**
	 * Read from the intent, with 0 when the extra is missing.
	 */
	private long siteId;
	private String siteName;
	/** 进入过的文件夹，最深的在最后；空表示站点的顶层 */
	private ArrayList<FolderItem> path = new ArrayList<FolderItem>();
	/** FolderItem和FolderArticle，文件夹在前 */
	private List<Object> items = new ArrayList<Object>();
	private ListView listView;
	private TextView pathView;
	private GifMovieView emptyView;
	private ItemAdapter adapter;
	/** 每次读取加一，迟到的旧结果按它丢弃 */
	private int loadToken = 0;
	/**
	 * Created lazily by getHelper and closed and cleared in onDestroy; background saves and
	 * deletes also go through getHelper.
	 */
	private DBHelper dbHelper;

	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_article);
		Intent intent = getIntent();
		siteId = intent.getLongExtra(SITEID, 0);
		// May be null: the title then falls back to a fixed label and the path line starts empty.
		siteName = intent.getStringExtra("siteName");
		initActionBar();

		pathView = (TextView) findViewById(R.id.publish_folder_path);
		listView = (ListView) findViewById(R.id.publish_article_list);
		adapter = new ItemAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions map straight into items because ItemAdapter lists items in the same
				// order.
				Object item = items.get(position);
				if (item instanceof FolderItem) {
					// Pushing before loadData makes the new folder current, so both the request
					// and the path line use it.
					path.add((FolderItem) item);
					loadData();
				} else {
					editArticle((FolderArticle) item);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = items.get(position);
				// Only articles have a menu; for folders false is returned and the long press is
				// left unconsumed.
				if (item instanceof FolderArticle) {
					showArticleMenu((FolderArticle) item);
					return true;
				}
				return false;
			}
		});
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView,
				R.drawable.iportal_loading);
		// The first load shows the site's top level, since path starts empty.
		loadData();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The left button goes through onBackPressed, so it climbs one folder
						// level before it closes the screen.
						onBackPressed();
					}
				});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(siteName == null ? "发布文章" : siteName, 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// createArticle refuses at the top level, so new articles always go into an
				// entered folder.
				createArticle();
			}
		});
		builder.rightTextViewOptions("新建", 0);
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

	@Override
	public void onBackPressed() {
		// 在文件夹里时回到上一级，顶层时退出
		if (path.size() > 0) {
			// Drops the deepest folder and reloads, e.g. path A / B becomes A and A's contents are
			// requested.
			path.remove(path.size() - 1);
			loadData();
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed result from the create or edit screen reloads the list; cancelling
		// leaves it as it is.
		if (requestCode == SettingManager.PublishArticleCreateActivity_ForResult && resultCode == RESULT_OK) {
			loadData();
		}
	}

	private long currentFolderId() {
		// An empty path gives 0, which is sent as folderId for the site's top level.
		return path.size() == 0 ? 0 : path.get(path.size() - 1).id;
	}

	private Folder currentFolder() {
		// Only the id is set, so the Folder passed as an extra carries just the current folder id.
		Folder folder = new Folder();
		folder.setId(currentFolderId());
		return folder;
	}

	private void createArticle() {
		// At the top level folderId would be 0, so a folder must be entered before creating.
		if (path.size() == 0) {
			Toast.makeText(getApplicationContext(), "请先进入要发布到的文件夹", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, PublishArticleCreateActivity.class);
		intent.putExtra(SITEID, siteId);
		intent.putExtra(FOLDER, currentFolder());
		startActivityForResult(intent, SettingManager.PublishArticleCreateActivity_ForResult);
	}

	/**
	 * 只有手机端创建的文章能在手机上修改。
	 */
	private void editArticle(FolderArticle article) {
		// isClientArticle comes from the isClientCreate field of the last load; other articles
		// only get a toast.
		if (!article.isClientArticle()) {
			Toast.makeText(getApplicationContext(), "该文章不是手机端创建的，请在网页上修改", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, PublishArticleCreateActivity.class);
		intent.putExtra(SITEID, siteId);
		intent.putExtra(FOLDER, currentFolder());
		intent.putExtra(Article, article);
		startActivityForResult(intent, SettingManager.PublishArticleCreateActivity_ForResult);
	}

	private void renderPath() {
		// Builds text like "Site / A / B" from the site name and each pushed folder's name.
		StringBuilder text = new StringBuilder(siteName == null ? "" : siteName);
		for (FolderItem folder : path) {
			text.append(" / ").append(folder.name);
		}
		pathView.setText(text);
	}

	private void loadData() {
		// Each call takes a new token, and the callbacks drop their result if loadToken has moved
		// on. For example, tapping folder B while A is still loading ignores A's late answer.
		final int token = ++loadToken;
		renderPath();
		// Cleared at once so the old folder's rows are neither shown nor clickable while the new
		// request is in flight.
		items.clear();
		adapter.notifyDataSetChanged();
		emptyView.setMovieResource(R.drawable.iportal_loading);
		// Captured now so the articles are tagged with the folder that was requested.
		final long folderId = currentFolderId();
		RequestParams params = new RequestParams();
		params.put("siteId", siteId + "");
		params.put("folderId", folderId + "");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GetSubFoldersAndArticlesByFolderId_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Only the newest load may change the empty view; older failures are
						// ignored.
						if (token == loadToken) {
							emptyView.setMovieResource(R.drawable.no_data);
						}
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						// An outdated answer returns before touching items and also skips
						// super.onSuccess.
						if (token != loadToken) {
							return;
						}
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									// Expects data with folders and articles arrays; a missing
									// array throws and ends parsing, keeping any folders already
									// added.
									JSONObject data = response.getJSONObject("data");
									JSONArray folders = data.getJSONArray("folders");
									for (int i = 0; i < folders.length(); i++) {
										JSONObject object = folders.getJSONObject(i);
										FolderItem folder = new FolderItem();
										folder.id = object.getLong("id");
										folder.name = object.getString("name");
										// Folders go into items first, so they come before the
										// articles.
										items.add(folder);
									}
									JSONArray articles = data.getJSONArray("articles");
									List<FolderArticle> list = new ArrayList<FolderArticle>();
									for (int i = 0; i < articles.length(); i++) {
										JSONObject object = articles.getJSONObject(i);
										FolderArticle article = new FolderArticle();
										// id and createTimestamp are read as strings and parsed to
										// long.
										article.setId(Long.parseLong(object.getString("id")));
										// Titles are trimmed before they are shown and stored.
										article.setTitle(object.getString("title").trim());
										article.setArticleUrl(object.getString("articleUrl"));
										article.setCreateTimestamp(Long.parseLong(object.getString("createTimestamp")));
										// The display time is derived locally from the timestamp.
										article.setCreateTime(DateUtil.convertLongToDateString(article.getCreateTimestamp()));
										article.setFolderId(folderId);
										article.setState(object.getInt("state"));
										article.setStatus(object.getString("status"));
										// Only the string "1" marks a client-created article; any
										// other value disables editing on the phone.
										article.setClientArticle(object.getString("isClientCreate").equals("1"));
										list.add(article);
									}
									// Articles are shown at once, while saveLocal runs in the
									// background and may fail on its own.
									items.addAll(list);
									saveLocal(list);
								} else {
									SeuUtil.showShortToast(response.getString("reason"), PublishArticleActivity.this);
									SeuLogUtil.error(PublishArticleActivity.class.getName(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(PublishArticleActivity.class.getName(), "解析json数据失败", e);
							}
						}
						// Runs for both success and error answers, so a rejected or unparseable
						// response ends with the no-data image when nothing was added.
						if (items.size() == 0) {
							emptyView.setMovieResource(R.drawable.no_data);
						}
						adapter.notifyDataSetChanged();
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	/**
	 * Writes the listed articles into the FolderArticle table off the UI thread in one batch.
	 * createOrUpdate updates rows with the same id and never removes rows from earlier loads.
	 */
	private void saveLocal(final List<FolderArticle> list) {
		AsyncUtil.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Dao<FolderArticle, Long> dao = getHelper().getFolderArticleDao();
					dao.callBatchTasks(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							for (FolderArticle article : list) {
								dao.createOrUpdate(article);
							}
							return null;
						}
					});
				} catch (Exception e) {
					SeuLogUtil.error(PublishArticleActivity.class.getName(), "保存文章失败", e);
				}
			}
		});
	}

	/**
	 * 长按文章：按状态给出可做的操作。
	 */
	private void showArticleMenu(final FolderArticle article) {
		// names and types are parallel lists: the dialog's which index picks both the label and
		// the server type.
		final List<String> names = new ArrayList<String>();
		final List<Integer> types = new ArrayList<Integer>();
		// A published article can only be unpublished or deleted. Otherwise a saved draft can be
		// finalized and any other state can go back to draft, and both can also be published.
		if (article.getState() == SettingManager.STATE_PUBLISH) {
			names.add("取消发布");
			types.add(SettingManager.STATE_UpdateCancelPublish);
		} else {
			if (article.getState() == SettingManager.STATE_SAVE) {
				names.add("定稿");
				types.add(SettingManager.STATE_UpdateFinal);
			} else {
				names.add("退回草稿");
				types.add(SettingManager.STATE_UpdateDraft);
			}
			names.add("发布");
			types.add(SettingManager.STATE_UpdatePublish);
		}
		names.add("删除");
		// 0 marks delete rather than a server type, so the click handler sends it to confirmDelete
		// instead of updateState.
		types.add(0);
		new AlertDialog.Builder(this).setTitle(article.getTitle())
				.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The Integer is unboxed for the comparison with 0.
						if (types.get(which) == 0) {
							confirmDelete(article);
						} else {
							// The menu label is passed on, so the success toast reads as the label
							// followed by 成功.
							updateState(article, types.get(which), names.get(which));
						}
					}
				}).show();
	}

	private void confirmDelete(final FolderArticle article) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("提示");
		dialog.setMessage("您确定要删除该文章吗？");
		// Only the positive button deletes; the negative one just closes the dialog.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteArticle(article);
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void updateState(FolderArticle article, int type, final String action) {
		RequestParams params = new RequestParams();
		params.put("siteId", siteId + "");
		params.put("articleId", article.getId() + "");
		// type is the SettingManager.STATE_Update value picked in the menu.
		params.put("type", type + "");
		params.setNeedLogin(true);
		// On success ResultHandler reloads the folder, and that reload's saveLocal refreshes the
		// stored article with its new state.
		SeuHttpClient.getClient().post(Urls.UpdateArticleState_URL, params, new ResultHandler(action + "成功"));
	}

	private void deleteArticle(final FolderArticle article) {
		RequestParams params = new RequestParams();
		params.put("siteId", siteId + "");
		params.put("articleId", article.getId() + "");
		params.setNeedLogin(true);
		// onDone removes the local copy only after the server confirms. The following reload no
		// longer lists the article, and createOrUpdate never deletes, so without this the row
		// would stay in the table.
		SeuHttpClient.getClient().post(Urls.DeleteArticle_URL, params, new ResultHandler("删除成功") {
			@Override
			void onDone() {
				AsyncUtil.execute(new Runnable() {
					@Override
					public void run() {
						try {
							getHelper().getFolderArticleDao().deleteById(article.getId());
						} catch (Exception e) {
							SeuLogUtil.error(PublishArticleActivity.class.getName(), "删除文章失败", e);
						}
					}
				});
			}
		});
	}

	/**
	 * 状态修改和删除的回应：成功时提示并重新读取当前文件夹，否则提示服务器给的原因。
	 */
	class ResultHandler extends SudyJsonHttpResponseHandler {
		private String okText;

		ResultHandler(String okText) {
			this.okText = okText;
		}

		/**
		 * Hook for subclasses, called after the success toast and before the reload; it does
		 * nothing by default.
		 */
		void onDone() {
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			if (response != null) {
				try {
					if (response.getString("result").equals("1")) {
						Toast.makeText(getApplicationContext(), okText, Toast.LENGTH_SHORT).show();
						onDone();
						// The reload takes a new token, so any list load still in flight is
						// discarded.
						loadData();
					} else {
						Toast.makeText(getApplicationContext(), response.getString("reason"), Toast.LENGTH_SHORT).show();
						SeuLogUtil.error(PublishArticleActivity.class.getName(), response.getString("reason"));
					}
				} catch (JSONException e) {
					SeuLogUtil.error(PublishArticleActivity.class.getName(), "解析json数据失败", e);
				}
			}
			// Reached for every answer, including null bodies and rejected requests.
			super.onSuccess(statusCode, headers, response);
		}
	}

	class ItemAdapter extends BaseAdapter {
		class ItemHolder {
			ImageView iconView;
			TextView titleView;
			TextView statusView;
			TextView timeView;
		}

		private LayoutInflater inflater;

		ItemAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			Object item = items.get(position);
			// The row id is the folder id or the article id, depending on the element's type.
			return item instanceof FolderItem ? ((FolderItem) item).id : ((FolderArticle) item).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ItemHolder holder;
			// A holder is created once per inflated view and kept as its tag, so recycled views
			// reuse it.
			if (view == null) {
				view = inflater.inflate(R.layout.item_publish_article, parent, false);
				holder = new ItemHolder();
				holder.iconView = (ImageView) view.findViewById(R.id.publish_item_icon);
				holder.titleView = (TextView) view.findViewById(R.id.publish_item_title);
				holder.statusView = (TextView) view.findViewById(R.id.publish_item_status);
				holder.timeView = (TextView) view.findViewById(R.id.publish_item_time);
				view.setTag(holder);
			} else {
				holder = (ItemHolder) view.getTag();
			}
			Object item = items.get(position);
			if (item instanceof FolderItem) {
				holder.iconView.setImageResource(R.drawable.news_folder);
				holder.titleView.setText(((FolderItem) item).name);
				// Folder rows hide status and time, so article rows must make them visible again
				// because one view can be recycled between both kinds.
				holder.statusView.setVisibility(View.GONE);
				holder.timeView.setVisibility(View.GONE);
			} else {
				FolderArticle article = (FolderArticle) item;
				holder.iconView.setImageResource(R.drawable.news_article);
				holder.titleView.setText(article.getTitle());
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusView.setText(article.getStatus());
				holder.timeView.setVisibility(View.VISIBLE);
				holder.timeView.setText(article.getCreateTime());
			}
			return view;
		}
	}
}
