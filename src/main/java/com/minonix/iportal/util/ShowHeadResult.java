package com.minonix.iportal.util;

/**
 * What ShowHeadUtil needs to pick a user's head image: the user id, sex, whether the account is
 * activated and whether the user has a photo.
 */
public class ShowHeadResult {

	private long userId;

	private String sex;

	private boolean activated;

	private boolean hasPhoto;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

}
