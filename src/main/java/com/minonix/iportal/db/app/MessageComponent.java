/*
 * Maps one message component row to the app that owns it through appId; several components can
 * point at one app while each keeps its own caller-set primary key.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A message component of an installed app, table t_m_msgcomponent; appId is the app's orginAppId
 * (rows are removed with the app).
 */
@DatabaseTable(tableName = "t_m_msgcomponent")
public class MessageComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private long id;
	/**
	 * Match this against IportalApp.getOrginAppId, not getId, when pairing components with an app.
	 */
	@DatabaseField
	private long appId;

	public MessageComponent() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}
}
