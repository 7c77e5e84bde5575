/*
 * Installs, updates, opens and uninstalls portal micro-apps. An install or update downloads a zip,
 * unpacks it into the app's directory and, depending on app type and install mode, starts an APK
 * installer, rewrites the main URL or maps a preset activity. It then fetches the app's
 * components, optionally reports the install to the server, and writes the MicroApp row. Opening
 * runs openAppMethod, a login or token check, then openAppMethod1, which either installs a missing
 * app or calls openAppOnNet; openAppOnNet consults a server verdict cached for a day before
 * openApp builds the Intent. One shared instance reads the context, progress dialog and flags that
 * each getInstance overload writes into statics, so callers should call getInstance and set
 * listeners before starting an install.
 */
package com.minonix.iportal.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.CommonProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AppOperationUtil {
	/**
	 * Shared instance created lazily by every getInstance overload; the listener setters also
	 * return it, so chained calls after getInstance act on this object.
	 */
	private static AppOperationUtil util;
	/**
	 * Replaced with a fresh dialog from the CommonProgressDialog factory on every download and
	 * dismissed in that download's success or failure callback.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * When true, setAppComponent parses components locally with no server data and stores the app
	 * at once, and downloads show a titled common dialog instead of the kilobyte progress dialog.
	 */
	private static boolean target = false;
	/**
	 * Chooses in installToNetOrNot whether the install is first reported to the server, which then
	 * writes the row, or written straight to the database.
	 */
	private static boolean needInstallToNet = true;
	/**
	 * Gates both creating the progress dialog and feeding it progress; only the boolean overload
	 * of getInstance can turn it off, and the others turn it back on.
	 */
	private static boolean needProgressDialog = true;
	/**
	 * Static context that every getInstance call and the one-argument constructor overwrite;
	 * install, update and download code uses it for dialogs, toasts and preferences.
	 */
	private static Context mCtx;
	private static Dao<MicroApp, Long> appDao;
	private Dao<UpdateApp, Long> updateAppDao;
	/**
	 * Set to 2 when launching a native APK throws in openApp.
	 */
	public static int sign = 0;
	/**
	 * Holds the handle of the latest exist-check or open request, so other code can reach the
	 * request that is in flight.
	 */
	public static RequestHandle appOpenHandler;
    private InstallListener installListener;
    private LoadFaliureListener loadFaliureListener;
    private UnloadClickListener unloadClickListener;
    private static DBHelper dbHelper;
	/**
	 * Re-entry guard for opening: openAppMethod returns at once while this is true, and each
	 * branch that ends an open attempt sets it back to false.
	 */
	public static boolean isOpening = false;
    
	/**
	 * Only sets the static context; it does not register the object as the shared util that the
	 * setters return.
	 */
	public AppOperationUtil(Context _mCtx){
		mCtx = _mCtx;
	}
	
	public AppOperationUtil(){
		
	}
	
	/**
	 * Resets target to false and needInstallToNet to true, but keeps needProgressDialog as the
	 * last overload left it.
	 */
	public static AppOperationUtil getInstance(Context _mCtx,ProgressDialog _progressDialog){
		mCtx = _mCtx;
		progressDialog = _progressDialog;
		if(util == null){
			util = new AppOperationUtil();
		}
		target = false;
		needInstallToNet = true;
		return util;
	}
	
	/**
	 * Takes no dialog, so any progressDialog left by an earlier call is reused by the next
	 * download.
	 */
	public static AppOperationUtil getInstance(Context _mCtx,boolean _needProgressDialog,boolean _target){
		mCtx = _mCtx;
		if(util == null){
			util = new AppOperationUtil();
		}
		needInstallToNet = true;
		target = _target;
		needProgressDialog = _needProgressDialog;
		return util;
	}
	
	/**
	 * Always re-enables the progress dialog and the server install report.
	 */
	public static AppOperationUtil getInstance(Context _mCtx,ProgressDialog _progressDialog,boolean _target){
		mCtx = _mCtx;
		progressDialog = _progressDialog;
		target = _target;
		needInstallToNet = true;
		needProgressDialog = true;
		if(util == null){
			util = new AppOperationUtil();
		}
		return util;
	}
	
	/**
	 * Used by openAppMethod1 with needInstallToNet false, so a freshly installed app is stored
	 * locally without the install report.
	 */
	public static AppOperationUtil getInstance(Context _mCtx,ProgressDialog _progressDialog,boolean _target,boolean _needInstallToNet){
		mCtx = _mCtx;
		progressDialog = _progressDialog;
		target = _target;
		needInstallToNet = _needInstallToNet;
		needProgressDialog = true;
		if(util == null){
			util = new AppOperationUtil();
		}
		return util;
	}
	
	/**
	 * Creates the DBHelper with whichever context is in mCtx at the first call, then keeps it for
	 * later calls.
	 */
	private static DBHelper getHelper(){
		if(dbHelper == null){
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}
	
	/**
	 * Gates installs. An app still being built only shows its forenotice. With no active network
	 * the failure listener fires and a toast is shown. On a non-Wi-Fi network the user confirms
	 * first, and cancelling also reports failure.
	 */
	public void installApp(final IportalApp app){
		if(app != null){
			if(app.isBuilding()){
				SeuUtil.showShortToast(app.getForenotice(), mCtx);
			}else{
				ConnectivityManager connectionManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
				if(networkInfo != null){
					// Compares the network type name case-insensitively, so "WIFI" and "wifi" both
					// skip the confirmation dialog.
					if(networkInfo.getTypeName().equalsIgnoreCase("wifi")){//wifi网络
						doInstallApp(app);
					}else{
						final AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
						dialog.setTitle("提示");
						dialog.setMessage("您当前没有连接wifi，是否继续下载？");
						dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doInstallApp(app);
							}
						});
						dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if(installListener != null){
									installListener.onInstallFailure();
								}
								
							}
						});
						dialog.show();
					}
				}else{
					if(installListener != null){
						installListener.onInstallFailure();
					}
					SeuUtil.showShortToast("获取网络失败，请检查网络", mCtx);
				}
			}
		}
	}
	
	/**
	 * Skips the building, network and confirmation checks and downloads immediately.
	 */
	public void installDefaultApp(final IportalApp app){
		doInstallApp(app);
	}
	
	/**
	 * Checks login and install permission, then checks that external storage is mounted, then
	 * downloads the zip. Auth types 2, 3 and 5 skip both checks. A stored "login_user" that is
	 * null, empty or exactly "0" counts as logged out and opens the login screen.
	 */
	private void doInstallApp(IportalApp app){
		//这几种授权类型的应用不需要登录
		if(app.getAuthType() != 2 && app.getAuthType() != 5 && app.getAuthType() != 3){
			String userJson = SeuMobileUtil.getStringFromSharedPreferences(mCtx, "login_user");
			boolean isLogin = false;//是否已经登录
			if(userJson != null && userJson.length() > 0 && !userJson.equals("0")){
				isLogin = true;
			}else{
				isLogin = false;
			}
			if(!isLogin){
				SeuMobileUtil.startLoginActivity(mCtx);
				return;
			}
			//安装权限的验证
			if(SeuMobileUtil.getStringFromSharedPreferences(mCtx, "appListType").equals("3")){
				if(app.getPermissions() != null && !app.getPermissions().equals("")){
					//验证权限中是否有匿名用户
					if(!app.getPermNames().toLowerCase().contains("anonymous".toLowerCase())){
						if(!SystemConfigUtil.getInstance(mCtx).hasAppInstallPerm(app.getPermNames())){
							SeuUtil.showShortToast("此应用只有"+app.getPermDisplayNames()+"可以安装！", mCtx);
							return;
						}
					}
				}
				
			}
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(mCtx, "内存卡不可用,应用安装失败！",
					Toast.LENGTH_SHORT).show();
		} else {
			String netPath = app.getDownloadUrl();
			// Builds the local path from the last URL segment; for example, a download URL ending
			// in "/files/app.zip" keeps "/app.zip" and saves it under the fixed download folder.
			String path = "/sdcard/com.minonix.iportal/download" + netPath.substring(netPath.lastIndexOf("/"));
			// Only zip packages are downloaded; any other extension leaves this method without a
			// download, a toast or a listener call.
			if(path.endsWith(".zip")){
				File f = new File(path);
				File dir = f.getParentFile();
				// 如果文件夹不存在，则建文件夹
				if (!dir.exists()) {
					dir.mkdirs();
				}
				downloadZip(netPath, f, app);
			}
		}
	}
	
	/**
	 * Uses the same Wi-Fi gating as installApp, but there is no building check, and cancelling or
	 * lacking a network does not call the install listener.
	 */
	public void updateApp(final UpdateApp updateApp){
		if(updateApp != null){
			ConnectivityManager connectionManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
			if(networkInfo != null){
				if(networkInfo.getTypeName().equalsIgnoreCase("wifi")){//wifi网络
					doUpdateApp(updateApp);
				}else{
					final AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
					dialog.setTitle("提示");
					dialog.setMessage("您当前没有连接wifi，是否继续更新？");
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doUpdateApp(updateApp);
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
			}else{
				SeuUtil.showShortToast("获取网络失败，请检查网络", mCtx);
			}
		}
	}
	
	/**
	 * Uses the same login rule as doInstallApp but skips the permission and storage-mounted checks
	 * before downloading the zip.
	 */
	private void doUpdateApp(UpdateApp updateApp){
		//这几种授权类型的应用不需要登录
		if(updateApp.getAuthType() != 2 && updateApp.getAuthType() != 5 && updateApp.getAuthType() != 3){
			String userJson = SeuMobileUtil.getStringFromSharedPreferences(mCtx, "login_user");
			boolean isLogin = false;//是否已经登录
			if(userJson != null && userJson.length() > 0 && !userJson.equals("0")){
				isLogin = true;
			}else{
				isLogin = false;
			}
			if(!isLogin){
				SeuMobileUtil.startLoginActivity(mCtx);
				return;
			}
		}
		String netPath = updateApp.getDownloadUrl();
		String path = "/sdcard/com.minonix.iportal/download" + netPath.substring(netPath.lastIndexOf("/"));
		if(path.endsWith(".zip")){
			File f = new File(path);
			File dir = f.getParentFile();
			// 如果文件夹不存在，则建文件夹
			if (!dir.exists()) {
				dir.mkdirs();
			}
			downloadZip(netPath, f, updateApp);
		}
	}
	
	// 复制文件并打开
	private void openApk(File file,IportalApp app) {
		String filePath = "/sdcard/com.minonix.iportal/download/"+ file.getName();
		File f = new File(filePath);
		File dir = f.getParentFile();
		// 如果文件夹不存在，则建文件夹
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File saveFile = f;
		try {
			copyFile(file, saveFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		openApkFile(saveFile,app);
	}

	// 打开Apk
	private void openApkFile(File f,IportalApp app) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(f);// 直接获得文件路径
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		mCtx.startActivity(intent);
		setAppComponent(app);
	}
	
	/**
	 * Without target it fetches components from the server, and that chain stores the row
	 * asynchronously. With target it parses components with null data, stores the row and reports
	 * success right away, which requires an install listener.
	 */
	private void setAppComponent(IportalApp app){
		if(!target){
			getAppComponent(app);
		}else{
			JSONObjectUtil.analysisAppCom(mCtx, app,null);
			insertMicroApp(app);
			installListener.onInstallSuccess();
		}
	}
	
	/**
	 * Last step of the component chain: either report the install to the server, whose success
	 * callback stores the row, or store it directly and signal success.
	 */
	private void installToNetOrNot(final IportalApp app){
		 if(needInstallToNet){
			//向服务器记录安装
        	installToNet(app);
         }else{
        	insertMicroApp(app);
        	installListener.onInstallSuccess();
         }
	}
	
	/**
	 * Stores an installed app and removes its predecessors. It deletes other rows sharing the
	 * origin app id, drops any pending UpdateApp with this id, and then writes the row with the
	 * download flag set. SQL errors are only logged.
	 */
	private void insertMicroApp(IportalApp app){
         try {
				appDao = getHelper().getMicroAppDao();
				updateAppDao = getHelper().getUpdateAppDao();
				if(app instanceof CacheApp){
					MicroApp _app = AppOperationUtil.copyCacheApp2MicroApp((CacheApp)app);
					_app.setDownload(true);
					QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
					// Matches earlier versions only; for origin id 7 and app id 12 it deletes rows
					// whose orginAppId is 7 and whose id is not 12, and leaves row 12 for
					// createOrUpdate.
					List<MicroApp> apps = builder.where().eq("orginAppId", app.getOrginAppId()).and().ne("id", app.getId()).query();
					appDao.delete(apps);
					UpdateApp upApp = updateAppDao.queryForId(app.getId());
					if(upApp != null){
						updateAppDao.delete(upApp);
					}
					if(apps != null && apps.size() > 0){
						// Zeroes the stored "Update_App_List" value only when at least one older
						// version was actually removed.
						SeuMobileUtil.putLongFromSharedPreferences(mCtx, "Update_App_List", 0L);
					}
					// Only the CacheApp branch forces state 1; a MicroApp keeps whatever state it
					// already carries.
					_app.setState(1);
					appDao.createOrUpdate(_app);
				}else{
					QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
					List<MicroApp> apps = builder.where().eq("orginAppId", app.getOrginAppId()).and().ne("id", app.getId()).query();
					appDao.delete(apps);
					UpdateApp upApp = updateAppDao.queryForId(app.getId());
					if(upApp != null){
						updateAppDao.delete(upApp);
					}
					if(apps != null && apps.size() > 0){
						SeuMobileUtil.putLongFromSharedPreferences(mCtx, "Update_App_List", 0L);
					}
					app.setDownload(true);
					// Any IportalApp that is not a CacheApp must be a MicroApp here, because it is
					// cast and stored directly.
					appDao.createOrUpdate((MicroApp)app);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}	
	}
	
	//下载apk
	private void downloadApk(String netPath,File f,final IportalApp app) {
		if(needProgressDialog){
			if(!target){
				progressDialog = CommonProgressDialog.createDownloadProgressDialog(mCtx, progressDialog,"");
			}else{
				progressDialog = CommonProgressDialog.createCommonProgressDialog(mCtx, progressDialog, "正在下载"+app.getName());
			}
		}
		RequestParams params= new RequestParams();
		SeuHttpClient.getClient().get(netPath,  params, new SudyFileHttpResponseHandler(f){
			
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				if(!target && needProgressDialog){
					// Shows progress in kilobytes by integer division; a 2,560,000-byte file gives
					// a maximum of 2500, and 1,024,000 bytes written shows 1000, while anything
					// under 1024 bytes shows 0.
					progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
					progressDialog.setMax(totalSize/1024);
					progressDialog.setProgress(bytesWritten/1024);
				}
				super.onProgress(bytesWritten, totalSize);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				if(needProgressDialog && progressDialog != null){//下载完之后销毁进度条
			    	progressDialog.dismiss();
			    }
				 // A missing file after success is ignored silently; an error while opening the
				 // APK is caught and only logged.
				 if(file.exists()){
					 try{
						 if(app.getType() == MicroApp.AppType_NativeApk){//原生
							 if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)){
								 openApkFile(file, app);
							 }
						 }
					 }catch(Exception e){
						 e.printStackTrace();
					 }
				 } 
			 }
			
			@Override
			 public void onFailure(int statusCode, Header[] headers,
		                            Throwable throwable, File file) {
				if(needProgressDialog && progressDialog != null){//下载失败的时候销毁进度条
			    	progressDialog.dismiss();
			    }
			}
		});

	}
	
	//下载zip
	private void downloadZip(String netPath, File f,final IportalApp app) {
		RequestParams params= new RequestParams();
		RequestHandle handle = SeuHttpClient.getClient().get(netPath,  params, new SudyFileHttpResponseHandler(f){
			
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				if(!target && needProgressDialog){
					progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
					progressDialog.setMax(totalSize/1024);
					progressDialog.setProgress(bytesWritten/1024);
				}
				super.onProgress(bytesWritten, totalSize);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				if(needProgressDialog && progressDialog != null){//下载完之后销毁进度条
			    	progressDialog.dismiss();
			    }
				if(!file.exists()){
					Log.e("app install download", "下载app未成功");
				}else{
					// The target directory depends only on the origin app id, so every version of
					// an app unpacks into the same folder.
					String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(app.getOrginAppId());//应用存放的路径
					try {
						ZipUtil.UnZipFolder(file, filePath);
						appDao = getHelper().getMicroAppDao();
						if(app.getType() == MicroApp.AppType_NativeApk){//原生
							// Download mode hands every top-level .apk or .APK file in the
							// unpacked folder to openApk; files in subfolders are not scanned, and
							// each APK found also triggers setAppComponent.
							if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Download)){
								File directory = new File(filePath);
								if(directory.exists() && directory.isDirectory()){
									File[] zipFiles=directory.listFiles();
									for(File zipFile : zipFiles){
										if(zipFile.getName().endsWith(".apk") || zipFile.getName().endsWith(".APK")){
											openApk(zipFile,app);
										}
									}
								}
							}else if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Register)){
								PackageInfo packageInfo = null;
								try {
									packageInfo = mCtx.getPackageManager()
											.getPackageInfo(app.getInstallUrl(),
													0);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
								if (packageInfo == null) {
									Toast.makeText(mCtx, "应用未找到！",
											Toast.LENGTH_SHORT).show();
								} else {
									setAppComponent(app);
								}
					            
							}else if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)){
								//apk下载由外链下载
								String _netPath = app.getExternalUrl();
								String _path = "/sdcard/com.minonix.iportal/download"
										+ _netPath.substring(_netPath.lastIndexOf("/"));
								File _f = new File(_path);
								File _dir = _f.getParentFile();
								// 如果文件夹不存在，则建文件夹
								if (!_dir.exists()) {
									_dir.mkdirs();
								}
								downloadApk(_netPath, _f, app);
							}		
						}else if(app.getType() == MicroApp.AppType_LocalHtml){
							if(!app.getMainUrl().startsWith("file:")){
								if(app.getMainUrl().startsWith("/")){
									app.setMainUrl("file:///"+filePath+"/www"+app.getMainUrl());
								}else{
									app.setMainUrl("file:///"+filePath+"/www/"+app.getMainUrl());
								}
							}
							setAppComponent(app);
						}else if(app.getType() == MicroApp.AppType_PreApk){
							if(app.getMainUrl().equals("iportal://app?id=1")){
								app.setMainUrl("com.minonix.iportal.app.publisharticle.ArticleSiteSelectActivity");
							}else if(app.getMainUrl().equals("iportal://app?id=2")){
								app.setMainUrl("com.minonix.iportal.app.contact.ContactActivity");
							}else if(app.getMainUrl().equals("iportal://app?id=3")){
								app.setMainUrl("com.minonix.iportal.news.NewsSiteSelectActivity");
							}
							setAppComponent(app);
						}else{
							setAppComponent(app);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			 public void onFailure(int statusCode, Header[] headers,
		                            Throwable throwable, File file) {
				if(needProgressDialog && progressDialog != null){//下载失败的时候销毁进度条
			    	progressDialog.dismiss();
			    }
				// Requires an install listener to be set, since the failure is reported without a
				// null check.
				AppOperationUtil.this.installListener.onInstallFailure();
			}
			
		});
		// Creates the dialog after the request starts, so the request's handle can be handed to
		// the dialog factory.
		if(needProgressDialog){
			if(!target){
				progressDialog = CommonProgressDialog.createDownloadProgressDialog(mCtx, progressDialog,"",handle);
			}else{
				progressDialog = CommonProgressDialog.createCommonProgressDialog(mCtx, progressDialog, "正在下载"+app.getName(),handle);
			}
		}
	}


	/**
	 * Reports an installation to the server with device model, OS release, client type, app
	 * version and id. On result "1" it stores the row and signals success. Any other result shows
	 * the server's reason, and a JSON parse error is only logged; neither path calls the listener.
	 */
	public void installToNet(final IportalApp app) {
		RequestParams params = new RequestParams();
		String url = Urls.Install_App_URL;
		String mobileId = SeuMobileUtil.getUserSerialNoMd5(mCtx); //手机串号
        params.put("mobileId", mobileId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");//客户端类型
        // A null app sends the fixed fallback version and app id 0, and its success path returns
        // before touching the database.
        params.put("version", app == null? "1.2.9" : app.getVersion());//版本
        params.put("appId", app == null? 0L : app.getId());
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler(){
        	@Override
        	public void onFailure(int statusCode, Header[] headers,
        			Throwable throwable, JSONObject errorResponse) {
        		super.onFailure(statusCode, headers, throwable, errorResponse);
        	}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				//请求成功
				if(response != null){
					try{
						String result = response.getString("result");
						if(result.equals("1")){
							if(app == null){
								return;
							}
							insertMicroApp(app);
							installListener.onInstallSuccess();
							
						}else{
							Toast.makeText(mCtx, response.getString("reason"), Toast.LENGTH_SHORT).show();
							SeuLogUtil.error(mCtx.getClass().getName(), response.getString("reason"));
						}
					}catch(JSONException e){
						SeuLogUtil.error(mCtx.getClass().getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

    		@Override
    		public void onFinish(){
    			super.onFinish();
    		}
        });
		
	}
	
	//下载apk
		private void downloadApk(String netPath,File f,final UpdateApp app) {
			if(needProgressDialog){
				if(!target){
					progressDialog = CommonProgressDialog.createDownloadProgressDialog(mCtx, progressDialog,"");
				}else{
					progressDialog = CommonProgressDialog.createCommonProgressDialog(mCtx, progressDialog, "正在下载"+app.getName());
				}
			}
			RequestParams params= new RequestParams();
			SeuHttpClient.getClient().get(netPath,  params, new SudyFileHttpResponseHandler(f){
				
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					if(!target && needProgressDialog){
						progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
						progressDialog.setMax(totalSize/1024);	
						progressDialog.setProgress(bytesWritten/1024);
					}
					super.onProgress(bytesWritten, totalSize);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					if(needProgressDialog && progressDialog != null){//下载完之后销毁进度条
				    	progressDialog.dismiss();
				    }
					 if(file.exists()){
						 try{
							 if(app.getType() == MicroApp.AppType_NativeApk){//原生
								 if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)){
									 openApkFile(file, app);
								 }
							 }
						 }catch(Exception e){
							 e.printStackTrace();
						 }
					 } 
				 }
				
				@Override
				 public void onFailure(int statusCode, Header[] headers,
			                            Throwable throwable, File file) {
					if(needProgressDialog && progressDialog != null){//下载失败的时候销毁进度条
				    	progressDialog.dismiss();
				    }
				}
			});
		}
		
		//下载zip
		private void downloadZip(String netPath, File f,final UpdateApp app) {
			RequestParams params= new RequestParams();
			RequestHandle handle = SeuHttpClient.getClient().get(netPath,  params, new SudyFileHttpResponseHandler(f){
				
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					if(!target && needProgressDialog){
						progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
						progressDialog.setMax(totalSize/1024);
						progressDialog.setProgress(bytesWritten/1024);
					}
					super.onProgress(bytesWritten, totalSize);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					if(needProgressDialog && progressDialog != null){//下载完之后销毁进度条
				    	progressDialog.dismiss();
				    }
					if(!file.exists()){
						Log.e("updateapp install download", "下载app未成功");
					}else{
						String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(app.getOrginAppId());//应用存放的路径
						//先删除所有文件
						File _f = new File(filePath);
						// Must run before UnZipFolder writes the new content; swapping the order
						// would delete the freshly unpacked files.
						SeuUtil.clearFiles(_f);
						try {
							ZipUtil.UnZipFolder(file, filePath);
							appDao = getHelper().getMicroAppDao();
							if(app.getType() == MicroApp.AppType_NativeApk){//原生
								if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Download)){
									File directory = new File(filePath);
									if(directory.exists() && directory.isDirectory()){
										File[] zipFiles=directory.listFiles();
										for(File zipFile : zipFiles){
											if(zipFile.getName().endsWith(".apk") || zipFile.getName().endsWith(".APK")){
												openApk(zipFile,app);
											}
										}
									}
								}else if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Register)){
									PackageInfo packageInfo = null;
									try {
										packageInfo = mCtx.getPackageManager()
												.getPackageInfo(app.getInstallUrl(),
														0);
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}
									if (packageInfo == null) {
										Toast.makeText(mCtx, "应用未找到！",
												Toast.LENGTH_SHORT).show();
										// Returning here skips updateFromApp, so a missing
										// registered package keeps both the old row and the
										// pending UpdateApp.
										return;
									}
						            
								}else if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)){
									String _netPath = app.getExternalUrl();
									String _path = "/sdcard/com.minonix.iportal/download"
											+ _netPath.substring(_netPath.lastIndexOf("/"));
									File _ff = new File(_path);
									File _dir = _ff.getParentFile();
									// 如果文件夹不存在，则建文件夹
									if (!_dir.exists()) {
										_dir.mkdirs();
									}
									// This APK download runs asynchronously, while updateFromApp
									// below runs immediately without waiting for it.
									downloadApk(_netPath, _ff, app);
								}		
							}else if(app.getType() == MicroApp.AppType_LocalHtml){
								if(!app.getMainUrl().startsWith("file:")){
									if(app.getMainUrl().startsWith("/")){
										app.setMainUrl("file:///"+filePath+"/www"+app.getMainUrl());
									}else{
										app.setMainUrl("file:///"+filePath+"/www/"+app.getMainUrl());
									}
								}
								// Local HTML updates send the report and then fall through to
								// updateFromApp with the rewritten main URL, which that method
								// copies onto the stored row.
								updateToNet(app);
							}else{
								updateToNet(app);
							}
							// Runs for every branch except a missing registered package, including
							// the native download modes whose installers may still be open.
							updateFromApp(app);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				@Override
				 public void onFailure(int statusCode, Header[] headers,
			                            Throwable throwable, File file) {
					if(needProgressDialog && progressDialog != null){//下载失败的时候销毁进度条
				    	progressDialog.dismiss();
				    }
					AppOperationUtil.this.installListener.onInstallFailure();
				}
				
			});
			if(needProgressDialog){
				if(!target){
					progressDialog = CommonProgressDialog.createDownloadProgressDialog(mCtx, progressDialog,"",handle);
				}else{
					progressDialog = CommonProgressDialog.createCommonProgressDialog(mCtx, progressDialog, "正在下载"+app.getName(),handle);
				}
			}
		}

		// 复制文件并打开
		private void openApk(File file,UpdateApp app) {
			String filePath = "/sdcard/com.minonix.iportal/download/"+ file.getName();
			File f = new File(filePath);
			File dir = f.getParentFile();
			// 如果文件夹不存在，则建文件夹
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File saveFile = f;
			try {
				copyFile(file, saveFile);
			} catch (IOException e) {
				e.printStackTrace();
			}

			openApkFile(saveFile,app);
		}

		// 打开Apk
		private void openApkFile(File f,UpdateApp app) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.fromFile(f);// 直接获得文件路径
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			mCtx.startActivity(intent);
			updateToNet(app);
		}

		/**
		 * Sends the same request as installToNet, but the response is ignored and nothing is
		 * written locally.
		 */
		private void updateToNet(UpdateApp app) {
			RequestParams params = new RequestParams();
			String url = Urls.Install_App_URL;
			String mobileId = SeuMobileUtil.getUserSerialNoMd5(mCtx); //手机串号
	        params.put("mobileId", mobileId);
	        params.put("mobileType", SeuMobileUtil.getPhoneModel());
	        params.put("os", SeuMobileUtil.getPhoneRelease());
	        params.put("clientType", "android");//客户端类型
	        params.put("version", app == null? "1.2.9" : app.getVersion());//版本
	        params.put("appId", app == null? 0L : app.getId());
	        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler(){
	        	@Override
	        	public void onFailure(int statusCode, Header[] headers,
	        			Throwable throwable, JSONObject errorResponse) {
	        		super.onFailure(statusCode, headers, throwable, errorResponse);
	        	}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					//请求成功
					super.onSuccess(statusCode, headers, response);
				}

	    		@Override
	    		public void onFinish(){
	    			super.onFinish();
	    		}
	        });
		}
		
		
		/**
		 * Moves the old installed row to the new version. It finds the row by the update's
		 * oldAppId and copies the update's metadata onto it. It then renumbers the row to the
		 * update's id, reloads components, and finally deletes the pending UpdateApp. When no old
		 * row exists, nothing changes and the UpdateApp stays.
		 */
		private void updateFromApp(UpdateApp updateApp){
			long appId = updateApp.getOldAppId();
	        try {
					appDao = getHelper().getMicroAppDao();
					updateAppDao = getHelper().getUpdateAppDao();
					MicroApp app = appDao.queryForId(appId);
					if(app != null){
						app.setUpdateTime(System.currentTimeMillis()+"");
						app.setName(updateApp.getName());
						app.setOrginAppId(updateApp.getOrginAppId());
						app.setInstallMode(updateApp.getInstallMode());
						app.setIconUrl(updateApp.getIconUrl());
						app.setMainUrl(updateApp.getMainUrl());
						app.setPushShowUrl(updateApp.getPushShowUrl());
						app.setPublishTime(updateApp.getPublishTime());
						app.setDescription(updateApp.getDescription());
						app.setScreenshots(updateApp.getScreenshots());
						app.setDownloadUrl(updateApp.getDownloadUrl());
						app.setInstallCount(updateApp.getInstallCount());
						app.setClickCount(updateApp.getClickCount());
						app.setAppCategoryId(updateApp.getAppCategoryId());
						app.setAuthor(updateApp.getAuthor());
						app.setAppSize(updateApp.getAppSize());
						app.setDeveloper(updateApp.getDeveloper());
						app.setCompatibility(updateApp.getCompatibility());
						app.setRankAmount(updateApp.getRankAmount());
						app.setRankCount(updateApp.getRankCount());
						app.setVersion(updateApp.getVersion());
						app.setNewFunction(updateApp.getNewFunction());
						app.setDownload(true);
						app.setHideActionbar(updateApp.getHideActionbar());
						app.setAuthType(updateApp.getAuthType());
						app.setUrlExtra(updateApp.getUrlExtra());
						app.setPermissions(updateApp.getPermissions());
						appDao.update(app);
						// The DAO update is keyed by the old id, so it must run before this raw
						// statement changes the primary key to the new id; the in-memory id is
						// changed afterwards to match.
						appDao.executeRaw("update t_m_microapp set id=? where id=?", updateApp.getId()+"",app.getId()+"");
						app.setId(updateApp.getId());
						// Starts the async component chain, which ends in insertMicroApp; there,
						// the new id keeps this row, and other rows with the same origin id are
						// deleted.
						getAppComponent(app);
						updateAppDao.delete(updateApp);
						
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
		
	    /**
	     * Posts one visit record and ignores the response. The network type name "mobile" is sent
	     * as "GPRS", other types go unchanged, and with no active network an empty type is sent.
	     */
	    public static void saveVisitStatistic(MicroApp app,Context ctx) {
			RequestParams params = new RequestParams();
			String url = Urls.Save_Vistit_Statistic_URL;
			long userId = SeuMobileUtil.getLoginUserId(ctx);//用户id
			String mobileId = SeuMobileUtil.getUserSerialNoMd5(ctx);//设备id
			String screenSize = SeuMobileUtil.getScreenSize(ctx);//屏幕大小
			ConnectivityManager connectionManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
			String netType = "";
			if(networkInfo != null){
				netType = networkInfo.getTypeName();
				if(netType.equalsIgnoreCase("mobile")){
					netType = "GPRS";
				}
			}
			params.put("userId", userId);
			params.put("mobileId", mobileId);
			params.put("netType", netType);
			params.put("mobileType", "android");
			params.put("screenSize", screenSize);
			params.put("appId", app.getId());
			params.put("clientVersion", app.getVersion());
	        
	        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler(){
	        	@Override
	        	public void onFailure(int statusCode, Header[] headers,
	        			Throwable throwable, JSONObject errorResponse) {
	        		super.onFailure(statusCode, headers, throwable, errorResponse);
	        	}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					//请求成功
					super.onSuccess(statusCode, headers, response);
				}

	    		@Override
	    		public void onFinish(){
	    			super.onFinish();
	    		}
	        });
	        
	    }
		
		/**
		 * Fetches the app's component definitions. On result "1" it parses the "data" object into
		 * components and continues to installToNetOrNot. Other results show the reason; neither
		 * that path nor a parse error calls the failure listener.
		 */
		private void getAppComponent(final IportalApp app){
			RequestParams params = new RequestParams();
			String url = Urls.Get_App_Component_URL;
			params.put("appId", app.getId());
	        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler(){
	        	@Override
	        	public void onFailure(int statusCode, Header[] headers,
	        			Throwable throwable, JSONObject errorResponse) {
	        		super.onFailure(statusCode, headers, throwable, errorResponse);
	        	}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					//请求成功
					if(response != null){
						try{
							String result = response.getString("result");
							if(result.equals("1")){
								JSONObject data = response.getJSONObject("data");
								JSONObjectUtil.analysisAppCom(mCtx, app,data);
								installToNetOrNot(app);
							}else{
								Toast.makeText(mCtx, response.getString("reason"), Toast.LENGTH_SHORT).show();
								SeuLogUtil.error(mCtx.getClass().getName(), response.getString("reason"));
							}
						}catch(JSONException e){
							SeuLogUtil.error(mCtx.getClass().getName(), "解析json数据失败", e);
						}
					}
					super.onSuccess(statusCode, headers, response);
				}

	    		@Override
	    		public void onFinish(){
	    			super.onFinish();
	    		}
	        });
		}
	    // 复制文件
	    public static void copyFile(File sourceFile,File targetFile) throws IOException {  
	        BufferedInputStream inBuff=null;  
	        BufferedOutputStream outBuff=null;  
	        try {  
	            // 新建文件输入流并对它进行缓冲  
	            inBuff = new BufferedInputStream(new FileInputStream(sourceFile));  
	  
	            // 新建文件输出流并对它进行缓冲  
	            outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));  
	  
	            // 缓冲数组  
	            byte[] b = new byte[1024 * 5];  
	            int len;  
	            // read returns -1 only at end of stream; only the bytes actually read are written,
	            // so a short final block is not padded.
	            while ((len =inBuff.read(b)) != -1) {  
	                outBuff.write(b, 0, len);  
	            }  
	            // 刷新此缓冲的输出流  
	            outBuff.flush();  
	        } finally {  
	            // 关闭流  
	            if (inBuff != null)  
	                inBuff.close();  
	            if (outBuff != null)  
	                outBuff.close();  
	        }  
	    }
	  
	  

		//打开APP的方法
		public void openAppMethod(final MicroApp app,final SherlockFragmentActivity ctx){
			if(app == null||isOpening)return;
			isOpening = true;
			
			//这几种授权类型的应用和类型为5的应用不需要登录
			if(app.getAuthType()==2
					||app.getAuthType()==3
					||app.getAuthType()==5
					||app.getType()==5){
				openAppMethod1(app,ctx);
				return;
			}
			//是否需要登录
			long userId = SeuMobileUtil.getLoginUserId(ctx);
			// A stored user id of 0 means nobody is logged in, so the login screen opens and the
			// guard is cleared.
			if(userId==0){
				SeuMobileUtil.startLoginActivity(ctx);
				isOpening = false;
				return;
			}
			
			//已登录的就检查token
			LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {
				
				@Override
				public void loginBack(boolean isValid) {
					if(isValid){
						openAppMethod1(app,ctx);
						return;
					}
					isOpening = false;
					return;
				}
			});
		}
		
		/**
		 * Asks the server whether the app still exists. A "data" value of "1" continues through
		 * the same auth gating as openAppMethod. Any other value offers to uninstall, which
		 * requires an unload listener.
		 */
		private void checkAppExist(final MicroApp app,final SherlockFragmentActivity ctx){
			RequestParams params = new RequestParams();
			params.put("id", app.getId());
			appOpenHandler = SeuHttpClient.getClient().post(Urls.CheckAppExist_Url, params, new SudyJsonHttpResponseHandler(){
	        	@Override
	        	public void onFailure(int statusCode, Header[] headers,
	        			Throwable throwable, JSONObject errorResponse) {
	        		isOpening = false;
	        		super.onFailure(statusCode, headers, throwable, errorResponse);
	        	}
	        	
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					if (response != null) {
						try{
							String result = response.getString("result");
							if (result.equals("1")) {
								String ret = response.getString("data");
								if (ret.equals("1")) {
									if(app.getAuthType()==2
										||app.getAuthType()==3
										||app.getAuthType()==5){
										openAppMethod1(app,ctx);
									}else{
										//已登录验证token
										LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {
											
											@Override
											public void loginBack(boolean isValid) {
												if(isValid){
													openAppMethod1(app,ctx);
													return;
												}
												isOpening = false;
												return;
											}
										});
									}
								}else{
									final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
									dialog.setTitle("提示");
									dialog.setMessage("该应用已被管理员删除，是否卸载？");
									dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											unloadClickListener.unloadClick();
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
							}else{
								isOpening = false;
								SeuLogUtil.error(LoginActivity.class.getName(), response.getString("reason"));
							}
						}catch(JSONException e){
							isOpening = false;
							SeuLogUtil.error(LoginActivity.class.getName(),"解析json数据失败",e);
						}
					}
					super.onSuccess(statusCode, headers, response);
				}
				/**
	    		 * 请求完成的时候执行
	    		 */
				public void onFinish(){
					super.onFinish();
				}
	        });		
		}
		
		/**
		 * Opens an app that is already downloaded, choosing the open path by type and auth type.
		 * An app that is not downloaded is installed or updated first, and the app is opened again
		 * from the success callback. Login here means a stored "login_user" longer than one
		 * character, so a stored "0" counts as logged out.
		 */
		private void openAppMethod1(final MicroApp app,final SherlockFragmentActivity ctx){
			String userJson = SeuMobileUtil.getStringFromSharedPreferences(ctx, "login_user");
			boolean isLogin = false;//是否已经登录
			if(userJson != null && userJson.length() > 1){
				isLogin = true;
			}else{
				Log.e("当前登陆状态：", "未登陆");
				isLogin = false;
			}
			if(app==null){
				Log.e("打开应用失败：", "应用不存在或未安装");
				isOpening = false;
				return;
			}else if(app.isDownload()){//已下载
				// App type 5 opens locally without the server open request.
				if(app.getType()==5){
					openApp(app,ctx);
				}else if(app.getAuthType() == 2){
			    	openAppOnNet(app,ctx ,false);//打开应用的请求
			    }else if(app.getType() == MicroApp.AppType_PreApk){
			    	if(isLogin){
			    		//打开应用
				    	openApp(app,ctx);
			    	}else{
			    		SeuMobileUtil.startLoginActivity(ctx);
			    		isOpening = false;
			    	}
			    	
			    }else if(app.getAuthType() == 3 || app.getAuthType() == 5){
			    	// Reuses the stored validation code only when it exists and DateUtil still
			    	// treats it as within one day; otherwise the open request also asks for a new
			    	// code.
			    	if(SettingManager.containsValidCode(ctx, app) && DateUtil.isInOneDay(ctx, app)){//有验证码且验证码有效
						openAppOnNet(app,ctx ,false);
					}else{
						//打开应用并取验证码
				    	openAppOnNet(app,ctx ,true);
					}
			    	
			    }else{
			    	if(isLogin){
				    	if(SettingManager.containsValidCode(ctx, app) && DateUtil.isInOneDay(ctx, app)){//有验证码且验证码有效
							openAppOnNet(app,ctx ,false);
						}else{
							//打开应用并取验证码
							openAppOnNet(app,ctx ,true);
						}
			    	}else{
			    		SeuMobileUtil.startLoginActivity(ctx);
			    		isOpening = false;
			    	}
			    }	
			}else{//未下载
				 // Apps that are not downloaded and need login send a logged-out user to the login
				 // screen instead of installing.
				 if(!isLogin && app.getAuthType() != 2 && app.getAuthType() != 3 && app.getAuthType() != 5){
			         SeuMobileUtil.startLoginActivity(ctx);
			         isOpening = false;
			         return;
				 }else{//安装应用
					try {
						// Cleared before installing because the install is asynchronous, and its
						// success listener re-enters openAppMethod, which would otherwise return
						// at the guard.
						isOpening = false;
			        	updateAppDao = DBHelper.getInstance(ctx).getUpdateAppDao();
			        	List<UpdateApp> upApps = updateAppDao.queryForEq("oldAppId", app.getId());
			        	// A pending update replaces the install. It uses the current shared util
			        	// without getInstance, so the context and flags from the last getInstance
			        	// apply. After success the newest row with the same origin id is opened
			        	// unless it is a native APK.
			        	if(upApps != null && upApps.size() != 0){//有升级包
			        		UpdateApp upApp = upApps.get(0);
			        		AppOperationUtil.util.setInstallSuccessListener(new InstallListener() {
			        			
			    				@Override
			    				public void onInstallSuccess() {
			    					try{
			    						// Reads the static appDao that insertMicroApp assigned
			    						// during the install.
			    						List<MicroApp> _apps = appDao.queryForEq("orginAppId", app.getOrginAppId());
			    						if(_apps != null && _apps.size() > 0){
			    							MicroApp _app = _apps.get(0);
			    							if(_app.getType() != MicroApp.AppType_NativeApk){
			    								openAppMethod(_app,ctx);
			    							}
			    						}
			    					}catch(SQLException e){
			    						e.printStackTrace();
			    					}					
			    				}
			    			}).updateApp(upApp);
			        	}else{
			        		// Stores the app locally without the server install report, because
			        		// needInstallToNet is passed as false.
			        		AppOperationUtil util = AppOperationUtil.getInstance(ctx, progressDialog, false, false);
			        		util.setInstallSuccessListener(new InstallListener() {
			        			
			    				@Override
			    				public void onInstallSuccess() {
			    					
			    					try{
			    						// Re-reads the stored row and increments the install count
			    						// taken from the caller's copy, so a count of 41 is saved
			    						// as 42.
			    						MicroApp _app = appDao.queryForId(app.getId());
			    						_app.setDownload(true);
			    						_app.setState(1);
			    						_app.setInstallCount(app.getInstallCount()+1);
			    						_app.setUpdateTime(System.currentTimeMillis()+"");
			    						app.setDownload(true);
			    						appDao.update(_app);
			    						if(_app.getType() != MicroApp.AppType_NativeApk){
			    							openAppMethod(_app,ctx);
			    						}
			    					}catch(Exception e){
			    						e.printStackTrace();
			    					}
			    				}
			    			}).installApp(app);
			        	}
			        
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				 }		 
			}
		}
		
		/**
		 * Asks the server to open the app at most once per day and caches the answer. Within a day
		 * of the last request the cached verdict decides: "0" offers uninstall, "1" or "2" opens,
		 * and no cached value opens directly. Any other cached value does nothing.
		 */
		private void openAppOnNet(final MicroApp app,final SherlockFragmentActivity ctx ,boolean needValidCode){
			long lastRequestTime = SeuMobileUtil.getLongFromSharedPreferences(ctx, "AppLastOpenTime_"+app.getId());
			if(DateUtil.isInOneDay(lastRequestTime, System.currentTimeMillis())){
				String lastOpenResult = SeuMobileUtil.getStringFromSharedPreferences(ctx, "AppLastOpenTimeResult_"+app.getId());
				if(lastOpenResult != null){
					if(lastOpenResult.equals("0")){//已删除
						isOpening = false;
						final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
						dialog.setTitle("提示");
						dialog.setMessage("该应用已被管理员删除，是否卸载？");
						dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								unloadClickListener.unloadClick();
							}
						});
						dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.show();		
					}else if(lastOpenResult.equals("1") || lastOpenResult.equals("2")){
						openApp(app,ctx);
					}	
				}else{
					openApp(app,ctx);
				}
			}else{
				RequestParams params = new RequestParams();
				User user;
				//未登录时取不到验证码(无需登录的应用)
				if(SeuMobileUtil.getCurrentUser() == null){
					needValidCode = false;
				}
		        if(needValidCode){
		        	user = SeuMobileUtil.getCurrentUser();
		        	params.setNeedLogin(true);
		        }else{
		        	// An empty User supplies the user id and uxid fields when no code is
		        	// requested.
		        	user = new User();
		        	params.setNeedLogin(false);
		        }
		        
				params.put("id", app.getId());
				params.put("userId", user.getId());
				params.put("uxid", user.getUxid());
				params.put("group", SystemConfigUtil.getInstance(ctx).getAppOpenType()); 
				// Sends an MD5 digest of the value returned by getUserSerialNoMd5, not the serial
				// itself.
				params.put("device", MdUtil.MD5(SeuMobileUtil.getUserSerialNoMd5(ctx))); 
				params.put("isSign", needValidCode ?"1":"0");
				appOpenHandler = SeuHttpClient.getClient().post(Urls.Open_App_Method_Url, params, new SudyJsonHttpResponseHandler(){
		        	@Override
		        	public void onFailure(int statusCode, Header[] headers,
		        			Throwable throwable, JSONObject errorResponse) {
		        		isOpening = false;
		        		super.onFailure(statusCode, headers, throwable, errorResponse);
		        	}
		        	
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try{
								isOpening = false;
								// Starts the one-day window for any parsed response, before the
								// result field is checked.
								SeuMobileUtil.putLongFromSharedPreferences(ctx, "AppLastOpenTime_"+app.getId(), System.currentTimeMillis());
								String result = response.getString("result");
								if (result.equals("1")) {
									String data = response.getString("data");
									// A "data" value longer than one character is the code object
									// and is stored under the app id plus "_code"; "0" marks the
									// app as deleted; any other short value, such as "1", caches
									// verdict "2" and opens without storing a code.
									if(data.length() > 1){//需要打开
										SeuMobileUtil.putStringFromSharedPreferences(ctx, "AppLastOpenTimeResult_"+app.getId(), "1");
										JSONObject obj = response.getJSONObject("data");
										SeuMobileUtil.putStringFromSharedPreferences(ctx, app.getId()+"_code",obj.toString());
										openApp(app,ctx);
									}else if(data.equals("0")){//已删除
										SeuMobileUtil.putStringFromSharedPreferences(ctx, "AppLastOpenTimeResult_"+app.getId(), "0");
										final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
										dialog.setTitle("提示");
										dialog.setMessage("该应用已被管理员删除，是否卸载？");
										dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												unloadClickListener.unloadClick();
											}
										});
										dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										dialog.show();		
									}else{
										SeuMobileUtil.putStringFromSharedPreferences(ctx, "AppLastOpenTimeResult_"+app.getId(), "2");
										openApp(app,ctx);
									}
								}else{
									isOpening = false;
									SeuLogUtil.error(LoginActivity.class.getName(), response.getString("reason"));
								}
							}catch(JSONException e){
								isOpening = false;
								SeuLogUtil.error(LoginActivity.class.getName(),"解析json数据失败",e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
					/**
		    		 * 请求完成的时候执行
		    		 */
					public void onFinish(){
						super.onFinish();
					}
		        });
			}
		}
	
	    //打开App
	    private void openApp(final MicroApp app,final Context ctx){
	    	isOpening = false;
	    	User user = SeuMobileUtil.getCurrentUser();
	        if(app.getType() == MicroApp.AppType_PreApk && !app.isNull()){//原生预置
    			//保存访问记录
    			AppOperationUtil.saveVisitStatistic(app, ctx);//记录
    			try {
    				// The contacts app is matched by id 2 or by its class name and must load
    				// contacts from the network before its activity starts; a bad class name is
    				// only logged.
    				if(app.getId() == 2 || app.getMainUrl().equals("com.minonix.iportal.app.contact.ContactActivity")){//通讯录需要进行初始化操作
    			    	ContactUtilNew.initContactFromNet(ctx, false);
    					Class<?> c = Class.forName(app.getMainUrl());
    					Intent intent = new Intent(ctx, c);
    					ctx.startActivity(intent);
    				}else{
    					Class<?> c = Class.forName(app.getMainUrl());
    					Intent intent = new Intent(ctx, c);
    					ctx.startActivity(intent);
    				}
    			}catch (ClassNotFoundException e) {
    				e.printStackTrace();
    			}
			}else if(app.getType() == MicroApp.AppType_URL || app.getType() == MicroApp.AppType_LocalHtml){//外链或者html
				Intent intent = new Intent(ctx, HtmlAppActivity.class);
				String url = app.getMainUrl();
				// Picks the separator for the extra parameters: "page" becomes "page?" plus the
				// parameters, and "page?x=1" becomes "page?x=1&" plus the parameters.
				if(url.lastIndexOf("?") == -1){
					url = url+"?";
				}else{
					url = url+"&";
				}
				// Building the parameters also records a visit statistic, so URL and HTML apps are
				// counted here instead of in this method.
				ParameterMap params = AppOperationUtil.constructUrlParams(app,app.getMainUrl(),ctx);
				intent.putExtra("appUrl", url+params.toString());
				intent.putExtra("appName", app.getName());
				intent.putExtra("appDisplayBar", app.getHideActionbar());
				intent.putExtra("APP_ID", String.valueOf(app.getId()));
				intent.putExtra("hideStatusBar", app.getHideStatusBar());
				intent.putExtra("hideBackButton", app.getHideBackButton());
				intent.putExtra("hideCloseButton", app.getHideCloseButton());
				intent.putExtra("orientation", app.getOrientation());
				intent.putExtra("title", app.getTitle());	
				// In debug logging only the extra names are written, never their values.
				if(SeuLogUtil.isLogDebug(ctx)){
					// 只记录参数名，不记录签名和凭证等参数值
					String extra = intent.getExtras().keySet().toString();
					SeuLogUtil.error("OpenApp_Appid:"+app.getId(),"Extra:"+extra);
				}
				ctx.startActivity(intent);
			}else if(app.getType() == MicroApp.AppType_NativeApk){//原生apk
    				AppOperationUtil.saveVisitStatistic(app, ctx);//记录
    				IntentPath intentPath = AppOperationUtil.getIntentPath(app.getMainUrl());
    				// The package comes from installUrl and the class from the part of mainUrl
    				// before "?", as split by getIntentPath.
    				ComponentName componentName = new ComponentName(app.getInstallUrl(),intentPath.getName());
					PackageInfo packageInfo = null;
					try {
						packageInfo = ctx.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						//当前包名不存在
					}
					if (packageInfo == null) {//判断package是否存在
						final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
						dialog.setTitle("提示");
						dialog.setMessage(ctx.getResources().getString(R.string.tip_app_install_failed));
						dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reinstalling through this overload resets target to false and
								// needInstallToNet to true; its success listener does nothing
								// further.
								AppOperationUtil.getInstance(ctx,progressDialog).setInstallSuccessListener(new InstallListener() {
									
									@Override
									public void onInstallSuccess() {
										
									}
								}).installApp(app);
							}
						});
						dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();					
							}
						});
						dialog.show();	
					}else{
						try{
							Intent intent = new Intent();
		    				intent.setComponent(componentName);  
		    				// Query parameters parsed from mainUrl become string extras of the
		    				// launch Intent.
		    				if(intentPath.getParams() != null){
		    					Iterator<String> iter = intentPath.getParams().keySet().iterator();
								while (iter.hasNext()) {
									String key = iter.next();
									intent.putExtra(key, intentPath.getParams().get(key));
								}
		    				}
		    				// The stored validation code, when present, adds its timestamp, nonce
		    				// and both signatures as extras.
		    				JSONObject obj = SettingManager.getValidCode(ctx,app);
							if(obj != null){
								intent.putExtra("iportal.timestamp", obj.getString("iportal.timestamp"));//时间戳
								intent.putExtra("iportal.nonce", obj.getString("iportal.nonce"));//随机字符串
								intent.putExtra("iportal.signature", obj.getString("iportal.signature"));
								intent.putExtra("iportal.signature2", obj.getString("iportal.signature2"));
							}
							intent.putExtra("iportal.group", SystemConfigUtil.getInstance(ctx).getAppOpenType());
							intent.putExtra("iportal.device", user == null ? "":user.getDevice());//设备
							
							// Auth types 0 and 1 pass the user identity; auth type 3 adds the
							// app's proxy account as well; other auth types pass neither.
							if(app.getAuthType() == 0 || app.getAuthType() == 1){
							      intent.putExtra("iportal.uid", user.getId());
							      intent.putExtra("iportal.uxid", user.getUxid());
							      intent.putExtra("iportal.uname", user.getUserName());//用户名
							}else if(app.getAuthType() == 3){
								intent.putExtra("iportal.uid", user.getId());
								intent.putExtra("iportal.uxid", user.getUxid());
								intent.putExtra("iportal.uname", user.getUserName());
								  
								intent.putExtra("iportal.proxyUid", app.getProxyUserName());
								intent.putExtra("iportal.proxyCredit", app.getProxyPassword());
							}
							if(SeuLogUtil.isLogDebug(ctx)){
								// 只记录参数名，不记录签名和凭证等参数值
								String extra = intent.getExtras().keySet().toString();
								SeuLogUtil.error("OpenApp_Appid:"+app.getId(),"Extra:"+extra+"ClassName:"+intentPath.getName()+"PackageName:"+app.getInstallUrl());
							}
							ctx.startActivity(intent); 
						}catch(Exception e){
							isOpening = false;
			    	    	e.printStackTrace();
			    	    	// Besides the toast, failure is recorded in sign and forwarded to the
			    	    	// optional load-failure listener.
			    	    	sign = 2;
			    	    	Toast.makeText(ctx, "打开应用出错！", Toast.LENGTH_SHORT).show();
			    	    	if(loadFaliureListener != null){
			    	    		loadFaliureListener.loadFaliure();
			    	    	}
						}
					}
			}else if(app.isLast()){//最后一个为添加应用按钮
				Intent intent = new Intent(ctx, AppAddActivity.class);
				ctx.startActivity(intent);
			}								
	    }
	    
	    /**
	     * Builds the query string appended to web app URLs, joined with "&" by ParameterMap. It
	     * also records a visit statistic. Errors are caught and shown with the static mCtx, not
	     * the ctx argument, and whatever was added before the error is still returned.
	     */
	    public static ParameterMap constructUrlParams(MicroApp app,String mainUrl,Context ctx) {
			ParameterMap params = new ParameterMap("&");
			User user = SeuMobileUtil.getCurrentUser();
			//保存访问记录
			AppOperationUtil.saveVisitStatistic(app, ctx);//记录
			try{
				JSONObject obj = SettingManager.getValidCode(ctx,app);
				if(obj != null){
					params.putParameter("iportal.timestamp", obj.getString("iportal.timestamp"));//时间戳
					params.putParameter("iportal.nonce", obj.getString("iportal.nonce"));//随机字符串
					params.putParameter("iportal.signature", obj.getString("iportal.signature"));
					params.putParameter("iportal.signature2", obj.getString("iportal.signature2"));
				}
				params.putParameter("iportal.group", SystemConfigUtil.getInstance(ctx).getAppOpenType());
				params.putParameter("iportal.device", user == null ? "":user.getDevice());//设备
				if(app.getAuthType() == 0 || app.getAuthType() == 1){
					params.putParameter("iportal.uid", user.getId()+"");
					params.putParameter("iportal.uname", user.getUserName());//用户名
					params.putParameter("iportal.uxid", user.getUxid());
				}else if(app.getAuthType() == 3){
					params.putParameter("iportal.uid", user.getId()+"");
					params.putParameter("iportal.uname", user.getUserName());
					params.putParameter("iportal.uxid", user.getUxid());
					params.putParameter("iportal.proxyUid", app.getProxyUserName());
					params.putParameter("iportal.proxyCredit", app.getProxyPassword());
				}
				
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(mCtx, "构建url参数出错！", Toast.LENGTH_SHORT).show();
			}
			
			return params;
		}
	    
	    //获得action和参数
	    public static IntentPath getIntentPath(String content){
	    	IntentPath intentPath = new IntentPath();
	    	if(content.lastIndexOf("?") != -1){//intent有参数
				String[] array = content.split("[?]");
				// String.split drops trailing empty pieces, so "a.Main?" splits into one piece and
				// the whole string, "?" included, becomes the name.
				if(array.length > 1){
					intentPath.setName(array[0]);
					if(array[1].lastIndexOf("&") != -1){//有两个或多个参数
						String[] params = array[1].split("&");
						Map<String,String> map = new HashMap<String,String>();
						for(String s : params){
							String[] param = s.split("=");
							if(param.length > 1){
								map.put(param[0], param[1]);
							}
						}
						// An empty map after dropping every pair is stored as null, so callers
						// only need the null check.
						intentPath.setParams(map.isEmpty() ? null : map);
					}else{//单个参数
						String[] param = array[1].split("=");
						if(param.length > 1){
							Map<String,String> map = new HashMap<String,String>();
							map.put(param[0], param[1]);
							intentPath.setParams(map);
						}else{
							intentPath.setParams(null);
						}	
					}
				}else{
					intentPath.setName(content);
					intentPath.setParams(null);
				}
			}else{
				intentPath.setName(content);
				intentPath.setParams(null);
			}
	    	return intentPath;
	    }
	    
	    /**
	     * Stores the listener on this object but returns the shared util; when created through
	     * getInstance, they are the same object.
	     */
	    public AppOperationUtil setInstallSuccessListener(InstallListener installListener) {
			this.installListener = installListener;
			return util;
		}
	    
	    public AppOperationUtil setUnloadClickListener(UnloadClickListener unloadClickListener) {
			this.unloadClickListener = unloadClickListener;
			return util;
		}
	    
	    public AppOperationUtil setLoadFaliureListener(LoadFaliureListener loadFaliureListener) {
			this.loadFaliureListener = loadFaliureListener;
			return util;
		}
	    
	    /**
	     * CacheApp转化为MicroApp实体
	     */
	    
	    public static MicroApp copyCacheApp2MicroApp(CacheApp cacheApp){
			MicroApp microApp = new MicroApp();
			microApp.setAppCategoryId(cacheApp.getAppCategoryId());
			microApp.setAppSize(cacheApp.getAppSize());
			microApp.setAuthor(cacheApp.getAuthor());
			microApp.setAuthType(cacheApp.getAuthType());
			microApp.setClickCount(cacheApp.getClickCount());
			microApp.setCompatibility(cacheApp.getCompatibility());
			microApp.setDescription(cacheApp.getDescription());
			microApp.setDeveloper(cacheApp.getDeveloper());
			microApp.setDownload(cacheApp.isDownload());
			microApp.setDownloadUrl(cacheApp.getDownloadUrl());
			microApp.setExternalUrl(cacheApp.getExternalUrl());
			microApp.setFiveRank(cacheApp.getFiveRank());
			microApp.setFourRank(cacheApp.getFourRank());
			microApp.setHideActionbar(cacheApp.getHideActionbar());
			microApp.setIconUrl(cacheApp.getIconUrl());
			microApp.setId(cacheApp.getId());
			microApp.setInstallCount(cacheApp.getInstallCount());
			microApp.setInstallMode(cacheApp.getInstallMode());
			microApp.setInstallUrl(cacheApp.getInstallUrl());
			microApp.setIsIndexApp(cacheApp.getIsIndexApp());
			microApp.setJson(cacheApp.getJson());
			microApp.setJsPermission(cacheApp.getJsPermission());
			microApp.setKeywords(cacheApp.getKeywords());
			microApp.setLast(cacheApp.isLast());
			microApp.setMainUrl(cacheApp.getMainUrl());
			microApp.setName(cacheApp.getName());
			microApp.setNeedUpdate(cacheApp.isNeedUpdate());
			microApp.setNewFunction(cacheApp.getNewFunction());
			microApp.setNull(cacheApp.isNull());
			microApp.setOneRank(cacheApp.getOneRank());
			microApp.setOrginAppId(cacheApp.getOrginAppId());
			microApp.setPreLoginUrl(cacheApp.getPreLoginUrl());
			microApp.setProxyEncoding(cacheApp.getProxyEncoding());
			microApp.setProxyMothod(cacheApp.getProxyMothod());
			microApp.setProxyPassword(cacheApp.getProxyPassword());
			microApp.setProxyUrl(cacheApp.getProxyUrl());
			microApp.setProxyUserName(cacheApp.getProxyUserName());
			microApp.setPublishTime(cacheApp.getPublishTime());
			microApp.setPushShowUrl(cacheApp.getPushShowUrl());
			microApp.setRankAmount(cacheApp.getRankAmount());
			microApp.setRankCount(cacheApp.getRankCount());
			microApp.setRecommend(cacheApp.isRecommend());
			microApp.setScreenshots(cacheApp.getScreenshots());
			microApp.setShowBottomSpec(cacheApp.isShowBottomSpec());
			microApp.setShowLeftSpec(cacheApp.isShowLeftSpec());
			microApp.setShowNewFunction(cacheApp.isShowNewFunction());
			microApp.setShowRightSpec(cacheApp.isShowRightSpec());
			microApp.setShowTopSpec(cacheApp.isShowTopSpec());
			microApp.setState(cacheApp.getState());
			microApp.setThreeRank(cacheApp.getThreeRank());
			microApp.setTwoRank(cacheApp.getTwoRank());
			microApp.setType(cacheApp.getType());
			microApp.setUpdateTime(cacheApp.getUpdateTime());
			microApp.setUrlScope(cacheApp.getUrlScope());
			microApp.setVersion(cacheApp.getVersion());
			microApp.setUrlExtra(cacheApp.getUrlExtra());
			microApp.setPackageName(cacheApp.getPackageName());
			microApp.setPermissions(cacheApp.getPermissions());
			microApp.setTest(cacheApp.isTest());
	    	return microApp;
	    }
	    
	    //检查应用是否安装
	    public static boolean checkState(long cacheAppId) {
			boolean flag = false;
			try {
				QueryBuilder<MicroApp, Long> builder = AppOperationUtil.getHelper().getMicroAppDao().queryBuilder();
				List<MicroApp> apps = builder.where().eq("state", 1).and().eq("id", cacheAppId).query();
				if(apps != null && apps.size() > 0){
					flag = true;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return flag;
		}
	    
	    //是否有老版本
	    public static boolean hasInstallOldVersion(IportalApp iportalApp){
	    	boolean flag = false;
			try {
				QueryBuilder<MicroApp, Long> builder = AppOperationUtil.getHelper().getMicroAppDao().queryBuilder();
				List<MicroApp> apps = builder.where().eq("state", 1).and().eq("orginAppId", iportalApp.getOrginAppId()).query();
				if(apps != null && apps.size() > 0){
					flag = true;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return flag;
	    }
	    
	    /**
	     * Removes an app. For a native APK it opens the system uninstall dialog, or only shows a
	     * success toast when the package is already absent. It then deletes the app's row, its
	     * components and message components, resets the store tables, and empties the app
	     * directory. The local data is removed without waiting for the user's answer in the
	     * dialog.
	     */
	    public static void uninstallApp(final MicroApp app,
				Context context) {
			//原生应用卸载手机上的应用
			if (app.getType()==MicroApp.AppType_NativeApk) {
				
				PackageInfo packageInfo = null;
				try {
					packageInfo = context.getPackageManager()
							.getPackageInfo(app.getInstallUrl(),
									0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (packageInfo == null) {
					Toast.makeText(context, "卸载成功", Toast.LENGTH_SHORT)
							.show();
				} else {
					Uri packageURI = Uri.parse("package:"
							+ app.getInstallUrl());
					Intent uninstallIntent = new Intent(
							Intent.ACTION_DELETE, packageURI);
					// 此处只用startActivity即能调起对话框，回调用startActivityForResult
					context.startActivity(uninstallIntent);
				}
			}
			// 删除数据库中的记录
			try {
				// Uses its own DBHelper from the given context rather than the static helper, so
				// it works without a prior getInstance call.
				Dao<MicroApp, Long> appDao = DBHelper
						.getInstance(context).getMicroAppDao();
				Dao<Component, Long> componentDao = DBHelper
						.getInstance(context).getComponentDao();
				Dao<MessageComponent, Long> msgComponentDao = DBHelper
						.getInstance(context).getMsgComponentDao();
				
				// Only the app row is deleted by id; the component tables below are cleared by
				// origin app id, which covers every version.
				appDao.delete(app);
				// 删除该应用的componentDao
				componentDao
						.executeRaw(
								"delete from t_m_component where appId=?",
								app.getOrginAppId() + "");
				// 删除该应用的msgCompoentDao
				msgComponentDao
						.executeRaw(
								"delete from t_m_msgcomponent where appId=?",
								app.getOrginAppId() + "");
				// 商店中的此应用不再显示为已安装
				appDao.executeRaw("update t_m_cacheapp set state=0, isDownload=0 where orginAppId=?", app.getOrginAppId() + "");
				// Clears state and the download flag for this origin app in the recommended and
				// ranked lists as well as the store cache.
				appDao.executeRaw("update t_m_recoapp set state=0, isDownload=0 where orginAppId=?", app.getOrginAppId() + "");
				appDao.executeRaw("update t_m_rankapp set state=0, isDownload=0 where orginAppId=?", app.getOrginAppId() + "");
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// The files are cleared after the database work, and even when the database work
			// failed, since the SQL errors above are only logged.
			String filePath = SettingManager.getSettingsManager(
					context).getAppDirectory(app.getOrginAppId());
			File _f = new File(filePath);
			SeuUtil.clearFiles(_f);
		}
    
    /**
     * Invoked by the confirm button of the "deleted by administrator" dialogs, so a listener must
     * be set before an open can reach that dialog.
     */
    public static interface UnloadClickListener{//卸载应用监听器
		public void unloadClick();
	}
    
    /**
     * Called after launching a native APK throws, once the error toast is shown; it is optional
     * and checked for null.
     */
    public static interface LoadFaliureListener{//html与原生应用打开失败监听器
  		public void loadFaliure();
  	}
}
