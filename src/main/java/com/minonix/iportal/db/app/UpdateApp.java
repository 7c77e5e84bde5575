/*
 * Describes one app record stored by ORMLite in table t_m_updateapp, with its links, install data,
 * counters and descriptive text kept as plain persisted fields. The urlExtra column holds a JSON
 * object string that several accessor pairs use as a small settings store. Each getter parses
 * urlExtra afresh and falls back to a default. Each setter parses it, puts one key and writes the
 * whole object back as a string. A later setUrlExtra call therefore discards any values those
 * setters stored.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Only fields annotated with DatabaseField become columns, so showNewFunction below is not part of
 * the table.
 */
@DatabaseTable(tableName = "t_m_updateapp")
public class UpdateApp implements Serializable{
	private static final long serialVersionUID = 1L;
	
	// App类型
	public static int AppType_PreApk = 1;
	public static int AppType_URL = 4; // URL(外部链接)
	public static int AppType_NativeApk = 3; // 原生APK
	public static int AppType_LocalHtml = 2; // 本地HTML

	public static final String Screen_Orientation_Portrait="portrait";
	public static final String Screen_Orientation_Landscape="landscape";
	public static final String Screen_Orientation_Sensor="sensor";
	
	/**
	 * Primary key declared with id = true rather than as a generated id, so the caller must set
	 * the value before the record is stored.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String iconUrl;
	/**
	 * Starts at 1, which equals AppType_PreApk, so a record built in code without setType reports
	 * that type.
	 */
	@DatabaseField
	private int type = 1;
	@DatabaseField
	private String mainUrl;
	@DatabaseField
	private String externalUrl;
	@DatabaseField
	private String installUrl;
	@DatabaseField
	private String pushShowUrl;
	@DatabaseField
	private int state;
	@DatabaseField
	private long publishTime;
	@DatabaseField
	private String version;
	@DatabaseField
	private int rankCount;
	@DatabaseField
	private int rankAmount;
	@DatabaseField
	private int installCount;
	@DatabaseField
	private String description;
	@DatabaseField
	private String keywords;
	@DatabaseField
	private long appCategoryId;
	@DatabaseField
	private long oldAppId;
	@DatabaseField
	private long orginAppId;
	@DatabaseField
	private int clickCount;
	@DatabaseField
	private String screenshots;
	@DatabaseField
	private String downloadUrl;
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
	private String installMode;
	/**
	 * Kept only in memory: it has no DatabaseField, so a record read back from the database has it
	 * false.
	 */
	private boolean showNewFunction = false;
	
	@DatabaseField
	private int hideActionbar;//0:否  1：是
	/**
	 *0. URL
	*1. 标准的oip隧道协议 
	*2. 微笑oip隧道协议
	*3. 老版本的sudysso单点登录
	*4. 基于openAM的单点登录
	*/
	@DatabaseField
	private int authType;
	
	/**
	 * Holds a JSON object as text, and the orientation, hideStatusBar, hideCloseButton,
	 * hideBackButton and title accessors below read and write keys inside it. Replacing this
	 * string replaces all of those settings at once.
	 */
	@DatabaseField
	private String urlExtra;
	
	@DatabaseField
	private String packageName;
	
	@DatabaseField
	private String permissions;
	
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getOldAppId() {
		return oldAppId;
	}

	public void setOldAppId(long oldAppId) {
		this.oldAppId = oldAppId;
	}

	public long getOrginAppId() {
		return orginAppId;
	}

