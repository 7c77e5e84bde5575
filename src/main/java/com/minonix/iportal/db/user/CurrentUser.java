/*
 * ORMLite entity for the signed-in user that holds only its long primary key. The key is assigned
 * by the caller, with a getter and setter.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The signed-in user, table t_m_currentuser.
 */
@DatabaseTable(tableName = "t_m_currentuser")
public class CurrentUser implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not generated, so it must be set before the row is created.
	 */
	@DatabaseField(id = true)
	private long id;

	public CurrentUser() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
