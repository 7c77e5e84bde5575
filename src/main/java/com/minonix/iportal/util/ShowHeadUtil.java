/*
 * Chooses and displays a round avatar image for a user or friend in an ImageView, using flags kept
 * in the local ORMLite database. Each entry point gathers activation, photo flag and sex into a
 * ShowHeadResult, from a User or Friend row or from a response the caller passes in, and then
 * calls showListHead. showListHead turns those flags into a server URL or a fixed drawable URL and
 * passes it, with the shared options, to ImageUtil. The detail variants compare stored flags with
 * a fresh result and redraw only when the sex differs. The instance, its context and its display
 * options are static, so getInstance must run before anything that draws or queries.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ShowHeadUtil {

	private static ShowHeadUtil util = null;
	private static Context mCtx;
	private static DisplayImageOptions options;

	/**
	 * Rebuilds the shared options on every call, with memory and disk caching and the same
	 * placeholder drawable for loading and failure. Only the first call's context is stored,
	 * because the constructor runs once.
	 */
	public static ShowHeadUtil getInstance(Context mCtx) {
		if (util == null) {
			util = new ShowHeadUtil(mCtx);
		}
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
		return util;
	}

	/**
	 * As with the one-argument form, the context is stored only when the instance is first
	 * created.
	 */
	public static ShowHeadUtil getInstance(Context mCtx, boolean mem) {
		if (util == null) {
			util = new ShowHeadUtil(mCtx);
		}
		// without memory caching the options are rebuilt; otherwise the current ones are kept
		if (!mem)
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.nologon_my)
					.showImageOnFail(R.drawable.nologon_my).cacheOnDisk(true)
					.displayer(new SimpleBitmapDisplayer()).build();
		return util;
	}

	private ShowHeadUtil(Context mCtx) {
		ShowHeadUtil.mCtx = mCtx;
	}

	/**
	 * For a null user, shows a fixed drawable and returns its URL. Otherwise it copies the user's
	 * four flags into a ShowHeadResult and returns whatever URL showListHead chose.
	 */
	public String showContactListHead(User user, ImageView head) {
		String headUrl;
		if (user == null) {
			headUrl = "drawable://2130837880";
			ImageUtil.showNetWorkRoundImage(headUrl, head, options);
		} else {
			ShowHeadResult result = new ShowHeadResult();
			result.setUserId(user.getId());
			result.setActivated(user.isActivated());
			result.setHasPhoto(user.isHasPhoto());
			result.setSex(user.getSex());
			headUrl = showListHead(result, head, result.getUserId());
		}
		return headUrl;
	}

	/**
	 * Same decision as showContactListHead, but for a Friend row, and the chosen URL is discarded.
	 */
	public void showFriendListHead(Friend friend, ImageView head) {
		if (friend == null) {
			ImageUtil.showNetWorkRoundImage("drawable://2130837880",
					head, options);
		} else {
			ShowHeadResult result = new ShowHeadResult();
			result.setUserId(friend.getUserId());
			result.setActivated(friend.isActivated());
			result.setHasPhoto(friend.isHasPhoto());
			result.setSex(friend.getSex());
			showListHead(result, head, result.getUserId());
		}
	}

	/**
	 * When result is given, the userId argument is ignored and the result's own id is used. When
	 * result is null, the server's normal header is shown, for example userId 42 gives
	 * ShowNormalHeader_Url + "?userId=42".
	 */
	public String showListHead(ShowHeadResult result, ImageView head, long userId) {
		String headIconUrl;
		if (result != null) {
			headIconUrl = showListHead(result.getUserId(), result.isActivated(), result.isHasPhoto(),
					result.getSex(), head);
		} else {
			headIconUrl = Urls.ShowNormalHeader_Url + "?userId=" + userId;
			ImageUtil.showNetWorkRoundImage(Urls.ShowNormalHeader_Url
					+ "?userId=" + userId, head, options);
		}
		return headIconUrl;
	}

	/**
	 * An activated user with a photo gets the server icon URL. For example, id 7 with sex "1"
	 * gives ShowHeaderIcon_Url + "?userId=7&sex=1". Otherwise one of two fixed drawables is used:
	 * sex "2" picks the first, and any other or null sex picks the second. Activated users without
	 * a photo and non-activated users each have their own pair. The URL shown is also returned.
	 */
	public String showListHead(long userId, boolean isActivated, boolean isHasPhoto,
	String sex, ImageView headImageView) {
		String url;
		if (isActivated) {
			if (isHasPhoto) {
				url = Urls.ShowHeaderIcon_Url + "?userId=" + userId
						+ "&sex=" + sex;
			} else {// 激活用户还没认证头像
				if (sex != null)
					if (sex.equals("2"))
						url = "drawable://2130837814";
					else
						url = "drawable://2130837813";
				else
					url = "drawable://2130837813";
			}
		} else {
			if (null != sex)
				if (sex.equals("2"))
					url = "drawable://2130837881";
				else
					url = "drawable://2130837880";
			else
				url = "drawable://2130837880";
		}
		ImageUtil.showNetWorkRoundImage(url, headImageView, options);
		return url;
	}

	/**
	 * With no stored user row, draws straight from the response, or from the normal header if the
	 * response is null. Otherwise showDetailHead receives the stored flags. If parsing or the
	 * query throws, the error is logged and oldResult keeps only what was set before the failure.
	 */
	public void showContactDetailHead(String userId, ImageView headImageView,
			ShowHeadResult result) {
		ShowHeadResult oldResult = new ShowHeadResult();
		try {
			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			User user = userDao.queryForId(Long.parseLong(userId));
			if (user == null) {
				showListHead(result, headImageView, Long.parseLong(userId));
				return;
			}
			oldResult.setActivated(user.isActivated());
			oldResult.setHasPhoto(user.isHasPhoto());
			oldResult.setUserId(Long.parseLong(userId));
			oldResult.setSex(user.getSex());
		} catch (Exception e) {
			Log.e(SeuUtil.SUDY_TAG, e.getMessage());
		}

		showDetailHead(oldResult, headImageView, result);
	}

	/**
	 * Looks in the user table first and then the friend table. If neither has the id, a fixed
	 * drawable is shown and nothing is compared.
	 */
	public void showFriendDetailHead(String userId, ImageView headImageView,
			ShowHeadResult result) {
		ShowHeadResult oldResult = new ShowHeadResult();
		try {
			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			User user = userDao.queryForId(Long.parseLong(userId));
			if (user == null) {
				Dao<Friend, Long> friendDao = DBHelper.getInstance(mCtx)
						.getFriendDao();
				QueryBuilder<Friend, Long> queryBuilder = friendDao
						.queryBuilder();
				Friend f = queryBuilder.where().eq("userId", userId)
						.queryForFirst();
				if (f == null) {
					ImageUtil
							.showNetWorkRoundImage(
									"drawable://2130837880", headImageView,
									options);
					return;
				}
				// oldResult is filled before the friend's sex is overwritten below, so
				// showDetailHead still compares the response against the previously stored sex.
				oldResult.setActivated(f.isActivated());
				oldResult.setHasPhoto(f.isHasPhoto());
				oldResult.setUserId(Long.parseLong(userId));
				oldResult.setSex(f.getSex());

				// a reply without sex keeps the stored one
				if (result.getSex() != null) {
					f.setSex(result.getSex());
				}
				friendDao.update(f);// 更新好友性别
			} else {
				oldResult.setActivated(user.isActivated());
				oldResult.setHasPhoto(user.isHasPhoto());
				oldResult.setUserId(Long.parseLong(userId));
				oldResult.setSex(user.getSex());
			}
		} catch (Exception e) {
			Log.e(SeuUtil.SUDY_TAG, e.getMessage());
		}

		showDetailHead(oldResult, headImageView, result);
	}

	/**
	 * When the stored user is activated and has a photo, it redraws only if the response reports
	 * no photo and a different non-null sex. Otherwise it redraws whenever the sex differs. An
	 * unchanged or null response sex draws nothing.
	 */
	public void showDetailHead(ShowHeadResult oldResult,
			ImageView headImageView, ShowHeadResult result) {

		if (oldResult.isActivated() && oldResult.isHasPhoto()) { // 如果该用户激活了并且有头像了
			if (!result.isHasPhoto()) {// 如果后台返回的响应没有头像
				if (result.getSex() != null
						&& !result.getSex().equals(oldResult.getSex())) {
					showListHead(result, headImageView, oldResult.getUserId());
				}
			}
		} else {// 如果该用户没有激活或者没有头像
			if (result.getSex() != null
					&& !result.getSex().equals(oldResult.getSex())) {
				// Copies the stored activation and photo flags into the caller's result, so only
				// the new sex changes which image showListHead picks.
				result.setActivated(oldResult.isActivated());
				result.setHasPhoto(oldResult.isHasPhoto());
				showListHead(result, headImageView, oldResult.getUserId());
			}
		}
	}

	/**
	 * An empty id becomes "0" so that Long.parseLong succeeds.
	 */
	public void showNormalDetailHead(String userId, ImageView headImageView) {
		if(userId.equals("")) userId = "0";
		ShowHeadResult result = null;
		try {
			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			User user = userDao.queryForId(Long.parseLong(userId));
			if (user == null) {
				Dao<Friend, Long> friendDao = DBHelper.getInstance(mCtx)
						.getFriendDao();
				QueryBuilder<Friend, Long> queryBuilder = friendDao
						.queryBuilder();
				Friend f = queryBuilder.where().eq("userId", userId)
						.queryForFirst();
				// Neither a user nor a friend row exists, so the server's normal header for that
				// id is used.
				if (f == null) {
					ImageUtil.showNetWorkRoundImage(Urls.ShowNormalHeader_Url
							+ "?userId=" + userId, headImageView, options);
					return;
				}

				result = new ShowHeadResult();
				result.setActivated(f.isActivated());
				result.setHasPhoto(f.isHasPhoto());
				result.setUserId(Long.parseLong(userId));
				result.setSex(f.getSex());
			} else {
				result = new ShowHeadResult();
				result.setActivated(user.isActivated());
				result.setHasPhoto(user.isHasPhoto());
				result.setUserId(Long.parseLong(userId));
				result.setSex(user.getSex());
			}
		} catch (Exception e) {
			Log.e(SeuUtil.SUDY_TAG, e.getMessage());
		}
		// If the lookup threw, result is still null, so showListHead falls back to the normal
		// header URL.
		showListHead(result, headImageView, Long.parseLong(userId));

	}

	/**
	 * Reads flags for many ids with one raw query and returns them keyed by id. A null or empty
	 * array returns an empty map, and a SQLException is logged and yields the rows read so far.
	 */
	public Map<Long, ShowHeadResult> queryShowHeadResult(String[] ids) {
		Map<Long, ShowHeadResult> result = new HashMap<Long, ShowHeadResult>();

		try {
			if (ids == null || ids.length == 0)
				return result;

			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			// One "?" per id with the trailing comma dropped, so 3 ids give "?,?,?".
			String s = "";
			for (int i = 0; i < ids.length; i++) {
				s += "?,";
			}

			if (s.length() > 1)
				s = s.substring(0, s.length() - 1);
			// users first (falling back to friend data), then friends that are not users
			String sql = "select u.id, CASE WHEN u.id is not null THEN u.sex else f.sex END as 'sex',CASE WHEN u.id is not null THEN u.isActivated else f.isActivated END as 'isActivated',CASE WHEN u.id is not null THEN u.hasPhoto else f.hasPhoto END as 'hasPhoto' "
					+ " from t_m_user u left join t_m_friend f on u.id = f.userId "
					+ " where u.id in ("
					+ s
					+ ") UNION ALL "
					+ " select f.userId, CASE WHEN u.id is not null THEN u.sex else f.sex END as 'sex',CASE WHEN u.id is not null THEN u.isActivated else f.isActivated END as 'isActivated',CASE WHEN u.id is not null THEN u.hasPhoto else f.hasPhoto END as 'hasPhoto'"
					+ " from t_m_friend f left join t_m_user u on u.id = f.userId "
					+ " where u.id is null and (f.userId in (" + s + "))";

			// The placeholder list appears twice in the SQL, so the ids are bound twice: ["5","9"]
			// becomes ["5","9","5","9"].
			String[] ids2 = new String[ids.length * 2];

			System.arraycopy(ids, 0, ids2, 0, ids.length);
			System.arraycopy(ids, 0, ids2, ids.length, ids.length);

			// Columns come back as id, sex, isActivated, hasPhoto, and any value other than "0"
			// counts as true. A later row for the same id replaces the earlier entry.
			for (String[] array : userDao.queryRaw(sql, ids2)) {
				ShowHeadResult su = new ShowHeadResult();
				su.setUserId(Long.parseLong(array[0]));
				su.setSex(array[1]);
				su.setActivated(!array[2].equals("0"));
				su.setHasPhoto(!array[3].equals("0"));
				result.put(su.getUserId(), su);
			}
		} catch (SQLException e) {
			Log.e("??", e.getMessage());
			e.printStackTrace();
		}

		return result;
	}

}
