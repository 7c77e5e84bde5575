/*
 * Maps one friend group of an owner to an ORMLite row. It has a name, a sort position and two
 * flags marking system and blacklist groups, with a getter and setter per column. Friend rows
 * refer to a group by its id.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A friend group of the signed-in user (ownerId), table t_m_group. The system groups -1 (我的好友)
 * and -10 (黑名单) are seeded by the initializer.
 */
@DatabaseTable(tableName = "t_m_group")
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the caller, not generated, which is why the negative system ids -1 and -10 can
	 * be stored as keys.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	/**
	 * Orders the groups. Nothing here keeps the values unique.
	 */
	@DatabaseField
	private int sort;
	/**
	 * system and blackList are independent flags. Nothing in this class ties blackList to the id
	 * -10.
	 */
	@DatabaseField
	private boolean system;
	@DatabaseField
	private boolean blackList;
	/**
	 * Rows of different owners share the table and are told apart by this value.
	 */
	@DatabaseField
	private long ownerId;

	public Group() {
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

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public boolean isBlackList() {
		return blackList;
	}

	public void setBlackList(boolean blackList) {
		this.blackList = blackList;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}
}
