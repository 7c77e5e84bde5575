/*
 * Same columns as CacheApp in a separate table, so a ranking entry and a recommend entry for one
 * app are separate rows.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

/**
 * The ranking list of an app category, cached in table t_m_rankapp; the link rows in
 * t_m_appcategory_app (type 1) give each category's order.
 */
@DatabaseTable(tableName = "t_m_rankapp")
public class RankApp extends CacheApp {

	private static final long serialVersionUID = 1L;

	public RankApp() {
	}
}
