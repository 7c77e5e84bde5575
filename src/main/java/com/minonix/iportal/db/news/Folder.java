/*
 * ORMLite entity for a publishing folder that holds only its long primary key. The key is assigned
 * by the caller, with a getter and setter.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A folder of the article publishing, table t_m_folder.
 */
@DatabaseTable(tableName = "t_m_folder")
public class Folder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not generated, so it must be set before the row is created; FolderArticle refers to it by
	 * value.
	 */
	@DatabaseField(id = true)
	private long id;

	public Folder() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
