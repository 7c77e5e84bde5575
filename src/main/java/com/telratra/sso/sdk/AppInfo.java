package com.telratra.sso.sdk;

/**
 * 易班应用开发者信息
 */
public class AppInfo {
	/**
	 * 易班AppId
	 */
	public String AppId;
	/**
	 * 易班安全密钥
	 */
	public String secToken;
}
