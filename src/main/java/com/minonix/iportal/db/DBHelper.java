/*
 * Keeps one shared OrmLite helper for the app's SQLite database and hands out a lazily built DAO
 * for each entity type. Callers obtain the helper through getInstance, which counts users, then
 * fetch DAOs through the getter methods, which cache each DAO in a field on first use. Each
 * getInstance call must be balanced by close. Only the close that brings the count to zero closes
 * the connection and drops the shared instance, so the next getInstance builds a new helper. Two
 * private seeding routines insert fixed group and component rows in batches.
 */
package com.minonix.iportal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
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
import com.minonix.iportal.db.user.CurrentUser;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.ErrorLog;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;

import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extends OrmLite's Android open helper, which supplies getDao and the connection source that
 * close releases.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * File name that the Android open helper creates or opens in the app's database directory.
	 */
	public static final String DATABASE_NAME = "iportal.db";
	// any time you make changes to your database objects, you may have to
	// increase the database version (添加表、修改表结构、添加表字段 )
	public static final int DATABASE_VERSION = 5;

	/**
	 * Number of getInstance calls not yet matched by close. For example, two getInstance calls and
	 * one close leave 1 and the database stays open; the second close brings it to 0 and closes
	 * it.
	 */
	private static final AtomicInteger usageCounter = new AtomicInteger(0);

	/**
	 * Shared instance, built by the first getInstance and set back to null by the close that
	 * brings the count to zero.
	 */
	private static DBHelper dbHelper;

	/**
	 * Context from the most recent getInstance call; only the context passed while dbHelper was
	 * null is used to build the helper.
	 */
	private static Context lastContext;

	// 为每个model类生成相应的DAO类对象
	private Dao<Department, Long> deptDao = null;
	private Dao<Site, Long> siteDao = null;
	private Dao<Column, Long> columnDao = null;
	private Dao<Article, Long> articleDao = null;
	private Dao<HomePageArticle, Long> homePageArticleDao = null;
	private Dao<User, Long> userDao = null;
	private Dao<Comment, Long> commentDao = null;
	private Dao<MyFavorite, Long> myFavoriteDao = null;
	private Dao<UserComment, Long> userCommentDao = null;
	private Dao<MicroApp, Long> microAppDao = null;
	/**
	 * This DAO and those for Chat, GroupSendMessage and AppCategoryApp use String ids; every other
	 * DAO field here uses Long.
	 */
	private Dao<RssOption, String> rssOptionDao = null;
	private Dao<NavigationRss, Long> navRssDao = null;
	private Dao<CurrentUser, Long> currentUserDao = null;
	private Dao<Folder, Long> folderDao = null;
	private Dao<FolderArticle, Long> folderArticleDao = null;
	private Dao<DepartmentUser, Long> deptUserDao = null;
	private Dao<Conversation, Long> conversationDao = null;
	private Dao<Chat, String> chatDao = null;
	private Dao<AppCategory, Long> appCategoryDao = null;
	private Dao<RecommendApp, Long> rappDao = null;
	private Dao<AppComment, Long> appCommentDao = null;
	private Dao<Component, Long> componentDao = null;
	private Dao<MessageComponent, Long> msgComponentDao = null;
	private Dao<UpdateApp, Long> updateAppDao = null;
	private Dao<Friend, Long> friendDao = null;
	private Dao<Group, Long> groupDao = null;
	private Dao<GroupSendMessage, String> groupMsgDao = null;
	private Dao<CacheApp, Long> cacheAppDao = null;
	private Dao<ErrorLog, Long> errorDao = null;
	private Dao<RecoApp, Long> recoAppDao = null;
	private Dao<RankApp, Long> rankAppDao = null;
	private Dao<AppCategoryApp, String> categoryAppDao = null;

	/**
	 * Public, so a helper can be built outside getInstance; such an instance is not counted by
	 * usageCounter and is not the shared one.
	 */
	public DBHelper(Context context) {
		// The raw ormlite_config resource supplies OrmLite's table configuration, and the null
		// cursor factory leaves SQLite's default in place.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	/**
	 * Get the helper, possibly constructing it if necessary. Each call
	 * increments the usage count, which is balanced by a call to
	 * {@link #close()}.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		// Only the first call, or the first after the count fell to zero, builds a helper; a later
		// call's context does not replace the one used here.
		if (dbHelper == null) {
			dbHelper = new DBHelper(context);
		}
		lastContext = context;
		// Counted on every call, including the one that built the helper, so each caller owes
		// exactly one close.
		usageCounter.incrementAndGet();
		return dbHelper;
	}

	/**
	 * Runs when the database file is first created; its body creates no tables and inserts no
	 * rows, so neither seeding routine runs from here.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqlLiteDatabase, ConnectionSource connectionSource) {
	}

	// 初始化分组
	@SuppressWarnings("unused")
	private void initGroup() throws Exception {
		// Goes through the getter so the field is filled even if no DAO was fetched before,
		// because the task below reads the field directly.
		groupDao = getGroupDao();
		// callBatchTasks runs both writes as a single batch task through OrmLite instead of as
		// separate calls.
		groupDao.callBatchTasks(new Callable<Void>() {

			public Void call() throws Exception {
				Group group = new Group();
				group.setBlackList(true);
				group.setSystem(true);
				group.setName("黑名单");
				// createOrUpdate updates a row whose id already exists, so a second run rewrites
				// the same two groups instead of adding more.
				group.setId(-10l);
				group.setSort(10);
				groupDao.createOrUpdate(group);
				group = new Group();
				group.setBlackList(false);
				group.setSystem(true);
				group.setName("我的好友");
				group.setId(-1l);
				group.setSort(1);
				groupDao.createOrUpdate(group);

				return null;
			}
		});
	}

	// 初始化手机端工作台组件表
	@SuppressWarnings("unused")
	private void initComponent() throws Exception {
		componentDao = getComponentDao();
		// Seeds two component rows with fixed ids 1 and 3, both with type 1 and state 1, as one
		// batch task.
		componentDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				Component component = new Component();
				component.setId(1l);
				component.setName("新闻展示");
				component.setType(1);
				component.setState(1);
				component.setMainUrl("");
				// Unlike initGroup's createOrUpdate, create inserts without checking for an
				// existing row, so this routine expects ids 1 and 3 to be absent.
				componentDao.create(component);

				component = new Component();
				component.setId(3l);
				component.setName("应用导航");
				component.setType(1);
				component.setState(1);
				component.setMainUrl("");
				componentDao.create(component);
				return null;
			}
		});
	}

	/**
	 * Android calls this when DATABASE_VERSION is higher than the version stored in the file; the
	 * body leaves the tables unchanged, so raising the number alone alters no schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the Database Access Object (DAO) for the Department class. It
	 * will create it or just give the cached value.
	 */
	public Dao<Department, Long> getDeptDao() throws SQLException {
		if (deptDao == null) {
			deptDao = getDao(Department.class);
		}
		return deptDao;
	}

	/**
	 * Same lazy pattern as every getter here: the first call asks OrmLite for the DAO and keeps it
	 * in the field, and later calls return the field. An SQLException from building the DAO
	 * reaches the caller and leaves the field null.
	 */
	public Dao<Site, Long> getSiteDao() throws SQLException {
		if (siteDao == null) {
			siteDao = getDao(Site.class);
		}
		return siteDao;
	}

	public Dao<Column, Long> getColumnDao() throws SQLException {
		if (columnDao == null) {
			columnDao = getDao(Column.class);
		}
		return columnDao;
	}

	public Dao<Article, Long> getArticleDao() throws SQLException {
		if (articleDao == null) {
			articleDao = getDao(Article.class);
		}
		return articleDao;
	}

	public Dao<HomePageArticle, Long> getHomePageArticleDao() throws SQLException {
		if (homePageArticleDao == null) {
			homePageArticleDao = getDao(HomePageArticle.class);
		}
		return homePageArticleDao;
	}

	public Dao<Comment, Long> getCommentDao() throws SQLException {
		if (commentDao == null) {
			commentDao = getDao(Comment.class);
		}
		return commentDao;
	}

	public Dao<MyFavorite, Long> getMyFavoriteDao() throws SQLException {
		if (myFavoriteDao == null) {
			myFavoriteDao = getDao(MyFavorite.class);
		}
		return myFavoriteDao;
	}

	public Dao<UserComment, Long> getUserCommentDao() throws SQLException {
		if (userCommentDao == null) {
			userCommentDao = getDao(UserComment.class);
		}
		return userCommentDao;
	}

	public Dao<MicroApp, Long> getMicroAppDao() throws SQLException {
		if (microAppDao == null) {
			microAppDao = getDao(MicroApp.class);
		}
		return microAppDao;
	}

	public Dao<User, Long> getUserDao() throws SQLException {
		if (userDao == null) {
			userDao = getDao(User.class);
		}
		return userDao;
	}

	public Dao<NavigationRss, Long> getNavRssDao() throws SQLException {
		if (navRssDao == null) {
			navRssDao = getDao(NavigationRss.class);
		}
		return navRssDao;
	}

	public Dao<CurrentUser, Long> getCurrentUserDao() throws SQLException {
		if (currentUserDao == null) {
			currentUserDao = getDao(CurrentUser.class);
		}
		return currentUserDao;
	}

	public Dao<Folder, Long> getFolderDao() throws SQLException {
		if (folderDao == null) {
			folderDao = getDao(Folder.class);
		}
		return folderDao;
	}

	public Dao<FolderArticle, Long> getFolderArticleDao() throws SQLException {
		if (folderArticleDao == null) {
			folderArticleDao = getDao(FolderArticle.class);
		}
		return folderArticleDao;
	}

	public Dao<DepartmentUser, Long> getDepartmentUserDao() throws SQLException {
		if (deptUserDao == null) {
			deptUserDao = getDao(DepartmentUser.class);
		}
		return deptUserDao;
	}

	public Dao<Conversation, Long> getConversationDao() throws SQLException {
		if (conversationDao == null) {
			conversationDao = getDao(Conversation.class);
		}
		return conversationDao;
	}

	public Dao<Chat, String> getChatDao() throws SQLException {
		if (chatDao == null) {
			chatDao = getDao(Chat.class);
		}
		return chatDao;
	}

	public Dao<AppCategory, Long> getAppCategoryDao() throws SQLException {
		if (appCategoryDao == null) {
			appCategoryDao = getDao(AppCategory.class);
		}
		return appCategoryDao;
	}

	public Dao<RecommendApp, Long> getRappDao() throws SQLException {
		if (rappDao == null) {
			rappDao = getDao(RecommendApp.class);
		}
		return rappDao;
	}

	public Dao<AppComment, Long> getAppCommentDao() throws SQLException {
		if (appCommentDao == null) {
			appCommentDao = getDao(AppComment.class);
		}
		return appCommentDao;
	}

	public Dao<RssOption, String> getRssOptionDao() throws SQLException {
		if (rssOptionDao == null) {
			rssOptionDao = getDao(RssOption.class);
		}
		return rssOptionDao;
	}

	public Dao<Component, Long> getComponentDao() throws SQLException {
		if (componentDao == null) {
			componentDao = getDao(Component.class);
		}
		return componentDao;
	}

	public Dao<MessageComponent, Long> getMsgComponentDao() throws SQLException {
		if (msgComponentDao == null) {
			msgComponentDao = getDao(MessageComponent.class);
		}
		return msgComponentDao;
	}

	public Dao<UpdateApp, Long> getUpdateAppDao() throws SQLException {
		if (updateAppDao == null) {
			updateAppDao = getDao(UpdateApp.class);
		}
		return updateAppDao;
	}

	public Dao<Friend, Long> getFriendDao() throws SQLException {
		if (friendDao == null) {
			friendDao = getDao(Friend.class);
		}
		return friendDao;
	}

	public Dao<Group, Long> getGroupDao() throws SQLException {
		if (groupDao == null) {
			groupDao = getDao(Group.class);
		}
		return groupDao;
	}

	public Dao<GroupSendMessage, String> getGroupMsgDao() throws SQLException {
		if (groupMsgDao == null) {
			groupMsgDao = getDao(GroupSendMessage.class);
		}
		return groupMsgDao;
	}

	public Dao<CacheApp, Long> getCacheAppDao() throws SQLException {
		if (cacheAppDao == null) {
			cacheAppDao = getDao(CacheApp.class);
		}
		return cacheAppDao;
	}

	public Dao<ErrorLog, Long> getErrorDao() throws SQLException {
		if (errorDao == null) {
			errorDao = getDao(ErrorLog.class);
		}
		return errorDao;
	}

	public Dao<RecoApp, Long> getRecoAppDao() throws SQLException {
		if (recoAppDao == null) {
			recoAppDao = getDao(RecoApp.class);
		}
		return recoAppDao;
	}

	public Dao<RankApp, Long> getRankAppDao() throws SQLException {
		if (rankAppDao == null) {
			rankAppDao = getDao(RankApp.class);
		}
		return rankAppDao;
	}

	public Dao<AppCategoryApp, String> getCategoryAppDao() throws SQLException {
		if (categoryAppDao == null) {
			categoryAppDao = getDao(AppCategoryApp.class);
		}
		return categoryAppDao;
	}

	@Override
	public void close() {
		// Under getInstance's lock, so no caller gets the helper while it is being closed.
		synchronized (DBHelper.class) {
			// A close from a caller while others still hold the helper only lowers the count, and
			// the database stays open.
			if (usageCounter.decrementAndGet() == 0) {

				// Closes the underlying connection source; the DAO fields are then reset, so a
				// getter called later on this instance would request fresh DAOs.
				super.close();
				deptDao = null;
				siteDao = null;
				columnDao = null;
				articleDao = null;
				commentDao = null;
				myFavoriteDao = null;
				userCommentDao = null;
				microAppDao = null;
				userDao = null;
				navRssDao = null;
				currentUserDao = null;
				folderDao = null;
				folderArticleDao = null;
				deptUserDao = null;
				conversationDao = null;
				chatDao = null;
				appCategoryDao = null;
				rappDao = null;
				appCommentDao = null;
				rssOptionDao = null;
				componentDao = null;
				msgComponentDao = null;
				updateAppDao = null;
				groupDao = null;
				friendDao = null;
				groupMsgDao = null;
				cacheAppDao = null;
				errorDao = null;
				categoryAppDao = null;
				recoAppDao = null;
				rankAppDao = null;
				// Dropping the instance makes the next getInstance build a new helper rather than
				// return this closed one.
				dbHelper = null;
			}
		}
	}
}
