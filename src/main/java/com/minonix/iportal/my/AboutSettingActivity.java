/*
 * Shows the About settings screen and runs the in-app update flow: tapping the update row posts
 * the hard-coded current version to the update endpoint, and a positive reply with a non-trivial
 * data object raises a confirm dialog. Confirming downloads the APK into the app's files directory
 * while a progress dialog tracks it, then hands the file to the system package installer. The
 * shared-preference flag "sudy_version" links the steps: a found update sets it to "1", onCreate
 * reads it to show the new-version marker, and it is cleared to "0" when no update exists or the
 * APK is opened. The feedback and intro rows require a login, read from the static
 * MainActivity.isLogin.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * about setting page
 * 
 */
public class AboutSettingActivity extends SherlockActivity {

	/**
	 * the relative layout of feedback
	 */
	private RelativeLayout backView;
	/**
	 * the relative layout of update app
	 */
	private RelativeLayout updateAppView;
	/**
	 * the relative layout of app introduction
	 */
	private RelativeLayout appIntroView;
	/**
	 * the relative layout of share app
	 */
	private RelativeLayout appShareView;
	/**
	 * the textview shows check whether the new version exists
	 */
	private TextView hasVersionView;
	/**
	 * the textview shows the current version name
	 */
	private TextView currentVersionView;

	/**
	 * Created by CommonProgressDialog only after the download request has started; the download
	 * callbacks then update and dismiss it.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Filled by the last successful update check and read when the user confirms the dialog; it
	 * stays null until a check has reported an update.
	 */
	private String downloadUrl;

