/*
 * Maps a store category row through ORMLite; AppCategoryApp.appCategoryId and the apps'
 * appCategoryId refer to this id.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An app store category, table t_m_appcategory.
 */
@DatabaseTable(tableName = "t_m_appcategory")
public class AppCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is not generated, so every new category needs its id set before it is created.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String iconUrl;

	/**
	 * ORMLite needs the no-argument constructor to build objects for rows it reads.
	 */
	public AppCategory() {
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

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
