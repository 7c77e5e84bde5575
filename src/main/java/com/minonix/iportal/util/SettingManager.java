/*
 * Holds the app's shared constants and a single process-wide wrapper over a private
 * SharedPreferences file named by PREF_NAME. getSettingsManager builds the instance on the first
 * call, which opens the file and registers a change listener. The typed save methods write
 * synchronously with commit and return the value they were given, and the typed getters fall back
 * to fixed defaults. The value under key "login" is mirrored in the imei field: setImei writes it,
 * and any change to the file rereads it through the listener. The class also builds per-app
 * directories in internal storage and reads stored per-app codes as JSON.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.minonix.iportal.db.app.MicroApp;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class SettingManager {
	public static final String APP_ICON_PATH = "/res/icon/icon.png";
	public static final String Client_VERSION = "1.2.9";
	public static final String Client_BASE_VERSION = "20.3";
	public static String RefershArticleKey = "refreshArticle";
	public static String RefershAppCommentKey = "refreshAppComment";
	public static int STATE_SAVE = 1;
	public static int STATE_DRAFT = 2;
	public static int STATE_PUBLISH = 3;
	public static String FavoriteArticleKey = "refreshFavoriteArticle";
	/**
	 * Set by the first getSettingsManager call and kept for the life of the process.
	 */
	private static SettingManager sSettingsManager = null;
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes, which is 50 MiB.
	 */
	public static int MEMORY_CACHE_SIZE = 50 * 1024 * 1024;
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, one hour; the L suffix makes the product a long.
	 */
	public static long AUTH_VALID_TIME = 60 * 60 * 1000L;
	// 网站配置信息
	public static final String InitConfig_Login_Type = "loginType";
	public static final String InitConfig_Login_Type_Normal = "normal";
	public static final String InitConfig_Login_Type_OAuth = "OAuth";
	public static final String InitConfig_Sns_Scope = "snsConfig";
	public static final String InitConfig_Index_App_Rows = "indexAppRows";
	public static final String InitConfig_Max_Attr_Number = "maxAttrNumber";
	public static final String InitConfig_App_List_Type = "appListType";
	public static final String InitConfig_SCROLL_TIME = "scrollTime";
	public static final String InitConfig_App_Show_Type = "appTopDisplayType";
	public static final String InitConfig_Msg_Rec_Type = "receScope";
	public static final String InitConfig_UCP = "ucp_url";
	// host
	public static final String InitConfig_Host = "host";
	// 应用
	public static final String InitConfig_APP = "app_url";
	// IM地址
	public static final String InitConfig_IMHost = "im_host";
	// 消息服务器地址
	public static final String InitConfig_IMServer = "im_server";
	// 应用服务器
	public static final String InitConfig_PUBSERVER = "publishServerUrl";
	// UCP服务器
	public static final String InitConfig_UCP_SERVER = "ucp_server_url";
	public static final String INITCONFIG_LOGIN_TYPE_WEBVIEW = "webview";
	//消息服务器
	public static final String InitConfig_MIHost = "mi_host";
	//消息服务器登录地址前缀
	public static final String InitConfig_LoginUrl = "mi_sll";
	//新消息服务器登录地址前缀
	public static final String InitConfig_LoginUrlPrefix = "loginUrlPrefix";
	
	
	
	public static final int AllIconTitleCount = 14;
	public static final int OneIconTitleCount = 20;
	public static final int NoIconAndThreeTitleCount = 30;
	public static final String MESSAGE_SUPPORT_VERSION = "1.0";
	// 文件地址
	public static final String DIALOG_IMAGE_PATH = "/sdcard/com.minonix.iportal/image";
	public static final String DIALOG_APK_PATH = "/sdcard/com.minonix.iportal/apk";
	public static final String DIALOG_VOICE_PATH = "/sdcard/com.minonix.iportal/voice";
	public static final String DIALOG_OTHER_APK_PATH = "/sdcard/com.minonix.iportal/download";
	/**
	 * Resolved once, when the class loads, from the external storage root at that moment plus
	 * /DCIM/Camera.
	 */
	public static final String PHOTO_DIR = Environment
			.getExternalStorageDirectory() + "/DCIM/Camera";
	// json转换返回参数
	public static final String SUCCESS = "1";
	public static final String FAIL = "0";
	public static final String OTHER = "2";

	public static final String JSON_RESULT = "result";
	public static final String JSON_DATA = "data";
	public static final String JSON_FAILREASON = "reason";
	public static long PageSize = 10;

	public static final int LoginActivity_ForResult = 3002;
	public static final int LoginActivity_App_ForResult = 3009;
	public static final int UserPhoneEditActivity_ForResult = 3001;
	public static final int LockRegisterActivity_ForResult = 3044;
	public static final int EditUserDetailActivity_ForResult = 3038;
	public static final int LoginActivity_ForResult_ToDialog = 3045;
	public static final int MoreOperationAboutFriendActivity_ForResult = 3036;
	public static final int ContactSomeOneDetailActivity_ForResult_1 = 3034;

	public static final int RssActivity_ForResult = 3000;
	public static final int CreateAppCommentActivity_ForResult = 3005;
	public static final int UninstallActivity_ForResult = 3006;
	public static final int MsgGroupManageActivity_ForResult = 3007;
	public static final int IndexAppAddActivity_ForResult = 3008;
	public static final int SaveArticleActivity_ForResult = 5001;
	public static final int EditLoginInfoActivity_ForResult = 5002;
	public static final int EditLoginInfoActivity_1_ForResult = 5003;
	public static final int PHOTO_SELECTED_WITH_DATA = 1000;
	public static final int PHOTO_PICKED_WITH_DATA = 1002;
	public static final int CAMERA_WITH_DATA = 1001;
	public static final int CAMERA_WITH_CROP = 1003;
	public static final int MsgPicActivity_ForResult = 3004;
	public static final int ContactMarkEditActivity_ForResult = 3003;
	public static final int ContactSomeOneDetailActivity_ForResult = 3030;
	public static final int UserEmailEditActivity_ForResult = 3010;
	public static final int FriendGroupEditWindowActivity_ForResult = 3011;
	public static final int GroupMessageActivity_ForResult1 = 3012;
	public static final int GroupMessageActivity_ForResult2 = 3013;
	public static final int PhoneEditActivity_selectAttribute_ForResult = 3015;
	public static final int PhoneEditActivity_selectAttribute_ForResult1 = 3017;
	public static final int ContactSomeOneActivity_editself_ForResult = 3021;
	public static final int UserDetailActivity_editAttributes_ForResult = 3019;
	public static final int AppDetailActivity_ForResult = 3022;
	// 校园黄页短号编辑完成为了跳转产生的请求码
	public static final int ContactShortNumEditActivity_ForResult = 3023;
	public static final int SelectSite_ForResult = 2000;

	public static final int UserIndexAppRowsEditActivity_ForResult = 3024;
	public static final int ContactDefaultTelEditActivity_ForResult = 3025;
	public static final int PublishArticleCreateActivity_ForResult = 3026;
	// 更改用户自我描述
	public static final int UpdataSelfDescripActivity_ForResult = 3027;
	public static final int UserDetailActivity_ForResult = 3028;
	// 校园黄页用户性别设置请求码
	public static final int UpdataSexActivity_ForResult = 3028;
	public static final int SelectRssColumn_ForResult = 2001;
	public static final int EditRssColumn_ForResult = 2002;
	public static final int GroupMessageEditContentActivity_ForResult = 3047;
	public static final int AppUpdateActivity_ForResult = 3050;
	public static final int UpdateDormitoryActivity_ForResult = 3049;
	public static final int SearchContactActivity_ForResult = 3032;
	public static final int SelectContactPopWindow_ForResult = 3052;
	public static final int SelectTypePopupWindow_Type_ForResult = 3040;

	public static final int SelectTypePopupWindow_Share_ForResult = 3042;
	private Context mContext;
	/**
	 * Opened in private mode in the constructor; every getter and save method reads or writes
	 * through it.
	 */
	private SharedPreferences mSharedPreferences;
	public static final String PREF_NAME = "com.minonix.iportal.util.SettingManager.mSharedPreferences";
	public static String RefershArticleCommentKey = "refreshArticleComment";
	public static String RefershMyFavoriteKey = "refreshMyFavorite";
	// 名片缓存
	public static String Contact_Version = "uoVersion";
	public static String Contact_NewVersion = "uoVersionNew";
	public static String Contact_OpCount = "contactopCount";
	public static String Contact_HadReadPage = "contactReadPage";
	public static String Contact_UpdateTime = "lastContactTime";
	public static String Contact_Permissions = "contactPermissions";

	public static int STATE_UpdateDraft = 1;
	public static int STATE_UpdatePublish = 2;
	public static int STATE_UpdateCancelPublish = 3;
	public static int STATE_UpdateFinal = 4;

	/**
	 * Cached copy of the string stored under key "login"; setImei and importPreferences keep it in
	 * step with the file.
	 */
	private String imei;

	public static final String Default_Site = "default_site_Id";
	public static final String Default_Site_Name = "default_site_Name";
	public static final String Contact_TopOrgs = "contact_toporgs";
	public static final int EDITTEXT_CONTENT_LENGTH_200 = 200;
	public static final int EDITTEXT_CONTENT_LENGTH_100 = 100;
	public static final int EDITTEXT_CONTENT_LENGTH_50 = 50;
	public static final int EDITTEXT_CONTENT_LENGTH_20 = 20;
	public static final int EDITTEXT_CONTENT_LENGTH_500 = 500;
	public static final int EDITTEXT_CONTENT_LENGTH_15 = 15;
	public static final int EDITTEXT_CONTENT_LENGTH_8 = 8;

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		// Writes under "login" and caches the same value; the commit also fires the change
		// listener, which rereads the key into imei.
		this.imei = saveStringSetting("login", imei);
	}

	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
	 * inline anonymous listener could be collected and stop firing. On each change it refreshes
	 * imei first, then passes the changed key to OnPreferencesUpdated.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			importPreferences();
			OnPreferencesUpdated(key);

		}

	};

	private SettingManager(Context context) {
		mContext = context;
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		mSharedPreferences.registerOnSharedPreferenceChangeListener(mChangeListener);
		// Loads imei at creation, since the listener fires only on later changes.
		importPreferences();
	}

	/**
	 * Lazily creates the single instance. The Context from the first call is the one kept, and
	 * contexts passed by later callers are ignored.
	 */
	public static SettingManager getSettingsManager(Context context) {
		if (sSettingsManager == null) {
			sSettingsManager = new SettingManager(context);
		}
		return sSettingsManager;
	}

	/**
	 * After this call, imei no longer follows changes to the file, but the static instance stays
	 * in place and getSettingsManager keeps returning it.
	 */
	public void Destroy() {
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mChangeListener);
	}

	/**
	 * Each call returns a fresh editor, and its changes take effect only once that editor is
	 * committed or applied.
	 */
	public SharedPreferences.Editor getEditor() {
		return mSharedPreferences.edit();
	}

	/**
	 * commit writes to disk on the calling thread before returning. Its success flag is dropped
	 * and the input value is returned unchanged, which lets setImei assign and save in one step;
	 * the other save methods work the same way.
	 */
	public String saveStringSetting(String key, String value) {
		getEditor().putString(key, value).commit();
		return value;
	}

	public boolean saveBooleanSetting(String key, boolean value) {
		getEditor().putBoolean(key, value).commit();
		return value;
	}

	public int saveIntSetting(String key, int value) {
		getEditor().putInt(key, value).commit();
		return value;
	}

	public long saveLongSetting(String key, long value) {
		getEditor().putLong(key, value).commit();
		return value;
	}

	/**
	 * A missing key yields an empty string, not null; the two-argument form lets the caller choose
	 * the fallback.
	 */
	public String getStringSetting(String key) {
		return mSharedPreferences.getString(key, "");
	}

	public String getStringSetting(String key, String v) {
		return mSharedPreferences.getString(key, v);
	}

	/**
	 * A missing key reads as false here and as true in getBooleanSettingDefaultTrue. A key holding
	 * another type makes SharedPreferences throw ClassCastException.
	 */
	public boolean getBooleanSetting(String key) {
		return mSharedPreferences.getBoolean(key, false);
	}

	public boolean getBooleanSettingDefaultTrue(String key) {
		return mSharedPreferences.getBoolean(key, true);
	}

	/**
	 * A missing key reads as 0, so a stored 0 and an absent key look the same;
	 * SharedPreferencesContains tells them apart.
	 */
	public int getIntSetting(String key) {
		return mSharedPreferences.getInt(key, 0);
	}

	public long getLongSetting(String key) {
		return mSharedPreferences.getLong(key, 0);

	}

	public Map<String, ?> getAllSharedPreferences() {
		return mSharedPreferences.getAll();

	}

	public boolean SharedPreferencesContains(String key) {
		return mSharedPreferences.contains(key);
	}

	public void OnPreferencesUpdated(String key) {

	}

	/**
	 * Rereads every cached field from the file. It runs from the constructor and on every change,
	 * so any new cached setting must be loaded here.
	 */
	private void importPreferences() {
		imei = getStringSetting("login");
	}

	/**
	 * For appId 42 this yields <filesDir>/apps/42, and mkdirs also creates the apps folder if it
	 * is absent. An existing folder is left as is, and the returned path does not depend on
	 * whether mkdirs succeeded.
	 */
	public String getAppDirectory(long appId) {
		File fileDir = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "apps" + File.separator + appId);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		return fileDir.getAbsolutePath();
	}

	/**
	 * Nests under the app's folder: appId 42 with compomentId 7 gives
	 * <filesDir>/apps/42/componments/7, and mkdirs creates every missing level.
	 */
	public String getAppComponmentDirectory(long appId, long compomentId) {
		File fileDir = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "apps" + File.separator + appId + File.separator +
				"componments" + File.separator + compomentId);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		return fileDir.getAbsolutePath();
	}

	public static JSONObject getValidCode(Context ctx, MicroApp app) {
		// The key is the app id plus "_code", so app id 42 reads key "42_code".
		String objStr = SeuMobileUtil.getStringFromSharedPreferences(ctx, app.getId() + "_code");
		JSONObject object = null;
		try {
			object = new JSONObject(objStr);
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	/**
	 * Checks only that a non-empty string is stored under "<appId>_code" and does not parse it, so
	 * this can be true while getValidCode returns null for the same app.
	 */
	public static boolean containsValidCode(Context ctx, MicroApp app) {
		String objStr = SeuMobileUtil.getStringFromSharedPreferences(ctx, app.getId() + "_code");
		return objStr != null && objStr.length() > 0;
	}

}
