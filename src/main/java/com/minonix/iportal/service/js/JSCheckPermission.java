/*
 * A singleton that decides whether a page may use a native feature, based on its window id. The
 * id's path is read as a component id, and the component's appId selects micro apps. Any of those
 * apps whose jsPermission lists the permission grants it. A missing window id is allowed, and
 * every failure denies.
 */
package com.minonix.iportal.service.js;

import android.content.Context;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.SeuLogUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * 页面能否使用拍照、短信、电话、定位等本机功能。
 * 应用窗口（窗口地址的路径为首页组件id）的页面只能用其所属应用的jsPermission（逗号分隔的权限名）里列出的功能；
 * 不属于应用窗口的页面（没有窗口地址，如门户自己的页面）不受限制。
 */
public class JSCheckPermission {

	public static final String PermTake_Photo = "takePhoto";
	public static final String PermSend_SMS = "sendSMS";
	public static final String PermCall_Phone = "callPhone";
	public static final String PermAccess_Location = "accessLocation";

	private static JSCheckPermission instance;

	public static synchronized JSCheckPermission getInstance() {
		if (instance == null) {
			instance = new JSCheckPermission();
		}
		return instance;
	}

	private JSCheckPermission() {
	}

	public boolean hasPermission(Context context, String permission, String windowId) {
		if (windowId == null || windowId.length() == 0) {
			return true;
		}
		try {
			// Example: window "w:12" gives component 12. A path that is not a number throws here
			// and ends as a denial.
			long componentId = Long.parseLong(new JSAddress(windowId).getPath());
			DBHelper helper = DBHelper.getInstance(context);
			Component component = helper.getComponentDao().queryForId(componentId);
			if (component == null) {
				return false;
			}
			// Several apps can share the same orginAppId, and one grant among them is enough.
			List<MicroApp> apps = helper.getMicroAppDao().queryForEq("orginAppId", component.getAppId());
			for (MicroApp app : apps) {
				String granted = app.getJsPermission();
				// Spaces are removed and the list is wrapped in commas so only whole names match.
				// "takePhoto, sendSMS" becomes ",takePhoto,sendSMS,", which contains ",sendSMS,"
				// but not ",SMS,".
				if (granted != null && ("," + granted.replace(" ", "") + ",").contains("," + permission + ",")) {
					return true;
				}
			}
		} catch (NumberFormatException e) {
			SeuLogUtil.error(JSCheckPermission.class.getName(), "窗口地址不正确：" + windowId);
		} catch (SQLException e) {
			SeuLogUtil.error(JSCheckPermission.class.getName(), "读取应用权限失败", e);
		}
		return false;
	}
}
