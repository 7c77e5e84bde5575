/*
 * Upgrade step that adds the app-category table, resets the stored App_Category_Time value to 0
 * and deletes all rows from three app list tables, logging the outcome.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_1 extends AbstractUpgrade implements IUpgrader {

    @Override
    protected void doUpdate(Context context) {
        // All steps share one try, so if createTable throws, for example because the table already
        // exists, the time reset and the table clears are skipped and only the message is logged.
        try {
            TableUtils.createTable(DBHelper.getInstance(context)
                    .getConnectionSource(), AppCategoryApp.class);
            SeuMobileUtil.putLongFromSharedPreferences(context,
                    "App_Category_Time", 0L);
            TableUtils.clearTable(DBHelper.getInstance(context)
                    .getConnectionSource(), RecoApp.class);
            TableUtils.clearTable(DBHelper.getInstance(context)
                    .getConnectionSource(), RankApp.class);
            TableUtils.clearTable(DBHelper.getInstance(context)
                    .getConnectionSource(), RecommendApp.class);
            Log.e("Upgrade20_1", "Upgrade20_1");
        } catch (Exception e) {
            Log.e("Upgrade20_1", "Upgrade20_1" + e.getMessage());
        }
    }

}
