/*
 * Stores one contact of an owner as an ORMLite row. It copies the friend's profile fields (names,
 * sex, photo flag, phones, email, pinyin) next to the ownership fields ownerId and groupId. The
 * same person can therefore appear once per owner, each copy with its own remark and group. The
 * columns parallel those of User, but nothing here links the two or keeps them in sync.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A friend of the signed-in user (ownerId), table t_m_friend; id is the server's friend record,
 * userId the friend's user id, groupId the group (-10 = blacklist). remark is never null.
 */
@DatabaseTable(tableName = "t_m_friend")
public class Friend implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The friend record's key, not the person's id. Two owners who have the same friend get two
	 * distinct ids that share one userId.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long userId;
	@DatabaseField
	private long ownerId;
	/**
	 * Refers to a Group row's id by value, with no foreign link.
	 */
	@DatabaseField
	private long groupId;
	@DatabaseField
	private String loginName;
	@DatabaseField
	private String userName;
	/**
	 * A string, so checks compare it with "2", not the number 2.
	 */
	@DatabaseField
	private String sex;//2:女
	@DatabaseField
	private boolean hasPhoto;
	/**
	 * ORMLite maps the field itself, so the column is named isActivated even though the accessors
	 * are isActivated and setActivated.
	 */
	@DatabaseField
	private boolean isActivated;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private String mobilePhone;
	@DatabaseField
	private String telephone;
	@DatabaseField
	private String email;
	@DatabaseField
	private String pinyin;
	@DatabaseField
	private String remark = "";//备注名
	/**
	 * ORMLite takes column names from field names. Renaming this field renames the column and no
	 * longer matches existing tables.
	 */
	@DatabaseField
	private String field4;//短号

	public Friend() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public boolean isActivated() {
		return isActivated;
	}

	public void setActivated(boolean isActivated) {
		this.isActivated = isActivated;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getField4() {
		return field4;
	}

	public void setField4(String field4) {
		this.field4 = field4;
	}
}
