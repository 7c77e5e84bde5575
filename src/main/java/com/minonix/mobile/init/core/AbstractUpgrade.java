/*
 * upgrade is final and only calls doUpdate. getVersion takes the class name after "Upgrade" and
 * turns underscores into dots, so Upgrade18_3 yields "18.3" and Upgrade14 yields "14".
 */
package com.minonix.mobile.init.core;

import android.content.Context;

/**
 * Base of the base-line patches (com.minonix.mobile.init.patches.UpgradeXX_Y). A patch only
 * implements doUpdate; its version is read from the class name, "Upgrade18_94" being 18.94.
 */
public abstract class AbstractUpgrade implements IUpgrader {

	public AbstractUpgrade() {
	}

	protected abstract void doUpdate(Context context);

	@Override
	public final void upgrade(Context context) {
		doUpdate(context);
	}

	@Override
	public String getVersion() {
		String name = getClass().getSimpleName();
		return name.substring(name.indexOf("Upgrade") + "Upgrade".length()).replace('_', '.');
	}
}
