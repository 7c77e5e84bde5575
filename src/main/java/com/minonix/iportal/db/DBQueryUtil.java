/*
 * Each query gets the shared DBHelper, reads the link rows of one category list, then loads each
 * linked app by id from that list's own table. The helper is closed in a finally block, so a query
 * that throws still releases it. The three public methods differ only in the link type and the DAO
 * they pass.
 */
package com.minonix.iportal.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.util.SettingManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the lists of an app category. An app can belong to several categories while
 * t_m_recoapp, t_m_rankapp and t_m_recommendapp keep one row per app, so the lists are read
 * through the link rows of t_m_appcategory_app (type 2 tops, 0 recommend, 1 ranking), in their
 * sort order. Each list is empty, never null, when nothing is stored.
 */
public class DBQueryUtil {

	// 分类置顶应用
	public static List<RecommendApp> queryReApps(Context ctx, long appCategoryId) throws SQLException {
		DBHelper helper = DBHelper.getInstance(ctx);
		try {
			// -1 turns paging off, so every top link of the category is read.
			List<AppCategoryApp> links = queryLinks(helper, appCategoryId, AppCategoryApp.TYPE_TOP, -1);
			return loadApps(helper.getRappDao(), links);
		} finally {
			helper.close();
		}
	}

	// 分类推荐应用，每次一页
	public static List<RecoApp> queryRecoApps(Context ctx, long appCategoryId, long beginIndex) throws SQLException {
		DBHelper helper = DBHelper.getInstance(ctx);
		try {
			// beginIndex is a row offset, not a page number: 0 gives the first
			// SettingManager.PageSize links, and PageSize gives the second page.
			List<AppCategoryApp> links = queryLinks(helper, appCategoryId, AppCategoryApp.TYPE_RECO, beginIndex);
			return loadApps(helper.getRecoAppDao(), links);
		} finally {
			helper.close();
		}
	}

	// 分类排行应用，每次一页
	public static List<RankApp> queryRankApps(Context ctx, long appCategoryId, long beginIndex) throws SQLException {
		DBHelper helper = DBHelper.getInstance(ctx);
		try {
			List<AppCategoryApp> links = queryLinks(helper, appCategoryId, AppCategoryApp.TYPE_RANK, beginIndex);
			return loadApps(helper.getRankAppDao(), links);
		} finally {
			helper.close();
		}
	}

	/**
	 * The links of one list of the category in sort order; a page of SettingManager.PageSize from
	 * beginIndex, or all of them when beginIndex is negative.
	 */
	private static List<AppCategoryApp> queryLinks(DBHelper helper, long appCategoryId, int type, long beginIndex)
			throws SQLException {
		QueryBuilder<AppCategoryApp, String> builder = helper.getCategoryAppDao().queryBuilder();
		builder.where().eq("appCategoryId", appCategoryId).and().eq("type", type);
		builder.orderBy("sort", true);
		// Any negative value reads the whole list; e.g. beginIndex 20 skips the first 20 links in
		// sort order and returns at most PageSize more.
		if (beginIndex >= 0) {
			builder.offset(beginIndex);
			builder.limit(SettingManager.PageSize);
		}
		return builder.query();
	}

	/**
	 * The app rows of the links, in the links' order; links whose app row is gone are skipped.
	 */
	private static <T> List<T> loadApps(Dao<T, Long> dao, List<AppCategoryApp> links) throws SQLException {
		List<T> apps = new ArrayList<T>();
		for (AppCategoryApp link : links) {
			// One extra query per link, so a page costs PageSize + 1 queries; queryForId gives
			// null for a link whose app row no longer exists.
			T app = dao.queryForId(link.getAppId());
			if (app != null) {
				apps.add(app);
			}
		}
		return apps;
	}
}
