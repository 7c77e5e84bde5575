/*
 * Static helpers for an Android app that keep settings and the logged-in user's JSON in the
 * private "sudy" shared preferences, turn that JSON into a cached User, pick one of two login
 * screens from the stored login type, and read device, screen and system-property details. The
 * static context is set by setContext and must be set before any helper that reads it, such as
 * getMeta, getCurrentUser, preIntent, getCookieManager and getScreenDpi. The cached user is
 * cleared whenever "login_user" is written through putStringFromSharedPreferences. Database
 * helpers go through DBHelper DAOs to count or insert current-user rows and to seed a welcome
 * conversation and chat.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.user.CurrentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.my.MyMainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SeuMobileUtil {

	/**
	 * Shared by every helper that takes no Context argument; it stays null until setContext runs.
	 */
	private static Context context;
	/**
	 * Built lazily by getCookieManager and reset to null by setContext, so a new context gets a
	 * new manager on the next call.
	 */
	private static CookieManager cookieManager;
	/**
	 * Cache filled by parseUser; while it is non-null, parseUser returns it and ignores its json
	 * argument.
	 */
	private static User user;
	public static String Site_Select_Time = "siteSelectTime";
	public static String Article_Site_Select_Time = "articleSiteSelectTime";
	public static String Dept_Select_Time = "deptSelectTime";
	public static String Rss_Column_Time = "rssColumnTime";
	public static String Rss_Main_Column_Time = "rssMainColumnTime";
	public static String Navigation_Rss_Column_Time = "navigationRssTime";
	public static String Column_Time = "columnTime";
	public static String HomePage_Time = "homePageTime";

	public static String USER_PASSWORD = "USER_PASSWORD";

	/**
	 * Preference key whose value parseUser uses as the user's device when the login JSON carries
	 * an empty device.
	 */
	public static String USER_DEVICE_KEY = "_user_device_key";

	/**
	 * Dropping the cookie manager here makes the next getCookieManager call run
	 * CookieSyncManager.createInstance with the new context.
	 */
	public static void setContext(Context cont) {
		context = cont;
		cookieManager = null;
	}

	public static Context getContext() {
		return context;
	}

	public static void log(Object o) {
	}

	public static String getStringFromSharedPreferences(Context ct, String key) {
		SharedPreferences sp = ct.getSharedPreferences("sudy", Context.MODE_PRIVATE);
		// A missing key yields the default "", so callers get an empty string rather than null.
		return sp.getString(key, "").toString();
	}

	public static void putStringFromSharedPreferences(Context ct, String key, String value) {
		SharedPreferences sp = ct.getSharedPreferences("sudy", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(key, value);
		ed.commit();

		// Writing the login JSON invalidates the cached user, so the next parseUser or
		// getCurrentUser call parses the new value; writing "" this way also logs the user out
		// locally.
		if ("login_user".equals(key)) {
			user = null;
		}

	}

	public static Long getLongFromSharedPreferences(Context ct, String key) {
		SharedPreferences sp = ct.getSharedPreferences("sudy", Context.MODE_PRIVATE);
		// A missing key yields 0, which callers cannot tell apart from a stored zero.
		return sp.getLong(key, 0);
	}

	public static void putLongFromSharedPreferences(Context ct, String key, Long value) {
		SharedPreferences sp = ct.getSharedPreferences("sudy", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong(key, value);
		ed.commit();
	}
	
	
	public static void putBooleanFromSharedPreferences(Context ct, String key, boolean value) {
		SharedPreferences sp = ct.getSharedPreferences("sudy", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(key, value);
		ed.commit();
	}
	
	
	public static Boolean getBooleanFromSharedPreferences(Context ct, String key) {
		SharedPreferences sp = ct.getSharedPreferences("sudy", Context.MODE_PRIVATE);
		// A missing key yields false.
		return sp.getBoolean(key, false);
	}

	public static String getMeta(String key) {

		ApplicationInfo appInfo;
		String metaValue = null;
		try {
			// Returns null when the package lookup fails; otherwise it returns the manifest
			// meta-data string for the key, or null if that key is absent.
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			metaValue = appInfo.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return metaValue;
	}

	public static int getLoginType(Context ct) {
		String loginType = getStringFromSharedPreferences(ct, "loginType");
		int result;
		// Only the stored value "OAuth" gives 1; an empty or any other value gives 0, which
		// preIntent and backToLoginActivity map to LoginActivity.
		if ("OAuth".equals(loginType) || "OAuth".equals(loginType)) {
			result = 1;
		} else {
			result = 0;
		}
		return result;
	}

	public static String handleTitle(int length, String title) {
		// Cuts to the first length characters and appends "...", so length 5 with "abcdefgh" gives
		// "abcde..."; null or a short enough title is returned unchanged.
		if (title != null && title.length() > length) {
			title = title.substring(0, length) + "...";
		}
		return title;
	}

	public static String getPhoneModel() {
		return android.os.Build.MODEL;
	}

	public static String getPhoneRelease() {
		return "android" + android.os.Build.VERSION.RELEASE;
	}

	/**
	 * 读取系统属性值
	 * 
	 * @param name
	 *            要读取的属性名字
	 * @return 系统属性值
	 */
	public static String getSystemProperties(String name) {
		StringBuilder sb = new StringBuilder();
		BufferedReader bufferedReader = null;
		String result = null;
		try {
			// Runs the getprop shell command and reads its standard output, joining every line
			// with a trailing "\r\n".
			final String cmd = "getprop " + name;
			Process p = Runtime.getRuntime().exec(cmd);
			bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line).append("\r\n");
			}
			// Set only once the whole output has been read, so an IOException leaves the result
			// null, while no output gives "".
			result = sb.toString();
		} catch (IOException e) {
			Log.e("getSystemProperty", "Unable to read sysprop " + name, e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					Log.e("getSystemProperty", "Exception while closing InputStream", e);
				}
			}
		}
		return result;
	}

	/**
	 * 读取系统属性值
	 * 
	 * @param name
	 *            要读取的属性名字
	 * @return 系统属性值
	 */
	public static String getSystemProperty(String name) {
		BufferedReader bufferedReader = null;
		String result = null;
		try {
			final String cmd = "getprop " + name;
			Process p = Runtime.getRuntime().exec(cmd);
			bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
			String line = "";
			// Only the first output line is kept, so the result is null when getprop prints
			// nothing or when reading fails.
			line = bufferedReader.readLine();
			String property = line;
			result = property;
		} catch (IOException e) {
			Log.e("getSystemProperty", "Unable to read sysprop " + name, e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					Log.e("getSystemProperty", "Exception while closing InputStream", e);
				}
			}
		}
		return result;
	}

	public static String getSDPath() {
		File sdDir = null;
		// Returns null unless external storage is mounted.
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		return sdDir == null ? null : sdDir.toString();
	}

	public static String getUserSerialNoMd5(Context ctx) {
		String mobileID = getStringFromSharedPreferences(ctx, "USER_SERIAL_NUMBER_MD5");
		// Turns a missing stored value into "", so callers never get null here.
		if (mobileID == null || "".equals(mobileID)) {
			mobileID = "";
		}
		return mobileID;
	}
	public static String getUserSerialNo(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String mobileID = "";
		if (tm != null) {
			// The device id is prefixed with "0"; without a telephony service the result is "".
			mobileID = "0" + tm.getDeviceId();
		}
		return mobileID;
	}
	public static void setUserSerialNoMd5(Context ctx, String mobileID) {
		putStringFromSharedPreferences(ctx, "USER_SERIAL_NUMBER_MD5", mobileID);
	}

	public static CookieManager getCookieManager() {
		if (cookieManager == null) {
			// CookieSyncManager.createInstance is called before CookieManager.getInstance, which
			// uses the static context set earlier.
			CookieSyncManager.createInstance(context);
			cookieManager = CookieManager.getInstance();
		}
		return cookieManager;
	}

	public static boolean hasLogin(Context ct) {
		boolean isLogin = false;
		try {
			Dao<CurrentUser, Long> currentUserDao = DBHelper.getInstance(ct).getCurrentUserDao();
			// Logged in means at least one CurrentUser row exists; a database error is printed and
			// reported as not logged in.
			long count = currentUserDao.countOf();
			if (count > 0)
				isLogin = true;
			else
				isLogin = false;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return isLogin;
	}

	public static User getCurrentUser() {
		//<li>userId：用户ID</li>
		//<li>username：用户昵称</li>
		//<li>loginName：登录名</li>
		// <li>uxid：用户webservice用uxid</li>
		// <li>hasPhoto:是否有头像</li>
		// <li>sex：性别</li>
		String json = getStringFromSharedPreferences(context, "login_user");
		// Reads the login JSON with the static context and goes through parseUser, so a cached
		// user wins over the stored JSON.
		return SeuMobileUtil.parseUser(json);
	}

	/**
	 * Builds the User from the login JSON only when no user is cached and the JSON is non-empty; a
	 * JSONException from any required key clears the cache and returns null.
	 */
	public static User parseUser(String json) {
		User user = null;
		if (SeuMobileUtil.user == null) {

			if (json != null && json.length() != 0) {
				try {
					JSONObject obj = new JSONObject(json);
					SeuMobileUtil.user = new User();
					SeuMobileUtil.user.setId(obj.getLong("userId"));
					SeuMobileUtil.user.setUserName(obj.getString("username"));
					SeuMobileUtil.user.setLoginName(obj.getString("loginName"));
					SeuMobileUtil.user.setUxid(obj.getString("uxid"));
					// An empty uxid falls back to the numeric user id as a string, so a user with
					// userId 42 and uxid "" gets uxid "42".
					if (SeuMobileUtil.user.getUxid() == null || SeuMobileUtil.user.getUxid().equals("")) {
						SeuMobileUtil.user.setUxid(String.valueOf(SeuMobileUtil.user.getId()));
					}
					// Only the exact string "1" counts as having a photo.
					SeuMobileUtil.user.setHasPhoto(obj.getString("hasPhoto").equals("1"));
					SeuMobileUtil.user.setActivated(true);
					SeuMobileUtil.user.setSex(obj.getString("sex"));
					String device = obj.getString("device");
					SeuMobileUtil.user.setDevice(device);
					// An empty device in the JSON is replaced by the one stored under
					// USER_DEVICE_KEY; if that is empty too, the stored login is wiped and null is
					// returned.
					if(StringUtil.isEmpty(device)){
						String p_device = getStringFromSharedPreferences(context, USER_DEVICE_KEY);
						if(StringUtil.isEmpty(p_device)){
							// no device value available: clear the stored login and the cached user
							putStringFromSharedPreferences(context, "login_user", "");
							SeuMobileUtil.user = null;
							return user;
						}else{
							SeuMobileUtil.user.setDevice(p_device);
						}
					}

					// Only a fully built user reaches the local result; every early exit returns
					// null.
					user = SeuMobileUtil.user;
				} catch (JSONException e) {
					// a half-filled user is not kept
					SeuMobileUtil.user = null;
				}
			}
		} else {
			user = SeuMobileUtil.user;
		}
		return user;
	}

	public static void startLoginActivity(Context ctx) {
		Intent intent = preIntent();
		ctx.startActivity(intent);

	}

	public static void startLoginActivityForResult(Activity activity) {
		// The request code tells the caller's onActivityResult which login flow returned; the
		// ToDialog variant below passes a different code.
		startLoginActivityForResult(activity, SettingManager.LoginActivity_ForResult);
	}

	public static void startLoginActivityForResult(SherlockFragment fragment) {
		startLoginActivityForResult(fragment, SettingManager.LoginActivity_ForResult);
	}

	public static void startLoginActivityForResultToDialog(Activity activity) {
		startLoginActivityForResult(activity, SettingManager.LoginActivity_ForResult_ToDialog);
	}

	private static void startLoginActivityForResult(Activity activity, int code) {
		Intent intent = preIntent();
		activity.startActivityForResult(intent, code);
	}

	private static void startLoginActivityForResult(SherlockFragment fragment, int code) {
		Intent intent = preIntent();
		fragment.startActivityForResult(intent, code);
	}

	/**
	 * Uses the static context, so setContext must have been called; login type 1 picks
	 * OauthLoginActivity, any other value picks LoginActivity.
	 */
	private static Intent preIntent() {
		Intent intent;
		if (SeuMobileUtil.getLoginType(context) == 1) {
			intent = new Intent(context, OauthLoginActivity.class);
		} else {
			intent = new Intent(context, LoginActivity.class);
		}
		return intent;
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
		// True when at least one activity on the device resolves the intent.
		return list != null && list.size() > 0;
	}

	public static boolean insertUserInfo(Context ct, CurrentUser user) {
		boolean isSave = false;
		try {
			Dao<CurrentUser, Long> currentUserDao = DBHelper.getInstance(ct).getCurrentUserDao();
			// A database error is printed and reported as false; true means create returned
			// without throwing.
			currentUserDao.create(user);
			isSave = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return isSave;
	}

	public static void backToLoginActivity(Context ct) {
		String userJson = getStringFromSharedPreferences(ct, "login_user");
		// With a non-empty stored login nothing happens; otherwise the login screen chosen by
		// login type opens with MyMainActivity passed as the "backClass" extra.
		if (userJson != null && userJson.length() > 0) {

		} else {
			if (SeuMobileUtil.getLoginType(ct) == 1) {
				Intent intent = new Intent(ct, OauthLoginActivity.class);
				intent.putExtra("backClass", MyMainActivity.class);
				ct.startActivity(intent);
			} else {
				Intent intent = new Intent(ct, LoginActivity.class);
				intent.putExtra("backClass", MyMainActivity.class);
				ct.startActivity(intent);
			}
		}
	}

	public static boolean isLoginLocal(Context ct) {
		String userJson = getStringFromSharedPreferences(ct, "login_user");
		boolean isLogin = false;
		// Requires more than one character of JSON and a non-empty loginName; malformed JSON is
		// printed and counts as not logged in.
		if (userJson != null && userJson.length() > 1) {
			try {
				JSONObject json = new JSONObject(userJson);
				String userName = json.get("loginName").toString();
				if (userName != null && !userName.isEmpty()) {
					isLogin = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isLogin;
	}

	public static String getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Formats as width*height in pixels, for example "1080*1920".
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}
	public static int getIndexAppCols(Context context) {
		int cols = 6;
		int width = SeuMobileUtil.getScreenWidth(context);
		// Screens narrower than 1242 pixels get 4 columns, wider ones 6; a 1080-pixel width gives
		// 4.
		if (width < 1242) {
			cols = 4;
		}
		return cols;
	}

	public static int getIndexAppRows(Context context) {
		int rows = 2;
		String indexAppRowsStr = SeuMobileUtil.getStringFromSharedPreferences(context, "indexAppRows");
		// An empty "indexAppRows" preference keeps the default of 2 rows.
		if (indexAppRowsStr != null && !indexAppRowsStr.equals("")) {
			rows = Integer.parseInt(indexAppRowsStr);
		}
		return rows;
	}

	public static int getIndexAppTotal(Context context) {
		// With default rows on a 1080-pixel screen this gives 2 * 4 = 8 slots.
		return SeuMobileUtil.getIndexAppRows(context) * SeuMobileUtil.getIndexAppCols(context);
	}

	public static long getLoginUserId(Context ct) {
		String userJson = getStringFromSharedPreferences(ct, "login_user");
		// Stays 0 when the JSON is missing, one character long or lacks userId.
		long userId = 0;
		if (userJson != null && userJson.length() > 1) {
			try {
				JSONObject json = new JSONObject(userJson);
				userId = Long.parseLong(json.get("userId").toString());
			} catch (JSONException e) {
				
			}
		}
		return userId;
	}

	public static String getScreenDpi() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Converting one dip gives the display density factor, and multiplying by 160 gives dots
		// per inch; density 2.0 returns "320".
		float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
		return String.valueOf((int) (density * 160));
	}
	
	public static void initChatAndConv(Context ctx){
		try {
			Dao<Chat, String> chatDao = DBHelper.getInstance(ctx).getChatDao();
			Dao<Conversation, Long> convDao = DBHelper.getInstance(ctx).getConversationDao();
			QueryBuilder<Conversation, Long> builder = convDao.queryBuilder();
			// Looks up the current user's conversation with target "b:0"; user id 42 gives the
			// userId filter "u:42".
			Conversation conv = builder.where().eq("targetId", "b:0").and().eq("userId", "u:"+ SeuMobileUtil.getLoginUserId(ctx)).queryForFirst();
			if(conv == null){
				conv = new Conversation();
				// A new conversation gets id -1; createOrUpdate then inserts it or, when one was
				// found, updates it in place.
				conv.setId(-1L);
			}
			conv.setMsgContent("欢迎使用即时消息！");
			conv.setUserId("u:"+ SeuMobileUtil.getLoginUserId(ctx));
			conv.setTargetId("b:0");
			conv.setTimeStamp(System.currentTimeMillis());
			conv.setMsgTimeStamp(System.currentTimeMillis());
			conv.setTargetName("系统消息");
			// Each call resets the unread count to 1 and refreshes both timestamps, even on an
			// existing conversation.
			conv.setUnReadCount(1);
			convDao.createOrUpdate(conv);
			
			// The welcome chat always uses the fixed id "-1", so repeated calls rewrite one row
			// instead of adding new ones.
			Chat chat = chatDao.queryForId("-1");
			if(chat == null){
				chat = new Chat();
				chat.setId("-1");
			}
			chat.setMessageType(Chat.MESSAGE_TYPE_NORMAL);
			chat.setReadType(Chat.READTYPE_NORMAL);
			chat.setInOut(Chat.IN);
			chat.setTimeStamp(System.currentTimeMillis());
			chat.setChatterId("b:0");
			chat.setMyId("u:"+ SeuMobileUtil.getLoginUserId(ctx));
			chat.setBusinessType(1);
			chat.setAppHandle(Chat.APPHANDLE_NO);
			chat.setContentType(Chat.CONTENT_TYPE_PLAIN_TEXT);
			// Content is a JSON envelope holding version, text and an empty attributes object.
			chat.setContent("{\"version\":\"1.0\",\"text\":\"欢迎使用即时消息！您可以和通讯录中的联系人聊天了！如果对方设置了不接收陌生人消息，您需先申请加为好友，对方同意后就可以开心畅聊了。\",\"attributes\":{}}");
			chatDao.createOrUpdate(chat);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each replaceAll pattern has no regex metacharacters, so it matches its entity text
	 * literally.
	 */
	public String escapeCharacter(String str) {
		// "&#38;" is replaced after "&#60;" and "&#62;", so "&#38;#60;" ends as "&#60;" rather
		// than "<". Ends are trimmed afterwards, which also removes spaces produced from "&#160;".
		String result = str.replaceAll("&#8194;", " ").replaceAll("&#8195;", " ").replaceAll("&#160;", " ")
				.replaceAll("&#60;", "<").replaceAll("&#62;", ">").replaceAll("&#38;", "&").replaceAll("&#34;", "\"")
				.replaceAll("&#169;", "©").replaceAll("&#174;", "®").replaceAll("&#8482;", "™")
				.replaceAll("&#215;", "×").replaceAll("&#247;", "÷").replaceAll("&#8226;", "•");
		return result.trim();
	}

	public static String getCurrentActivityClassPath() {
		//注意这里得到当前activity的类名使用的方法为：TaskInfo.topActivity.getClassName()
		ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for one running task and returns the class name of that task's top activity, or
		// null when the list, the task or its top activity is missing.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		ActivityManager.RunningTaskInfo cinfo = null;
		if(taskInfo!= null && taskInfo.size()>0){
			cinfo = taskInfo.get(0);
        }
		ComponentName component = null;
		if(cinfo!= null){
			component = cinfo.topActivity;
        }
		String componentName = null;
		if(component!= null){
			componentName = component.getClassName();
        }
		return componentName;
	}
	
	public static void startSecurity(Context context) {
        try {
            // Targets one named security-center activity by explicit component and passes this
            // app's package name as "extra_pkgname".
            Intent intent = new Intent(
                    "miui.intent.action.OP_AUTO_START");
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
            // FLAG_ACTIVITY_NEW_TASK lets the call work when context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);// 打开“自启动”
             
        } catch (ActivityNotFoundException e) {
            Log.e("startSecurity", "startSecurity");
        }
    }
}
