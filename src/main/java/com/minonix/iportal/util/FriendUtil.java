/*
 * Loads the logged-in user's friend groups from the server and replaces the local Friend and Group
 * tables. initFriendFromNet clears the initDone flags on three screens, sends the stored per-user
 * version so the server can reply "-1" when nothing changed, and parses a "1" reply into Group and
 * Friend lists. MyInsertFriendGroupDBTask clears both tables and writes the lists in one
 * transaction, then saves the new version. Every path through the parsing and the task sets the
 * flags back to true and posts a FriendInitCompleteEvent. The static dbHelper and DAOs are shared
 * state: initFriendFromNet sets dbHelper, and the task sets the DAOs before insertFriendDB uses
 * them.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.contact.MoreOperationAboutFriendActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.FriendGroupManageActivity;
import com.minonix.iportal.msg.MsgGroupManageActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendUtil {

	/**
	 * Static and overwritten on each call, so concurrent loads share these references.
	 */
	private static DBHelper dbHelper;
	private static Dao<Friend,Long> friendDao;
	private static Dao<Group,Long> groupDao;

	/**
	 * The flags start false so the three screens can tell that a load is running.
	 */
	public static void initFriendFromNet(final Context ctx) {
		FriendGroupManageActivity.initDone = false;
		MsgGroupManageActivity.initDone = false;
		MoreOperationAboutFriendActivity.initDone = false;
		
	    dbHelper = DBHelper.getInstance(ctx);
	    final long userId = SeuMobileUtil.getLoginUserId(ctx);
	    // Keyed by user id, for example "42friend_list_version". ExitUtil empties it on logout.
	    final String version = SeuMobileUtil.getStringFromSharedPreferences(ctx, userId+"friend_list_version");
		RequestParams params = new RequestParams();
		// With no stored version, the parameter is omitted and the server returns the full list.
		if (version!=null && !version.equals("")) {
			params.put("version", version);
		}

		SeuHttpClient.getClient().post(Urls.Query_Friend_List_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				FriendGroupManageActivity.initDone = true;
				MsgGroupManageActivity.initDone = true;
				MoreOperationAboutFriendActivity.initDone = true;
				FriendInitCompleteEvent event = new FriendInitCompleteEvent("ok");
				BusProvider.getInstance().post(event);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
		    @Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		    	if (response != null) {
		    		try {
		    			String result = response.getString("result");
		    			// "1" means new data follows, "-1" means nothing changed, and any other
		    			// value is an error described by "reason".
		    			if (result.equals("1")) {
		    				String newVersion = response.getString("version");
		    				List<Friend> friendList = new ArrayList<Friend>();
		    				List<Group> groupList = new ArrayList<Group>();
		    	    		JSONArray groups = response.getJSONArray("data");
		    	    		for (int i=0;i<groups.length();i++) {
		    	    			JSONObject groupData = groups.getJSONObject(i);
		    	    			Group group = new Group();
		    	    			// Read through toString so the id parses whether the JSON holds a
		    	    			// number or a string.
		    	    			group.setId(Long.parseLong(groupData.get("id").toString()));
		    	    			group.setName(groupData.getString("name"));
		    	    			// A missing sort defaults to 0.
		    	    			group.setSort(Integer.parseInt(groupData.has("sort")?groupData.get("sort").toString():"0"));
		    	    			// Only the string "1" counts as true; getString throws
		    	    			// JSONException if the key is missing, which lands in the catch
		    	    			// below.
		    	    			group.setSystem(groupData.getString("isSystem")!=null&&groupData.getString("isSystem").equals("1"));
		    	    			group.setBlackList(groupData.getString("isBlackList")!=null&&groupData.getString("isBlackList").equals("1")); 
		    	    			group.setOwnerId(userId);
		    	    			JSONArray friends = groupData.getJSONArray("friends");
		    	    			for (int j=0;j<friends.length();j++) {
		    	    				JSONObject friendData = friends.getJSONObject(j);
		    	    				Friend friend = new Friend();
		    	    				friend.setId(Long.parseLong(friendData.get("id").toString()));
		    	    				friend.setUserId(Long.parseLong(friendData.get("userId").toString()));
		    	    				friend.setLoginName(friendData.getString("loginName"));
		    	    				friend.setHasPhoto(friendData.getString("hasPhoto")!=null&&friendData.getString("hasPhoto").equals("1"));
		    	    				friend.setMobilePhone(friendData.getString("mobilePhone"));
		    	    				friend.setTelephone(friendData.getString("telePhone"));
		    	    				friend.setEmail(friendData.getString("email"));
		    	    				friend.setPinyin(friendData.getString("pinyin"));
		    	    				String remark = friendData.getString("noteName");
		    	    				if (remark != null && !remark.equals("")) {
		    	    					friend.setRemark(remark);
		    	    				} else {
		    	    					friend.setRemark("");
		    	    				}
		    	    				friend.setUserName(friendData.getString("userName"));
		    	    				// Each friend takes the id of the group whose array it appears
		    	    				// in, so one friend entry is stored per group.
		    	    				friend.setGroupId(Long.parseLong(groupData.get("id").toString()));
		    	    				// Field4 and isActivated are optional, and default to "" and
		    	    				// false.
		    	    				friend.setField4(friendData.has("Field4")?friendData.getString("Field4"):"");
		    	    				friend.setActivated(friendData.has("isActivated")?friendData.getString("isActivated").equals("1"):false);
		    	    				friend.setOwnerId(userId);
		    	    				friendList.add(friend);
		    	    			}
		    	    			groupList.add(group);
		    	    		}

		    	    		// From Jelly Bean on, the task gets its own cached thread pool instead
		    	    		// of the default executor; both branches pass the same four
		    	    		// parameters.
		    	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    	    			// The parameters are, in order: friends, groups, the preference
		    	    			// key and the version that doInBackground saves after a successful
		    	    			// write.
		    	    			new MyInsertFriendGroupDBTask().executeOnExecutor(Executors.newCachedThreadPool(), friendList,groupList,userId+"friend_list_version",newVersion);
		    	    		} else {
		    	    			new MyInsertFriendGroupDBTask().execute(friendList,groupList,userId+"friend_list_version",newVersion);
		    	    		}

		    			} else if (result.equals("-1")) { //无新数据
		    				// Nothing changed, so the tables and the stored version are left as
		    				// they are.
		    				FriendGroupManageActivity.initDone = true;
		    				MsgGroupManageActivity.initDone = true;
		    				MoreOperationAboutFriendActivity.initDone = true;
		    				FriendInitCompleteEvent event = new FriendInitCompleteEvent("ok");
					        BusProvider.getInstance().post(event);
		    			} else {
		    				FriendGroupManageActivity.initDone = true;
		    				MsgGroupManageActivity.initDone = true;
		    				MoreOperationAboutFriendActivity.initDone = true;
		    				FriendInitCompleteEvent event = new FriendInitCompleteEvent("ok");
					        BusProvider.getInstance().post(event);
		    				// The load ends here too, and the server's reason is logged.
		    				SeuLogUtil.error(SeuUtil.SUDY_TAG, response.getString("reason"));
		    			}
		    		} catch (JSONException | NumberFormatException e) {
		    			// a malformed reply ends the load too, so the screens stop waiting
		    			FriendGroupManageActivity.initDone = true;
		    			MsgGroupManageActivity.initDone = true;
		    			MoreOperationAboutFriendActivity.initDone = true;
		    			BusProvider.getInstance().post(new FriendInitCompleteEvent("ok"));
		    			SeuLogUtil.error(SeuUtil.SUDY_TAG, "解析json数据失败", e);
		    		}
		    	}
	    		// Called after the reply has been handled, including when the response is null.
	    		super.onSuccess(statusCode, headers, response);
		    }
		    
		    @Override
		    public void onFinish() {
		    	super.onFinish();
		    }
		});
	}
	
	/**
	 * Needs friendDao and groupDao set first. createOrUpdate overwrites any row with the same id,
	 * and each list is written in its own batch.
	 */
	private static void insertFriendDB(final List<Friend> friendList,final List<Group> groupList) throws Exception{
		friendDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (Friend fri : friendList) {
					friendDao.createOrUpdate(fri);
				}
				return null;
			}
		});
		
		groupDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (Group gro : groupList) {
					groupDao.createOrUpdate(gro);
				}
				return null;
			}
		});
	    
	    
	}
	
	/**
	 * 清空好友与分组表，并写入新数据
	 */
	static class MyInsertFriendGroupDBTask extends AsyncTask<Object, Integer, Boolean>{
		/**
		 * params[0] and params[1] are the lists built in initFriendFromNet, in that order.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(Object... params) {
			final List<Friend> friendList = (List<Friend>)params[0];
			final List<Group> groupList = (List<Group>)params[1];
			try {
				//新建更新数据
	    		friendDao = dbHelper.getFriendDao();
	    		// DAOs are taken here, on the background thread, and kept in the static fields for
	    		// insertFriendDB.
	    		groupDao = dbHelper.getGroupDao();
	    		
	    		// 清空与写入在同一事务中：写入失败时保留原有数据
	    		TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Void>() {
	    			@Override
	    			public Void call() throws Exception {
	    				//清空数据表
	    				TableUtils.clearTable(dbHelper.getConnectionSource(), Friend.class);
	    				// Emptied first so friends and groups the server no longer returns do not
	    				// remain.
	    				TableUtils.clearTable(dbHelper.getConnectionSource(), Group.class);
	    				insertFriendDB(friendList,groupList);
	    				return null;
	    			}
	    		});
	    		// 写入成功后才记下版本（按用户保存），失败时下次仍取全部数据
	    		SeuMobileUtil.putStringFromSharedPreferences(SeuMobileUtil.getContext(), (String) params[2], (String) params[3]);

			} catch (Exception e) {
				// Any failure, whether in the transaction or in saving the version, ends up here
				// and is only printed.
				e.printStackTrace();
			} 

			// Always returns true. An exception is only printed (the tables keep their rows), and
			// onPostExecute still marks loading as done.
			return true;
		}

		/**
		 * Does nothing beyond the default.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread after a write that succeeded or failed, so the screens
			// always stop waiting once the task ends.
			FriendGroupManageActivity.initDone = true;
			MsgGroupManageActivity.initDone = true;
			MoreOperationAboutFriendActivity.initDone = true;
			FriendInitCompleteEvent event = new FriendInitCompleteEvent("ok");
	        BusProvider.getInstance().post(event);
			super.onPostExecute(result);
		}
	}
}
