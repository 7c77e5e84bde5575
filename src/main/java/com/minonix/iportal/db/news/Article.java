/*
 * ORMLite entity for a news article that holds only its long primary key. The key is assigned by
 * the caller, with a getter and setter.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A news article, table t_m_article.
 */
@DatabaseTable(tableName = "t_m_article")
public class Article implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not generated, so it must be set before the row is created.
	 */
	@DatabaseField(id = true)
	private long id;

	public Article() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
