/*
 * Drives an external client login through static state. init stores the calling Activity or
 * Fragment and reads the app id and security token from the manifest meta-data. login launches the
 * client with those values for a result, and parserUserData turns the returned Intent into a saved
 * YiBanUser and Token. Calls must come in that order, because login and parserUserData read ctx
 * and appInfo, which only init sets; parserUserData belongs in onActivityResult for
 * REQCODE_SSO_LOGIN.
 */
package com.telratra.sso.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.Calendar;

/**
 * 易班OAuth 工具类，控制整个OAuth流程
 * 
 * @method SSO.init() 初始化 SSO ，需要提供开发者的 AppID和安全密钥(Security Token) <br>
 *         在Manifest.xml中，请增加下列信息: <br> <code> 
 *         1. AppId:   <meta-data android:name="YIBAN_APP_ID" 
 *                                android:value="100000" /><br>
 *         2. SecToken:<meta-data android:name="YIBAN_SECURITY_TOKEN"  
 *                                android:value="xxxxxxxxxxxxxxxxxxxx" /><br> <br>
 *         </code>
 * @method SSO.login () 启动 OAuth 认证流程 <br>
 *         该方法执行的结果请在 Activity的onActivityResult中处理，投递的 Activity
 *         RequestCode为 SSO.REQCODE_SSO_LOGIN<br>
 *
 * @method SSO.parserUserData() OAuth 认证过程结束，请在 Activity 的 onActivityResult
 *         中处理，
 *         通过该方法解析用户信息和授权信息，之后可立刻使用，无需额外的请求；<br>
 *         返回 User 对象并保存 AccessToken,前者包含了用户的易班 id、
 *         昵称、姓名、头像、E-mail、手机号、性别、学校等信息
 */
public class SSO {
	/**
	 * Set by init and read by login and parserUserData. It holds the Activity or Fragment itself,
	 * so each reader resolves a Context from it.
	 */
	private static Object ctx = null;
	private static AppInfo appInfo = null;

	/**
	 * 启动 SSO ,程序在使用其它方法之前,必须先初始化 SSO
	 * 
	 * @param context Activity 或者 Fragment 对象
	 * @throws Exception 如果 context 不是 Activity 或者 Fragment 对象，抛出异常
	 */
	public static void init(Object context) throws Exception {
		// Activity and Fragment both implement these two interfaces, so requiring both rejects
		// other objects such as a Service, which has ComponentCallbacks2 only.
		if (!(context instanceof ComponentCallbacks2) || !(context instanceof View.OnCreateContextMenuListener)) {
			throw (new Exception("context must be Activity or Fragment"));
		}
		ctx = context;
		// Failures while reading the meta-data are swallowed, so init can return normally with
		// appInfo unchanged. If appInfo is still null, login then returns false.
		try {
			Context c = null;
			if (ctx instanceof Activity) {
				c = (Context) ctx;
			} else if (ctx instanceof Fragment) {
				c = ((Fragment) ctx).getActivity();
			}
			// GET_META_DATA is required; without it info.metaData is not filled in.
			ApplicationInfo info = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			appInfo = new AppInfo();
			appInfo.AppId = info.metaData.getString("YIBAN_APP_ID");
			appInfo.secToken = info.metaData.getString("YIBAN_SECURITY_TOKEN");
		} catch (Exception e){}
		
	}

	/**
	 * 当前有活动的 Activity 或 Fragment,调用本方法启动 OAuth 流程，使用易班客户端<br>
	 * 进行登陆
	 * 
	 * @return false SSO未被初始化<br>
	 *         true 如果本机安装了易班客户端，SSO将在启动易班客户端后返回true，否则返回false
	 */
	public static boolean login() {
		boolean ret = false;
		if (appInfo != null) {			
			Intent loginIntent = new Intent("yiban.user.login");		
			loginIntent.putExtra("appId", appInfo.AppId);
			loginIntent.putExtra("securityToken", appInfo.secToken);
			// If no installed app handles the login action, startActivityForResult throws and ret
			// stays false, so false also reports that the client is missing.
			try {
				if (ctx instanceof Activity) {
					((Activity) ctx).startActivityForResult(loginIntent,REQCODE_SSO_LOGIN);
				} else if (ctx instanceof Fragment) {
					((Fragment) ctx).startActivityForResult(loginIntent,REQCODE_SSO_LOGIN);
				}
				ret = true;
			} catch (Exception e) {
			}			
		}
		return ret;
	}

	/**
	 * 易班 SDK 模块启动使用的 RequestCode，请在原始 Activity 的 onActivityResult 中<br>
	 * 据此判断后调用 parserUserData
	 */
	public final static int REQCODE_SSO_LOGIN = 512;

	/**
	 * 从登陆Intent 中解析用户授权数据和访问令牌，保存后返回 User 对象
	 * 
	 * @param in 登陆返回的 Intent
	 * @return 用户对象
	 */
	public static YiBanUser parserUserData(Intent in) {
		Context c = null;
		if (ctx instanceof Activity) {
			c = (Context) ctx;
		} else if (ctx instanceof Fragment) {
			c = ((Fragment) ctx).getActivity();
		}
		YiBanUser user = new YiBanUser(c);
		// Missing extras fall back to 0 for numbers, -1 for the school id and null for strings.
		user.id = in.getIntExtra("userId", 0);
		user.user_name = in.getStringExtra("userName");
		user.nick_name = in.getStringExtra("nickName");
		user.email = in.getStringExtra("email");
		user.small_avatar = in.getStringExtra("smallAvatar");
		user.large_avatar = in.getStringExtra("largeAvatar");
		user.phone = in.getStringExtra("phone");
		user.gender = in.getIntExtra("gender", 0);
		user.college_verify = in.getIntExtra("isCollegeVerify", 0);
		user.school_id = in.getIntExtra("schoolId", -1);
		user.school_name = in.getStringExtra("schoolName");
		user.saveUser();
		
		Token token = new Token(c);
		token.token = in.getStringExtra("accessToken");
		// Starts from the current time and overwrites every field down to the second, so the
		// milliseconds keep the current value. The month extra is used as Calendar's zero-based
		// month, so accessMonth 11 gives December, and saveToken writes the same convention back.
		Calendar expiry = Calendar.getInstance();
		expiry.set(Calendar.YEAR, in.getIntExtra("accessYear", 0));
		expiry.set(Calendar.MONTH, in.getIntExtra("accessMonth", 0));
		expiry.set(Calendar.DAY_OF_MONTH, in.getIntExtra("accessDay", 0));
		expiry.set(Calendar.HOUR_OF_DAY, in.getIntExtra("accessHour", 0));
		expiry.set(Calendar.MINUTE, in.getIntExtra("accessMinute", 0));
		expiry.set(Calendar.SECOND, in.getIntExtra("accessSecond", 0));
		token.expiredTime = expiry;
		token.saveToken();
		
		return user;
	}	
}
