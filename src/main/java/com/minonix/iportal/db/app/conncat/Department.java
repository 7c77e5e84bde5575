/*
 * Stores one node of a department tree with both a parentId link and a path of ancestor ids.
 * Children can be found by parentId and a whole subtree by a single path match; sort orders the
 * rows wherever callers sort by it.
 */
package com.minonix.iportal.db.app.conncat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A department of the address book, table t_m_department. path is the "/"-delimited chain of
 * ancestor ids ("/1/5/12/"), so the subtree of a department matches path like '%/<id>/%'.
 */
@DatabaseTable(tableName = "t_m_department")
public class Department implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	/**
	 * parentId and path are set independently, so whoever writes a department must keep the last
	 * step of path in step with parentId.
	 */
	@DatabaseField
	private long parentId;
	/**
	 * Example: department 12 under 5 under 1 has path "/1/5/12/"; '%/5/%' matches it and
	 * department 5 itself, so a subtree query includes its root. The slashes on both sides keep id
	 * 5 from matching 15 or 51.
	 */
	@DatabaseField
	private String path;
	@DatabaseField
	private int sort;

	public Department() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
