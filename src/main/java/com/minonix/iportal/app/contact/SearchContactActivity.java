/*
 * Shows a searchable list of contacts loaded from the local user database, with an option to
 * search the server instead. On create, a background thread reads users into searchUsers and
 * registers each one with the shared SearchHelper, using the user's list position as its id.
 * Typing calls handleSearch, and SearchHelper reports hits back through searchResultListener. The
 * adapter then shows name hits first and phone hits after them, each mapped back to a searchUsers
 * position. The remote-search button replaces searchUsers with server results; the next edit
 * restores the local list from tmpUsers. Row buttons add a user as a friend or as a general
 * contact, depending on ContactActivity.fromType and whether the results came from a remote
 * search.
 */
package com.minonix.iportal.app.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.MsgFriendsAddConfirmActivity;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.MyAzView;
import com.zbiti.ec4.util.SearchHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchContactActivity extends Activity {

	private ArrayList<SearchSimpleUser> searchUsers;	// 全部用户数据
	private TextView totalView;							// 搜索结果人数
	private LinearLayout colsell;						// 远程搜索按钮
	private LinearLayout clearsell;						// 清除内容按钮
	private EditText textView;							// 输入搜索的textView
	private ListView listView;							// 搜索结果的列表
	private SearchResultAdapter srAdapter;						// 搜索结果的Adapter
	private TextView azLabel;							// 右侧AZ索引
	private MyAzView azView;							// 右侧Az索引
	
	
	private SearchHelper searchHelper;					// 搜索辅助类

	/**
	 *  SearchHelper方法回调的搜索结果filteredNameHit,filteredPhoneHit均为搜索结果在searchUsers中的位置
	 */
	private int[] nameHitsArr = new int[0], phoneHitsArr = new int[0];
	// searchUsers中搜索的电话号码包含关键词的子串，这样做是为了便于显示
	private Hashtable<Integer, String> subStringHash = new Hashtable<Integer, String>();
	// 关键词在searchUsers中各搜索结果的匹配位置
	private Hashtable<Integer, int[]> matchPosHash = new Hashtable<Integer, int[]>();
	// 是否处于搜索状态
	private boolean isSearching = false;


	/**
	 * Runs on handler to hide the A–Z letter overlay; each letter touch removes and re-posts it,
	 * so the label vanishes 500 ms after the last change.
	 */
	private OverlayThread overlayThread = new OverlayThread();	      // Az索引显示与消失计时器

	/**
	 * Kept so that a new keystroke can cancel an in-flight remote search.
	 */
	private RequestHandle reqHanlder;//保存请求句柄

	/**
	 * True only while the list holds remote-search results; getView uses it to decide whether to
	 * show the add-friend buttons.
	 */
	private boolean remoteSearchTag = false;

	private DBHelper dbhelper;	  // 本地联系人数据库

	/**
	 * Comes from the "deptId" extra; 0 means all users, otherwise only that department and the
	 * departments below it.
	 */
	private long deptId;		// 组织ID
	private long myId;			// 当前登录用户ID
	/**
	 * JSON array text cached in shared preferences under "general_contact" plus the user id;
	 * getView looks for each row's userId among its "id" fields.
	 */
	private String idsNames ;	// 本地所有已添加的常用联系人
	private DBHelper dbHelper = null;
	private Dao<Friend, Long> friendDao;

	/**
	 * Shared by every getView call and replaced on each call, so it only holds the row currently
	 * being bound.
	 */
	ViewHolderUser holder = null;

	/**
	 * 得到数据库服务
	 */
	private DBHelper getHelper() {
		// Lazily fetched and reused; checkFriend goes through here, while loadAllData uses the
		// separately fetched dbhelper field.
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_contact_activity);

		// Keeps the soft keyboard hidden on entry and resizes the layout when it does appear.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Intent intent = getIntent();
		deptId= intent.getLongExtra("deptId",0);

		// Read before the adapter exists so the first bind can already mark users as added.
		idsNames = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "general_contact"+SeuMobileUtil.getLoginUserId(getApplicationContext()));
		
		colsell = (LinearLayout) findViewById(R.id.delete_searchcontact);
		if (ContactActivity.fromType != 0) {
			colsell.setVisibility(View.GONE);
		} else {
			colsell.setVisibility(View.VISIBLE);
		}
		colsell.setVisibility(View.VISIBLE);
		colsell.setOnClickListener(remoteSearchListener);
		
		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);

		textView = (EditText) findViewById(R.id.searchtext_sc);
		textView.addTextChangedListener(textWatcher);

		listView = (ListView) findViewById(R.id.listView_sc);
		totalView = (TextView) findViewById(R.id.total_searchcontact);

		dbhelper = DBHelper.getInstance(this);
		searchUsers = new ArrayList<SearchSimpleUser>();

		searchHelper = SearchHelper.getInstance();
		searchHelper.setOnSearchResultListener(searchResultListener);

		// Without a logged-in user there is no myId to compare rows against, so the screen closes
		// before any list setup.
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			finish();
			return;
		} else {
			myId = user.getId();
		}

		srAdapter = new SearchResultAdapter(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Remote results hold no phone or match data and are not indexed in SearchHelper,
				// so tapping them does nothing.
				if (isLocal) {
					int localId;
					// List positions during a search run through name hits first, then phone hits.
					// For example, with 2 name hits and 3 phone hits, position 3 maps to
					// phoneHitsArr[1].
					if (isSearching && position < nameHitsArr.length) {
						localId = nameHitsArr[position];
					} else if (isSearching && position - nameHitsArr.length < phoneHitsArr.length) {
						localId = phoneHitsArr[position - nameHitsArr.length];
					} else {
						localId = position;
					}
					Intent intent = new Intent(SearchContactActivity.this,
							ContactSomeOneDetailActivity.class);
					intent.putExtra("fromType", "user");
					intent.putExtra("fromActivity", "SearchContactActivity");
					intent.putExtra("userName", searchUsers.get(localId).userName);
					// id is the adapter's getItemId, which is the row's userId.
					intent.putExtra("user", id);
					startActivityForResult(intent, SettingManager.ContactSomeOneDetailActivity_ForResult);
				}
			}
		});

		azLabel = (TextView) findViewById(R.id.az_letter);
		azView = (MyAzView) findViewById(R.id.myaz_view);

		// 右侧AZ滚动条
		azLabel.setVisibility(View.INVISIBLE);
		azView.setOnTouchingLetterChangedListener(new MyAzView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(final String s) {
				azLabel.setText(s);
				azLabel.setVisibility(View.VISIBLE);
				// Removing the pending hide before re-posting restarts the 500 ms timer instead of
				// stacking callbacks.
				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 500);

				int y = findItemPositionStartWithLetter(s);
				// -1: no entry starts with the letter, so the list stays where it is.
				if (y >= 0) {
					listView.setSelection(y);
				}
			}
		});
		// Shown by the list when the adapter has no rows.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.no_person);
		loadAllData();	//加载用户数据
	}

	/**
	 * 文本搜索
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear button is visible only while the box has text.
			if(s.toString().length()>0){
				clearsell.setVisibility(View.VISIBLE);
			}else{
				clearsell.setVisibility(View.GONE);
			}
			//停止联网搜索
			if(reqHanlder != null) {
				// Any edit abandons a running server query and frees the guard that blocks a
				// second remote search.
				SeuHttpClient.getClient().cancel(reqHanlder);
				isSearchingOnNet = false;
			}
			//取消远程搜索并且还原结果
			if(!isLocal) {
				// tmpUsers still holds the database list built by loadAllData, because the remote
				// search filled its own local list.
				searchUsers.clear();
				searchUsers.addAll(tmpUsers);
				srAdapter.notifyDataSetChanged();
			}
			isLocal = true;
			remoteSearchTag = false;
			azView.setVisibility(View.VISIBLE);
			// Runs after the remote state is reset, so the helper's hit positions refer to the
			// local list again.
			handleSearch(s.toString());
		}
	};

	private SearchHelper.OnSearchResultListener searchResultListener = new SearchHelper.OnSearchResultListener() {
		@Override
		public void onSearchResult(int[] _nameHitsArr, int[] _phoneHitsArr,
				Hashtable<Integer, String> _subStringHash, Hashtable<Integer, int[]> _matchPosHash) {
			// These arrays replace the previous ones, so getCount and getItem at once reflect only
			// the new hits.
			nameHitsArr  = _nameHitsArr;
			phoneHitsArr = _phoneHitsArr;
			subStringHash = _subStringHash;
			matchPosHash = _matchPosHash;

			srAdapter.notifyDataSetChanged();

			totalView.setText("" + srAdapter.getCount());
			// Jumps back to the top only when there is something to show.
			int n = isSearching ? (nameHitsArr.length + phoneHitsArr.length) : searchUsers.size();
			if (n > 0) listView.setSelection(0);
		}
	};

	// 主线程通信机制，主要用于将数据库的用户数据显示到列表中
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Sent by the loader thread once searchUsers is filled; the adapter is attached only
			// here, so the list stays empty until loading ends. A load failure sends another code
			// that this handler ignores.
			if (msg.what == MSG_LOADDATA_OK) {
				totalView.setText("" + searchUsers.size());
				listView.setAdapter(srAdapter);
				srAdapter.notifyDataSetChanged();
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * 执行搜索
	 *
	 * @param key
	 *            关键字
	 */
	public void handleSearch(String key) {
		// srAdapter is created in onCreate after the text listener is registered; a text change
		// before then is dropped.
		if (srAdapter == null) {
			return;
		}
		// A blank or all-space key leaves search mode, so the adapter goes back to listing every
		// user.
		if (key.trim().length() == 0) {
			// 退出查询状态
			isSearching = false;
			srAdapter.notifyDataSetChanged();
			totalView.setText(""+srAdapter.getCount());
			return;
		}
		// The results arrive later through searchResultListener, which updates the hit arrays and
		// the count.
		isSearching = true;
		searchHelper.searchContact(key);
	}


	/**
	 * False from the moment a remote search is sent until the next text change.
	 */
	private boolean isLocal = true;	// 区分本地与远程搜索
	/**
	 * Written on the loader thread; it is the full database list that afterTextChanged copies back
	 * after a remote search.
	 */
	ArrayList<SearchSimpleUser> tmpUsers = null;
	/**
	 * 远程搜素
	 */
	private void remoteSearch(String str) {
		// Set before the request, so even a failed remote search makes the next edit restore
		// tmpUsers.
		isLocal = false;
		RequestParams params = new RequestParams();
		params.put("keyword", str);
		// 是否需要登录拦截器进行拦截
		params.setNeedLogin(true);
		// The returned handle lets afterTextChanged cancel this request.
		reqHanlder = SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params, new SudyJsonHttpResponseHandler(){
			@Override  
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isSearchingOnNet = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);  
            }
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// Only a "result" of "1" replaces the list; any other value logs "reason"
						// and leaves searchUsers empty, because it was cleared first.
						if (response.getString("result").equals("1")) {
							searchUsers.clear();
							JSONArray array = response.getJSONArray("data");
							if (array != null) {
								// This local list hides the tmpUsers field, which keeps the
								// database list for restoring later.
								ArrayList<SearchSimpleUser> tmpUsers = new ArrayList<SearchSimpleUser>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									String uid = obj.getString("uid");
									String uname = obj.getString("uname");
									String oname = obj.getString("oname");
									SearchSimpleUser suser = new SearchSimpleUser();
									suser.userId = Long.parseLong(uid);
									suser.userName = uname ;
									suser.deptName = oname ;

									tmpUsers.add(suser);
								}
								// searchUsers now points at a new list, so list positions no
								// longer match SearchHelper's indices; this is why item clicks are
								// ignored while isLocal is false.
								searchUsers = tmpUsers;
								// Remote results are shown as a plain list, not through the hit
								// arrays.
								isSearching = false;
								listView.setAdapter(srAdapter);
								srAdapter.notifyDataSetChanged();
								totalView.setText("" + srAdapter.getCount());
								isSearchingOnNet = false;
							}

						} else {
							String info = response.getString("reason");
							SeuLogUtil.error(SearchContactActivity.class.getName(), info);
							isSearchingOnNet = false;
						}
					} catch (JSONException e) {
						String info = e.toString();
						SeuLogUtil.error(SearchContactActivity.class.getName(), info);
						isSearchingOnNet = false;
					}

				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * 加载数据库的全部数据
	 */
	private void loadAllData() {
		// 加载数据，装入全部用户
		searchUsers.clear();
		// The database query and tree building run off the main thread; results reach the UI
		// through handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					tmpUsers = new ArrayList<SearchSimpleUser>();

					// Clears the helper's index before re-adding contacts, so ids start again at
					// 0.
					searchHelper.resetTree();

					Dao<User, Long> userDao = dbhelper.getUserDao();

					// 查询的SQL语句
					String sql;
					// Both queries group by u.id, giving one row per user even with several
					// departments. Both order by pinyin, which the A–Z index depends on when it
					// looks for the first matching row.
					if (deptId==0) {
						sql = "select u.id,u.userName,u.mobilePhone,u.pinyin,d.name,u.telephone from t_m_user u "
									+ "join t_m_dept_user du on du.userId=u.id "
									+ "join t_m_department d on d.id=du.deptId group by u.id order by u.pinyin";

					}else {
						sql = "select u.id,u.userName,u.mobilePhone,u.pinyin,d.name,u.telephone from t_m_user u "
								+ "join t_m_dept_user du on du.userId=u.id "
								+ "join t_m_department d on d.id=du.deptId "
								+ "where d.id=? or d.path like ? group by u.id order by u.pinyin";
					}
					// 获取resultSet
					GenericRawResults<String[]> rawResults;
					if (deptId == 0) {
						rawResults = userDao.queryRaw(sql);
					} else {
						// For deptId 12 the arguments are "12" and "%/12/%", matching department
						// 12 itself and any department whose path contains /12/.
						rawResults = userDao.queryRaw(sql, deptId+"", "%/" + deptId + "/%");
					}
					int cnt = 0;

					// Columns come back as strings in SELECT order: id, userName, mobilePhone,
					// pinyin, department name, telephone.
					for (String[] resultArray : rawResults) {
						SearchSimpleUser su = new SearchSimpleUser();
						su.userId = Long.parseLong(resultArray[0]);	// userId
						// A skipped row does not advance cnt, so the id given to SearchHelper
						// always equals the user's index in tmpUsers.
						if (ContactActivity.fromType != 0 && su.userId == myId) {
							// 除了选人界面，排除当前用户
							continue;
						}
						su.userName = resultArray[1];		// userName
						su.phoneStr = resultArray[2];		// mobile_phone
						su.pinyin = resultArray[3];			// pinyin
						su.deptName = resultArray[4];		// deptName
						su.telephone = resultArray[5];
						String[] phoneArrays = null;
						// Only non-null numbers are indexed; if both are null, phoneArrays stays
						// null and only the name is searchable.
						if (su.phoneStr != null && su.telephone == null) {
							phoneArrays = new String[] { su.phoneStr };
						} else if (su.phoneStr == null && su.telephone != null) {
							phoneArrays = new String[] { su.telephone };
						} else if (su.phoneStr != null && su.telephone != null) {
							phoneArrays = new String[] { su.phoneStr, su.telephone };
						}

						tmpUsers.add(su);

						// cnt is the index this user gets in searchUsers, which is what
						// SearchHelper later reports in its hit arrays.
						searchHelper.addContact(su.userName, cnt, phoneArrays);
						cnt++;
					}
					rawResults.close();//不用后记得关闭
					// The list is filled on this thread before the message is sent, so the handler
					// sees the full list.
					searchUsers.addAll(tmpUsers);
					handler.sendEmptyMessage(MSG_LOADDATA_OK);//提示加载完毕

				}catch (SQLException e) {
					// 错误处理
					handler.sendEmptyMessage(MSG_LOADDATA_FAIL);//提示加载失败
				}
			}
		}).start();
	}

	// 主线程 MSG 状态
	private static final int MSG_LOADDATA_OK = 0;/* 加载数据完毕 */
	private static final int MSG_LOADDATA_FAIL = 1;/* 加载数据出错*/

	/**
	 * 查找拼音以指定字母开头的第一项的位置，找不到时返回0
	 */
	private int findItemPositionStartWithLetter(String s) {
		// The letter from the index is lower-cased and compared with each row's pinyin. Touching
		// "B" selects the first row whose pinyin starts with "b", or returns -1 if none does.
		int position = -1;
		s = s.toLowerCase();
		// Counts the rows currently shown, so during a search it scans only the hits, in hit
		// order.
		for (int i = 0; i < listView.getCount(); i++) {
			String letter = srAdapter.getFirstLetter(i);
			if (letter.startsWith(s)) {
				position = i;
				break;
			}
		}
		return position;
	}

	@Override
	public void onDestroy() {
		// Frees the shared helper's index built by loadAllData.
		SearchHelper searchHelper = SearchHelper.getInstance();
		searchHelper.destroyTree();
		textView.removeTextChangedListener(textWatcher);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 保存当前的登录状态
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// MainActivity.isLogin is static, so it is saved here and restored if the process is
		// recreated.
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	/**
	 * 恢复登录状态
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail screen may have changed the general contacts, so the cache is re-read and the
		// add/added markers redrawn.
		if (resultCode == RESULT_OK && requestCode == SettingManager.ContactSomeOneDetailActivity_ForResult) {
			idsNames = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "general_contact"+SeuMobileUtil.getLoginUserId(getApplicationContext()));
			srAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// Sets RESULT_OK before finishing, so the caller sees success even on back.
		exitActivity();
		super.onBackPressed();
	}

	private void exitActivity(){
		setResult(RESULT_OK);
		finish();
	}

	// Az索引显示与隐藏
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			// GONE rather than INVISIBLE, while onCreate starts the label as INVISIBLE; either way
			// it stays hidden until the next touch.
			azLabel.setVisibility(View.GONE);
		}
	}

	// 搜索结果列表的Adapter
	public class SearchResultAdapter extends BaseAdapter {
		private Context ctx;

		private LayoutInflater mInflater;

		public SearchResultAdapter(Activity activity) {
			mInflater = activity.getLayoutInflater();
			ctx = activity.getApplicationContext();
		}

		@Override
		public int getCount() {
			// In search mode the count is name hits plus phone hits. For example, 2 name hits and
			// 3 phone hits give 5 rows.
			return isSearching ? nameHitsArr.length + phoneHitsArr.length
					: searchUsers.size();
		}

		/**
		 * Returns the whole pinyin string of the row, not just one letter; callers use startsWith
		 * on it.
		 */
		public String getFirstLetter(int position) {
			String fl;
			if (isSearching) {
				int localId;
				if (position < nameHitsArr.length)
					localId = nameHitsArr[position];
				else
					localId = 
						phoneHitsArr[position - nameHitsArr.length];
				
				// The hit value is an index into searchUsers, matching the cnt passed to
				// addContact.
				SearchSimpleUser su = searchUsers.get(localId);
				fl = su.pinyin;
			} else {
				SearchSimpleUser su = searchUsers.get(position);
				fl = su.pinyin;
			}
			return fl;
		}

		@Override
		public Object getItem(int position) {
			Object object;
			if (isSearching) {
				int localId;
				if (position < nameHitsArr.length)
					localId = nameHitsArr[position];
				else
					localId = 
						phoneHitsArr[position - nameHitsArr.length];
				
				SearchSimpleUser su = searchUsers.get(localId);
				object = su;

				// Stores the matched text and highlight positions on the shared user object, so
				// getView can read them from what getItem returns.
				su.substr = subStringHash.get(localId);
				su.matchPos = matchPosHash.get(localId);
			} else {
				object = searchUsers.get(position);
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			// Returns the real userId, which the click listener gets as its id argument.
			SearchSimpleUser su = (SearchSimpleUser) getItem(position);
			return su.userId;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// A recycled row view swaps this new holder for the one stored in its tag; a freshly
			// inflated view fills this one and stores it at the end.
			holder = new ViewHolderUser();
			final SearchSimpleUser su = (SearchSimpleUser) getItem(position);
			if (view == null) {
				view = mInflater.inflate(R.layout.item_searchresult_contact, parent,
						false);
				holder.txtUsername= (TextView) view.findViewById(R.id.name_searchresult);
				holder.txtUserPhone = ((TextView) view.findViewById(R.id.mobile_searchresult));
				//远程搜索
				holder.txtAddFriendView = (TextView) view.findViewById(R.id.user_conncat_add_friend_view);
				holder.txtAddedFriendView = (TextView) view.findViewById(R.id.user_conncat_added_friend_view);

				//普通联系人 系统中不存在 txtAddView
				holder.txtAddView = (TextView) view.findViewById(R.id.txt_user_conncat_search_add);
				//普通联系人 系统中存在 txtAddedView
				holder.txtAddedView = (TextView) view.findViewById(R.id.txt_user_conncat_search_added);

				holder.deptNameView = ((TextView) view.findViewById(R.id.deptname_searchresult));
			} else {
				holder = (ViewHolderUser) view.getTag();
			}

			holder.txtUsername.setText(su.userName);
            holder.deptNameView.setText(su.deptName);

			if (isSearching) {
				// Each "/" becomes one space, so the string length is unchanged and matchPos
				// indices still point at the same characters.
				String text = su.substr.replaceAll("/", " ");
				SpannableStringBuilder ssb = new SpannableStringBuilder(text);
				// Each match position colours exactly one character red. For example, positions
				// {0, 2} in "13800" colour the first "1" and the "8".
				for (int i = 0; i < su.matchPos.length; i++) {
					int pos = su.matchPos[i];
					ssb.setSpan(new ForegroundColorSpan(Color.RED), pos,
							pos + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				holder.txtUserPhone.setText(ssb);

			} else {
				// Outside search mode only the mobile number is shown; telephone is searchable but
				// not displayed here.
				String str = "";
				if(su.phoneStr != null) str += su.phoneStr;
				str = str.replaceAll("/", " ");
				if(str.trim().equals(""))
					holder.txtUserPhone.setVisibility(View.GONE);
				else{
					holder.txtUserPhone.setVisibility(View.VISIBLE);
					holder.txtUserPhone.setText(str);
				}
			}

			// Bound on every row, but the button is only shown after a remote search for users who
			// are not already friends.
			holder.txtAddFriendView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SearchContactActivity.this.getApplicationContext(),
							MsgFriendsAddConfirmActivity.class);
					intent.putExtra("userId",su.userId);
					intent.putExtra("from", "SearchContactActivity");
					SearchContactActivity.this.startActivity(intent);

				}
			});

			// With fromType 0, only the friend buttons can appear, and only for remote results.
			// Other fromType values show only the general-contact add/added markers.
			if(ContactActivity.fromType == 0){
				holder.txtAddView.setVisibility(View.GONE);
				holder.txtAddedView.setVisibility(View.GONE);
				// The own account shows neither friend button; local friend rows with a group id
				// other than -10 show as already added.
				if(remoteSearchTag) {
					boolean friendTag = checkFriend(su.userId);
					if (su.userId == myId){
						holder.txtAddFriendView.setVisibility(View.GONE);
						holder.txtAddedFriendView.setVisibility(View.GONE);
					} else if(friendTag) {
						holder.txtAddFriendView.setVisibility(View.GONE);
						holder.txtAddedFriendView.setVisibility(View.VISIBLE);
					} else {
						holder.txtAddFriendView.setVisibility(View.VISIBLE);
						holder.txtAddedFriendView.setVisibility(View.GONE);
					}
				} else{
					holder.txtAddFriendView.setVisibility(View.GONE);
					holder.txtAddedFriendView.setVisibility(View.GONE);
				}
			}else{
				holder.txtAddFriendView.setVisibility(View.GONE);
				holder.txtAddedFriendView.setVisibility(View.GONE);

				if (su.userId == myId) {
					holder.txtAddedView.setVisibility(View.GONE);
					holder.txtAddView.setVisibility(View.GONE);
				} else {
					// With no cached general contacts, every other user gets an active add button.
					if(idsNames==null || idsNames.length()==0){
						holder.txtAddView.setVisibility(View.VISIBLE);
						holder.txtAddView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ContactItem item = new ContactItem();
								item.setId(su.userId);
								item.setName(su.userName);
								addGeneralContactToNet(item);
							}
						});
						holder.txtAddedView.setVisibility(View.GONE);
					}else{
						boolean isAddedTag = false;
						JSONArray idsNamesArray;
						try {
							// Any JSON parse failure leaves isAddedTag false, so the row falls
							// back to the add button.
							idsNamesArray = new JSONArray(idsNames);
							for (int i = 0; i < idsNamesArray.length(); i++) {
								JSONObject obj = idsNamesArray.getJSONObject(i);
								// The "id" value is trimmed and parsed as a long; matching stops
								// at the first equal id.
								if (Long.parseLong(obj.get("id").toString().trim()) == su.userId){
									isAddedTag = true;
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (isAddedTag) {
							holder.txtAddView.setVisibility(View.GONE);
							holder.txtAddedView.setVisibility(View.VISIBLE);
						}else {
							holder.txtAddView.setVisibility(View.VISIBLE);
							holder.txtAddView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ContactItem item = new ContactItem();
									item.setId(su.userId);
									item.setName(su.userName);
									addGeneralContactToNet(item);
								}
							});
							holder.txtAddedView.setVisibility(View.GONE);
						}
					}
				}
			}

			// The tag is rewritten on every bind, so a recycled view keeps the holder that
			// references its own child views.
			view.setTag(holder);
			return view;
		}
	}

	// 搜索结果中的用户
	public class SearchSimpleUser {
		public String deptName;
		/**
		 * Set by getItem during a search: character positions in substr to highlight.
		 */
		public int[] matchPos;
		public String phoneStr;
		public String pinyin;
		/**
		 * Set by getItem during a search: the text that contains the key, shown in place of the
		 * phone number.
		 */
		public String substr;
		public String telephone;
		public Long userId;
		public String userName;
	}

	// 搜索结果列表里的项的VIEW
	public class ViewHolderUser {
		public TextView txtUsername,txtUserPhone;  //name ,phone
		public TextView txtAddView;//add TextView
		public TextView txtAddedView;//added
		public TextView deptNameView;//dept name
		public TextView txtAddFriendView;//添加好友
		public TextView txtAddedFriendView;//已添加好友

	}
	
	/**
	 * 将该联系人添加到GeneralContact
	 */
	private void addGeneralContactToNet(ContactItem item) {
		// Sends "act"=add and the user's id; the response's "data" is taken as the full new
		// general-contact list.
		RequestParams params = new RequestParams();
		 params.put("act", "add");
		 params.put("userId", item.getId());
		// 是否需要登录拦截器进行拦截
		params.setNeedLogin(true);
		SeuHttpClient seuHttpClient = SeuHttpClient.getClient();
		seuHttpClient.post(Urls.FavoriteContacts_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);  
            }
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String info = null ;
				if (response != null) {
					try {
						// On success the server's list replaces both the shared-preferences cache
						// and idsNames, and the rows are redrawn to show the new added state.
						if (response.getString("result").equals("1")) {
							info = "添加成功";
							//如果添加成功缓存常用联系人(全部)
							JSONArray idsNamesarray = response.getJSONArray("data");
							// Stored under "general_contact" plus myId, the key onCreate and
							// onActivityResult read with the login user id.
							SeuMobileUtil.putStringFromSharedPreferences(SearchContactActivity.this, "general_contact"+myId,idsNamesarray.toString());
							idsNames = idsNamesarray.toString();
							srAdapter.notifyDataSetChanged();
						} else {
							info = response.getString("reason");
							SeuLogUtil.error(SearchContactActivity.class.getName(), info);
						}
					} catch (JSONException e) {
						info = "解析json数据失败";
						SeuLogUtil.error(SearchContactActivity.class.getName(), info);
					}
					Toast.makeText(SearchContactActivity.this, info, Toast.LENGTH_SHORT).show();

				}
				super.onSuccess(statusCode, headers, response);
			}
		});

	}

	//判断远程所得结果中的id是否已存在于本地的好友表中
	private boolean checkFriend(long userId) {
		// Looks up the Friend row owned by the current user for this userId; a database error
		// counts as not a friend.
		boolean isfriendTag = false;
		Friend friend = null;
		// 在用户查询之前添加一个查询本地联系人库
		try {
			friendDao = getHelper().getFriendDao();
			friend = friendDao.queryBuilder().where().eq("userId", userId).and().eq("ownerId", myId).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		//不为空切不是好友分组-10
		if(friend != null && friend.getGroupId() != -10 ){
			// A row whose group id is -10 does not count as a friend.
			isfriendTag = true;
		}
		return isfriendTag;
	}

	// 列表空视图
	private GifMovieView emptyView;

	private boolean isSearchingOnNet = false;

	private View.OnClickListener remoteSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// isSearchingOnNet blocks a second request until failure, success, a rejected
			// response, a parse error or a text edit clears it.
			if (isSearchingOnNet) {
				SeuUtil.showShortToast(getResources().getString(R.string.tip_contact_http_searching), getApplicationContext());
			} else {
				isSearchingOnNet = true;

				// Trimmed text is sent, so a key made only of spaces is rejected here with a hint.
				String text = textView.getText().toString().trim();
				if (text.equals("")) {
					SeuUtil.showShortToast(getResources().getString(R.string.tip_contact_search_tip), getApplicationContext());
					isSearchingOnNet = false;
				} else {
					// Hides the A–Z index because remote results are not ordered by pinyin.
					remoteSearchTag = true;
					azView.setVisibility(View.INVISIBLE);
					remoteSearch(text);
				}
			}
		}
	};

	private View.OnClickListener clearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Setting empty text goes through afterTextChanged, which hides this button, cancels
			// any remote search and leaves search mode.
			textView.setText("");
		}
	};
}
