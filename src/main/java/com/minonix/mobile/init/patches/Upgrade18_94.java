/*
 * Gives component 1 the sort value -1000, adds top and categoryTop columns to both the micro app
 * and cached app tables, and resets the getDefaultDiteFromNet preference to 0. Everything runs in
 * one try, so the first failure, such as an ALTER on an existing column, skips the remaining steps
 * and is only logged.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

/**
 * 18_94敏捷迭代升级
 * 
 */

public class Upgrade18_94 extends AbstractUpgrade implements IUpgrader
{

    private Dao<Component, Long> componentDao = null;
    private Dao<MicroApp,Long> microAppDao = null;
    private Dao<CacheApp,Long> cacheAppDao = null;

    @Override
    protected void doUpdate(Context context)
    {
        try
        {
            componentDao = DBHelper.getInstance(context).getComponentDao();

            if(componentDao!=null){
                // -1000 is lower than the sort values 1 to 3 that Initializer seeds, so component
                // 1 comes first in an ascending sort. If no row has id 1, nothing changes.
                componentDao.executeRawNoArgs("update t_m_component set sort=-1000 where id=1");
            }

            microAppDao = DBHelper.getInstance(context).getMicroAppDao();
            microAppDao.executeRaw("alter table t_m_microapp add COLUMN top smallint");

            microAppDao = DBHelper.getInstance(context).getMicroAppDao();
            microAppDao.executeRaw("alter table t_m_microapp add COLUMN categoryTop smallint");

            cacheAppDao = DBHelper.getInstance(context).getCacheAppDao();
            cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN top smallint");

            cacheAppDao = DBHelper.getInstance(context).getCacheAppDao();
            cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN categoryTop smallint");

            // Writes the same key and value as SeuCustom19_1.
            SeuMobileUtil.putLongFromSharedPreferences(context,"getDefaultDiteFromNet",0l);

            Log.e("Upgrade18_94", "Upgrade18_94");
        }
        catch (Exception e) {
            Log.e("Upgrade18_94", "Upgrade18_94"+e.getMessage());
        }

    }

}
