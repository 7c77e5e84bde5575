/*
 * Holds the columns shared by installed and catalogue apps, plus the parsing of two JSON text
 * columns. permissions is turned into joined role names by the two perm getters. urlExtra carries
 * the window options read by getOrientation, getTitle and the hide getters, and written through
 * putUrlExtra. Every reader falls back to a default in a catch block instead of throwing. The
 * display flags are not columns, so they reset whenever a row is read.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Common record of an app of the portal: MicroApp (an installed app, t_m_microapp) and CacheApp
 * (the store catalogue cache, t_m_cacheapp) share these columns; ORMLite maps the fields of this
 * superclass into each subclass table. isLast, isNull and the show*Spec flags are grid display
 * state only and are not stored.
 */
public abstract class IportalApp implements Serializable {

	private static final long serialVersionUID = 1L;

	// App类型，与UpdateApp一致
	public static final int AppType_PreApk = 1;
	public static final int AppType_LocalHtml = 2; // 本地HTML
	public static final int AppType_NativeApk = 3; // 原生APK
	public static final int AppType_URL = 4; // URL(外部链接)

	// 原生APK的安装方式
	public static final String Install_Mode_Download = "download"; // 应用包中带APK
	public static final String Install_Mode_Register = "register"; // 已安装的APK，只登记
	public static final String Install_Mode_External = "external"; // 从externalUrl下载APK

	/**
	 * Not generated by ORMLite, so every new record needs its id set before it is created.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String iconUrl;
	/**
	 * ORMLite overwrites this default with the stored value when it reads a row, so the
	 * AppType_PreApk start value only matters for records built in code.
	 */
	@DatabaseField
	private int type = 1;//App类型 1:预置 2:本地HTML 3:原生APK 4:URL 5:添加应用
	@DatabaseField
	private String mainUrl;
	@DatabaseField
	private String externalUrl;//外部安装包地址(Install_Mode_External)
	@DatabaseField
	private String installUrl;//原生应用的包名
	@DatabaseField
	private String installMode;
	@DatabaseField
	private String downloadUrl;//应用包地址(.zip)
	@DatabaseField
	private String pushShowUrl;
	@DatabaseField
	private int state;//1:已安装
	@DatabaseField
	private long publishTime;
	@DatabaseField
	private String version;
	/**
	 * The rating totals and the five per-star counters below are stored independently; no setter
	 * recomputes one from the others, so whoever writes them must keep them consistent.
	 */
	@DatabaseField
	private int rankCount;
	@DatabaseField
	private int rankAmount;
	@DatabaseField
	private int oneRank;
	@DatabaseField
	private int twoRank;
	@DatabaseField
	private int threeRank;
	@DatabaseField
	private int fourRank;
	@DatabaseField
	private int fiveRank;
	@DatabaseField
	private int installCount;
	@DatabaseField
	private int clickCount;
	@DatabaseField
	private String description;
	@DatabaseField
	private String keywords;
	/**
	 * The category stored on the record itself; list membership used by DBQueryUtil lives in
	 * AppCategoryApp rows instead, where one app can be in several categories.
	 */
	@DatabaseField
	private long appCategoryId;
	@DatabaseField
	private long orginAppId;//应用原始id，各版本不变，也是应用目录名
	@DatabaseField
	private String screenshots;
	@DatabaseField
	private String newFunction;
	@DatabaseField
	private String author;
	@DatabaseField
	private String developer;
	@DatabaseField
	private String compatibility;
	@DatabaseField
	private String appSize;
	@DatabaseField
	private String updateTime;
	/**
	 * ORMLite reads the field itself, so the column is named isDownload whatever the accessors are
	 * called.
	 */
	@DatabaseField
	private boolean isDownload;//应用包是否已下载
	@DatabaseField
	private int isIndexApp;//是否显示在首页 0:否 1:是
	@DatabaseField
	private int hideActionbar;//0:否  1：是
	/**
	 * 0. URL
	 * 1. 标准的oip隧道协议
	 * 2. 微笑oip隧道协议
	 * 3. 老版本的sudysso单点登录
	 * 4. 基于openAM的单点登录
	 * 5. 无需登录
	 */
	@DatabaseField
	private int authType;
	/**
	 * JSON: orientation, hideStatusBar, hideCloseButton, hideBackButton, title
	 */
	@DatabaseField
	private String urlExtra;
	@DatabaseField
	private String packageName;
	/**
	 * 安装权限，JSON数组: [{"name":"teacher","displayName":"教师"},...]
	 */
	@DatabaseField
	private String permissions;
	@DatabaseField
	private String jsPermission;
	@DatabaseField
	private String json;//应用组件JSON {"widget":[...]}
	@DatabaseField
	private String preLoginUrl;
	@DatabaseField
	private String proxyUrl;
	/**
	 * ORMLite names each column after its field, so renaming proxyMothod or orginAppId would point
	 * at a column existing databases do not have.
	 */
	@DatabaseField
	private String proxyMothod;
	@DatabaseField
	private String proxyEncoding;
	@DatabaseField
	private String proxyUserName;
	@DatabaseField
	private String proxyPassword;
	@DatabaseField
	private String urlScope;
	@DatabaseField
	private boolean needUpdate;
	@DatabaseField
	private boolean recommend;
	@DatabaseField
	private boolean test;//测试应用
	@DatabaseField
	private boolean building;//建设中的应用，不能安装
	@DatabaseField
	private String forenotice;//建设中应用的提示
	@DatabaseField
	private int sort;
	@DatabaseField
	private int top;//置顶
	@DatabaseField
	private int categoryTop;//分类内置顶
	private boolean isLast;//"添加应用"格子
	private boolean isNull;//空白格子
	private boolean showTopSpec;
	private boolean showLeftSpec;
	private boolean showRightSpec;
	private boolean showBottomSpec;
	private boolean showNewFunction;

