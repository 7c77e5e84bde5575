/*
 * ORMLite entity for a subscribed navigation column that holds only its long primary key. The key
 * is assigned by the caller, with a getter and setter.
 */
package com.minonix.iportal.db.rss;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A subscribed navigation column, table t_m_navigationrss.
 */
@DatabaseTable(tableName = "t_m_navigationrss")
public class NavigationRss implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not generated. A repeated id collides with the existing row instead of adding another.
	 */
	@DatabaseField(id = true)
	private long id;

	public NavigationRss() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