	public void setOrginAppId(long orginAppId) {
		this.orginAppId = orginAppId;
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

	public int getRankAmount() {
		return rankAmount;
	}

	public void setRankAmount(int rankAmount) {
		this.rankAmount = rankAmount;
	}

	public int getRankCount() {
		return rankCount;
	}

	public void setRankCount(int rankCount) {
		this.rankCount = rankCount;
	}

	public int getInstallCount() {
		return installCount;
	}

	public void setInstallCount(int installCount) {
		this.installCount = installCount;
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

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public String getScreenshots() {
		return screenshots;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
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

	public boolean isShowNewFunction() {
		return showNewFunction;
	}

	public void setShowNewFunction(boolean showNewFunction) {
		this.showNewFunction = showNewFunction;
	}

	public String getInstallMode() {
		return installMode;
	}

	public void setInstallMode(String installMode) {
		this.installMode = installMode;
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
	
	/**
	 * Returns the orientation key, or "portrait" when it is absent. A null, empty or malformed
	 * urlExtra makes the JSONObject constructor throw; the trace is printed and the default is
	 * kept. Example: {"orientation":"landscape"} gives "landscape", while {"title":"x"} gives
	 * "portrait". The value is returned as stored and is not checked against the
	 * Screen_Orientation constants.
	 */
	public String getOrientation() {
		String orientation = "portrait";
		try {
			JSONObject object = new JSONObject(urlExtra);
			if (object.has("orientation")) {
				orientation = object.getString("orientation");
			} else {
				orientation = "portrait";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orientation;
	}
	
	/**
	 * A null or empty urlExtra starts from an empty object. Otherwise the existing keys are parsed
	 * and kept, and only orientation is overwritten. Example: {"title":"x"} with "landscape"
	 * becomes an object holding both title and orientation.
	 */
	public void setOrientation(String orientation) {
		JSONObject object = null;
		try {
			if (urlExtra == null || urlExtra.equals("")) {
				object = new JSONObject();
			} else {
				object = new JSONObject(urlExtra);
			}
			object.put("orientation", orientation);
		} catch (Exception e) {
			e.printStackTrace();
			// a malformed urlExtra is replaced by one holding this value
			object = new JSONObject(Collections.singletonMap("orientation", orientation));
		}
		// Reached on both the success path and the catch path, so urlExtra is rewritten either
		// way.
		urlExtra = object.toString();
	}
	
	
	/**
	 * Reads hideStatusBar as an int, giving 0 when the key is absent or urlExtra cannot be parsed.
	 * org.json's getInt also accepts a number stored as a string, such as "1". A non-numeric value
	 * throws, and the catch leaves the result at 0.
	 */
	public int getHideStatusBar() {
		int hideStatusBar = 0;
		try {
			JSONObject object = new JSONObject(urlExtra);
			if (object.has("hideStatusBar")) {
				hideStatusBar = object.getInt("hideStatusBar");
			} else {
				hideStatusBar = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hideStatusBar;
	}	
	/**
	 * Same merge as setOrientation: other keys in a parseable urlExtra survive, and the int is
	 * stored as a JSON number.
	 */
	public void setHideStatusBar(int hideStatusBar) {
		JSONObject object = null;
		try {
			if (urlExtra == null || urlExtra.equals("")) {
				object = new JSONObject();
			} else {
				object = new JSONObject(urlExtra);
			}
			object.put("hideStatusBar", hideStatusBar);
		} catch (Exception e) {
			e.printStackTrace();
			// a malformed urlExtra is replaced by one holding this value
			object = new JSONObject(Collections.singletonMap("hideStatusBar", hideStatusBar));
		}
		urlExtra = object.toString();
	}
	
	/**
	 * Same lookup as getHideStatusBar, applied to the hideCloseButton key.
	 */
	public int getHideCloseButton() {
		int hideCloseButton = 0;
		try {
			JSONObject object = new JSONObject(urlExtra);
			if (object.has("hideCloseButton")) {
				hideCloseButton = object.getInt("hideCloseButton");
			} else {
				hideCloseButton = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hideCloseButton;
	}	
	/**
	 * Merges hideCloseButton into urlExtra and keeps the other keys.
	 */
	public void setHideCloseButton(int hideCloseButton) {
		JSONObject object = null;
		try {
			if (urlExtra == null || urlExtra.equals("")) {
				object = new JSONObject();
			} else {
				object = new JSONObject(urlExtra);
			}
			object.put("hideCloseButton", hideCloseButton);
		} catch (Exception e) {
			e.printStackTrace();
			// a malformed urlExtra is replaced by one holding this value
			object = new JSONObject(Collections.singletonMap("hideCloseButton", hideCloseButton));
		}
		urlExtra = object.toString();
	}
	
	/**
	 * Same lookup as getHideStatusBar, applied to the hideBackButton key.
	 */
	public int getHideBackButton() {
		int hideBackButton = 0;
		try {
			JSONObject object = new JSONObject(urlExtra);
			if (object.has("hideBackButton")) {
				hideBackButton = object.getInt("hideBackButton");
			} else {
				hideBackButton = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hideBackButton;
	}
	/**
	 * Merges hideBackButton into urlExtra and keeps the other keys.
	 */
	public void setHideBackButton(int hideBackButton) {
		JSONObject object = null;
		try {
			if (urlExtra == null || urlExtra.equals("")) {
				object = new JSONObject();
			} else {
				object = new JSONObject(urlExtra);
			}
			object.put("hideBackButton", hideBackButton);
		} catch (Exception e) {
			e.printStackTrace();
			// a malformed urlExtra is replaced by one holding this value
			object = new JSONObject(Collections.singletonMap("hideBackButton", hideBackButton));
		}
		urlExtra = object.toString();
	}
	
	/**
	 * Uses the title key when it is present and not empty, and otherwise falls back to name. The
	 * fallback only happens when urlExtra parses. For a null, empty or malformed urlExtra the
	 * catch leaves title as "", so name is not used. Example: {"title":""} with name "Mail" gives
	 * "Mail", while a null urlExtra gives "".
	 */
	public String getTitle() {
		String title = "";
		try {
			JSONObject object = new JSONObject(urlExtra);
			if (object.has("title") && !object.getString("title").equals("")) {
				title = object.getString("title");
			} else {
				title = this.name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return title;
	}	
	/**
	 * Storing an empty title is allowed; getTitle then returns name instead.
	 */
	public void setTitle(String title) {
		JSONObject object = null;
		try {
			if (urlExtra == null || urlExtra.equals("")) {
				object = new JSONObject();
			} else {
				object = new JSONObject(urlExtra);
			}
			object.put("title", title);
		} catch (Exception e) {
			e.printStackTrace();
			// a malformed urlExtra is replaced by one holding this value
			object = new JSONObject(Collections.singletonMap("title", title));
		}
		urlExtra = object.toString();
	}
}
