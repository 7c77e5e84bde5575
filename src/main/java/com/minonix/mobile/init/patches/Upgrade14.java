/*
 * Upgrades local data for release 14. It adds new columns to the user, friend and department
 * tables, rewrites three micro app rows, and resets the six Contact_ settings. It then deletes
 * cached avatar images for stored users and empties the department, department user and user
 * tables. The avatar files are located through the user rows, so they are deleted before the user
 * table is cleared. All DAO fields are filled at the start of doUpdate and used only inside it.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * 14敏捷迭代升级
 * 
 */

public class Upgrade14 extends AbstractUpgrade implements IUpgrader
{

    private Dao<User, Long> userDao = null;
    private Dao<MicroApp, Long> microAppDao = null;
    private Dao<Friend, Long> friendDao = null;
    private Dao<Department, Long> deptDao = null;

    /**
     * Steps run in order inside one try. An ALTER that fails, for example because the column
     * already exists, is logged and the later steps still run. Any other failure is thrown on, so
     * the upgrade is reported as failed.
     */
    @Override
    protected void doUpdate(Context context)
    {
        try
        {

            userDao = DBHelper.getInstance(context).getUserDao();
            microAppDao = DBHelper.getInstance(context).getMicroAppDao();

            friendDao = DBHelper.getInstance(context).getFriendDao();
            deptDao = DBHelper.getInstance(context).getDeptDao();


            try { userDao.executeRaw("alter table t_m_user add COLUMN selefIntroduce VARCHAR"); } catch (SQLException e) { Log.e("updateTo14", e.getMessage()); }
            try { userDao.executeRaw("alter table t_m_user add COLUMN dormitoryTel VARCHAR"); } catch (SQLException e) { Log.e("updateTo14", e.getMessage()); }
            try { userDao.executeRaw("alter table t_m_user add COLUMN isActivated smallint"); } catch (SQLException e) { Log.e("updateTo14", e.getMessage()); }

            // isActivated is added to both t_m_user and t_m_friend, so each table carries its own
            // copy of the column.
            try { friendDao.executeRaw("alter table t_m_friend add COLUMN isActivated smallint"); } catch (SQLException e) { Log.e("updateTo14", e.getMessage()); }

            try { deptDao.executeRaw("alter table t_m_department add COLUMN sort INTEGER"); } catch (SQLException e) { Log.e("updateTo14", e.getMessage()); }

            // Rows 1, 2 and 3 are updated by fixed id, and a missing id updates nothing without an
            // error. Rows 1 and 2 get the same icon and package with authType 0, while row 3 gets
            // its own with authType 2. Unlike the ALTERs, these statements have no try of their
            // own, so a failure here ends doUpdate.
            microAppDao.executeRaw("update t_m_microapp set orginAppId=1, isDownload=1,  authType = 0, iconUrl='http://static.example/_upload/appstore/771af649-f098-4b67-86e7-625b5fd6c0c9/res/icon/icon.png',downloadUrl='"
                + Urls.APP_URL
                + "/_upload/appstore/5b6fede0-74e5-405b-a61c-53a091a05dcf/5b6fede0-74e5-405b-a61c-53a091a05dcf.zip' where id=1");
            microAppDao.executeRaw("update t_m_microapp set orginAppId=2, isDownload=1,  authType = 0, iconUrl='http://static.example/_upload/appstore/771af649-f098-4b67-86e7-625b5fd6c0c9/res/icon/icon.png',downloadUrl='"
                + Urls.APP_URL
                + "/_upload/appstore/5b6fede0-74e5-405b-a61c-53a091a05dcf/5b6fede0-74e5-405b-a61c-53a091a05dcf.zip' where id=2");
            microAppDao.executeRaw("update t_m_microapp set orginAppId=3, isDownload=1,  authType = 2, iconUrl='http://static.example/_upload/appstore/335d177d-63e0-43c8-a996-dadccc0b4e63/res/icon/icon.png',downloadUrl='"
                + Urls.APP_URL
                + "/_upload/appstore/335d177d-63e0-43c8-a996-dadccc0b4e63/335d177d-63e0-43c8-a996-dadccc0b4e63.zip' where id=3");

            // Resets the six Contact_ settings: the update time and the two counters to 0, and the
            // version, permissions and new version strings to empty.
            SettingManager.getSettingsManager(context).saveLongSetting(
                SettingManager.Contact_UpdateTime, 0l);
            SettingManager.getSettingsManager(context).saveIntSetting(
                SettingManager.Contact_HadReadPage, 0);
            SettingManager.getSettingsManager(context).saveIntSetting(
                SettingManager.Contact_OpCount, 0);
            SettingManager.getSettingsManager(context).saveStringSetting(
                SettingManager.Contact_NewVersion, "");
            SettingManager.getSettingsManager(context).saveStringSetting(
                SettingManager.Contact_Permissions, "");
            SettingManager.getSettingsManager(context).saveStringSetting(
                SettingManager.Contact_Version, "");

            // 删除通讯录头像缓存
            try
            {

                // Each user's iconUrl is used as the key into the image loader's disk cache, and
                // users with a null URL are skipped. A SQLException in this block is only printed,
                // so the tables are still cleared below.
                List<User> userList = userDao.queryForAll();

                if (userList != null && userList.size() > 0)
                {

                    for (User user : userList)
                    {

                        File imageFile = user.getIconUrl() == null ? null : ImageLoader.getInstance()
                                .getDiskCache().get(user.getIconUrl());
                        if (imageFile != null && imageFile.exists())
                        {
                            // The result of delete is ignored, so a file that cannot be removed
                            // stays in the cache without any error.
                            imageFile.delete();
                        }
                    }
                }

            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }

            // 清空通讯录
            TableUtils.clearTable(DBHelper.getInstance(context)
                .getConnectionSource(), Department.class);
            // clearTable deletes rows but keeps the tables, so the columns added above remain in
            // place.
            TableUtils.clearTable(DBHelper.getInstance(context)
                .getConnectionSource(), DepartmentUser.class);
            TableUtils.clearTable(DBHelper.getInstance(context)
                .getConnectionSource(), User.class);

        }
        catch (Exception e)
        {
            Log.e("updateTo14", "updateTo14", e);
            throw new RuntimeException(e);
        }

    }
}
