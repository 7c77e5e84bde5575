package com.minonix.mobile.init.core;

import android.content.Context;

/**
 * 基线版本升级补丁
 */
public interface IUpgrader {

	/**
	 * Runs the patch once.
	 */
	void upgrade(Context context);

	/**
	 * The base-line version the patch brings the client to, e.g. "18.94".
	 */
	String getVersion();
}
