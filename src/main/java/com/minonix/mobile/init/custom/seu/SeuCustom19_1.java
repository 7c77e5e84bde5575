/*
 * Renames three micro apps in the local database and resets one stored preference as a custom
 * upgrade step. doUpdate first puts the MicroApp DAO into a field, then calls updateMicroApp once
 * for each old and new name pair; updateMicroApp reads that field, so it only works after doUpdate
 * has set it.
 */
package com.minonix.mobile.init.custom.seu;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.ICustomUpgrader;

import java.sql.SQLException;
import java.util.List;

/**
 * 针对19.1版本升级 应用名称修改
 * */

public class SeuCustom19_1 implements ICustomUpgrader
{

    /**
     * Null until doUpdate assigns it, and updateMicroApp dereferences it without a check.
     */
    private Dao<MicroApp,Long> microAppDao = null;

    @Override
    public void doUpdate(Context context)
    {
        try {
            microAppDao = DBHelper.getInstance(context).getMicroAppDao();

            updateMicroApp("东大地图","校园地图");
            updateMicroApp("校园一卡通","一卡通");
            updateMicroApp("班车时刻表","接驳车");

            // Writes the same key and value that Upgrade18_94 also resets.
            SeuMobileUtil.putLongFromSharedPreferences(context,"getDefaultDiteFromNet",0l);

            Log.e("SeuCustom19_1", "SeuCustom19_1");
        }
        catch (SQLException e) {
            // The exception is only logged and the method returns normally; if it is thrown while
            // fetching the DAO, none of the renames or the preference write take place.
            Log.e("SeuCustom19_1", "SeuCustom19_1"+e.getMessage());
        }

    }


    private void updateMicroApp(String oldName,String newName){

                try {

                    // LIKE '%old%' matches by substring, so any name containing the old name
                    // qualifies, and only the first row returned is renamed. For example, oldName
                    // 校园一卡通 matches a name that merely includes it.
                    List<MicroApp> appList = this.microAppDao.queryBuilder().where().like("name", "%"+oldName+"%").query();

                    if(appList!=null&&appList.size()>0){
                        MicroApp app = appList.get(0);
                        if(app!=null){
                            app.setName(newName);
                        }
                        // Writes the changed row back, matched by its id.
                        this.microAppDao.update(app);
                    }

                }
                catch (SQLException e) {
                    Log.e("SeuCustom19", "SeuCustom19"+e.getMessage());
                }
    }

}
