/*
 * Sets up process-wide services when the application starts. SeuMobileUtil gets the context first,
 * then the crash handler and InitConfigUtil are initialized, and InitConfigUtil must run before
 * the first request. The image loader is configured, push commands and XMPP are initialized, the
 * local SimpleServer and HttpService are started, and expired and session WebView cookies are
 * cleared along with LoginService auth, so each process start begins logged out. Fixed flags and a
 * per-role profile-editing config are then written to shared preferences. onTerminate clears
 * cookies again, disconnects XMPP and stops the server.
 */
package com.minonix.iportal;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.httpserver.HttpService;
import com.minonix.iportal.service.httpserver.SimpleServer;
import com.minonix.iportal.service.pushcmd.RegisterPushCmd;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.InitConfigUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;

/**
 * 程序初始化，启动线程
 */
public class SeuMobileAppliaction extends Application {

	/**
	 * A process-wide static flag; it returns to false whenever the process restarts.
	 */
	public static boolean indexAppEdit = false;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs ahead of all the other SeuMobileUtil calls in this method.
		SeuMobileUtil.setContext(getApplicationContext());
		// 设置程序崩溃的处理
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		// 服务器地址写入设置并生成接口地址，须在第一个请求之前
		InitConfigUtil.init(getApplicationContext());
		// 图片外部引用初始化
		// 配置文件
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPoolSize(3)
				.memoryCache(new LRULimitedMemoryCache(SettingManager.MEMORY_CACHE_SIZE))
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.build();
		// The ImageLoader singleton must be initialized once before any image is loaded; this
		// config uses three threads, an LRU memory cache capped at MEMORY_CACHE_SIZE, and
		// MD5-named disk cache files.
		ImageLoader.getInstance().init(config);
		
		RegisterPushCmd.init();
		
		// 初始化Xmpp
		XMPPManager.getInstance().init(getApplicationContext());

		// Rewritten to "1" on every process start.
		SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "runCreate", "1");
		SimpleServer.startServer();
		
		//清除过期及会话cookie
		SeuMobileUtil.getCookieManager().removeExpiredCookie();
		// Dropping session cookies discards any WebView login session from an earlier run,
		// matching the clearAuth call below.
		SeuMobileUtil.getCookieManager().removeSessionCookie();
		
		//启动http服务
		startService(new Intent(this, HttpService.class));
		
		//程序启动时，清除认证信息
		LoginService.getInstance().clearAuth();
		
		//载入用户编辑配置
		loadUserConfig(getApplicationContext());
		//标记为支持多设备
		SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "supportMutiDevice", "1");
	}

	/**
	 * Android calls onTerminate only in emulated processes, not on real devices, so this cleanup
	 * cannot be relied on there.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();

		SeuMobileUtil.getCookieManager().removeExpiredCookie();
		SeuMobileUtil.getCookieManager().removeSessionCookie();
		XMPPManager.getInstance().disconnect();
		SimpleServer.stopServer();
	}

	public static boolean smallVersionHoneycomb() {
		// True for API level 11 and below, so level 11 gives true and level 12 gives false.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) { // 3.0(HONEYCOMB)及以前
			return true;
		} else {
			return false;
		}
	}
	
	
	//写入用户信息编辑权限的配置
	public static void loadUserConfig(Context context){ 
		//老师 0:不显示，1:显示
		String teacherTip = "";
		// Setting this to "0" makes mobilePhone, ContactTel and Email read-only for teachers.
		String teacherCanEdit = "1";
		//学生|其他 0:不显示，1:显示
		String otherTip = "";
		// Setting this to "0" makes mobilePhone and Email read-only for student, graduate and
		// other users.
		String otherCanEdit = "1";
		// Single-quoted keys and values are accepted by org.json's lenient parser. Each entry
		// gives a property name, whether it can be edited, a tip, and whether sharing can be
		// updated; for example, loginName is never editable in any role.
		String userConfigStr = "{'teacher': ["			
				+ "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},"
				+ "{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},"
				+ "{'propertyName': 'Gender','canEdit': '0','tip':'" + teacherTip + "','canUpdateShare': '1'},"
				+ "{'propertyName': 'mobilePhone','canEdit': '" + teacherCanEdit + "','tip':'" + teacherTip + "','canUpdateShare': '1'},"
				+ "{'propertyName': 'ContactTel','canEdit': '" + teacherCanEdit + "','tip':'" + teacherTip + "','canUpdateShare': '1'},"
				+ "{'propertyName': 'Field4','canEdit': '1','tip':'','canUpdateShare': '1'},"			
				+ "{'propertyName':\t'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},"
				+ "{'propertyName':\t'Email','canEdit': '" + teacherCanEdit + "','tip':'" + teacherTip + "','canUpdateShare': '1'}],"			
				
				+"'student': ["
				
				+ "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},"
				+ "{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},"
				+ "{'propertyName': 'Gender','canEdit': '0','tip':'" + otherTip + "','canUpdateShare': '1'},"
				+ "{'propertyName': 'mobilePhone','canEdit': '" + otherCanEdit + "','tip':'" + otherTip + "','canUpdateShare': '1'},"
				+ "{'propertyName': 'dormitoryTel','canEdit': '1','tip':'','canUpdateShare': '1'},"
				+ "{'propertyName': 'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},"
				+ "{'propertyName':\t'Email','canEdit': '" + otherCanEdit + "','tip':'" + otherTip + "','canUpdateShare': '1'}], "
				
				+"'graduate': ["
				
				+ "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},"
				+ "{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},"
				+ "{'propertyName': 'Gender','canEdit': '0','tip':'" + otherTip + "','canUpdateShare': '1'},"
				+ "{'propertyName': 'mobilePhone','canEdit': '" + otherCanEdit + "','tip':'" + otherTip + "','canUpdateShare': '1'},"
				+ "{'propertyName': 'dormitoryTel','canEdit': '1','tip':'','canUpdateShare': '1'},"
				+ "{'propertyName': 'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},"
				+ "{'propertyName':\t'Email','canEdit': '" + otherCanEdit + "','tip':'" + otherTip + "','canUpdateShare': '1'}], "
				
				+"'other': ["
				
				+ "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},"
				+ "{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},"
				+ "{'propertyName': 'Gender','canEdit': '0','tip':'" + otherTip + "','canUpdateShare': '1'},"
				+ "{'propertyName': 'mobilePhone','canEdit': '" + otherCanEdit + "','tip':'" + otherTip + "','canUpdateShare': '1'},"
				+ "{'propertyName':\t'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},"
				+ "{'propertyName':\t'Email','canEdit': '" + otherCanEdit + "','tip':'" + otherTip + "','canUpdateShare': '1'}]}";
		// Written on every call, replacing any stored value, so edits to "systemConfig" do not
		// survive a restart.
		SeuMobileUtil.putStringFromSharedPreferences(context, "systemConfig", userConfigStr);
	}
}
