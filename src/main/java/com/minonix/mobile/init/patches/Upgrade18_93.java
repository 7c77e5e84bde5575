/*
 * Marks the session as not logged in, both in the stored login_user preference and in the static
 * MainActivity.isLogin flag; any exception is only logged.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

/**
 * 18_93敏捷迭代升级
 * */

public class Upgrade18_93 extends AbstractUpgrade implements IUpgrader {

    @Override
    protected void doUpdate(Context context) {
        try{
            SeuMobileUtil.putStringFromSharedPreferences(context, "login_user", "");
            MainActivity.isLogin = false;
            Log.e("Upgrade18_93", "Upgrade18_93");
        }
        catch (Exception ex) {
            Log.e("Upgrade18_93", "Upgrade18_93"+ex.getMessage());
        }

    }
}
