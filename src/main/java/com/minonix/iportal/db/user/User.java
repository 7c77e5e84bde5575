/*
 * Maps one address-book person to an ORMLite row, with a getter and setter per column. It also has
 * one in-memory field, device, which ORMLite skips because it lacks @DatabaseField. The profile
 * columns parallel those of Friend, but User has no owner or group and adds uxid, dormitory and
 * self-introduction fields. Java serialization keeps device, while a row loaded from the database
 * always leaves it null.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A user of the address book, table t_m_user; also the signed-in user built from the login_user
 * preference (SeuMobileUtil.parseUser). device is the session's device name for the message server
 * and is not stored.
 */
@DatabaseTable(tableName = "t_m_user")
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The person's own id, assigned by the caller. Friend.userId and DepartmentUser.userId hold
	 * the same values.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String uxid;
	@DatabaseField
	private String loginName;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String pinyin;
	/**
	 * A string, so checks compare it with "2", not the number 2.
	 */
	@DatabaseField
	private String sex;//2:女
	@DatabaseField
	private boolean hasPhoto;
	/**
	 * ORMLite maps the field, so the column is isActivated even though the setter is named
	 * setActivated.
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
	private String dormitoryAddr;
	@DatabaseField
	private String dormitoryTel;
	/**
	 * Column names come from field names, so this spelling must stay as it is to keep matching
	 * existing tables.
	 */
	@DatabaseField
	private String selefIntroduce;//个人简介
	@DatabaseField
	private String field4;//短号
	/**
	 * Has no initial value, so unlike Friend's remark it is null until set.
	 */
	@DatabaseField
	private String remark;//备注名
	/**
	 * Not a database column, and not marked transient, so it survives Java serialization but not a
	 * database round trip.
	 */
	private String device;

	public User() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUxid() {
		return uxid;
	}

	public void setUxid(String uxid) {
		this.uxid = uxid;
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

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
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

	public String getDormitoryAddr() {
		return dormitoryAddr;
	}

	public void setDormitoryAddr(String dormitoryAddr) {
		this.dormitoryAddr = dormitoryAddr;
	}

	public String getDormitoryTel() {
		return dormitoryTel;
	}

	public void setDormitoryTel(String dormitoryTel) {
		this.dormitoryTel = dormitoryTel;
	}

	public String getSelefIntroduce() {
		return selefIntroduce;
	}

	public void setSelefIntroduce(String selefIntroduce) {
		this.selefIntroduce = selefIntroduce;
	}

	public String getField4() {
		return field4;
	}

	public void setField4(String field4) {
		this.field4 = field4;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}
}
