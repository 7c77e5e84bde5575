/*
 * Maps a comment row by its primary key only; no other column is persisted.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A comment on an app, table t_m_appcomment.
 */
@DatabaseTable(tableName = "t_m_appcomment")
public class AppComment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not generated, so the caller sets it before creating the row.
	 */
	@DatabaseField(id = true)
	private long id;

	public AppComment() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
