/*
 * Builds app entities from server JSON and turns an app's widget list into stored home-page
 * components. The three analysis...App factories share analysisApp, which fills the common
 * IportalApp fields. analysisUpdateApp fills an UpdateApp by itself, adding oldAppId and leaving
 * out the rank breakdown, proxy and flag fields. All reads go through the lenient helpers at the
 * end, so a missing or null key yields null, 0 or false rather than an exception.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.index.Component;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回的应用JSON转为实体。应用对象的键与实体的字段同名(id, orginAppId, name, iconUrl, type,
 * mainUrl, downloadUrl, installMode, installUrl, externalUrl, authType, version, sort, top, ...)，
 * 数字可以是字符串。应用的组件JSON在键"component"下: {"widget":[{"id","name","type","mainUrl",
 * "height","index","sort"}]}。
 */
public class JSONObjectUtil {

	public static CacheApp analysisCacheApp(JSONObject object) throws JSONException {
		CacheApp app = new CacheApp();
		analysisApp(app, object);
		return app;
	}

	public static RankApp analysisRankApp(JSONObject object) throws JSONException {
		RankApp app = new RankApp();
		analysisApp(app, object);
		return app;
	}

	public static RecoApp analysisRecoApp(JSONObject object) throws JSONException {
		RecoApp app = new RecoApp();
		analysisApp(app, object);
		return app;
	}

	/**
	 * 应用的新版本，oldAppId为本地已安装的旧版本id
	 */
	public static UpdateApp analysisUpdateApp(JSONObject object) throws JSONException {
		UpdateApp app = new UpdateApp();
		app.setId(getLong(object, "id"));
		app.setOldAppId(getLong(object, "oldAppId"));
		// Without orginAppId the app counts as its own origin; for example, id 42 gives orginAppId
		// 42.
		app.setOrginAppId(object.has("orginAppId") ? getLong(object, "orginAppId") : app.getId());
		app.setName(getString(object, "name"));
		app.setIconUrl(getString(object, "iconUrl"));
		// Unlike analysisApp, a missing type is not left at the entity default but set to
		// AppType_URL.
		app.setType(object.has("type") ? getInt(object, "type") : UpdateApp.AppType_URL);
		app.setMainUrl(getString(object, "mainUrl"));
		app.setExternalUrl(getString(object, "externalUrl"));
		app.setInstallUrl(getString(object, "installUrl"));
		app.setInstallMode(getString(object, "installMode"));
		app.setDownloadUrl(getString(object, "downloadUrl"));
		app.setPushShowUrl(getString(object, "pushShowUrl"));
		app.setPublishTime(getLong(object, "publishTime"));
		app.setVersion(getString(object, "version"));
		app.setRankCount(getInt(object, "rankCount"));
		app.setRankAmount(getInt(object, "rankAmount"));
		app.setInstallCount(getInt(object, "installCount"));
		app.setClickCount(getInt(object, "clickCount"));
		app.setDescription(getString(object, "description"));
		app.setKeywords(getString(object, "keywords"));
		app.setAppCategoryId(getLong(object, "appCategoryId"));
		app.setScreenshots(getString(object, "screenshots"));
		app.setNewFunction(getString(object, "newFunction"));
		app.setAuthor(getString(object, "author"));
		app.setDeveloper(getString(object, "developer"));
		app.setCompatibility(getString(object, "compatibility"));
		app.setAppSize(getString(object, "appSize"));
		app.setHideActionbar(getInt(object, "hideActionbar"));
		app.setAuthType(getInt(object, "authType"));
		app.setUrlExtra(getString(object, "urlExtra"));
		app.setPackageName(getString(object, "packageName"));
		app.setPermissions(getString(object, "permissions"));
		return app;
	}

