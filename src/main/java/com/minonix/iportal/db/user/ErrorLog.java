/*
 * Keeps one error entry as an ORMLite row with a tag, a content text and a numeric time. The
 * database assigns the id when the row is created.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An error entry kept for the error-log upload, table t_m_errorlog.
 */
@DatabaseTable(tableName = "t_m_errorlog")
public class ErrorLog implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * generatedId lets the database choose the key, and ORMLite writes it back into this object
	 * after create. It should therefore stay unset for a new entry.
	 */
	@DatabaseField(generatedId = true)
	private long id;
	@DatabaseField
	private String tag;
	@DatabaseField
	private String content;
	/**
	 * Stored as a long in whatever unit the caller uses.
	 */
	@DatabaseField
	private long time;

	public ErrorLog() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
