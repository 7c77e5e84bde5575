/*
 * Adds a home-grid ordering column to the shared IportalApp columns, all stored in this subclass's
 * own table.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An app installed on this client, persisted through ORMLite in table t_m_microapp (id assigned by
 * the server). orginAppId stays the same across versions of an app and names its directory; state 1
 * means installed; isIndexApp and indexSort place it on the home grid.
 */
@DatabaseTable(tableName = "t_m_microapp")
public class MicroApp extends IportalApp {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0 on a new object, so apps tie at 0 unless the caller assigns positions.
	 */
	@DatabaseField
	private int indexSort;//首页应用排序

	public MicroApp() {
	}

	public int getIndexSort() {
		return indexSort;
	}

	public void setIndexSort(int indexSort) {
		this.indexSort = indexSort;
	}
}