	/**
	 * Attached to the action-bar back button; it is distinct from backlistener below, which opens
	 * the feedback screen.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private View.OnClickListener shareListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AboutSettingActivity.this, ShareAppActivity.class);
			startActivity(intent);
		}
	};
	/**
	 * Handler for the feedback row: a user who is not logged in is sent to login for a result
	 * instead of reaching the feedback screen.
	 */
	private View.OnClickListener backlistener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(AboutSettingActivity.this, UserFeedBackActivity.class);
			if (!MainActivity.isLogin) {
				SeuMobileUtil.startLoginActivityForResult(AboutSettingActivity.this);
			} else {
				startActivity(intent);
			}
		}
	};

	/**
	 * Uses the same login gate as the feedback row, but its row is hidden in onCreate, so this
	 * listener has no visible target unless that visibility changes.
	 */
	private View.OnClickListener appIntrolistener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(AboutSettingActivity.this, AppIntroActivity.class);
			if (!MainActivity.isLogin) {
				SeuMobileUtil.startLoginActivityForResult(AboutSettingActivity.this);
			} else {
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener updateAppListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			checkForUpdate();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_setting);

		initActionBar();

		// initial the feedback view
		backView = (RelativeLayout) findViewById(R.id.my_back);
		backView.setOnClickListener(backlistener);

		// initial the update app view
		updateAppView = (RelativeLayout) findViewById(R.id.my_updateApp);
		updateAppView.setOnClickListener(updateAppListener);

		// initial the app introduction view
		appIntroView = (RelativeLayout) findViewById(R.id.my_app_intro);
		appIntroView.setOnClickListener(appIntrolistener);
		// The listener is registered before the row is hidden, so it stays attached if the row is
		// ever shown.
		appIntroView.setVisibility(View.GONE);

		hasVersionView = (TextView) findViewById(R.id.content_hasNew_updateApp);

		// judge whether shows the flag of new version
		String sudy_version = SeuMobileUtil.getStringFromSharedPreferences(this, "sudy_version");
		// The marker reflects only the flag cached by an earlier check, not a new request; a
		// missing preference (null) or any value other than "1" hides it.
		if (sudy_version != null && sudy_version.equals("1")) {
			hasVersionView.setVisibility(View.VISIBLE);
		} else {
			hasVersionView.setVisibility(View.GONE);
		}

		currentVersionView = (TextView) findViewById(R.id.content_current_updateApp);
		// The displayed version is a literal and matches the "version" value posted in
		// checkForUpdate, so the two change together.
		currentVersionView.setText("当前版本是 1.2.9");

		// initial the share app view
		appShareView = (RelativeLayout) findViewById(R.id.my_share);
		appShareView.setOnClickListener(shareListener);
	}

	/**
	 * init the actionbar
	 */
	private void initActionBar() {
		// Builds a bar with a back button and a title but no center click handler, then installs
		// it through the shared CommonActionBar singleton.
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(AboutSettingActivity.this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("关于", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	/**
	 * check for update
	 */
	private void checkForUpdate() {

		RequestParams params = new RequestParams();
		params.put("version", "1.2.9");

		// The reply is read as JSON with a string "result" and, when it is "1", a "data" value; a
		// missing key throws JSONException and lands in the catch below.
		SeuHttpClient.getClient().post(Urls.CheckForUpdate_App_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A failed request hides the marker for this screen, but the stored preference is
				// left as it was.
				hasVersionView.setVisibility(View.GONE);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							String dataStr = response.getString("data");
							// The length check screens out short values: a data value read as
							// "null" or "{}" has at most four characters and goes to the no-update
							// branch, while an object carrying downloadUrl and newVersion is
							// longer.
							if (dataStr != null && dataStr.length() > 4) {
								// The flag is saved before the nested object is parsed, so if
								// getJSONObject then throws, the preference still says "1" while
								// the catch hides the marker.
								SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "sudy_version", "1");
								JSONObject data = response.getJSONObject("data");
								if (data != null) {
									downloadUrl = data.getString("downloadUrl");
									String newVersion = data.getString("newVersion");
									hasVersionView.setVisibility(View.VISIBLE);
									// set an alert dialog
									AlertDialog dialog = new AlertDialog.Builder(AboutSettingActivity.this).create();
									dialog.setTitle("提示");
									dialog.setMessage("发现新版本，版本号：" + newVersion + "，是否更新？");
									// Both buttons share editDialogListener, which tells them
									// apart by its which argument.
									dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", editDialogListener);
									dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", editDialogListener);
									// shows the dialog
									if (!isFinishing())
										dialog.show();
								}
							} else {
								hasVersionView.setVisibility(View.GONE);
								
								// Clearing the flag keeps the marker hidden the next time onCreate
								// runs.
								SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "sudy_version", "0");
								
								// reset the check-for-update time
								SeuMobileUtil.putLongFromSharedPreferences(getApplicationContext(), "CheckForUpdateTime20.3", 0L);

								Toast.makeText(getApplicationContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
							}
						} else {
							// A result other than "1" is treated as no newer version, but unlike
							// the branch above it leaves the stored flag untouched.
							hasVersionView.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// Parse errors are logged under the LoginActivity class name, and the user
						// sees no toast.
						hasVersionView.setVisibility(View.GONE);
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
	 * Runs for either dialog button: the positive one derives the target file and starts the
	 * download, the negative one only closes the dialog.
	 */
	private DialogInterface.OnClickListener editDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == AlertDialog.BUTTON_POSITIVE) {
				String path = getFilesDir() + "/apkseu_mobile.apk"; // 应用私有目录，其他应用无法替换
				File f = new File(path);
				// The parent of the target is the getFilesDir() directory; it is created if absent
				// so the file handler has somewhere to write.
				File dir = f.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// Reads the shared downloadUrl field, which holds the value from the most recent
				// successful check.
				downloadApk(downloadUrl, f);
			} else {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Starts an asynchronous GET that streams into f, and passes the returned request handle to
	 * the progress-dialog factory below.
	 */
	private void downloadApk(String netPath, File f) {

		RequestParams params = new RequestParams();
		RequestHandle handle = SeuHttpClient.getClient().get(netPath, params, new SudyFileHttpResponseHandler(f) {

			@Override
			@TargetApi(11)
			public void onProgress(int bytesWritten, int totalSize) {
				// Progress is shown in whole kilobytes through integer division: with totalSize
				// 2,500,000 and bytesWritten 1,000,000 the bar gets max 2441 and progress 976.
				// setProgressNumberFormat needs API 11, hence the annotation.
				progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
				progressDialog.setMax(totalSize / 1024);
				progressDialog.setProgress(bytesWritten / 1024);
				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				progressDialog.dismiss();
				// The installer is launched only if the downloaded file is present on disk.
				if (file.exists()) {
					openApk(file);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				progressDialog.dismiss();
			}

		});
		// The current field value and the handle go to the factory, and its result becomes the
		// dialog that the callbacks above update.
		progressDialog = CommonProgressDialog.createDownloadProgressDialog(this, progressDialog, handle);
	}

	/**
	 * open the apk file
	 * 
	 * @param file
	 */
	private void openApk(File file) {
		// The flag and marker are cleared as soon as the installer is launched, before the result
		// of the install is known.
		SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "sudy_version", "0");
		hasVersionView.setVisibility(View.GONE);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// Passing false as the second argument makes the file readable by everyone, so the package
		// installer, a separate app, can read it from this app's private directory.
		file.setReadable(true, false); // 安装程序只读
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The static login flag is saved with this activity's state so it can be put back if the
		// process is recreated.
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Writes the saved value into the shared static, overwriting whatever MainActivity.isLogin
		// held at that moment.
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
	}

}
