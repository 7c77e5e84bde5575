/*
 * ORMLite entity whose only column is its string primary key. A stored row records just that this
 * id exists, and inserting the same id twice collides on the key.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A message sent to a group, table t_m_groupsendmessage, keyed by the message id.
 */
@DatabaseTable(tableName = "t_m_groupsendmessage")
public class GroupSendMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private String id;

	public GroupSendMessage() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