	/**
	 * ORMLite builds subclass rows through their no-argument constructors, which run this one, so
	 * field defaults such as type = 1 apply before column values are set.
	 */
	public IportalApp() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}

	public String getInstallUrl() {
		return installUrl;
	}

	public void setInstallUrl(String installUrl) {
		this.installUrl = installUrl;
	}

	public String getInstallMode() {
		return installMode;
	}

	public void setInstallMode(String installMode) {
		this.installMode = installMode;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getPushShowUrl() {
		return pushShowUrl;
	}

	public void setPushShowUrl(String pushShowUrl) {
		this.pushShowUrl = pushShowUrl;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getRankCount() {
		return rankCount;
	}

	public void setRankCount(int rankCount) {
		this.rankCount = rankCount;
	}

	public int getRankAmount() {
		return rankAmount;
	}

	public void setRankAmount(int rankAmount) {
		this.rankAmount = rankAmount;
	}

	public int getOneRank() {
		return oneRank;
	}

	public void setOneRank(int oneRank) {
		this.oneRank = oneRank;
	}

	public int getTwoRank() {
		return twoRank;
	}

	public void setTwoRank(int twoRank) {
		this.twoRank = twoRank;
	}

	public int getThreeRank() {
		return threeRank;
	}

	public void setThreeRank(int threeRank) {
		this.threeRank = threeRank;
	}

	public int getFourRank() {
		return fourRank;
	}

	public void setFourRank(int fourRank) {
		this.fourRank = fourRank;
	}

	public int getFiveRank() {
		return fiveRank;
	}

	public void setFiveRank(int fiveRank) {
		this.fiveRank = fiveRank;
	}

	public int getInstallCount() {
		return installCount;
	}

	public void setInstallCount(int installCount) {
		this.installCount = installCount;
	}

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public long getAppCategoryId() {
		return appCategoryId;
	}

	public void setAppCategoryId(long appCategoryId) {
		this.appCategoryId = appCategoryId;
	}

	public long getOrginAppId() {
		return orginAppId;
	}

	public void setOrginAppId(long orginAppId) {
		this.orginAppId = orginAppId;
	}

	public String getScreenshots() {
		return screenshots;
	}

	public void setScreenshots(String screenshots) {
		this.screenshots = screenshots;
	}

	public String getNewFunction() {
		return newFunction;
	}

	public void setNewFunction(String newFunction) {
		this.newFunction = newFunction;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDeveloper() {
		return developer;
	}

	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	public String getCompatibility() {
		return compatibility;
	}

	public void setCompatibility(String compatibility) {
		this.compatibility = compatibility;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public boolean isDownload() {
		return isDownload;
	}

	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}

	public int getIsIndexApp() {
		return isIndexApp;
	}

	public void setIsIndexApp(int isIndexApp) {
		this.isIndexApp = isIndexApp;
	}

	public int getHideActionbar() {
		return hideActionbar;
	}

	public void setHideActionbar(int hideActionbar) {
		this.hideActionbar = hideActionbar;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public String getUrlExtra() {
		return urlExtra;
	}

	public void setUrlExtra(String urlExtra) {
		this.urlExtra = urlExtra;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public String getJsPermission() {
		return jsPermission;
	}

	public void setJsPermission(String jsPermission) {
		this.jsPermission = jsPermission;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getPreLoginUrl() {
		return preLoginUrl;
	}

	public void setPreLoginUrl(String preLoginUrl) {
		this.preLoginUrl = preLoginUrl;
	}

	public String getProxyUrl() {
		return proxyUrl;
	}

	public void setProxyUrl(String proxyUrl) {
		this.proxyUrl = proxyUrl;
	}

	public String getProxyMothod() {
		return proxyMothod;
	}

	public void setProxyMothod(String proxyMothod) {
		this.proxyMothod = proxyMothod;
	}

	public String getProxyEncoding() {
		return proxyEncoding;
	}

	public void setProxyEncoding(String proxyEncoding) {
		this.proxyEncoding = proxyEncoding;
	}

	public String getProxyUserName() {
		return proxyUserName;
	}

	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getUrlScope() {
		return urlScope;
	}

	public void setUrlScope(String urlScope) {
		this.urlScope = urlScope;
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

	public boolean isRecommend() {
		return recommend;
	}

	public void setRecommend(boolean recommend) {
		this.recommend = recommend;
	}

	public boolean isTest() {
		return test;
	}

	public void setTest(boolean test) {
		this.test = test;
	}

	public boolean isBuilding() {
		return building;
	}

	public void setBuilding(boolean building) {
		this.building = building;
	}

	public String getForenotice() {
		return forenotice;
	}

	public void setForenotice(String forenotice) {
		this.forenotice = forenotice;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setCategoryTop(int categoryTop) {
		this.categoryTop = categoryTop;
	}

	public boolean isLast() {
		return isLast;
	}

	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}

	public boolean isNull() {
		return isNull;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}

	public boolean isShowTopSpec() {
		return showTopSpec;
	}

	public void setShowTopSpec(boolean showTopSpec) {
		this.showTopSpec = showTopSpec;
	}

	public boolean isShowLeftSpec() {
		return showLeftSpec;
	}

	public void setShowLeftSpec(boolean showLeftSpec) {
		this.showLeftSpec = showLeftSpec;
	}

	public boolean isShowRightSpec() {
		return showRightSpec;
	}

	public void setShowRightSpec(boolean showRightSpec) {
		this.showRightSpec = showRightSpec;
	}

	public boolean isShowBottomSpec() {
		return showBottomSpec;
	}

	public void setShowBottomSpec(boolean showBottomSpec) {
		this.showBottomSpec = showBottomSpec;
	}

	public boolean isShowNewFunction() {
		return showNewFunction;
	}

	public void setShowNewFunction(boolean showNewFunction) {
		this.showNewFunction = showNewFunction;
	}

	/**
	 * The names of the roles allowed to install, comma separated. permissions is a JSON array of
	 * {"name","displayName"}; text that is not such an array is taken as the names themselves.
	 */
	public String getPermNames() {
		return readPerms("name", ",");
	}

	/**
	 * Joins with "、"; an element without displayName contributes its name, so
	 * [{"name":"teacher","displayName":"教师"},{"name":"student"}] gives "教师、student".
	 */
	public String getPermDisplayNames() {
		return readPerms("displayName", "、");
	}

	/**
	 * Shared by both permission getters: key picks the JSON field to read and sep joins the
	 * results.
	 */
	private String readPerms(String key, String sep) {
		// A null column gives an empty string, never null, for both getters.
		if (permissions == null) {
			return "";
		}
		try {
			// Text that does not parse as an array, or an element that is not an object, ends in
			// the catch and returns permissions unchanged; e.g. plain "teacher,student" comes back
			// as is from both getters, and "[]" gives "".
			JSONArray arr = new JSONArray(permissions);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				// The separator goes before every element but the first, so a single element
				// yields no separator.
				if (sb.length() > 0) {
					sb.append(sep);
				}
				// For getPermNames the key and the fallback are both "name", so an element without
				// a name adds an empty string between separators.
				sb.append(obj.optString(key, obj.optString("name")));
			}
			return sb.toString();
		} catch (Exception e) {
			return permissions;
		}
	}

	/**
	 * Same as UpdateApp: "portrait" when the key is absent or urlExtra is not JSON.
	 */
	public String getOrientation() {
		// Set before parsing, so text that cannot be parsed, or has no orientation key, keeps
		// "portrait".
		String orientation = "portrait";
		try {
			JSONObject object = new JSONObject(urlExtra);
			if (object.has("orientation")) {
				orientation = object.getString("orientation");
			}
		} catch (Exception e) {
		}
		return orientation;
	}

	public void setOrientation(String orientation) {
		putUrlExtra("orientation", orientation);
	}

	public int getHideStatusBar() {
		// 0 when the key is absent or urlExtra does not parse; see getUrlExtraInt.
		return getUrlExtraInt("hideStatusBar");
	}

	public void setHideStatusBar(int hideStatusBar) {
		putUrlExtra("hideStatusBar", hideStatusBar);
	}

	public int getHideCloseButton() {
		return getUrlExtraInt("hideCloseButton");
	}

	public void setHideCloseButton(int hideCloseButton) {
		putUrlExtra("hideCloseButton", hideCloseButton);
	}

	public int getHideBackButton() {
		return getUrlExtraInt("hideBackButton");
	}

	public void setHideBackButton(int hideBackButton) {
		putUrlExtra("hideBackButton", hideBackButton);
	}

	/**
	 * A missing or empty title falls back to name, as in UpdateApp.
	 */
	public String getTitle() {
		// When urlExtra does not parse, the catch leaves title as "" and name is not used; only a
		// parsed object without a usable title falls back to name.
		String title = "";
		try {
			JSONObject object = new JSONObject(urlExtra);
			// An empty title counts as missing, so {"title":""} and {} both give name, which is
			// null if name was never set.
			if (object.has("title") && !object.getString("title").equals("")) {
				title = object.getString("title");
			} else {
				title = this.name;
			}
		} catch (Exception e) {
		}
		return title;
	}

	public void setTitle(String title) {
		putUrlExtra("title", title);
	}

	/**
	 * Shared by the three hide getters; urlExtra is parsed again on every call, so each read sees
	 * the latest setter.
	 */
	private int getUrlExtraInt(String key) {
		// 0 stays the result for an absent key, text that does not parse, or a value getInt cannot
		// convert: {"hideStatusBar":"yes"} gives 0, while {"hideStatusBar":1} gives 1.
		int value = 0;
		try {
			JSONObject object = new JSONObject(urlExtra);
			if (object.has(key)) {
				value = object.getInt(key);
			}
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Merges the key into the urlExtra JSON; other keys are kept. A urlExtra that is not JSON is
	 * replaced by a new object.
	 */
	private void putUrlExtra(String key, Object value) {
		JSONObject object;
		try {
			// Parsing the current text first keeps the other keys: {"title":"A"} after
			// setHideStatusBar(1) becomes {"title":"A","hideStatusBar":1}, in no fixed key order.
			object = new JSONObject(urlExtra);
		} catch (Exception e) {
			object = new JSONObject();
		}
		try {
			// JSONObject.put drops the key when given null, so setTitle(null) or
			// setOrientation(null) removes that option instead of storing null.
			object.put(key, value);
		} catch (Exception e) {
		}
		// Written back on every setter call, so text that did not parse is replaced by a JSON
		// object holding only the new key.
		urlExtra = object.toString();
	}
}
