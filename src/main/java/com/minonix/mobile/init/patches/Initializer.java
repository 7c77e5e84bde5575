/*
 * Rebuilds the local database for the base line: it drops every listed table, recreates each one
 * from its ORMLite entity class, and seeds fixed component and group rows. getOldVersion and
 * saveVersion read and write a version string under the Base_Line preference key, and
 * getNewVersion returns the fixed value 20.3. doInit runs the steps through private helpers. Each
 * helper fetches the DAO it needs from DBHelper and stores it in a field.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.AppComment;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.db.news.UserComment;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.ErrorLog;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.AbstractInitializer;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * 所有基线版本的初始化操作
 *
 */
public class Initializer extends AbstractInitializer
{
    /**
     * Each DAO field is assigned by the step that uses it: dropAllTable, initComponent or
     * initGroup. It stays null until that step runs.
     */
    private Dao<User, Long> userDao = null;
    private Dao<Component, Long> componentDao = null;
    private Dao<Group, Long> groupDao = null;
    /**
     * Supplied at construction and used for both the preference access and every DBHelper lookup.
     */
    private Context ctx;

    public Initializer(Context ctx)
    {
        this.ctx = ctx;
    }

    public Context getCtx()
    {
        return ctx;
    }

    @Override
    public String getNewVersion()
    {
        return "20.3";
    }

    @Override
    public String getOldVersion()
    {

        // Reads the same Base_Line key that saveVersion writes, so the two key strings must stay
        // identical.
        return SeuMobileUtil.getStringFromSharedPreferences(ctx,
                "Base_Line");
    }

    @Override
    public void saveVersion(String version)
    {
        SeuMobileUtil.putStringFromSharedPreferences(ctx, "Base_Line", version);
    }

    /**
     * Order matters. Tables are dropped before they are created, and created before rows are
     * inserted. Any exception ends the remaining steps and is thrown on, so the caller does not
     * record the base line and the next start runs the init again.
     */
    @Override
    public void doInit()
    {
        try
        {
            dropAllTable();
            createAllTable();
            initComponent();

            initGroup();

        }
        catch (Exception e)
        {
            // doInit declares no checked exceptions, so SQLException and the Exception thrown by
            // the seed steps are wrapped in an unchecked one.
            throw new RuntimeException(e);
        }

    }

    /**
     * Every drop goes through the user DAO, because executeRaw runs any statement whatever the
     * DAO's entity type. "if exists" keeps a drop from failing when the table is absent, as on a
     * first install.
     */
    private void dropAllTable() throws SQLException
    {
        // 用户表
        userDao = DBHelper.getInstance(ctx).getUserDao();

        userDao.executeRaw("drop table if exists t_m_user ");

        userDao.executeRaw("drop table if exists t_m_appcategory ");
        userDao.executeRaw("drop table if exists t_m_appcomment ");
        userDao.executeRaw("drop table if exists t_m_cacheapp ");
        userDao.executeRaw("drop table if exists t_m_chat ");
        userDao.executeRaw("drop table if exists t_m_department ");
        userDao.executeRaw("drop table if exists t_m_msgcomponent ");
        userDao.executeRaw("drop table if exists t_m_microapp ");
        userDao.executeRaw("drop table if exists t_m_recommendapp ");
        userDao.executeRaw("drop table if exists t_m_updateapp ");
        userDao.executeRaw("drop table if exists t_m_hparticle ");
        userDao.executeRaw("drop table if exists t_m_component ");
        userDao.executeRaw("drop table if exists t_m_conversation ");
        userDao.executeRaw("drop table if exists t_m_article ");
        userDao.executeRaw("drop table if exists t_m_column ");
        userDao.executeRaw("drop table if exists t_m_comment ");
        userDao.executeRaw("drop table if exists t_m_folder ");
        userDao.executeRaw("drop table if exists t_m_folderarticle ");
        userDao.executeRaw("drop table if exists t_m_favorite ");
        userDao.executeRaw("drop table if exists t_m_rssoption ");
        userDao.executeRaw("drop table if exists t_m_site ");
        userDao.executeRaw("drop table if exists t_m_user_comment ");
        userDao.executeRaw("drop table if exists t_m_navigationrss ");
        userDao.executeRaw("drop table if exists t_m_dept_user ");
        userDao.executeRaw("drop table if exists t_m_friend ");
        userDao.executeRaw("drop table if exists t_m_group ");
        userDao.executeRaw("drop table if exists t_m_groupsendmessage ");
        userDao.executeRaw("drop table if exists t_m_errorlog ");

        // This list must stay aligned with createAllTable. A table left out here makes its
        // createTable call fail because the table still exists, and that aborts doInit.
        userDao.executeRaw("drop table if exists t_m_recoapp ");
        userDao.executeRaw("drop table if exists t_m_rankapp ");

        userDao.executeRaw("drop table if exists t_m_appcategory_app ");

    }

