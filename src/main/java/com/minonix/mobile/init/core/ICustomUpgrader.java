/*
 * Customer patch that Upgrader wraps with a version given by hand.
 */
package com.minonix.mobile.init.core;

import android.content.Context;

/**
 * 客户定制升级补丁 (com.minonix.mobile.init.custom.*), run by the Upgrader with the base-line
 * patches in version order.
 */
public interface ICustomUpgrader {

	void doUpdate(Context context);
}
