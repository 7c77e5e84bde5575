/*
 * Replaces the ranked and recommended app tables with fresh empty ones, adds an articleId column
 * to the home page article table, and resets the HomePage_Time preference to 0. The drops go
 * through the user DAO, because executeRaw accepts any statement whatever the DAO's entity type.
 * One try covers all steps, so a failure is logged and stops the rest.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

/**
 * 19_23敏捷迭代升级
 * 
 */

public class Upgrade19_23 extends AbstractUpgrade implements IUpgrader
{

    private Dao<User, Long> userDao = null;
    private Dao<HomePageArticle, Long> homePageArticleDao = null;

    @Override
    protected void doUpdate(Context context)
    {
        try
        {
            userDao = DBHelper.getInstance(context).getUserDao();  
            homePageArticleDao = DBHelper.getInstance(context).getHomePageArticleDao();

            userDao.executeRaw("drop table if exists t_m_recoapp ");
            userDao.executeRaw("drop table if exists t_m_rankapp ");

            // The drops must come first, since plain createTable throws on an existing table. The
            // new tables take the current RankApp and RecoApp schema and hold no rows.
            TableUtils.createTable(
                DBHelper.getInstance(context).getConnectionSource(), RankApp.class);
            TableUtils.createTable(
                DBHelper.getInstance(context).getConnectionSource(), RecoApp.class);

            // This runs after the table rebuild, so an ALTER failing on an existing column leaves
            // the new tables in place but skips the HomePage_Time reset.
            homePageArticleDao.executeRaw("alter table t_m_hparticle add COLUMN articleId BIGINT");

            SeuMobileUtil.putLongFromSharedPreferences(context,SeuMobileUtil.HomePage_Time,0l);

            Log.e("Upgrade19_23", "Upgrade19_23");

        }
        catch (Exception e)
        {
            Log.e("Upgrade19_23", "Upgrade19_23"+e.getMessage());
        }


    }
}
