/*
 * Collects feedback text of at most 200 characters plus up to eight photos and posts them to the
 * server. Photos live in dataList, which the grid adapter renders and which normally ends in a "+"
 * tile marked by a fixed thumb string. Tapping that tile opens a picker, onActivityResult inserts
 * the chosen photo before the tile, and a confirmed long press removes a photo and restores the
 * tile. On submit, http photo URLs go into a JSON array while local files are zipped into one
 * archive, and the clickable flag blocks repeat submits until a callback clears it. An error-log
 * upload follows the same request and progress-dialog pattern, guarded by its own submiting flag.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.app.publisharticle.PublishArticleCreatePhoto;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ZipUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈意见
 * @ClassName: UserFeedBackActivity
 */
public class UserFeedBackActivity extends SherlockFragmentActivity {

	private EditText feedbackContent;
	
	private GridView feedbackAddPhoto;
	private UserFeedBackAddPidAdapter adapter;
	private TextView submitFeedBack;
	/**
	 * False while a feedback request is in flight. sendListener sets it, and the failure, success
	 * and cancel callbacks clear it.
	 */
	private boolean clickable = true;
	
	/**
	 * Shared with the adapter, so each change here must be followed by notifyDataSetChanged before
	 * the grid shows it.
	 */
	private List<PublishArticleCreatePhoto> dataList = new ArrayList<PublishArticleCreatePhoto>();
	
	/**
	 * ui
	 */
	private DisplayImageOptions options;
	/**
	 * Holds the dialog created by the latest upload. The callbacks and onPause dismiss it.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		feedbackContent = (EditText)findViewById(R.id.feedback_my);
		//初始化UI
		initActionBar();
		//初始化uil
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.displayer(new SimpleBitmapDisplayer()).cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		feedbackAddPhoto = (GridView) findViewById(R.id.feedback_add_photo);
		// Runs before the adapter is built, so the grid first shows only the "+" tile.
		initPlus();
		adapter = new UserFeedBackAddPidAdapter(UserFeedBackActivity.this, dataList, options);
		feedbackAddPhoto.setAdapter(adapter);
		//移除元素监听
		feedbackAddPhoto.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The "+" tile can't be removed. Long-pressing it does nothing, but the event
					// is still consumed by returning true.
					if(!dataList.get(position).getThumbUrl().equals("2130837889"))
					{
						AlertDialog dialog= new AlertDialog.Builder(UserFeedBackActivity.this).create();
						dialog.setTitle("提示");
						dialog.setMessage("您确定要移除该图片吗？");
						// Both buttons share one listener class, which tells them apart by its
						// which argument.
						dialog.setButton(AlertDialog.BUTTON_POSITIVE,"确定",new DialogInterfaceOnClickListener(position));
						dialog.setButton(AlertDialog.BUTTON_NEGATIVE,"取消",new DialogInterfaceOnClickListener(position));
						dialog.show();
					}
					return true;				
			}
		});
		feedbackAddPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//只有在最后一张是“+”，且点击“+”的时候，才触发添加图片的功能
				if(position==dataList.size()-1 && dataList.get(dataList.size()-1).getThumbUrl().equals("2130837889"))
				{
					//超过八张，不可以添加多余的图片
					if(dataList.size()>8)
					{
						// Shown only when the list already holds more than eight entries, the "+"
						// tile included.
						Toast.makeText(getApplicationContext(), "最多只能添加  "+8+"  张图片！", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Intent intent  = new Intent(UserFeedBackActivity.this,SelectArticlePicWindow.class);
						// The picked photo comes back through onActivityResult under this same
						// request code.
						startActivityForResult(intent, SettingManager.PHOTO_SELECTED_WITH_DATA);
					}
				}				
			}
		});
		submitFeedBack = (TextView) findViewById(R.id.submit_feed_back);
		// The send button validates the text before anything is built or posted.
		submitFeedBack.setOnClickListener(sendListener);
	}
	/**
	 * 添加“+”小图标
	 */
	private void initPlus() {
		if(dataList!=null){
			PublishArticleCreatePhoto btp = new PublishArticleCreatePhoto();
			// Every check in this class compares against this fixed thumb string to recognise the
			// "+" tile.
			btp.setThumbUrl("2130837889");
			dataList.add(btp);
		}
	}
	
