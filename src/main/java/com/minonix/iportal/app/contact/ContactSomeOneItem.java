/*
 * Plain bean for one editable contact attribute. It holds an id, the shown content, a label name,
 * one of three type strings, whether the row came from an extra list, whether it may be edited,
 * and its list of visibility groups. All state is set through setters, and nothing is computed or
 * checked here.
 */
package com.minonix.iportal.app.contact;

import java.util.List;

/**
 * One attribute row of a contact card: a phone, mail or IM entry with its label. Rows built from
 * the server's extra lists keep extra=true; the built-in attributes set it to false.
 */
public class ContactSomeOneItem {
	private String id;
	private String content;
	private String name;
	/** "联系方式", "邮箱" or "即时通讯" */
	private String type;
	/**
	 * Defaults to true, so a row counts as extra unless a caller sets it to false.
	 */
	private boolean extra = true;
	/**
	 * Starts false, so an item stays read-only until a caller makes it editable.
	 */
	private boolean canEdit = false;
	/**
	 * Stays null until setPermission is called, so readers must allow for null.
	 */
	private List<Permission> permission;

	/**
	 * Who may see an attribute: "p" only oneself, "a" everybody, other ids name groups.
	 */
	public static class Permission {
		private String id;
		private String name;

		public Permission() {
		}

		public Permission(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isExtra() {
		return extra;
	}

	public void setExtra(boolean extra) {
		this.extra = extra;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public List<Permission> getPermission() {
		return permission;
	}

	public void setPermission(List<Permission> permission) {
		this.permission = permission;
	}
}
