/*
 * Stores one membership of an app in one list of one category. DBQueryUtil filters these rows by
 * appCategoryId and type, orders them by sort and then fetches the app by appId from the table the
 * type selects.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Links an app to a category list, table t_m_appcategory_app. The id is
 * "<appId>_<categoryId>_<type>"; type 0 is the recommend list (RecoApp), 1 the ranking (RankApp)
 * and 2 the tops (RecommendApp); sort orders the apps inside one list.
 */
@DatabaseTable(tableName = "t_m_appcategory_app")
public class AppCategoryApp implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These values are what the type column must hold; DBQueryUtil passes them as the filter, so a
	 * link written with any other type is never listed.
	 */
	public static final int TYPE_RECO = 0;
	public static final int TYPE_RANK = 1;
	public static final int TYPE_TOP = 2;

	/**
	 * With this composite string key, a second link for the same app, category and type reuses the
	 * key instead of adding a row.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long appId;
	@DatabaseField
	private long appCategoryId;
	/**
	 * Ascending sort gives list order; links with equal sort come back in whatever order the
	 * database returns.
	 */
	@DatabaseField
	private int sort;
	@DatabaseField
	private int type;

	public AppCategoryApp() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public long getAppCategoryId() {
		return appCategoryId;
	}

	public void setAppCategoryId(long appCategoryId) {
		this.appCategoryId = appCategoryId;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