	/**
	 * 初始化标题面板
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("意见反馈 ", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	/* 
	 * 返回监听：软键盘打开时先收起键盘，否则关闭当前页面
	 */
	boolean isOpen = true;
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isOpen){
				// Only the first press reads softInputMode. A value of 0 makes this press hide the
				// keyboard and the next one close the screen. Any other value closes the screen at
				// once.
				isOpen = getWindow().getAttributes().softInputMode == 0;
			}
			if(isOpen){
				isOpen = false;
				SoftInputUtil.hideSoftInput(v);
			}else{
				UserFeedBackActivity.this.finish();
			}
		}
	};
	private View.OnClickListener sendListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			//隐藏键盘
			SoftInputUtil.hideSoftInput(v);
			//获取反馈内容
			String content = feedbackContent.getText().toString().trim();
			// The text is trimmed first, so whitespace-only input is rejected as empty too.
			if(content == null || content.length() == 0){
				  Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
			} else {
				  // The limit applies to the trimmed text: 200 characters pass and 201 are
				  // rejected.
				  if(content.length() > 200){
					  Toast.makeText(getApplicationContext(), "输入的长度超过最大长度", Toast.LENGTH_LONG).show();
				  } else{					
						if(clickable){
							// Cleared before the call, so a second tap during submission is
							// ignored.
							clickable = false;
							createFeedBack(content);
						}
					}
			}
			
		}
	};
	/**
	 * 提交反馈意见
	 * @param content
	 *
	 */
	private void createFeedBack(String content){
		RequestParams params = new RequestParams();
		//将反馈内容中的内容用key content封装起来
		params.put("content", content);
		JSONArray imageUrls = new JSONArray();
		// Counts every photo with a realUrl, remote or local, so zip entry names follow list
		// order. For example, [local, http, local] yields feedback1.jpg and feedback3.jpg.
		int i = 0;
		// The archive is recreated at this fixed path on each submit, and the FileOutputStream
		// overwrites the previous one.
		String path = "/sdcard/com.minonix.iportal/download/tempZipFile.zip";

		File zipFile = new File(path);
		File dir = zipFile.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		ZipOutputStream out = null;
		boolean hasFile = false;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			Toast.makeText(getApplicationContext(), "无法创建图片压缩文件", Toast.LENGTH_SHORT).show();
			// Stops before any request or progress dialog is created.
			return;
		}
		for(PublishArticleCreatePhoto item: dataList){
			if (!TextUtils.isEmpty(item.getRealUrl())) {
				// Photos already on a server are sent by URL rather than uploaded again.
				if (item.getRealUrl().startsWith("http://")) {

					imageUrls.put(item.getRealUrl());
				} else {

					hasFile = true;

					File file = new File(item.getRealUrl());

					// Each local file becomes one entry at the root of the archive.
					ZipUtil.zipFiles(file, out, "", "feedback" + (i + 1) + ".jpg");
				}

				i++;
			}
		}
		try {
			// The zip stream must be closed to finish the archive before the file is reopened for
			// upload.
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// With no local photos, the archive file stays on disk but is not attached.
		if (hasFile) {
			FileInputStream inputStream;
			try {
				inputStream = new FileInputStream(zipFile);
				// Attaches a fresh stream over the finished archive as an application/zip upload.
				params.put(zipFile.getAbsolutePath(), inputStream, "feedback.zip", "zipFile", "application/zip");
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
		
		// Always sent, as "[]" when no remote photos exist.
		params.put("imageUrls", imageUrls.toString());

		params.setNeedLogin(true);
		// The returned handle is passed to the progress dialog created below.
		RequestHandle handle = SeuHttpClient.getClient().post(Urls.CreateFeedBack_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						//关闭进度条
						progressDialog.dismiss();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// Re-enables submit after a failed request so the user can try again.
						clickable = true;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Cleared first, so submit is enabled again whatever the reply holds.
						clickable =true;
						if (response != null) {
							try {
								// Only a "1" result counts as success. The text is cleared before
								// the screen finishes.
								if (response.getString("result").equals("1")) {
									Toast.makeText(getApplicationContext(), "反馈成功，谢谢反馈", Toast.LENGTH_SHORT)
											.show();
									feedbackContent.setText("");
									finish();
								} else {
									// Any other result only logs the server's reason and leaves
									// the form open for another try.
									SeuLogUtil.error(
											UserFeedBackActivity.class.getName(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(
										UserFeedBackActivity.class.getName(),
										"解析json数据失败", e);
							}
						}
						//关闭进度条
						progressDialog.dismiss();
						super.onSuccess(statusCode, headers, response);
					}
					@Override
					public void onCancel() {
						clickable = true;
						
						super.onCancel();
					}
					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
		// Created after the post call returns, and given the request handle.
		progressDialog =CommonProgressDialog.createCommonProgressDialog(UserFeedBackActivity.this,progressDialog,"正在提交。。。",handle);
	}
	
	/**
	 * Guards the error-log upload the way clickable guards feedback submission.
	 */
	private boolean submiting = false;
	
	/**
	 * 提交错误日志监听
	 */
	private View.OnClickListener submitErrorListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			if(!submiting){
				submiting = true;
				submitErrorLog();
			}
		}
	};
	/**
	 * Builds and posts the error-log archive, reusing progressDialog and the same reply handling
	 * as feedback.
	 */
	private void submitErrorLog(){
		RequestParams params = new RequestParams();
		final String zipPath = "/sdcard/errorLog/errorLog.zip";

		File zipFile = new File(zipPath);
		
		// Writes the current log to disk first. Whether an upload happens then depends on an
		// archive existing at zipPath.
		SeuLogUtil.saveErrorLog2File(UserFeedBackActivity.class.getName());
		if(!zipFile.exists()){
			// With no archive, the screen shows the success message and closes without sending any
			// request.
			Toast.makeText(getApplicationContext(), "提交错误日志成功，谢谢提交", Toast.LENGTH_SHORT).show();
			submiting = false;
			finish();
		} else{
			FileInputStream inputStream;
			try {
				inputStream = new FileInputStream(zipFile);
				
				params.put(zipFile.getAbsolutePath(), inputStream,
						"errorLog.zip", "logZip", "application/zip");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The client type, fixed version string and device id go along with the archive.
			params.put("clientType", "android");
			params.put("iportalVersion", "20.3");
			// Falls back to "0" when no user is signed in.
			params.put("imie", SeuMobileUtil.getCurrentUser()!= null ? SeuMobileUtil.getCurrentUser().getDevice() : "0");
			
			RequestHandle handle = SeuHttpClient.getClient().post(Urls.Submit_Error_Log_Url, params,
					new SudyJsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							//关闭进度条
							progressDialog.dismiss();
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							// Cleared on failure so another upload can start.
							submiting = false;
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							// Cleared before the reply is inspected, so a rejected result can also
							// be retried.
							submiting = false;
							//关闭进度条
							progressDialog.dismiss();
							if (response != null) {
								try {
									if (response.getString("result").equals("1")) {
										Toast.makeText(getApplicationContext(), "提交错误日志成功，谢谢提交", Toast.LENGTH_SHORT).show();
										// The local log is deleted only after the server confirms
										// with "1".
										SeuLogUtil.deleteErrorLog();
										finish();
									} else {
										SeuLogUtil.error(
												UserFeedBackActivity.class.getName(),
												response.getString("reason"));
									}
								} catch (JSONException e) {
									SeuLogUtil.error(
											UserFeedBackActivity.class.getName(),
											"解析json数据失败", e);
								}
							}
							super.onSuccess(statusCode, headers, response);
						}
						@Override
						public void onFinish() {
							super.onFinish();
						}
					});
			progressDialog =CommonProgressDialog.createCommonProgressDialog(UserFeedBackActivity.this,progressDialog,"正在提交。。。",handle);
		}
		
	}
	//点击确定或者取消之后的监听
		private class DialogInterfaceOnClickListener implements 
		DialogInterface.OnClickListener{
			/**
			 * The grid position captured when the dialog was opened.
			 */
			int position;
			public DialogInterfaceOnClickListener(int position) {
				super();
				this.position = position;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//当选择确定按钮的时候，从dataList去除该对象，去除掉之后如果最后一张图不是“+”，则在最后一个位置添加“+”
				if(which==-1)
				{
					// The confirm button reports which as -1, the value of
					// DialogInterface.BUTTON_POSITIVE.
					dataList.remove(position);
					// After removal the last item is a photo only if the list held eight photos
					// and no "+". Re-adding the tile lets the user pick again, so 8 photos become
					// 7 plus the tile.
					if(!dataList.get(dataList.size()-1).getThumbUrl().equals("2130837889")){
						PublishArticleCreatePhoto btp = new PublishArticleCreatePhoto();
						btp.setThumbUrl("2130837889");
						dataList.add(btp);
					}
					adapter.notifyDataSetChanged();
				}
				else
				{
					// Cancel only closes the dialog and leaves the list untouched.
					dialog.dismiss();
				}
			}
		}
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
			//获取返回数据 。
			if(resultCode == RESULT_OK){
				if(requestCode == SettingManager.PHOTO_SELECTED_WITH_DATA){
					// A null intent is ignored, so nothing is added.
					if (intent != null) {

						String thumbUrl = null;
						
						String realUrl = null;
						if(intent.getStringExtra("thumbUrl")!=null){
							thumbUrl = intent.getStringExtra("thumbUrl");
						}
						if(intent.getStringExtra("realUrl")!=null){
							realUrl = intent.getStringExtra("realUrl");
						}
						PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
						pacp.setThumbUrl(thumbUrl);
						// The picked image is compressed and written to a file. The path of that
						// file, not the original, is what gets zipped on submit.
						Bitmap bitmap = ImageUtil.compress(realUrl);
						realUrl = ImageUtil.convertBitmapToFile(realUrl, bitmap);
						pacp.setRealUrl(realUrl);
						// Inserts before the last slot so the "+" tile stays at the end.
						dataList.add(dataList.size() - 1, pacp);
						// Trace: 7 photos plus "+" make 8 entries. Inserting gives 9, so the
						// trailing "+" is dropped and the grid holds exactly eight photos with no
						// tile for adding more.
						if (dataList.size() > 8) {
							dataList.remove(dataList.size() - 1);
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		@Override
	protected void onPause() {
		// Pauses image loading while the screen is hidden. onResume resumes it.
		ImageLoader.getInstance().pause();
		if(progressDialog!=null){
			// Null until the first upload creates a dialog.
			progressDialog.dismiss();
		}
		super.onPause();
		
		
	}
	
	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		super.onResume();
		
	}
	
}
