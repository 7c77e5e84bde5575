/*
 * Resets the signed-in user's stored state as one upgrade step. doUpdate blanks the saved login
 * user and zeroes or empties the contact and RSS sync settings, then marks MainActivity as logged
 * out. It then deletes every row from the contact, user, friend, group and RSS tables through
 * ORMLite and finally clears the login cookie. Preferences are written before tables, and the
 * outer catch makes the step log and return instead of throwing.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

import java.sql.SQLException;

/**
 * 清理用户登录信息及相关缓存数据
 */
public class Upgrade19_28 extends AbstractUpgrade implements IUpgrader {

    @Override
    protected void doUpdate(Context context) {
        try {
            SeuMobileUtil.putStringFromSharedPreferences(context,
                    "login_user", "");
            // The key is built by appending the current MainActivity.isLogin value, so only the
            // variant for the present login state is reset, for example the key ending in true
            // when logged in. This line must run before the flag is set to false below.
            SeuMobileUtil.putLongFromSharedPreferences(context,
                    SeuMobileUtil.Navigation_Rss_Column_Time + MainActivity.isLogin, 0L);
            SettingManager.getSettingsManager(context).saveLongSetting(
                    SettingManager.Contact_UpdateTime, 0L);
            SettingManager.getSettingsManager(context).saveIntSetting(
                    SettingManager.Contact_HadReadPage, 0);
            SettingManager.getSettingsManager(context).saveIntSetting(
                    SettingManager.Contact_OpCount, 0);
            SettingManager.getSettingsManager(context).saveStringSetting(
                    SettingManager.Contact_NewVersion, "");
            SettingManager.getSettingsManager(context).saveStringSetting(
                    SettingManager.Contact_Permissions, "");
            // Appending the boolean false makes the key end in the text false, which matches the
            // logged-out variant.
            SeuMobileUtil.putLongFromSharedPreferences(context,
                    SeuMobileUtil.Rss_Main_Column_Time + false, 0L);
            SettingManager.getSettingsManager(context).saveStringSetting(
                    SettingManager.Contact_Version, "");
            SettingManager.getSettingsManager(context).saveLongSetting(
                    SettingManager.Contact_UpdateTime, 0L);
            // Cleared only after the preference key above has used its old value.
            MainActivity.isLogin = false;
            // Table clearing has its own catch, so an SQLException stops the remaining tables but
            // the cookie is still cleared. ORMLite's clearTable deletes the rows and keeps the
            // table itself.
            try {
                TableUtils.clearTable(
                        DBHelper.getInstance(context).getConnectionSource(),
                        Department.class);
                TableUtils.clearTable(
                        DBHelper.getInstance(context).getConnectionSource(),
                        DepartmentUser.class);
                TableUtils.clearTable(
                        DBHelper.getInstance(context).getConnectionSource(),
                        User.class);
                TableUtils.clearTable(
                        DBHelper.getInstance(context).getConnectionSource(),
                        NavigationRss.class);
                TableUtils
                        .clearTable(
                                DBHelper.getInstance(context)
                                        .getConnectionSource(),
                                RssOption.class);
                TableUtils
                        .clearTable(
                                DBHelper.getInstance(context)
                                        .getConnectionSource(),
                                Friend.class);
                TableUtils.clearTable(
                        DBHelper.getInstance(context).getConnectionSource(),
                        Group.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // 清理cookie
            LoginService.getInstance().clearCookie();

            Log.e("Upgrade19_28", "Upgrade19_28清理用户登录信息");

        } catch (Exception e) {
            // Any other exception, including one from the settings writes, ends the step here with
            // only its message logged.
            Log.e("Upgrade19_28", "Upgrade19_28" + e.getMessage());
        }
    }

}
