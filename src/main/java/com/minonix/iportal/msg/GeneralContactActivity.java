/*
 * Shows the logged-in user's favourite contacts in a list and fetches them from the server each
 * time the activity resumes. Both the query and the delete request post to the same favourites
 * URL. When the response result is "1", the returned id/name array is stored in shared preferences
 * under "general_contact" plus the user id. MyReadGeneralContacterDBTask then rebuilds the list
 * from that stored string by looking up each id locally. The static fromType switches each row
 * between a message button and an add-to-receivers button, while fromSource changes the action
 * bar's right button and turns off row taps.
 */
package com.minonix.iportal.msg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralContactActivity extends SherlockActivity {

	/**
	 * Shared by reference with PersonalFavorAdapter, so it is changed in place with clear and
	 * addAll; assigning a new list would leave the adapter showing the old one.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private boolean queryNet = false;
	private PersonalFavorAdapter favorAdapter;
	private GifMovieView emptyView;
	private ListView listView;// 常用联系人列表
	private long myId = 0; // 当前app设置的用户
	/**
	 * Head-image lookup results keyed by user id; the background task replaces the whole map and
	 * getView reads it for each row.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	/**
	 * Cleared when the dialog is dismissed or cancelled, when the delete request fails or is
	 * refused, and at the end of every list reload.
	 */
	private boolean deleting = false; // 标记正在删除，加锁用
	private int fromSource = 0; // 1代表从“群发通知”的“编辑通知”这个页面跳进此页面的
	/**
	 * Static, so the value from the most recent onCreate is seen by every instance and by the
	 * adapter; onCreate reassigns it from the "fromType" string extra each time.
	 */
	public static int fromType = 0; // 1代表添加消息来源 0无特别来源 ，有特定的右角按钮

	/**
	 * Assigned inside the background task each time it runs, not at creation.
	 */
	private Dao<User, Long> userDao;

	/**
	 * 加好友
	 */
	private View.OnClickListener addFriendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Sends "fromType" as the string "1", the same form onCreate of this class checks for.
			ContactUtilNew.initContactFromNet(GeneralContactActivity.this, false);
			Intent intent = new Intent(GeneralContactActivity.this,
					ContactActivity.class);
			intent.putExtra("fromType", "1");
			startActivity(intent);
		}
	};
	
	/**
	 * 从“群发通知”的“编辑通知”这个页面跳进此页面的右角按钮
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// CLEAR_TOP together with SINGLE_TOP brings an existing
			// GroupMessageEditContentActivity in the task back to the front instead of stacking a
			// new copy; this activity then also returns RESULT_OK with the same intent before
			// finishing.
			Intent intent = new Intent(GeneralContactActivity.this, GroupMessageEditContentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);

			setResult(RESULT_OK, intent); // 向上个Activity传参数
			finish();// 结束自己
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}

	};

	/** 长按删除一条常用联系人 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// A second long press while a deletion is pending is ignored but still consumed,
			// because the method returns true either way.
			if (!deleting) { // 正在删除的时候，不再去理会其他长按事件
				deleting = true;
				AlertDialog dialog = new AlertDialog.Builder(
						GeneralContactActivity.this).create();
				dialog.setTitle("提示");
				dialog.setMessage("您正在删除这个常用联系人，确认继续？");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The position is captured at long-press time, but the item is
								// read from data only when the user confirms.
								ContactItem item = data.get(position);
								deleteGeneralContactFromNet(item.getId(),
										position);
							}
						});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								deleting = false;
							}
						});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						deleting = false;
					}
				});
				dialog.show();
			}
			// Returning true consumes the long press, so the ordinary item click does not also
			// fire.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general_contact);
		myId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		Intent intent = getIntent();
		// A missing extra or any value other than "1" resets the static field to 0, so a previous
		// caller's mode does not carry over.
		if (intent.getStringExtra("fromType") != null && intent.getStringExtra("fromType").equals("1")) {
			fromType = 1;
		} else {
			fromType = 0;
		}
		// fromSource keeps its default of 0 unless a non-zero int extra is passed.
		if(intent.getIntExtra("fromSource", 0) != 0){
			fromSource = intent.getIntExtra("fromSource", 0);
		}
		// Must run after fromType and fromSource are set, because the action bar's right button is
		// chosen from them.
		initActionBar();

		listView = (ListView) findViewById(R.id.general_contact_listview);
		favorAdapter = new PersonalFavorAdapter(GeneralContactActivity.this,
				data);
		listView.setAdapter(favorAdapter);

		// Starts with the loading animation; onPostExecute swaps it for the no-person animation
		// when the reloaded list is empty.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView,
				R.drawable.iportal_loading);

		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ContactItem item = data.get(position);
				
				// The detail page opens only for items not flagged as noUser, and never when the
				// page was opened from the group-notice edit page (fromSource 1).
				if (!item.isNoUser() && fromSource!=1) { // 不是假数据点击有效
					Intent intent = new Intent(
							getApplicationContext(),
							ContactSomeOneDetailActivity.class);
					intent.putExtra("fromType", "user");
					intent.putExtra("fromActivity", "GeneralContactActivity");
					intent.putExtra("userName", item.getName());
					intent.putExtra("user", item.getId());
					startActivity(intent);
				}
			}
		});
	}

	/** 删除某常用联系人 */
	public void deleteGeneralContactFromNet(long userId, final int position) {
		// Posts act=del with the user id. On success the server's returned data array replaces the
		// stored favourites string, so the list is rebuilt from the server's list after deletion.
		RequestParams params = new RequestParams();
		params.put("act", "del");
		params.put("userId", userId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Clearing the lock lets a later long press start another deletion.
						deleting = false;
						favorAdapter.notifyDataSetChanged();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							String info = null;
							try {
								if (response.getString("result").equals("1")) {
									JSONArray idsNamesarray = response
											.getJSONArray("data");
									SeuMobileUtil
											.putStringFromSharedPreferences(
													getApplicationContext(),
													"general_contact" + myId,
													idsNamesarray.toString());
									// On success the lock stays set until the reload's
									// onPostExecute clears it, so no further delete can pick a
									// position from the old rows.
									new MyReadGeneralContacterDBTask()
											.execute();
									info = "删除成功";
								} else {
									deleting = false;
									info = response.getString("reason");
									SeuLogUtil.error(
											GeneralContactActivity.class
													.getName(), info);
								}
							} catch (JSONException e) {
								deleting = false;
								info = "解析json数据失败";
								SeuLogUtil.error(
										GeneralContactActivity.class.getName(),
										info);
							}
							// Shown for success, for a server refusal (its "reason" text) and for
							// bad JSON alike; a null response shows no toast.
							Toast.makeText(GeneralContactActivity.this, info,
									Toast.LENGTH_SHORT).show();
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("常用联系人", 0);
		// Only the default mode gets the add-friend image button.
		if (fromType == 0) {
			builder.rightViewOptions(R.drawable.app_bg, addFriendListener);
			builder.rightImageViewOptions(R.drawable.addfriend);
		}
		// When both conditions hold, these calls come after the add-friend ones, so confirmListener
		// is the listener set last.
		if (fromSource == 1) {
			builder.rightViewOptions(R.drawable.app_bg, confirmListener);
			builder.rightTextViewOptions("确定", 0);
		}
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(GeneralContactActivity.this,
				null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(
				GeneralContactActivity.this,
				barView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	public void exitActivity() {
		finish();
	}

	/**
	 * Called from onResume, so the list is fetched again every time the activity comes to the
	 * front.
	 */
	void initData() {
		getGeneralContactFromNet();
	}

	/** 从服务器获取常用联系人 */
	private void getGeneralContactFromNet() {
		queryNet = true;
		RequestParams params = new RequestParams();
		params.put("act", "query");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONArray idsNamesarray = response
											.getJSONArray("data");
									SeuMobileUtil
											.putStringFromSharedPreferences(
													getApplicationContext(),
													"general_contact" + myId,
													idsNamesarray.toString());
									// The task reads back the string just stored rather than using
									// the array in hand, so the list is always built from the
									// stored copy.
									new MyReadGeneralContacterDBTask()
											.execute();
								} else {
									SeuLogUtil
											.error(GeneralContactActivity.class
													.getName(), response
													.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(
										GeneralContactActivity.class.getName(),
										"解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	class MyReadGeneralContacterDBTask extends
			AsyncTask<Object, Integer, List<ContactItem>> {

		@Override
		protected List<ContactItem> doInBackground(Object... params) {
			// Returns an empty list when the stored string is empty. A database or JSON error ends
			// the loop and returns the items built up to that point.
			List<ContactItem> contactItemList = new ArrayList<ContactItem>();
			String idsNamesStr = SeuMobileUtil.getStringFromSharedPreferences(
					getApplicationContext(), "general_contact" + myId);
			try {
				userDao = DBHelper.getInstance(getApplicationContext())
						.getUserDao();
				Dao<Friend, Long> friendDao = DBHelper
						.getInstance(getApplicationContext()).getFriendDao();
				QueryBuilder<Friend, Long> builder = friendDao.queryBuilder();
				if (idsNamesStr.length() > 0) {
					String[] ids = null;
					List<String> idList = new ArrayList<String>();
					try {
						JSONArray idsNamesarray = new JSONArray(idsNamesStr);
						for (int i = 0; i < idsNamesarray.length(); i++) {
							JSONObject idNameObj = idsNamesarray
									.getJSONObject(i);
							String id = idNameObj.getString("id");
							String name = idNameObj.getString("name");
							// Skips empty ids, the literal "null" and the current user's own id;
							// for example, with myId 42 an entry {"id":"42"} is dropped. Each
							// entry must carry both "id" and "name", otherwise getString throws
							// and ends the loop.
							if (id != null && !id.equals("") && !id.equals(myId+"") &&!id.equals("null")) { // 去除空id，跟去除自己号码
								idList.add(id);

								// Looks an id up first in the User table by primary key, then as
								// the first Friend row whose userId matches, and otherwise builds
								// an item holding only the id and the server-supplied name, with
								// no photo and type "uc_u".
								User user = userDao.queryForId(Long
										.parseLong(id));
								if (user != null) {
									ContactItem item = new ContactItem(user);
									contactItemList.add(item);
								} else {
									Friend friend = builder.where()
											.eq("userId", Long.parseLong(id))
											.queryForFirst();
									if (friend != null) {
										ContactItem item = new ContactItem(
												friend);
										contactItemList.add(item);
									} else {
										// 没有此人信息，强制注册一人做假数据
										ContactItem item = new ContactItem();
										item.setId(Integer.parseInt(id));
										item.setName(name);
										item.setHasPhoto(false);
										item.setType("uc_u");
										contactItemList.add(item);

									}
								}
							}
						}//循环结束
						// Holds only the ids that were kept, in list order, for the head-image
						// query that fills the map used by getView.
						ids = new String[idList.size()];
						ids = idList.toArray(ids);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					map = ShowHeadUtil.getInstance(getApplicationContext())
							.queryShowHeadResult(ids);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return contactItemList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<ContactItem> result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so refilling the shared list and notifying the adapter here
			// redraws the rows safely.
			data.clear();
			data.addAll(result);
			favorAdapter.notifyDataSetChanged();
			// 如果这个联系人已经在“已选的基础上再添加人”这个数据集里，就设置已添加
			if (fromType == 1) {
				if (GroupMessageSelectReceiverActivity.dataOption != null
						&& data != null
						&& GroupMessageSelectReceiverActivity.dataOption.size() > 0
						&& data.size() > 0) {
					// Compares every loaded row with every entry already selected, skipping
					// departments; for example, 10 rows against 20 selected entries makes 200
					// comparisons, and each match is marked as added.
					for (ContactItem item : data) {
						for (ContactItem item1 : GroupMessageSelectReceiverActivity.dataOption) {
							if (item1.getId() == item.getId()
									&& !item1.isDept()) {
								item.setAdd(true);
							}
						}
					}
				}
			}
			if (data == null || data.size() == 0) {
				emptyView.setMovieResource(R.drawable.no_person);
			}
			// Clears the delete lock after every reload, including reloads started from onResume.
			deleting = false;
		}
	}

	/**
	 * Binds rows from the activity's list, which it holds by reference, and reuses row views
	 * through a ViewHolder stored in each view's tag.
	 */
	class PersonalFavorAdapter extends BaseAdapter {

		private Context ctx;
		private LayoutInflater inflater;
		private List<ContactItem> data;

		public PersonalFavorAdapter(Context ctx, List<ContactItem> data) {
			this.ctx = ctx;
			this.data = data;
			this.inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the contact id as the row id.
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder;

			final ContactItem item = (ContactItem) getItem(position);

			// Inflates a layout only when there is no recycled view; otherwise it reuses the
			// holder stored in the recycled view's tag.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_general_contact, null);
				holder = new ViewHolder();
				holder.headImg = (ImageView) view
						.findViewById(R.id.item_general_contact_image);
				holder.funcLayout = (LinearLayout) view
						.findViewById(R.id.general_show_layout);
				holder.msgImg = (ImageView) view
						.findViewById(R.id.item_general_contact_msg);
				holder.addLayout = (LinearLayout) view
						.findViewById(R.id.general_add_layout);
				holder.addText = (TextView) view
						.findViewById(R.id.txt_user_general_add);
				holder.addedText = (TextView) view
						.findViewById(R.id.txt_user_general_added);
				holder.name = (TextView) view
						.findViewById(R.id.item_general_contact_name);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.name.setText(item.getName());

			/** 显示头像 */
			ShowHeadUtil.getInstance(ctx).showListHead(
					map.get(Long.valueOf(item.getId())), holder.headImg, item.getId());

			// Listeners and visibility are set on every bind, because a recycled row would
			// otherwise keep the previous item's state.
			if (fromType == 0) { // 默认样式，只有发短信按钮
				holder.funcLayout.setVisibility(View.VISIBLE);
				holder.addLayout.setVisibility(View.GONE);
				holder.msgImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!item.isDept()) {
							Intent intent = new Intent(ctx,
									DialogNewActivity.class);
							// The sender is "u" plus the login id and the target is "u:" plus the
							// contact id; for example, contact 7 becomes "u:7".
							intent.putExtra("userId", "u"
									+ SeuMobileUtil.getLoginUserId(ctx));
							intent.putExtra("targetId", "u:" + item.getId());
							intent.putExtra("targetName", item.getName());
							ctx.startActivity(intent);
						}
					}
				});
			} else { // 群发时的编辑页面，按钮处为“添加”或者“已经添加”
				holder.funcLayout.setVisibility(View.GONE);
				holder.addLayout.setVisibility(View.VISIBLE);

				if (item.isAdd()) { // 已添加过的，在本页面有标识“已添加”
					holder.addedText.setVisibility(View.VISIBLE);
					holder.addText.setVisibility(View.GONE);
					// Even an empty listener makes the label clickable, so a tap on it is consumed
					// there instead of reaching the row.
					holder.addedText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
				} else { // 未添加过的，点击可以添加到需发短信的数据集里
					holder.addedText.setVisibility(View.GONE);
					holder.addText.setVisibility(View.VISIBLE);
					holder.addText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Marks the item, appends it to the shared static receiver list and
							// rebinds, so the row switches to the added label and cannot be added
							// again from this row.
							item.setAdd(true);
							GroupMessageSelectReceiverActivity.dataOption
									.add(item);
							notifyDataSetChanged();
						}
					});
				}
			}

			return view;
		}

		private class ViewHolder {
			ImageView headImg;
			LinearLayout funcLayout;
			ImageView msgImg;
			LinearLayout addLayout;
			TextView addText;
			TextView addedText;
			TextView name;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches the list and resumes the image loader; onPause pauses the loader while the
		// page is hidden.
		initData();
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the static login flag and restores it later, because static fields are lost if the
		// process is killed and the activity is recreated.
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
	}

}
