/*
 * ORMLite entity for a subscription option that holds only its string primary key. The key is
 * assigned by the caller, with a getter and setter.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A subscription option, table t_m_rssoption, keyed by a string id.
 */
@DatabaseTable(tableName = "t_m_rssoption")
public class RssOption implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not generated, so a null or repeated id cannot be stored as a new row.
	 */
	@DatabaseField(id = true)
	private String id;

	public RssOption() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