	/**
	 * Fills the fields that every IportalApp subclass shares.
	 */
	private static void analysisApp(IportalApp app, JSONObject object) throws JSONException {
		app.setId(getLong(object, "id"));
		app.setOrginAppId(object.has("orginAppId") ? getLong(object, "orginAppId") : app.getId());
		app.setName(getString(object, "name"));
		app.setIconUrl(getString(object, "iconUrl"));
		// Without a type key the entity keeps its own default type.
		if (object.has("type")) {
			app.setType(getInt(object, "type"));
		}
		app.setMainUrl(getString(object, "mainUrl"));
		app.setExternalUrl(getString(object, "externalUrl"));
		app.setInstallUrl(getString(object, "installUrl"));
		app.setInstallMode(getString(object, "installMode"));
		app.setDownloadUrl(getString(object, "downloadUrl"));
		app.setPushShowUrl(getString(object, "pushShowUrl"));
		app.setPublishTime(getLong(object, "publishTime"));
		app.setVersion(getString(object, "version"));
		app.setRankCount(getInt(object, "rankCount"));
		app.setRankAmount(getInt(object, "rankAmount"));
		app.setOneRank(getInt(object, "oneRank"));
		app.setTwoRank(getInt(object, "twoRank"));
		app.setThreeRank(getInt(object, "threeRank"));
		app.setFourRank(getInt(object, "fourRank"));
		app.setFiveRank(getInt(object, "fiveRank"));
		app.setInstallCount(getInt(object, "installCount"));
		app.setClickCount(getInt(object, "clickCount"));
		app.setDescription(getString(object, "description"));
		app.setKeywords(getString(object, "keywords"));
		app.setAppCategoryId(getLong(object, "appCategoryId"));
		app.setScreenshots(getString(object, "screenshots"));
		app.setNewFunction(getString(object, "newFunction"));
		app.setAuthor(getString(object, "author"));
		app.setDeveloper(getString(object, "developer"));
		app.setCompatibility(getString(object, "compatibility"));
		app.setAppSize(getString(object, "appSize"));
		app.setHideActionbar(getInt(object, "hideActionbar"));
		app.setAuthType(getInt(object, "authType"));
		app.setUrlExtra(getString(object, "urlExtra"));
		app.setPackageName(getString(object, "packageName"));
		app.setPermissions(getString(object, "permissions"));
		app.setJsPermission(getString(object, "jsPermission"));
		app.setIsIndexApp(getInt(object, "isIndexApp"));
		app.setPreLoginUrl(getString(object, "preLoginUrl"));
		app.setProxyUrl(getString(object, "proxyUrl"));
		app.setProxyMothod(getString(object, "proxyMothod"));
		app.setProxyEncoding(getString(object, "proxyEncoding"));
		app.setProxyUserName(getString(object, "proxyUserName"));
		app.setProxyPassword(getString(object, "proxyPassword"));
		app.setUrlScope(getString(object, "urlScope"));
		app.setNeedUpdate(getBoolean(object, "needUpdate"));
		app.setRecommend(getBoolean(object, "recommend"));
		app.setTest(getBoolean(object, "test"));
		app.setBuilding(getBoolean(object, "building"));
		app.setForenotice(getString(object, "forenotice"));
		app.setSort(getInt(object, "sort"));
		app.setTop(getInt(object, "top"));
		app.setCategoryTop(getInt(object, "categoryTop"));
		// The component object is kept as JSON text, which analysisAppCom parses when it is called
		// with null data.
		if (object.has("component") && !object.isNull("component")) {
			app.setJson(object.get("component").toString());
		}
	}

	/**
	 * 解析应用的组件，生成首页组件(t_m_component)。data为空时读应用自带的组件JSON(CacheApp.json)。
	 * 已有的组件保留用户设置的显示状态和顺序。
	 */
	public static void analysisAppCom(Context ctx, IportalApp app, JSONObject data) {
		// Every failure is caught and logged, including a bad widget partway through. Widgets
		// written before the failure stay, and later ones are skipped.
		try {
			if (data == null) {
				String json = app.getJson();
				if (json == null || json.length() == 0) {
					return;
				}
				data = new JSONObject(json);
			}
			// When there is no widget array, nothing is written.
			JSONArray widgets = data.optJSONArray("widget");
			if (widgets == null) {
				return;
			}
			String appDir = SettingManager.getSettingsManager(ctx).getAppDirectory(app.getOrginAppId());
			Dao<Component, Long> comDao = DBHelper.getInstance(ctx).getComponentDao();
			for (int i = 0; i < widgets.length(); i++) {
				JSONObject widget = widgets.getJSONObject(i);
				long id = getLong(widget, "id");
				// A stored component keeps its state and sort. Only a new one takes them from the
				// widget's index and sort.
				Component com = comDao.queryForId(id);
				if (com == null) {
					com = new Component();
					com.setId(id);
					com.setState(getInt(widget, "index"));
					com.setSort(getInt(widget, "sort"));
				}
				com.setName(getString(widget, "name"));
				com.setType(getInt(widget, "type"));
				com.setHeight(getInt(widget, "height"));
				// Components are keyed to orginAppId, the same id that gives appDir above.
				com.setAppId(app.getOrginAppId());
				com.setAppName(app.getName());
				String mainUrl = getString(widget, "mainUrl");
				// 本地HTML组件的页面在应用目录的www下
				if (com.getType() == Component.Component_LocalHtmlType && mainUrl != null
						&& !mainUrl.startsWith("file:")) {
					if (mainUrl.startsWith("/")) {
						mainUrl = mainUrl.substring(1);
					}
					mainUrl = "file://" + appDir + File.separator + "www" + File.separator + mainUrl;
				}
				com.setMainUrl(mainUrl);
				// createOrUpdate inserts a new id or overwrites the stored row with that id.
				comDao.createOrUpdate(com);
			}
		} catch (Exception e) {
			SeuLogUtil.error(JSONObjectUtil.class.getName(), "解析应用组件失败", e);
		}
	}

	/**
	 * Any non-null value is returned as its text, so the number 3 becomes "3" and a nested object
	 * becomes its JSON.
	 */
	private static String getString(JSONObject object, String key) throws JSONException {
		if (!object.has(key) || object.isNull(key)) {
			return null;
		}
		return object.get(key).toString();
	}

	private static long getLong(JSONObject object, String key) {
		// optString gives the value's text, or "" when the key is missing. JSON null gives "null",
		// which the next check catches.
		String value = object.optString(key, "");
		if (value.length() == 0 || value.equals("null")) {
			return 0;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			// Decimal text falls back to a double and is truncated, so "12.7" gives 12. Text that
			// is not a number gives 0.
			return (long) object.optDouble(key, 0);
		}
	}

	private static int getInt(JSONObject object, String key) {
		// The cast keeps only the low 32 bits, so values outside the int range wrap.
		return (int) getLong(object, key);
	}

	private static boolean getBoolean(JSONObject object, String key) {
		String value = object.optString(key, "");
		// Only 1 or "true" in any case count. A missing key, 0, "yes" or 1.0 all give false.
		return value.equals("1") || value.equalsIgnoreCase("true");
	}
}
