/*
 * Holds the display fields of one list row together with a type string that isDept tests. The User
 * and Friend constructors copy from those records, dept builds a department row, and convert2User
 * turns the row back into a User for avatar drawing.
 */
package com.minonix.iportal.app.contact;

import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;

/**
 * One row of the address book and of the general-contact lists: a department or a person. For a
 * person the id is the user id, also when the row is built from a Friend.
 */
public class ContactItem {
	/** 人员类型 */
	public static final String TYPE_USER = "uc_u";
	/** 部门类型 */
	public static final String TYPE_DEPT = "uc_o";

	private long id;
	private String name;
	/**
	 * Rows default to person; any type other than TYPE_DEPT counts as a person in isDept.
	 */
	private String type = TYPE_USER;
	private boolean hasPhoto;
	private boolean activated;
	private String sex;
	private boolean add = false;
	/**
	 * True for a placeholder built from a cached id and name only, which has no local user; such
	 * rows open no detail screen.
	 */
	private boolean noUser = true;

	/**
	 * This constructor leaves noUser true, so a row filled through setters stays a placeholder
	 * unless setNoUser(false) is called.
	 */
	public ContactItem() {
	}

	public ContactItem(User user) {
		this.id = user.getId();
		this.name = user.getUserName();
		this.type = TYPE_USER;
		this.hasPhoto = user.isHasPhoto();
		this.activated = user.isActivated();
		this.sex = user.getSex();
		this.noUser = false;
	}

	public ContactItem(Friend friend) {
		this.id = friend.getUserId();
		this.name = friend.getUserName();
		this.type = TYPE_USER;
		this.hasPhoto = friend.isHasPhoto();
		this.activated = friend.isActivated();
		this.sex = friend.getSex();
		this.noUser = false;
	}

	/** 部门行 */
	public static ContactItem dept(long id, String name) {
		// Department rows carry only an id and a name; photo, sex and activation keep their
		// defaults.
		ContactItem item = new ContactItem();
		item.id = id;
		item.name = name;
		item.type = TYPE_DEPT;
		item.noUser = false;
		return item;
	}

	/**
	 * The user the avatar helper draws: id, name, sex, photo and activation flags.
	 */
	public User convert2User() {
		User user = new User();
		user.setId(id);
		user.setUserName(name);
		user.setSex(sex);
		user.setHasPhoto(hasPhoto);
		user.setActivated(activated);
		return user;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isDept() {
		// TYPE_DEPT is the receiver of equals, so a null type counts as a person instead of
		// throwing.
		return TYPE_DEPT.equals(type);
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public boolean isAdd() {
		return add;
	}

	public void setAdd(boolean add) {
		this.add = add;
	}

	public boolean isNoUser() {
		return noUser;
	}

	public void setNoUser(boolean noUser) {
		this.noUser = noUser;
	}
}
