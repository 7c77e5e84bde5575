/*
 * ORMLite entity for a comment written by the user that holds only its long primary key. The key
 * is assigned by the caller, with a getter and setter.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A comment written by the user, table t_m_user_comment.
 */
@DatabaseTable(tableName = "t_m_user_comment")
public class UserComment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not generated, so it must be set before the row is created.
	 */
	@DatabaseField(id = true)
	private long id;

	public UserComment() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
