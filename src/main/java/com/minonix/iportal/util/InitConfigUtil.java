/*
 * Loads the app's configuration at start-up in three ordered steps. The bundled server properties
 * are copied into settings first, and Urls.init then builds the service addresses from them. Only
 * after that can the client configuration be requested, from an address Urls produced. The request
 * is asynchronous; its reply copies the listed keys into shared preferences, so reads made before
 * it arrives see whatever was stored earlier.
 */
package com.minonix.iportal.util;

import android.content.Context;

import cn.edu.selnotro.iportal.R;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网站配置：进程启动时把程序自带的服务器地址（res/raw/server_config.properties）写入设置，
 * 由Urls.init()生成各接口地址，再从服务器读取客户端配置（initClientConfig.mo）存入sudy。
 */
public class InitConfigUtil {

	/**
	 * 客户端配置中由代码读取的项，按原名存入sudy
	 */
	private static final String[] CLIENT_CONFIG_KEYS = { SettingManager.InitConfig_Login_Type,
			SettingManager.InitConfig_App_List_Type, SettingManager.InitConfig_SCROLL_TIME,
			SettingManager.InitConfig_App_Show_Type, SettingManager.InitConfig_Sns_Scope,
			SettingManager.InitConfig_Msg_Rec_Type };

	public static void init(Context context) {
		loadServerConfig(context);
		Urls.init();
		loadClientConfig(context);
	}

	/**
	 * ucp_server_url由Urls.init()从sudy读取，其余地址从SettingManager读取
	 */
	private static void loadServerConfig(Context context) {
		Properties config = new Properties();
		InputStream in = context.getResources().openRawResource(R.raw.server_config);
		try {
			config.load(in);
			// On a read failure the error is logged, and any keys already read are still saved
			// below.
			in.close();
		} catch (IOException e) {
			SeuLogUtil.error(InitConfigUtil.class.getName(), "读取服务器配置失败", e);
		}
		SettingManager settings = SettingManager.getSettingsManager(context);
		for (String key : config.stringPropertyNames()) {
			if (SettingManager.InitConfig_UCP_SERVER.equals(key)) {
				SeuMobileUtil.putStringFromSharedPreferences(context, key, config.getProperty(key));
			} else {
				settings.saveStringSetting(key, config.getProperty(key));
			}
		}
	}

	private static void loadClientConfig(final Context context) {
		SeuHttpClient.getClient().post(Urls.URL_APPManger_InitConfig, new RequestParams(),
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						if (response != null) {
							try {
								// A result of "1" marks success. Any other value carries a reason,
								// which is logged, and nothing is saved.
								if (response.getString("result").equals("1")) {
									saveClientConfig(context, response.getJSONObject("data"));
								} else {
									SeuLogUtil.error(InitConfigUtil.class.getName(), response.getString("reason"));
								}
							} catch (JSONException e) {
								// A JSONException partway through saveClientConfig leaves the keys
								// saved before it in place.
								SeuLogUtil.error(InitConfigUtil.class.getName(), "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	private static void saveClientConfig(Context context, JSONObject data) throws JSONException {
		for (String key : CLIENT_CONFIG_KEYS) {
			// Keys the server leaves out keep their stored values.
			if (data.has(key)) {
				SeuMobileUtil.putStringFromSharedPreferences(context, key, data.getString(key));
			}
		}
		// 首页应用行数可由用户修改（UserIndexAppRowsEditActivity），服务器的值只作默认值
		String rows = SeuMobileUtil.getStringFromSharedPreferences(context,
				SettingManager.InitConfig_Index_App_Rows);
		if (data.has(SettingManager.InitConfig_Index_App_Rows) && rows.length() == 0) {
			SeuMobileUtil.putStringFromSharedPreferences(context, SettingManager.InitConfig_Index_App_Rows,
					data.getString(SettingManager.InitConfig_Index_App_Rows));
		}
	}
}
