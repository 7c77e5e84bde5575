/*
 * Keeps an access token string and its expiry Calendar, and persists them in the app's default
 * SharedPreferences as the token plus six integer fields from year to second, which loadToken
 * reads back. resumeToken refreshes only an expired token. A background thread posts the app id,
 * the security token and the current token, then parses the JSON reply. Any new token goes to a
 * main-looper Handler that copies it into this instance and saves it, so the fields change only
 * after resumeToken has returned.
 */
package com.telratra.sso.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * OAuth 令牌
 * 
 * @method Token.loadToken(android.content.Context)  从本地加载令牌<br>
 * @method Token.resumeToken()   当令牌过期时，从服务器获取新的访问令牌
 *
 */
public class Token{
	public String token;
	public Calendar expiredTime;
	
	/**
	 * ctor: Token
	 * @param context  应用程序的 Context，通常为 Activity.this 即可
	 */
	public Token(Context context){
		// Kept for saveToken and for the refresh thread, which both need it after construction.
		ctx = context;
	}
	
	/**
	 * access_token是否仍然可用
	 * @return true 已过期必须重新登录 <br>
	 *         false 仍然能够使用
	 */
	public boolean isExpired() {
        // An expiry equal to the current millisecond still counts as valid. expiredTime must
        // already be set, as loadToken and SSO.parserUserData do.
        Calendar c = Calendar.getInstance();        
        long then = expiredTime.getTimeInMillis();
        long now = c.getTimeInMillis(); 
        return now > then;	
	}
	
	/**
	 * 保存令牌到本地<br>
	 * 由 SDK 内部使用，通常不需要处理
	 */
	public void saveToken(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor e = sp.edit();
		e.putString("access_token", token);
		e.putInt("access_year", expiredTime.get(Calendar.YEAR));
		e.putInt("access_month", expiredTime.get(Calendar.MONTH));
		e.putInt("access_day", expiredTime.get(Calendar.DAY_OF_MONTH));
		e.putInt("access_hour", expiredTime.get(Calendar.HOUR_OF_DAY));
		e.putInt("access_minute", expiredTime.get(Calendar.MINUTE));
		e.putInt("access_second", expiredTime.get(Calendar.SECOND));
		// commit writes synchronously, so the values are stored when this returns.
		e.commit();
		
	}
	
	/**
	 * 从本地读取令牌
	 * @param ctx     应用程序的 Context，通常为 Activity.this 即可
	 * @return        令牌实例
	 */
	public static Token loadToken(Context ctx){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Token t = new Token(ctx);
		t.token = sp.getString("access_token", "");
		// Starts from now, so the milliseconds keep the current value. If nothing was saved, the
		// token is empty and every date field is set to 0.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, sp.getInt("access_year", 0));
		c.set(Calendar.MONTH, sp.getInt("access_month", 0));
		c.set(Calendar.DAY_OF_MONTH, sp.getInt("access_day", 0));
		c.set(Calendar.HOUR_OF_DAY, sp.getInt("access_hour", 0));
		c.set(Calendar.MINUTE, sp.getInt("access_minute", 0));
		c.set(Calendar.SECOND, sp.getInt("access_second", 0));
		t.expiredTime = c;
		return t;		
	}
	
	/**
	 * 当令牌过期时，向服务器索取新的可用令牌
	 */
	public void resumeToken(){
		if (isExpired()){
			doResumeToken();
		}
	}
	
	private Context ctx;
	
	private void doResumeToken(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Token ret = null;
				try{
					String OAUTH_URL = "https://oauth.yiban.cn/api/refresh_token";
					ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
					String AppId = info.metaData.getString("YIBAN_APP_ID");
					String secToken = info.metaData.getString("YIBAN_SECURITY_TOKEN");
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("appkey", AppId));
					params.add(new BasicNameValuePair("appsecret", secToken));
					params.add(new BasicNameValuePair("access_token", token));
					String s = HttpRequest.post(OAUTH_URL, params, "UTF-8");	
						
					JSONObject json = new JSONObject(s);
					String code = json.getString("code");
					// Only the code s200 yields a new Token; any other code or any exception
					// leaves ret null.
					if (code.equals("s200")){
						ret = new Token(ctx);
						ret.token = json.getString("access_token");
						Calendar c = Calendar.getInstance();
						// expires is read as seconds since the epoch and scaled to milliseconds,
						// so 60 gives 60000.
						long tHex = json.getLong("expires");
						c.setTimeInMillis(1000L*tHex);
						ret.expiredTime = c;
					}
				}catch(Exception e){
					
				}
				// Sent on failure too, with a null obj that the handler ignores.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = ret;
				handleResume.sendMessage(msg);
			}
			
		}).start();
			
	}

	// 刷新线程里也会新建Token，故绑定主线程的Looper
	private Handler handleResume = new Handler(Looper.getMainLooper()){
        @Override  
        public void handleMessage(Message msg) {  
        	if (msg.what == 1){
        		Token ret = (Token)msg.obj;
        		if (ret != null){
        			// Runs on the main thread, where the refreshed values replace this instance's
        			// fields and are then saved.
        			token = ret.token;
        			expiredTime = ret.expiredTime;
        			saveToken();
        		}
        	}
        	super.handleMessage(msg);  
        }
	};
}
