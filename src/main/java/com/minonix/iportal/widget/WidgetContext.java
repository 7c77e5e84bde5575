/*
 * Context wrapper handed to widget constructors, carrying the owning app's id and a string map of
 * extras that the host fills with putExtra.
 */
package com.minonix.iportal.widget;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地化组件（widgets.jar里的View）的Context：包装宿主的Context，带上组件所属应用的id和
 * 打开参数（iportal.uid、iportal.signature等）。组件在需要时用getExtra读取这些参数。
 */
public class WidgetContext extends ContextWrapper {

	private String appId;
	private Map<String, String> extras = new HashMap<String, String>();

	public WidgetContext(Context base, String appId) {
		super(base);
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public void putExtra(String key, String value) {
		extras.put(key, value);
	}

	public String getExtra(String key) {
		return extras.get(key);
	}

	/**
	 * Returns the live map, so changes made through it show in getExtra.
	 */
	public Map<String, String> getExtras() {
		return extras;
	}
}
