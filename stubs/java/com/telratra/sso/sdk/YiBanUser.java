/*
 * Stand-in for com.telratra.sso.sdk.YiBanUser of the YiBan sign-in SDK, which no registry serves.
 * It is not a rebuild of that SDK: a plain holder of the user data SSO.parserUserData copies from
 * the sign-on intent, saved like Token.saveToken (default SharedPreferences), so that SSO and Token
 * can run. Only the members the app calls.
 */
package com.telratra.sso.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 易班用户信息
 */
public class YiBanUser {
	public int id;
	public String user_name;
	public String nick_name;
	public String email;
	public String small_avatar;
	public String large_avatar;
	public String phone;
	public int gender;
	public int college_verify;
	public int school_id;
	public String school_name;

	private Context ctx;

	/**
	 * @param context 应用程序的 Context，为null时saveUser不保存
	 */
	public YiBanUser(Context context) {
		ctx = context;
	}

	/**
	 * 保存用户信息到本地
	 */
	public void saveUser() {
		if (ctx == null) {
			return;
		}
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		e.putInt("user_id", id);
		e.putString("user_name", user_name);
		e.putString("user_nick_name", nick_name);
		e.putString("user_email", email);
		e.putString("user_small_avatar", small_avatar);
		e.putString("user_large_avatar", large_avatar);
		e.putString("user_phone", phone);
		e.putInt("user_gender", gender);
		e.putInt("user_college_verify", college_verify);
		e.putInt("user_school_id", school_id);
		e.putString("user_school_name", school_name);
		e.commit();
	}
}
