/*
 * Same columns as CacheApp in its own table; DBQueryUtil loads these rows by the appId of the type
 * 0 links.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

/**
 * The recommend list of an app category, cached in table t_m_recoapp; the link rows in
 * t_m_appcategory_app (type 0) give each category's order.
 */
@DatabaseTable(tableName = "t_m_recoapp")
public class RecoApp extends CacheApp {

	private static final long serialVersionUID = 1L;

	public RecoApp() {
	}
}
