/*
 * Maps one news site to an ORMLite row. The sites link into a tree through parentId, and two int
 * flags mark whether a site has children and whether it is a category. A getter and setter is
 * provided per column.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A news site, table t_m_site. The sites form a tree through parentId (0 at the top); hasChild and
 * isCategorySite are 1 or 0.
 */
@DatabaseTable(tableName = "t_m_site")
public class Site implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the caller. Child sites refer to it through their parentId.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String siteName;
	@DatabaseField
	private String iconUrl;
	/**
	 * A value of 0 marks a top-level site. Children are found by matching this value against a
	 * parent's id.
	 */
	@DatabaseField
	private long parentId;
	/**
	 * A stored flag, not derived from other rows, so inserting or deleting a child site does not
	 * change it.
	 */
	@DatabaseField
	private int hasChild;
	/**
	 * Kept as int rather than boolean, so callers compare it with 1 and 0.
	 */
	@DatabaseField
	private int isCategorySite;

	public Site() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public int getHasChild() {
		return hasChild;
	}

	public void setHasChild(int hasChild) {
		this.hasChild = hasChild;
	}

	public int getIsCategorySite() {
		return isCategorySite;
	}

	public void setIsCategorySite(int isCategorySite) {
		this.isCategorySite = isCategorySite;
	}
}
