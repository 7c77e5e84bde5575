/*
 * Shows the About Us screen, which holds two hidden tap counters. Tapping the action-bar title
 * seven times while debug logging is off turns debug logging on, and onCreate is re-run so the bar
 * gains a "close debug" button that turns it back off. Tapping a hidden image seven times runs an
 * update check against a separate secret endpoint. A positive reply offers a dialog that downloads
 * the APK into private storage and opens it with the package installer. This follows the settings
 * screen's flow, but no update flag is stored.
 */
package com.minonix.iportal.my;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity of AboutUs
 * 
 */
public class AboutUsActivity extends SherlockActivity {
	/**
	 * the imageview used to trigger the check for update action
	 */
	private ImageView secretView;

	/**
	 * the click count of the debug text view
	 */
	private int clickCount = 0;

	/**
	 * the click count of the secret view
	 */
	private int secretCount = 0;

	/**
	 * Set by the download factory after the request starts; the download callbacks update and
	 * dismiss it.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * the download url of new version apk set from the server
	 */
	private String downloadUrl = "";

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Counts taps only while debug logging is off: taps one to six raise clickCount to 6, and the
	 * seventh enables debug, resets the count and rebuilds the screen. Once debug is on, further
	 * taps do nothing.
	 */
	private View.OnClickListener centerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!SeuLogUtil.isLogDebug(getApplicationContext())) {
				// when the required times has been reached, open the debug
				if (clickCount >= 6) {
					clickCount = 0;
					SeuLogUtil.setLogDebug(getApplicationContext(), true);
					Toast.makeText(getApplicationContext(), AboutUsActivity.this.getResources().getString(R.string.tip_debug_model_opened), Toast.LENGTH_SHORT)
							.show();

					// Calling onCreate(null) directly re-inflates the layout and rebuilds the
					// action bar, so initActionBar now sees debug mode and adds the right button
					// without restarting the activity.
					AboutUsActivity.this.onCreate(null);
				} else {
					clickCount++;
				}
			}
		}
	};

	/**
	 * Attached only while debug is on; it turns debug off, resets the title counter and rebuilds
	 * the screen the same way, which removes this button.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SeuLogUtil.setLogDebug(getApplicationContext(), false);
			clickCount = 0;
			Toast.makeText(getApplicationContext(), AboutUsActivity.this.getResources().getString(R.string.tip_debug_model_closed), Toast.LENGTH_SHORT).show();

			AboutUsActivity.this.onCreate(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		initActionBar();

		// secretCount is a field that the onCreate rebuilds do not reset, so taps carry over them.
		// The check fires on the seventh tap, once the count has reached 6, and counting then
		// restarts from zero.
		secretView = (ImageView) findViewById(R.id.secret_update_image);
		secretView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (secretCount >= 6) {
					checkForSecretUpdate();
					secretCount = 0;
				} else {
					secretCount++;
				}
			}
		});

	}

	/**
	 * init the action bar
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, centerListener);
		builder.centerTextViewOptions("关于我们 ", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		// The right button is added only in debug mode, which is why toggling debug calls onCreate
		// again.
		if (SeuLogUtil.isLogDebug(getApplicationContext())) {
			builder.rightViewOptions(R.drawable.app_bg, rightListener);
			builder.rightTextViewOptions("关闭调试", 0);
		}
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	/**
	 * for secret check for update
	 */
	private void checkForSecretUpdate() {

		RequestParams params = new RequestParams();
		// Sends the same hard-coded version literal as the regular check, but to
		// Secret_CheckForUpdate_App_URL.
		params.put("version", "1.2.9");

		SeuHttpClient.getClient().post(Urls.Secret_CheckForUpdate_App_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							String dataStr = response.getString("data");
							// A data value of four characters or fewer, for example "null" or
							// "{}", counts as no update; neither path writes anything to
							// preferences.
							if (dataStr != null && dataStr.length() > 4) {
								JSONObject data = response.getJSONObject("data");
								if (data != null) {
									downloadUrl = data.getString("downloadUrl");
									String newVersion = data.getString("newVersion");
									// set an alert dialog
									AlertDialog dialog = new AlertDialog.Builder(AboutUsActivity.this).create();
									dialog.setTitle("提示");
									dialog.setMessage("发现新版本，版本号：" + newVersion + "，是否更新？");
									dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", editDialogListener);
									dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", editDialogListener);
									// shows the dialog
									dialog.show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// JSON parse errors are only logged, under the LoginActivity class name.
						SeuLogUtil.error(LoginActivity.class.getName(), "解析json数据失败", e);
					}

				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			};
		});
	}

	/**
	 * The positive button downloads to getFilesDir() and the negative one only dismisses the
	 * dialog.
	 */
	private DialogInterface.OnClickListener editDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == AlertDialog.BUTTON_POSITIVE) {
				String path = getFilesDir() + "/apkseu_mobile.apk"; // 应用私有目录，其他应用无法替换
				File f = new File(path);
				File dir = f.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// downloadUrl starts as "" and is replaced only by a successful secret check,
				// which also creates this dialog.
				downloadApk(downloadUrl, f);
			} else {
				dialog.dismiss();
			}
		}
	};

	private void downloadApk(String netPath, File f) {

		RequestParams params = new RequestParams();
		RequestHandle handle = SeuHttpClient.getClient().get(netPath, params, new SudyFileHttpResponseHandler(f) {

			@Override
			@TargetApi(11)
			public void onProgress(int bytesWritten, int totalSize) {
				// Sizes are shown in kilobytes through integer division; for example, a totalSize
				// of 2,500,000 bytes gives a max of 2441. The call needs API 11.
				progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
				progressDialog.setMax(totalSize / 1024);
				progressDialog.setProgress(bytesWritten / 1024);
				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				progressDialog.dismiss();
				if (file.exists()) {
					openApk(file);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				progressDialog.dismiss();
			}

		});
		// The factory's result becomes the dialog that the callbacks above update and dismiss.
		progressDialog = CommonProgressDialog.createDownloadProgressDialog(this, progressDialog, handle);
	}

	/**
	 * open the apk file
	 * 
	 * @param file
	 */
	private void openApk(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// The file is made readable by everyone so the installer, another app, can read it from
		// private storage.
		file.setReadable(true, false); // 安装程序只读
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}

}
