/*
 * Inherits every stored column from IportalApp and adds one in-memory field; RecoApp and RankApp
 * extend it to cache store lists in their own tables.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A store catalogue entry cached in table t_m_cacheapp. state 1 marks an app installed here.
 * installState is only the install progress shown by the default-app list and is not stored.
 */
@DatabaseTable(tableName = "t_m_cacheapp")
public class CacheApp extends IportalApp {

	private static final long serialVersionUID = 1L;

	private int installState;//0:未安装 1:安装中 2:已安装 3:安装失败

	public CacheApp() {
	}

	public int getInstallState() {
		return installState;
	}

	public void setInstallState(int installState) {
		this.installState = installState;
	}
}
