/*
 * Lets the user write a new article or edit an existing one, with a title, body text and a grid of
 * photos, then upload it to the server. onCreate reads the site, folder and optional article from
 * the intent extras, and when an article is present it fetches that article's stored text and
 * images. The shared dataList keeps a camera placeholder as its last entry, which the grid, the
 * click handlers and the upload loop all treat specially. Tapping 完成 validates the text and opens
 * a save menu. The state that menu returns drives uploadArticleToServer, which zips local photos
 * and posts them with the text; a saved article finishes the screen with RESULT_OK.
 */
package com.minonix.iportal.app.publisharticle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.NewsSiteSelectActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ZipUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishArticleCreateActivity extends SherlockFragmentActivity {
	public static String COLUMNID = "columnId";

	private ProgressDialog progressDialog;
	private LinearLayout savell;
	private LinearLayout publishll;
	private LinearLayout draftll;
	private GridView articleCreatePhoto;
	private PublishArticleCreatePhotoAdapter adapter;// 图片adapter
	private EditText articleContent;// 文章内容编辑框
	private EditText articleTitle;// 文章标题
	private Folder currentFolder;
	/**
	 * Sent as siteId with both the fetch and the upload requests; stays 0 when the intent has no
	 * extras.
	 */
	private long siteId = 0;// 所属站点ID

	// 图片列表
	private List<PublishArticleCreatePhoto> dataList = new ArrayList<PublishArticleCreatePhoto>();
	private DisplayImageOptions options;
	/**
	 * Sent as the upload's type parameter; replaced by the state extra returned from the save menu
	 * before each upload.
	 */
	private int state = SettingManager.STATE_SAVE;

	/**
	 * True when the intent carried an article; it switches the action bar title, preloads the
	 * article's content and makes the upload post to the update URL with an articleId.
	 */
	private boolean isEdit = false;
	private String content;// 只用来存放编辑状态下修改内容之前内容
	private FolderArticle article;
	/**
	 * Drives the unsaved-changes prompt in startMainActivity; textWatcher recomputes it after
	 * every edit of either field.
	 */
	private boolean tvHasChange = false;// 标题和内容编辑框是否改变

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_publish_article_create);

		// Shared with the grid adapter; loading and failure both show the same app background
		// drawable, and images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.displayer(new SimpleBitmapDisplayer()).cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Without extras the screen opens as a new article with siteId 0 and no folder.
		if (bundle != null) {
			siteId = bundle.getLong(PublishArticleActivity.SITEID);
			currentFolder = (Folder) bundle
					.getSerializable(PublishArticleActivity.FOLDER);

			if (bundle.getSerializable(PublishArticleActivity.Article) == null) {
				isEdit = false;
			} else {
				isEdit = true;
				article = (FolderArticle) bundle
						.getSerializable(PublishArticleActivity.Article);
			}
		}
		initActionBar();

		articleTitle = (EditText) findViewById(R.id.article_title);
		if (isEdit) {
			articleTitle.setText(article.getTitle());
		}
		articleContent = (EditText) findViewById(R.id.article_content);
		// One watcher serves both fields, so tvHasChange reflects only the field that was changed
		// last.
		articleTitle.addTextChangedListener(textWatcher);
		articleContent.addTextChangedListener(textWatcher);

		articleCreatePhoto = (GridView) findViewById(R.id.article_create_photo);
		// The placeholder must be in dataList before the adapter is built, so the grid starts with
		// just the camera cell.
		initPlus();
		adapter = new PublishArticleCreatePhotoAdapter(this, dataList, options);
		articleCreatePhoto.setAdapter(adapter);
		articleCreatePhoto
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// The last cell is the camera placeholder and cannot be removed; a long
						// press on it is still consumed by returning true.
						if (position != dataList.size() - 1) {
							final AlertDialog dialog = new AlertDialog.Builder(
									PublishArticleCreateActivity.this)
									.create();
							dialog.setTitle("提示");
							dialog.setMessage("您确定要移除该图片吗？");
							dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
									new DialogInterfaceOnClickListener(position));
							dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
									new DialogInterfaceOnClickListener(position));
							dialog.show();
						}
						return true;
					}
				});
		articleCreatePhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the placeholder cell opens the picker; tapping a photo does nothing.
				if (position == dataList.size() - 1) {
					startActivityForResult(new Intent(
							PublishArticleCreateActivity.this,
							SelectArticlePicWindow.class), SettingManager.PHOTO_SELECTED_WITH_DATA);
				}
			}
		});

		// Runs after the placeholder exists, because fetched images are inserted in front of it.
		if (isEdit) {
			getArticleContentByArticleId();
		}
	}

	/**
	 * 初始化 ActionBar
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg,
				null);
		builder.centerTextViewOptions(isEdit ? "修改文章" : "新建文章", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("完成", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView actionBar = new SeuActionBarView(this, null);
		actionBar.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBar,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			// isOpen starts true. The first back press hides the keyboard if the window's soft
			// input mode is unspecified. Only a later press, or a press while that mode is
			// something else, goes on to leave the screen.
			if (isOpen) {
				isOpen = getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
			}
			if (isOpen) {
				isOpen = false;
				SoftInputUtil.hideSoftInput(v);
			} else {
				startMainActivity();
			}
		}
	};

	private boolean isClicking = false;// 是否在点击完成按钮

	/**
	 * 点击完成按钮
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			// The save menu opens only after validation passes; its result arrives in
			// onActivityResult under FINISH_REQUEST_CODE.
			if (checkIsNull()) {
				Intent intent = new Intent(PublishArticleCreateActivity.this,
						SaveArticleMenuWindow.class);
				intent.putExtra(PublishArticleActivity.FOLDER, currentFolder);
				startActivityForResult(intent, FINISH_REQUEST_CODE);
			}
		}
	};
	private boolean isOpen = true;

	private void startMainActivity() {
		// With no edits the screen closes at once; otherwise the user must confirm leaving.
		if (tvHasChange) {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("提示");
			dialog.setMessage("文章尚未保存，是否退出？");
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();
		} else {
			finish();
		}

	}

	/**
	 * 检查新建文章是否为空
	 */
	private boolean checkIsNull() {
		// Returns true only when both fields are non-empty and the trimmed title is at most 50
		// characters. For example, a 51-character title shows a toast, focuses the title and
		// returns false. Checks run in order, so only the first problem is reported.
		boolean flag = false;
		if (TextUtils.isEmpty(articleTitle.getText())) {
			Toast.makeText(getApplicationContext(), "请输入标题", Toast.LENGTH_SHORT)
					.show();
			articleTitle.requestFocus();
		} else if (TextUtils.isEmpty(articleContent.getText())) {
			Toast.makeText(getApplicationContext(), "请输入内容", Toast.LENGTH_SHORT)
					.show();
			articleContent.requestFocus();
		} else if (articleTitle.getText().toString().trim().length() > 50) {
			Toast.makeText(getApplicationContext(), "输入标题内容过长",
					Toast.LENGTH_SHORT).show();
			articleTitle.requestFocus();
		} else {
			flag = true;
		}
		return flag;
	}

	private static final int FINISH_REQUEST_CODE = 5001;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored for both request codes.
		if (resultCode == RESULT_OK) {
			if (requestCode == SettingManager.PHOTO_SELECTED_WITH_DATA) {
				// Both extras are required; a result missing either one adds nothing.
				if (data != null && data.getStringExtra("thumbUrl") != null
						&& data.getStringExtra("realUrl") != null) {
					String thumbUrl = data.getStringExtra("thumbUrl");
					String realUrl = data.getStringExtra("realUrl");
					PublishArticleCreatePhoto app = new PublishArticleCreatePhoto();
					app.setThumbUrl(thumbUrl);
					// 压缩
					Bitmap map = ImageUtil.compress(realUrl);
					// The compressed bitmap is written back through ImageUtil, and the path it
					// returns, not the picked one, is what gets uploaded.
					realUrl = ImageUtil.convertBitmapToFile(realUrl, map);
					app.setRealUrl(realUrl);
					// Inserting at size()-1 keeps the placeholder last: [A, B, plus] becomes [A,
					// B, C, plus].
					dataList.add(dataList.size() - 1, app);
					adapter.notifyDataSetChanged();
				}
			} else if (requestCode == FINISH_REQUEST_CODE) {
				// Stops a second upload from starting while one is pending. onCancel, onFailure,
				// onSuccess and the zip-creation failure each clear the flag again.
				if (isClicking) {
					return;
				} else {
					isClicking = true;
				}
				// Defaults to STATE_SAVE when the menu returns no state.
				state = data.getIntExtra("state", SettingManager.STATE_SAVE);
				uploadArticleToServer();
			}
		}
	}

	/**
	 * 初始化图片+图标
	 */
	private void initPlus() {
		if (dataList != null) {
			PublishArticleCreatePhoto btp = new PublishArticleCreatePhoto();
			btp.setThumbUrl(R.drawable.aticle_camera + "");
			dataList.add(btp);
		}
	}

	/**
	 * 上传新建或修改的文章，本地图片打包成zip一并上传
	 */
	private void uploadArticleToServer() {
		RequestParams params = new RequestParams();
		// 开启自动关闭流
		params.setAutoCloseInputStreams(true);
		JSONArray imageUrls = new JSONArray();
		int i = 0;
		// Each upload overwrites the same temporary zip at this fixed path.
		String path = "/sdcard/com.minonix.iportal/download/tempZipFile.zip";
		File zipFile = new File(path);
		File dir = zipFile.getParentFile();
		// The parent directory must exist before FileOutputStream can create the zip.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		ZipOutputStream out = null;
		boolean hasFile = false;
		try {
			// If the zip cannot be created, nothing is posted and isClicking is reset so the user
			// can try again.
			out = new ZipOutputStream(new FileOutputStream(zipFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			isClicking = false;
			Toast.makeText(getApplicationContext(), "无法创建图片压缩文件", Toast.LENGTH_SHORT).show();
			return;
		}
		// The counter i advances for every entry with a real URL, remote or local, so a local file
		// is named by its position among those entries. With [remote, local], the remote URL goes
		// into imageUrls and the local file is zipped as article2.jpg. Entries with an empty or
		// null real URL are skipped.
		for (PublishArticleCreatePhoto item : dataList) {
			if (!TextUtils.isEmpty(item.getRealUrl())) {
				if (item.getRealUrl().startsWith("http://")) {
					imageUrls.put(item.getRealUrl());
				} else {
					hasFile = true;
					File file = new File(item.getRealUrl());
					ZipUtil.zipFiles(file, out, "", "article" + (i + 1)
							+ ".jpg");
				}
				i++;
			}
		}
		try {
			// Closing completes the zip before it is reopened for reading below.
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The zip part is attached only when at least one local photo was added; an article with
		// only remote photos sends just imageUrls.
		if (hasFile) {
			try {
				FileInputStream inputStream = new FileInputStream(zipFile);
				params.put(zipFile.getAbsolutePath(), inputStream, "article"
						+ (i + 1) + ".jpg", "zipFile", "application/zip");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// imageUrls is sent every time, as a JSON array string that may be empty.
		params.put("imageUrls", imageUrls.toString());
		params.put("siteId", siteId + "");
		// folderId falls back to 0 when no folder was passed.
		params.put("folderId", (currentFolder == null ? 0 : currentFolder.getId()) + "");
		params.put("title", articleTitle.getText().toString());
		params.put("content", articleContent.getText().toString());
		params.put("type", state + "");
		String url = Urls.CreateArticle_URL;
		// Editing posts to the update URL and adds the article id; otherwise the create URL is
		// used.
		if (isEdit) {
			url = Urls.UpdateArticle_URL;
			params.put("articleId", article.getId() + "");
		}
		SudyJsonHttpResponseHandler responseHandler = new SudyJsonHttpResponseHandler() {

			@Override
			public void onCancel() {
				isClicking = false;
				super.onCancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				isClicking = false;
				progressDialog.dismiss();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				isClicking = false;
				// 解析json
				String info = "";
				boolean saved = false;
				if (response != null) {
					try {
						// Only a result of "1" counts as saved; any other value shows the server's
						// reason.
						if (response.getString("result").equals("1")) {
							saved = true;

							// When editing, the local article is refreshed from the returned data
							// and written back through the folder article DAO.
							if (isEdit) {
								// 如果是修改文章页面，tip信息改成"修改文章成功"
								info = "修改文章成功";

								// 更新文章model和数据库
								JSONObject data = response.getJSONObject("data");

								article.setId(Long.parseLong(data
										.getString("id")));
								article.setArticleUrl(data
										.getString("articleUrl"));
								article.setTitle(data.getString("title").trim());
								// 服务器端的创建时间（时间戳）
								article.setCreateTimestamp(Long.parseLong(data
										.getString("createTimestamp")));
								// The folder comes from this screen, not from the response.
								article.setFolderId(currentFolder == null ? 0
										: currentFolder.getId());
								article.setState(data.getInt("state"));
								article.setStatus(data.getString("status"));
								article.setCreateTime(DateUtil
										.convertLongToDateString(article
												.getCreateTimestamp()));
								// isClientCreate arrives as a string; only "1" marks the article
								// as client-created.
								article.setClientArticle(data.getString(
										"isClientCreate").equals("1") ? true
										: false);

								DBHelper.getInstance(PublishArticleCreateActivity.this)
										.getFolderArticleDao().update(article);
							} else {
								// 不是修改文章页面，那tip信息是"保存文章成功"或"发布文章成功"
								info = state == SettingManager.STATE_SAVE ? "保存文章成功"
										: state == SettingManager.STATE_PUBLISH ? "发布文章成功"
												: "";
							}

						} else {
							info = response.getString("reason");
							SeuLogUtil.error(LoginActivity.class.getName(),
									info);
						}
					} catch (JSONException e) {
						info = "解析json数据失败";
						SeuLogUtil.error(LoginActivity.class.getName(), info,
								e);
					} catch (SQLException e) {
						info = "更新数据失败";
						SeuLogUtil.error(LoginActivity.class.getName(), info,
								e);
					}
				}
				// The dialog is dismissed only while the activity is still alive.
				if (!PublishArticleCreateActivity.this.isFinishing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT)
						.show();
				super.onSuccess(statusCode, headers, response);
				// Only a saved article ("1") closes the screen with RESULT_OK; otherwise the text and
				// photos stay for another try.
				if (saved) {
					exitActivity();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
		// The progress dialog is created after the request starts and is given its handle.
		RequestHandle handler = SeuHttpClient.getClient().post(url, params, responseHandler);
		progressDialog = CommonProgressDialog.createCommonProgressDialog(this,
				null, "", handler);
	}

	private void exitActivity() {
		setResult(RESULT_OK);
		finish();
	}

	private void getArticleContentByArticleId() {
		// 网络请求参数
		RequestParams params = new RequestParams();
		// The dialog stays up until the stored article loads; it is dismissed on failure, or on
		// success when the response is non-null.
		progressDialog = ProgressDialog.show(this, "", "");
		params.put("siteId", siteId + "");
		params.put("articleId", article.getId());
		SeuHttpClient.getClient().post(Urls.GetArticleById_URL, params,
				new SudyJsonHttpResponseHandler() {
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// 解析json数据
						String info = "";
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONObject resultdata = response
											.getJSONObject("data");
									articleTitle.setText(resultdata
											.getString("title"));
									// Kept in content so textWatcher can compare edits against the
									// loaded body. Line breaks become \r\n first, so "a\nb"
									// becomes "a\r\nb".
									content = resultdata.getString("content");
									content = content.replaceAll("\n", "\r\n");
									articleContent.setText(content);
									JSONArray images = resultdata
											.getJSONArray("images");
									for (int i = 0; i < images.length(); i++) {
										PublishArticleCreatePhoto app = new PublishArticleCreatePhoto();
										app.setThumbUrl((String) images.get(i));
										app.setRealUrl((String) images.get(i));
										dataList.add(dataList.size() - 1, app);
										adapter.notifyDataSetChanged();
									}

								} else {
									info = response.getString("reason");
									SeuLogUtil.error(
											NewsSiteSelectActivity.class
													.getName(), info);
								}
							} catch (JSONException e) {
								info = "解析json数据失败";
								SeuLogUtil.error(
										NewsSiteSelectActivity.class.getName(),
										info);
							}
							if (progressDialog != null) {
								progressDialog.dismiss();
							}

							// A successful load leaves info empty, so no toast is shown.
							if (info != null && !info.equals("")) {
								Toast.makeText(getApplicationContext(), info,
										Toast.LENGTH_SHORT).show();
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	/**
	 * Remembers the grid position at the time the dialog was created; the same listener handles
	 * both buttons.
	 */
	private class DialogInterfaceOnClickListener implements
			DialogInterface.OnClickListener {
		int position;

		public DialogInterfaceOnClickListener(int position) {
			this.position = position;
		}

		public void onClick(DialogInterface dialog, int which) {
			// -1 is DialogInterface.BUTTON_POSITIVE, so only 确定 removes the photo at that
			// position.
			if (which == -1) {
				dataList.remove(position);
				adapter.notifyDataSetChanged();
			} else {
				dialog.dismiss();
			}
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			// In edit mode the flag is set only when the text equals neither the loaded title nor
			// the loaded content; in create mode any non-empty text sets it.
			if (isEdit) {
				if (!s.toString().equals(article.getTitle())
						&& !s.toString().equals(content)) {
					tvHasChange = true;
				} else {
					tvHasChange = false;
				}
			} else {
				if (!s.toString().equals("")) {
					tvHasChange = true;
				} else {
					tvHasChange = false;
				}
			}
		}
	};

	@Override
	protected void onPause() {
		// Image loading is paused while the screen is hidden and resumed when it returns.
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		super.onResume();
	}
}
