/*
 * Logs the current user out. exitClear saves the user id, shows a progress dialog and starts
 * ExitTask; offlineRelogExitClear starts the same task with no dialog. The task's background step
 * stops contact loading, disconnects XMPP, refreshes cookies, deletes cached avatars, resets
 * per-user preferences and settings, sets MainActivity.isLogin to false and empties the contact,
 * RSS and friend tables. Back on the main thread it posts two serial-number requests in turn. Each
 * path that ends the chain dismisses the shared progressDialog and calls the listener, so
 * setExitDoneListener must be called before exiting for onDone to be delivered.
 */
package com.minonix.iportal.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonProgressDialog;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;

public class ExitUtil {

	private ProgressDialog progressDialog;
	private String exitStr = "";

	public ExitUtil(Context context) {
		this.context = context;
		// Default dialog text, used when no custom text is passed.
		exitStr = "正在退出。。。";
	}
	
	public ExitUtil(Context context,String str) {
		this.context = context;
		exitStr = str;
	}
	
	private Context context;
	private DBHelper dbHelper;
	private Dao<User,Long> userDao;
	
	/**
	 * Creates the helper on first use and keeps it; only the user query below goes through it,
	 * while the table clearing calls DBHelper.getInstance directly.
	 */
	DBHelper getDBHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(context);
		}
		return dbHelper;
	}

	
	public void setExitDoneListener(ExitDoneListener listener) {
		this.listener = listener;
	}
	
	private ExitDoneListener listener;
	
	public interface ExitDoneListener {
		void onDone();
	}
	
	public void exitClear(long loginId) {
		// Stored before anything is cleared, so the id of the user who left survives the reset
		// below.
		SeuMobileUtil.putLongFromSharedPreferences(context, "Last_Login_User_Id", loginId);
		//显示对话框

		progressDialog = CommonProgressDialog.createCommonProgressDialog(context, progressDialog, exitStr);
			
			
		// The id goes in as a String because doInBackground casts params[0] to String; for
		// example, 42 becomes "42". Passing a Long would throw ClassCastException.
		new ExitTask().execute(loginId+"");
	}
	
	/**
	 * Runs the same cleanup without saving the last user id or creating a dialog, so the dismiss
	 * branches find progressDialog null unless an earlier exitClear set it.
	 */
	public void offlineRelogExitClear(long loginId) {
		new ExitTask().execute(loginId+"");
	}

	class ExitTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			
			// The user id is only used to build the avatar cache URLs below.
			String loginId = (String)params[0];
			
			//清空通讯录操作
			ContactUtilNew.cancelLoad();

			//断开XMPP
			XMPPManager.getInstance().disconnect();

			//更新Cookies
			LoginService.getInstance().tryLoginWithSerial(true);
			
			//清空本地头像
			String url = Urls.ShowNormalHeader_Url+"?userId="+loginId;
			// The disk cache maps each URL to a file, and only an existing file is deleted.
			File file = ImageLoader.getInstance().getDiskCache().get(url);
			if (file.exists()) {
				file.delete();
			}
			
			// Icons are cached per sex value, so all three variants are removed; for user 42 one
			// key is ShowHeaderIcon_Url?userId=42&sex=1.
			url = Urls.ShowHeaderIcon_Url+"?userId="+loginId+"&sex=0";
			file = ImageLoader.getInstance().getDiskCache().get(url);
			if (file.exists()) {
				file.delete();
			}
			
			url = Urls.ShowHeaderIcon_Url+"?userId="+loginId+"&sex=1";
			file = ImageLoader.getInstance().getDiskCache().get(url);
			if (file.exists()) {
				file.delete();
			}
			
			url = Urls.ShowHeaderIcon_Url+"?userId="+loginId+"&sex=2";
			file = ImageLoader.getInstance().getDiskCache().get(url);
			if (file.exists()) {
				file.delete();
			}
			
			//恢复requestTime
			SeuMobileUtil.putLongFromSharedPreferences(context, SeuMobileUtil.Article_Site_Select_Time+"_"+SeuMobileUtil.getLoginUserId(context), 0L);
			
			//清空当前登录用户
			SeuMobileUtil.putStringFromSharedPreferences(context,"login_user","");
			//恢复设置
			SettingManager.getSettingsManager(context).saveLongSetting(SettingManager.Contact_UpdateTime, 0);//重置通讯录更新时间
			SettingManager.getSettingsManager(context).saveIntSetting(SettingManager.Contact_HadReadPage, 0);//重置通讯录已读页码
			SettingManager.getSettingsManager(context).saveIntSetting(SettingManager.Contact_OpCount, 0);//重置未读通讯录操作记录条数
			SettingManager.getSettingsManager(context).saveStringSetting(SettingManager.Contact_NewVersion, "");//重置通讯录版本号
			SettingManager.getSettingsManager(context).saveStringSetting(SettingManager.Contact_Permissions, "");
			
			SeuMobileUtil.putLongFromSharedPreferences(context, SeuMobileUtil.Rss_Main_Column_Time+String.valueOf(false), 0L);
			
			// Same per-user key FriendUtil reads. Emptying it makes the next friend load send no
			// version, so the server returns the whole list.
			SeuMobileUtil.putStringFromSharedPreferences(context, loginId+"friend_list_version", "");//重置消息好友版本号
			SettingManager.getSettingsManager(context).saveStringSetting(SettingManager.Contact_Version, "");//重置消息部门版本号
			SettingManager.getSettingsManager(context).saveLongSetting(SettingManager.Contact_UpdateTime, 0);//重置消息更新时间
			
			//设置已退出
			SeuMobileUtil.putLongFromSharedPreferences(context, SeuMobileUtil.Navigation_Rss_Column_Time+String.valueOf(MainActivity.isLogin), 0L);
			// Flipped only after the line above has built its key from the old value, so the reset
			// targets the logged-in key.
			MainActivity.isLogin = false;
			
			
			//清空数据库,除用户登录信息表
			try {
				userDao = getDBHelper().getUserDao();
				// Icons are deleted before the User table is cleared below, because their URLs
				// come from these rows.
				List<User> userList = userDao.queryForAll();
				if (userList != null && userList.size()>0) {
					for (User item : userList) {
						//删除用户头像
						File imgFile = ImageLoader.getInstance().getDiskCache().get(item.getIconUrl());
						if (imgFile.exists()) {
							imgFile.delete();
						}
					}
				}

			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			
			// All the clears share one try, so a failure on one table skips every table after it.
			try {
				TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(),Department.class);
				TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(),DepartmentUser.class);
				TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(),User.class);
				
				
				TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), NavigationRss.class);
				TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), RssOption.class);
				
				//删除数据表
				TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), Friend.class);
				TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), Group.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// onPostExecute runs on the main thread once this returns.
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);

			//解绑批次号，解绑完成后dismiss对话框///////////////////////////////////////////
			RequestParams params = new RequestParams();
			// Both requests send the same serial number, taken from
			// SeuMobileUtil.getUserSerialNoMd5.
			params.put("serialNo", SeuMobileUtil.getUserSerialNoMd5(context));
			// The second request is sent only after this one succeeds. If this one fails, its
			// onFailure ends the chain on its own.
			SeuHttpClient.getClient().post(Urls.SERIAL_UNBINDDEVICE, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					RequestParams params = new RequestParams();
					params.put("serialNo", SeuMobileUtil.getUserSerialNoMd5(context));
					SeuHttpClient.getClient().post(Urls.SERIAL_VITIATEDEVICE, params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							//隐藏对话框
							try {
								// Dismissing can throw if the dialog's window is gone; the
								// exception is printed and the exit still completes.
								if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Cleared so a later exit does not reuse a dismissed dialog.
								if (progressDialog != null) progressDialog = null;
							}
							
							// The listener is called whether or not the second request succeeded.
							if (listener!=null) listener.onDone();
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							//隐藏对话框
							try {
								if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (progressDialog != null) progressDialog = null;
							}
							//解绑完成，解绑消息阻塞
							if (listener!=null) listener.onDone();
						}
						
						@Override
						public void onFinish() {
							// Cookies are cleared once the second request ends, whether it
							// succeeded or failed; a failed unbind clears them itself.
							LoginService.getInstance().clearCookie();
							super.onFinish();
						}
					});
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					//隐藏对话框
					try {
						// Same dismissal as in the second request, for when the first request
						// fails.
						if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (progressDialog != null) progressDialog = null;
					}
					// the logged-out user's session goes with the failed unbind too
					LoginService.getInstance().clearCookie();
					//解绑完成，解绑消息阻塞
					if (listener!=null) listener.onDone();
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

			});
		}
	}
}
