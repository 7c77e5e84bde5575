/*
 * Upgrade step that changes no data: doUpdate only writes a log entry with the step's name, and
 * the catch logs any exception's message instead of throwing.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_2 extends AbstractUpgrade implements IUpgrader {

    @Override
    protected void doUpdate(Context context) {
        try {
            Log.e("Upgrade20_2", "Upgrade20_2");
        } catch (Exception e) {
            Log.e("Upgrade20_2", "Upgrade20_2" + e.getMessage());
        }
    }

}
