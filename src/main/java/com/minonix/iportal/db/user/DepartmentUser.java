/*
 * Links one user to one department as an ORMLite row. A composite string key sits next to the two
 * ids it is built from.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Membership of a user in a department, table t_m_dept_user, id "<deptId>_<userId>".
 */
@DatabaseTable(tableName = "t_m_dept_user")
public class DepartmentUser implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The caller builds the key. For example, deptId 5 and userId 12 give "5_12". Setting deptId
	 * or userId afterwards does not update the key, so the caller keeps the three in step.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long deptId;
	@DatabaseField
	private long userId;

	public DepartmentUser() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getDeptId() {
		return deptId;
	}

	public void setDeptId(long deptId) {
		this.deptId = deptId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
