/*
 * Stores a banner entry with its own small set of columns rather than the IportalApp ones: name,
 * images, placement flags, category, state and sort. DBQueryUtil.queryReApps reads these rows by
 * id through the type 2 links and orders them by the link's sort, not this row's.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A top (banner) entry of the app store in table t_m_recommendapp: isGlobalTop for the store home,
 * isRecommendTop for a category (linked by t_m_appcategory_app rows of type 2).
 */
@DatabaseTable(tableName = "t_m_recommendapp")
public class RecommendApp implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Caller-assigned primary key, which queryReApps looks up using AppCategoryApp.appId.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private String pushShowUrl;//滚动图地址
	/**
	 * The two placement flags are separate columns, and nothing here makes them exclusive, so one
	 * row may be both a store-home and a category top.
	 */
	@DatabaseField
	private boolean isGlobalTop;//首页置顶
	@DatabaseField
	private boolean isRecommendTop;//分类置顶
	/**
	 * A row keeps a single category here, while link rows can place the same entry in several
	 * categories.
	 */
	@DatabaseField
	private long appCategoryId;
	@DatabaseField
	private int state;
	/**
	 * queryReApps ignores this value and follows AppCategoryApp.sort, so it orders entries only
	 * where callers sort by it.
	 */
	@DatabaseField
	private int sort;

	public RecommendApp() {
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

	public String getPushShowUrl() {
		return pushShowUrl;
	}

	public void setPushShowUrl(String pushShowUrl) {
		this.pushShowUrl = pushShowUrl;
	}

	public void setGlobalTop(boolean isGlobalTop) {
		this.isGlobalTop = isGlobalTop;
	}

	public void setRecommendTop(boolean isRecommendTop) {
		this.isRecommendTop = isRecommendTop;
	}

	public long getAppCategoryId() {
		return appCategoryId;
	}

	public void setAppCategoryId(long appCategoryId) {
		this.appCategoryId = appCategoryId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
