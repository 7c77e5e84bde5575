/*
 * Splash screen that decides where the app goes after startup. onCreate starts a 3-second fallback
 * timer, asks the server for an update, uploads crash logs, trims conversation records and
 * rechecks a stored login. The update check is skipped while a recent check is still on record.
 * Navigation can come from the timer, from noNewVersion or from an update dialog. The isTurnAway
 * flag stops the timer and noNewVersion from navigating once navigation has happened or an update
 * dialog is open.
 */
package com.minonix.iportal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;
import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockLoginActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.core.Upgrader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {
	/**
	 * Assigned in downloadApk just after the download request starts; the download callbacks
	 * dismiss and update it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Filled from the update response's data object; shown in the dialog text.
	 */
	private String newVersion = "";
	/**
	 * Also filled from the update response; both update buttons and editDialogListener download
	 * from it.
	 */
	private String downloadUrl = "";
    /**
     * Value of the "runCreate" preference read at startup; when it is "1", MyInitTask starts XMPP
     * and stores "0" so later launches skip that.
     */
    private String runCreate = "";
    /**
     * Set before an update dialog is shown and inside passToMainActivity, so passToMainRunnable
     * and noNewVersion do not leave this screen a second time.
     */
    private boolean isTurnAway = false;
	/**
	 * True only when the server's forceUpdate field is 1; it hides the skip button in showDialog.
	 */
	private boolean forceUpdate = false;
    private long closeTime = 0;
    /**
     * Recorded in onCreate and compared with closeTime in noNewVersion to decide whether to keep
     * the splash visible longer.
     */
    private long openTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
        openTime = System.currentTimeMillis();
        runCreate = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "runCreate");
        // Fallback navigation after 3 seconds; it does nothing if isTurnAway is already set, for
        // example while an update dialog is open.
        new Handler().postDelayed(passToMainRunnable, 3000);
		checkForUpdate();
        // XMPP start runs off the main thread; push setup and statistics follow in onPostExecute.
        new MyInitTask().execute();
		saveErrorLogs();
        Upgrader.init(this);

        // 将同一个人和对象的会话记录只保留最后一条
        try {
            // Keeps only the row with the highest id for each (userId, targetId) pair; rows with
            // ids 3 and 7 for the same pair leave only 7.
            DBHelper.getInstance(getApplicationContext()).getConversationDao().executeRaw("delete from t_m_conversation where id not in (select max(id) from t_m_conversation t group by t.userId,t.targetId);");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // 如果有用户的登录信息，请求验证用户登录状态
        User user = SeuMobileUtil.getCurrentUser();
        if (user != null) {
            LoginService.getInstance().checkAuth(null);
        }

	}
    /**
     * 功能描述：初始化JPush推送
     */
    public static void startJPush(Context context) {
        // 1.设置jpush是否输出自定义的log，开发时设为true，以便查看相关log，发布时设为false
        JPushInterface.setDebugMode(true);
        // 2.初始化jpush的相关设置
        JPushInterface.init(context);
        // The value from getUserSerialNoMd5 becomes this device's push alias.
        String serial = SeuMobileUtil.getUserSerialNoMd5(context);
        Log.d("getUserSerialNo", serial);
        // 3.设置当前设备别名
        JPushInterface.setAlias(context, serial, null);
    }

    //手机客户端使用情况统计
    private void saveUserMobileStatistic() {
        RequestParams params = new RequestParams();
        String url = Urls.Save_Vistit_Statistic_URL;
        long userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(getApplicationContext());
        String screenSize = SeuMobileUtil.getScreenSize(getApplicationContext());
        ConnectivityManager connectionManager;
        connectionManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and netType then stays an
        // empty string.
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        String netType = "";
        if(networkInfo!=null){
            netType = networkInfo.getTypeName();
        }
        params.put("userId", userId);
        params.put("mobileId", mobileId);
        params.put("netType", netType);
        params.put("mobileType", "android");
        params.put("screenSize", screenSize);
        params.put("clientVersion", "1.2.9");

        // The handlers only call super, so the statistics response is not acted on here.
        SeuHttpClient.getClient().post(url, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                    }

                    public void onFinish() {
                        super.onFinish();
                    }

                });
    }

	// 上传错误日志
	private void saveErrorLogs() {
		File file = new File("/sdcard/crash/");
		File[] files = file.listFiles();
		// listFiles returns null when the directory is missing or unreadable; then nothing is
		// uploaded.
		if (files == null || files.length == 0) {
			return;
		}
		String totalString = "";
		for (File f : files) {
			// All crash files are joined into one "remark" parameter, each line ending in "\n".
			totalString += read(f);
		}
		RequestParams params = new RequestParams();
		String url = Urls.SaveErrorLog_URL;
		params.put("remark", totalString);
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// On result "1" the directory is listed again and every file in it
								// is deleted.
								if (response.getString("result").equals("1")) {
									File file = new File("/sdcard/crash/");
									File[] files = file.listFiles();
									for (File f : files) {
										if (f.exists())
											f.delete();
									}
								} else {
									// Any other result logs the server's reason and keeps the
									// files for a later launch.
									SeuLogUtil.error(
											WelcomeActivity.class.getName(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil
										.error(WelcomeActivity.class.getName(),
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
	 * Reads the file as UTF-8 line by line and ends every line with "\n"; on an open or read error
	 * it prints the trace and returns what was read so far, which is empty if the file could not
	 * be opened.
	 */
	public static String read(File src) {
		BufferedReader reader;
		StringBuffer res = new StringBuffer();
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(src), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				res.append(line + "\n");
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res.toString();
	}

	private void checkForUpdate() {
		long lastTime = SeuMobileUtil.getLongFromSharedPreferences(
				getApplicationContext(), "CheckForUpdateTime20.3");
		// When DateUtil.isInMinutes reports the stored time and now within 120 minutes, no request
		// is made. The time is stored only when the server reports no update or a non-"1" result.
		// It is reset to 0 when an update is offered, so the next launch checks again.
		if (DateUtil.isInMinutes(lastTime, System.currentTimeMillis(), 120)) {
			noNewVersion();
		} else {
			RequestParams params = new RequestParams();
			params.put("version", "1.2.9");
			// Uses the short client; any failure counts as no update and startup continues.
			SeuHttpClient.getShortClient().post(Urls.CheckForUpdate_App_URL,
					params, new SudyJsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							// A network failure stores no timestamp, so the next launch checks
							// again.
							noNewVersion();
							SeuMobileUtil
									.putStringFromSharedPreferences(
											getApplicationContext(),
											"sudy_version", "0");
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (response != null) {
								try {
									if (response.getString("result").equals(
											"1")) {
										if (response.has("data")) {
											String dataStr = response
													.getString("data");
											// A data value of four characters or fewer counts as
											// no update and pauses further checks.
											if (dataStr == null
													|| dataStr.length() <= 4) {
												SeuMobileUtil
														.putLongFromSharedPreferences(
																getApplicationContext(),
																"CheckForUpdateTime20.3",
																System.currentTimeMillis());
												noNewVersion();
												SeuMobileUtil
														.putStringFromSharedPreferences(
																getApplicationContext(),
																"sudy_version",
																"0");
											} else {
												// Set before the dialog appears so the 3-second
												// timer cannot leave the screen while the user
												// decides.
												isTurnAway = true;
												SeuMobileUtil
														.putLongFromSharedPreferences(
																getApplicationContext(),
																"CheckForUpdateTime20.3",
																0L);
												// If data is not a JSON object this throws, and the
												// catch below continues startup.
												JSONObject data = response
														.getJSONObject("data");
												if (data != null) {
													downloadUrl = data
															.getString("downloadUrl");
													newVersion = data
															.getString("newVersion");
													String versionContent = data
															.getString("versionContent");
													if (data.has("forceUpdate")) {
														forceUpdate = data
																.getInt("forceUpdate") == 1 ? true
																: false;
													}
													SeuMobileUtil
															.putStringFromSharedPreferences(
																	getApplicationContext(),
																	"sudy_version",
																	"1");
													// "sudy_version" is "1" while an update is pending;
													// openApk and every no-update path set it back to
													// "0".
													showDialog(versionContent);
												}
											}
										}
									} else {
										SeuMobileUtil
												.putLongFromSharedPreferences(
														getApplicationContext(),
														"CheckForUpdateTime20.3",
														System.currentTimeMillis());
										SeuLogUtil
												.error(WelcomeActivity.class
																.getName(),
														response.getString("reason"));
										noNewVersion();
										SeuMobileUtil
												.putStringFromSharedPreferences(
														getApplicationContext(),
														"sudy_version", "0");
									}
								} catch (JSONException e) {
									SeuLogUtil.error(WelcomeActivity.class
											.getName(), "解析json数据失败", e);
									noNewVersion();
									SeuMobileUtil
											.putStringFromSharedPreferences(
													getApplicationContext(),
													"sudy_version", "0");
								}
							}
							// A null response neither navigates nor sets isTurnAway, so the
							// 3-second timer moves on.
							super.onSuccess(statusCode, headers, response);
						}

						public void onFinish() {
							super.onFinish();
						}
					
					});
		}
	}

	/**
	 * Custom update dialog. A forced update hides the skip button and separator and gives the
	 * update button another background. The dialog cannot be cancelled, so the user must pick a
	 * button.
	 */
	private void showDialog(String versionContent) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		final AlertDialog dialog = dialogBuilder.create();

		View view = LayoutInflater.from(this).inflate(
				R.layout.activity_custom_dialog, null);
		TextView contentView = (TextView) view
				.findViewById(R.id.dialog_content);
		TextView skipView = (TextView) view.findViewById(R.id.dialog_but1);
		TextView updateView = (TextView) view.findViewById(R.id.dialog_but2);
		View specView = view.findViewById(R.id.dialog_spec);
		if (forceUpdate) {
			skipView.setVisibility(View.GONE);
			specView.setVisibility(View.GONE);
			updateView.setBackgroundResource(R.drawable.item_click_custom_dialog_a);
		} else {
			skipView.setVisibility(View.VISIBLE);
			specView.setVisibility(View.VISIBLE);
			updateView.setBackgroundResource(R.drawable.item_click_custom_dialog_r);
		}
		String title = "最新版本：" + newVersion + "\r\n" + versionContent;
		contentView.setText(title);
		skipView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Skipping navigates directly, without the isTurnAway check.
				passToMainActivity();
			}
		});
		updateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The package is saved under the app's files directory; the parent is created if
				// missing.
				String path = getFilesDir() + "/apkseu_mobile.apk"; // 应用私有目录，其他应用无法替换
				File f = new File(path);
				File dir = f.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				downloadApk(downloadUrl, f);
			}
		});
		dialog.setView(view);
		dialog.setCancelable(false);
		// Showing a dialog on a finishing activity would fail, so it is shown only while the
		// activity is alive.
		if (!this.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Plain AlertDialog form of the same choice: skip navigates on, update downloads to the same
	 * private path.
	 */
	void hasNewVersion(String versionContent) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("新版本发布啦");
		dialog.setMessage("最新版本：" + newVersion + "\r\n" + versionContent);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "跳过",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						passToMainActivity();
					}
				});
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "立即更新",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						String path = getFilesDir() + "/apkseu_mobile.apk"; // 应用私有目录，其他应用无法替换
						File f = new File(path);
						File dir = f.getParentFile();
						if (!dir.exists()) {
							dir.mkdirs();
						}
						downloadApk(downloadUrl, f);
					}
				});
		if (!this.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * When DateUtil.isInSeconds places open and decision times within 1 second, navigation waits 2
	 * more seconds so the splash stays visible. Otherwise it navigates unless isTurnAway is
	 * already set. The 3-second timer may also be pending, but the runnable's isTurnAway check
	 * lets only the first run navigate.
	 */
	void noNewVersion() {
        closeTime = System.currentTimeMillis();
        if (DateUtil.isInSeconds(openTime,closeTime,1)){
            new Handler().postDelayed(passToMainRunnable,2000);
		}else if(!isTurnAway) {
			passToMainActivity();
		}
	}

	/**
	 * A user id of 0 means no login, and the gesture-lock check is skipped. Otherwise the stored
	 * lock JSON's "openClose" value of 1 sends the user to LockLoginActivity. Without a lock, the
	 * user goes to MainActivity when "noNeedGuide1.2.9" is "1", else to GuideActivity. This
	 * activity always finishes.
	 */
	void passToMainActivity() {
		isTurnAway = true;
		long userID = SeuMobileUtil.getLoginUserId(getApplicationContext());
		int lockPD = 0;
		if (userID != 0) {
			String lockJson = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "gestureLock_" + userID);
			// A value of length 0 or 1 is treated as no lock settings.
			if (lockJson != null && lockJson.length() > 1) {
				try {
					JSONObject obj = new JSONObject(lockJson);
					lockPD = Integer.parseInt(obj.get("openClose").toString().trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (lockPD == 1) {
			Intent intent = new Intent(this, LockLoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			String noNeedGuide = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "noNeedGuide1.2.9");
			if (noNeedGuide != null && noNeedGuide.equals("1")) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, GuideActivity.class);
				startActivity(intent);
			}
			finish();
		}

	}

	/**
	 * The request starts first so its handle exists for the cancel listener. progressDialog is
	 * assigned right after, and the callbacks read it from the field.
	 */
	private void downloadApk(String netPath, final File f) {
		RequestParams params = new RequestParams();
		final RequestHandle handle = SeuHttpClient.getClient().get(netPath,
				params, new SudyFileHttpResponseHandler(f) {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
						// Progress is shown in kilobytes by integer division: 2,560,000 of
						// 5,120,000 bytes shows 2500 of 5000.
						progressDialog.setMax(totalSize / 1024);
						progressDialog.setProgress(bytesWritten / 1024);
						super.onProgress(bytesWritten, totalSize);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							File file) {
						progressDialog.dismiss();
						if (file.exists()) {
							// After a successful download the installer opens; this screen does
							// not navigate.
							openApk(file);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, File file) {
						progressDialog.dismiss();
						// A failed download continues into the app.
						passToMainActivity();
					}
				});
		progressDialog = new ProgressDialog(this);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getResources().getString(
				R.string.download_tips));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back on the progress dialog aborts the download and continues into the app.
				SeuHttpClient.getClient().cancel(handle);
                passToMainActivity();
			}
		});
		progressDialog.show();
	}

	/**
	 * Positive button downloads the package to the private path; any other button just dismisses.
	 */
	private DialogInterface.OnClickListener editDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// 要保存的文件名
				String path = getFilesDir() + "/apkseu_mobile.apk"; // 应用私有目录，其他应用无法替换
				File f = new File(path);
				File dir = f.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				downloadApk(downloadUrl, f);
			} else {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Marks no update pending, then opens the package with the installer. The file is made
	 * world-readable because the installer runs outside this app and cannot otherwise read the
	 * private directory. FLAG_ACTIVITY_NEW_TASK is added to the launch intent.
	 */
	private void openApk(File file) {
		SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(),
				"sudy_version", "0");
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		file.setReadable(true, false); // 安装程序只读
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

    /**
     * Shared by the 3-second and 2-second timers; it navigates only if nothing else has.
     */
    Runnable passToMainRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isTurnAway) {
                passToMainActivity();
            }
        }
    };

    /**
     * doInBackground starts XMPP off the main thread when runCreate is "1". onPostExecute then
     * runs on the main thread to start push and post statistics, so both follow the XMPP step.
     */
    class MyInitTask extends AsyncTask<Object, Integer, String> {

        @Override
        protected String doInBackground(Object... params) {

            if (runCreate != null && runCreate.equals("1")) {
                XMPPManager.getInstance().start();
                SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "runCreate", "0");
            }
            return "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            startJPush(getApplicationContext());
            saveUserMobileStatistic();
            super.onPostExecute(result);
        }
    }

}
