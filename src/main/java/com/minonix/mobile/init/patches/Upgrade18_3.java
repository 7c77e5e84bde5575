/*
 * Adds three columns to the site table, then resets two site selection timestamps to 0; the first
 * timestamp key includes the logged-in user's id. All steps share one try, so an ALTER that fails,
 * for example on a column that already exists, skips every later step and is only logged.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

/**
 * 18.3敏捷迭代升级
 */

public class Upgrade18_3 extends AbstractUpgrade implements IUpgrader{

    private Dao<Site, Long> siteDao;

    @Override
    protected void doUpdate(Context context) {

        try{
            siteDao = DBHelper.getInstance(context).getSiteDao();

            siteDao.executeRaw("alter table t_m_site add COLUMN parentId BIGINT");
            siteDao.executeRaw("alter table t_m_site add COLUMN hasChild smallint");
            siteDao.executeRaw("alter table t_m_site add COLUMN isCategorySite smallint");

            // The key is the Article_Site_Select_Time constant, then "_", then the login user id.
            // For example, user 42 gives the constant followed by "_42".
            SeuMobileUtil.putLongFromSharedPreferences(context, SeuMobileUtil.Article_Site_Select_Time + "_"+ SeuMobileUtil.getLoginUserId(context), 0l);
            SeuMobileUtil.putLongFromSharedPreferences(context,SeuMobileUtil.Site_Select_Time,0l);
            Log.e("Upgrade18_3", "Upgrade18_3");
        }
        catch (Exception ex) {
            Log.e("Upgrade18_3", ("Upgrade18_3"+ex.getMessage()));
        }
    }

}