    /**
     * ORMLite's TableUtils derives each table's schema from the annotations on the entity class.
     * Plain createTable, unlike createTableIfNotExists, throws if the table already exists.
     */
    private void createAllTable() throws SQLException
    {

        ConnectionSource connectionSource = DBHelper.getInstance(ctx)
                .getConnectionSource();

        TableUtils.createTable(connectionSource, Department.class);
        TableUtils.createTable(connectionSource, Site.class);
        TableUtils.createTable(connectionSource, Column.class);
        TableUtils.createTable(connectionSource, Article.class);
        TableUtils.createTable(connectionSource, HomePageArticle.class);

        TableUtils.createTable(connectionSource, User.class);
        TableUtils.createTable(connectionSource, Comment.class);
        TableUtils.createTable(connectionSource, MyFavorite.class);
        TableUtils.createTable(connectionSource, UserComment.class);
        TableUtils.createTable(connectionSource, MicroApp.class);
        TableUtils.createTable(connectionSource, NavigationRss.class);
        TableUtils.createTable(connectionSource, Folder.class);
        TableUtils.createTable(connectionSource, FolderArticle.class);
        TableUtils.createTable(connectionSource, DepartmentUser.class);
        TableUtils.createTable(connectionSource, Conversation.class);
        TableUtils.createTable(connectionSource, Chat.class);

        TableUtils.createTable(connectionSource, AppCategory.class);
        TableUtils.createTable(connectionSource, RecommendApp.class);
        TableUtils.createTable(connectionSource, AppComment.class);
        TableUtils.createTable(connectionSource, RssOption.class);
        TableUtils.createTable(connectionSource, Component.class);
        TableUtils.createTable(connectionSource, UpdateApp.class);
        TableUtils.createTable(connectionSource, Friend.class);
        TableUtils.createTable(connectionSource, Group.class);
        TableUtils.createTable(connectionSource, MessageComponent.class);
        TableUtils.createTable(connectionSource, GroupSendMessage.class);
        TableUtils.createTable(connectionSource, CacheApp.class);
        TableUtils.createTable(connectionSource, ErrorLog.class);

        TableUtils.createTable(connectionSource, RecoApp.class);
        TableUtils.createTable(connectionSource, RankApp.class);

        TableUtils.createTable(connectionSource, AppCategoryApp.class);
        // CurrentUser's table is not dropped above, so it is created only when absent. Its rows
        // survive a re-run of doInit, and the call cannot fail on an existing table.
        TableUtils.createTableIfNotExists(connectionSource, com.minonix.iportal.db.user.CurrentUser.class);

    }

    /**
     * Seeds the two system groups with fixed ids: -10 for the blacklist (sort 10) and -1 for
     * friends (sort 1).
     */
    private void initGroup() throws Exception
    {

        groupDao = DBHelper.getInstance(ctx).getGroupDao();

        Callable<Void> callCreateGroup = new Callable<Void>()
        {

            @Override
            public Void call() throws Exception
            {
                Group blackListGroup = new Group();

                blackListGroup.setBlackList(true);
                blackListGroup.setSystem(true);
                blackListGroup.setName("黑名单");
                blackListGroup.setId(-10l);
                blackListGroup.setSort(10);

                // createOrUpdate inserts the row or overwrites an existing row with the same id,
                // so running initGroup twice still leaves one row for each of the two ids.
                groupDao.createOrUpdate(blackListGroup);

                Group friendGroup = new Group();

                friendGroup.setBlackList(false);
                friendGroup.setSystem(true);
                friendGroup.setName("我的好友");
                friendGroup.setId(-1l);
                friendGroup.setSort(1);

                groupDao.createOrUpdate(friendGroup);

                return null;
            }
        };

        // ORMLite runs the callable as a single batch on this DAO. An exception from either write
        // propagates out of initGroup and then out of doInit.
        groupDao.callBatchTasks(callCreateGroup);
    }

    /**
     * Seeds the three components with ids 1 to 3 and sort values equal to their ids. The insertion
     * order 2, 1, 3 does not affect the sort values.
     */
    private void initComponent() throws Exception
    {
        componentDao = DBHelper.getInstance(ctx).getComponentDao();

        Callable<Void> callCreateComponent = new Callable<Void>()
        {

            @Override
            public Void call() throws Exception
            {

                Component messageComponent = new Component();
                messageComponent.setId(2l);
                messageComponent.setName("消息提醒");
                messageComponent.setType(1);
                messageComponent.setState(0);
                messageComponent.setMainUrl("");
                messageComponent.setSort(2);

                // create, not createOrUpdate, fails on an existing id. It relies on dropAllTable
                // and createAllTable having just left the table empty, and a duplicate id would
                // abort doInit.
                componentDao.create(messageComponent);

                Component newsComponent = new Component();
                newsComponent.setId(1l);
                newsComponent.setName("新闻展示");
                newsComponent.setType(1);
                newsComponent.setState(0);
                newsComponent.setMainUrl("");
                newsComponent.setSort(1);

                componentDao.create(newsComponent);

                Component appNavComponent = new Component();
                appNavComponent.setId(3l);
                appNavComponent.setName("应用导航");
                appNavComponent.setType(1);
                appNavComponent.setState(0);
                appNavComponent.setMainUrl("");
                appNavComponent.setSort(3);

                componentDao.create(appNavComponent);

                return null;
            }
        };

        componentDao.callBatchTasks(callCreateComponent);
    }

}
