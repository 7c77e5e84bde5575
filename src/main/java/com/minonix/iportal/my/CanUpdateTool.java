/*
 * Plain holder for one property's edit permission: two flags that are false until set and a tip
 * string that is null until set, each filled through its own setter.
 */
package com.minonix.iportal.my;

/**
 * Edit permission of one user property, read from the "systemConfig" setting: whether its
 * content and its sharing can be changed, and the tip shown when the content cannot.
 */
public class CanUpdateTool {

	private boolean canUpdateContent;

	private boolean canUpdateShare;

	private String cannotUpdateContentTip;

	public void setCanUpdateContent(boolean canUpdateContent) {
		this.canUpdateContent = canUpdateContent;
	}

	public void setCanUpdateShare(boolean canUpdateShare) {
		this.canUpdateShare = canUpdateShare;
	}

	public void setCannotUpdateContentTip(String cannotUpdateContentTip) {
		this.cannotUpdateContentTip = cannotUpdateContentTip;
	}

}
