/*
 * Maps one home-page card to an ORMLite row, with a getter and setter for each column. Equality
 * and hashing use the id alone, so cards can be looked up, deduplicated or held in sets by id
 * whatever their other fields hold.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A card of the home page, table t_m_component. Ids 1 (news), 2 (messages), 3 (app grid) and
 * 4 (pending) are the built-in cards of type 1; the others come from the widgets of installed apps,
 * whose type tells how the card is shown (the same numbers as the app types). state 1 shows the
 * card on the home page, sort orders the cards, appId is the orginAppId of the owning app (0 for
 * none) and height is in dp (0 keeps the layout's height). Two instances with the same id are equal.
 */
@DatabaseTable(tableName = "t_m_component")
public class Component implements Serializable {

	/**
	 * The fixed serial number keeps serialized cards readable as long as the fields stay
	 * compatible, instead of relying on a computed number that any edit to the class would change.
	 */
	private static final long serialVersionUID = 1L;

	// 组件类型，1为内置组件
	public static final int Component_LocalHtmlType = 2; // 本地HTML组件
	/**
	 * Type 1 has no named constant here, so code that tests for the built-in cards compares
	 * against the literal 1.
	 */
	public static final int Component_nativeType = 3; // 原生组件(widgets.jar)
	public static final int Component_UrlType = 4; // URL组件

	/**
	 * ORMLite uses this as the primary key. It is assigned by the caller, not generated, which is
	 * what lets the built-in cards keep the fixed ids 1 to 4.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private int type;
	@DatabaseField
	private int state;//1:首页显示
	@DatabaseField
	private String mainUrl;
	@DatabaseField
	private int sort;
	@DatabaseField
	private long appId;
	@DatabaseField
	private String appName;
	@DatabaseField
	private int height;//dp

	public Component() {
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Component)) {
			return false;
		}
		// Only the id is compared. A copy whose name, sort or state was changed still equals the
		// stored card.
		return id == ((Component) o).id;
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits into the low ones, which keeps the hash consistent with equals.
		// For example, id 1 gives 1, and id 4294967297 gives 4294967297 ^ 1, which casts down to
		// 0.
		return (int) (id ^ (id >>> 32));
	}
}
