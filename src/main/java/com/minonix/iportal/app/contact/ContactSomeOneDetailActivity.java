/*
 * Shows one person's contact detail screen and lets the viewer act on that person. onCreate
 * resolves the target user id from the intent extras, either through a local Friend row or
 * directly as a User id, and fills the name, departments, sex sign and head image from the ORMLite
 * database. ReadDataTask then loads the stored User, collects the names of its non-null
 * attributes, and either merges them with attributes fetched from the server or, offline, shows
 * the local ones. Buttons send a message, add a friend, edit the remark, open further friend
 * options, or toggle favourite status on the server, which returns the full favourite list for
 * caching in shared preferences. The shared fields userId, myId, user and the three list/adapter
 * pairs link these paths, so userId must be resolved in onCreate before ReadDataTask runs.
 */
package com.minonix.iportal.app.contact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.DialogNewActivity;
import com.minonix.iportal.msg.MsgFriendsAddConfirmActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.ImgScrollView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSomeOneDetailActivity extends Activity {
	
	private LinearLayout backLinearLayout;
	private ImageView backView;
    private ImageView moreOptionView;
	private SimpleScrollListView phoneListView;
	/**
	 * Backing list for phoneAdapter; it is cleared and refilled in place and never reassigned,
	 * because the adapter keeps this same instance. The email and instant-message lists follow the
	 * same rule.
	 */
	private ArrayList<ContactSomeOneItem> listPhone = new ArrayList<ContactSomeOneItem>();
	private SimpleScrollListView emailListView;
	private ArrayList<ContactSomeOneItem> listEmail = new ArrayList<ContactSomeOneItem>();
	private ArrayList<ContactSomeOneItem> listLiveMsg = new ArrayList<ContactSomeOneItem>();
	private ContactSomeOneAdapter phoneAdapter;
	private ContactSomeOneAdapter emailAdapter;
	private ContactSomeOneAdapter imAdapter;
	private SimpleScrollListView imListView;
	private LinearLayout selfInfoLayout;
	/**
	 * Id from the "user" extra. When "fromType" is "friend" it is a Friend row id; otherwise it is
	 * already a user id. The remark editor always receives this raw value.
	 */
	private  long contacterId=0;
	private String userName="";
	private TextView nameText;
	private TextView orgText;
	private TextView selfIntroText;
	private ImageView showMoreBt;
	private ImageView headImage;
	private LinearLayout btLayout;
	private TextView plusGenBt;
	/**
	 * Resolved user id of the person shown. It stays 0 until onCreate sets it, and every server
	 * request, the favourite check and ReadDataTask read it.
	 */
	private long userId = 0;
	private User user;
	private LinearLayout titleLayout;
	private TextView titleNameView;
	Bundle bundle;
	/**
	 * Copied from the "fromActivity" extra and passed on unchanged to
	 * MoreOperationAboutFriendActivity.
	 */
	private String fromActivity="";
	private LinearLayout dormitoryLayout;
	private TextView dormitoryContentView;
	
	/**
	 * JSON array text of the viewer's favourite contacts, cached under the key "general_contact"
	 * plus myId. Each element carries an "id" that is compared with userId.
	 */
	private String idsNames = "";
	private long myId = 0;
	/**
	 * The button label alternates between this text and GENERAL_CONTACT_DELETE, together with its
	 * color, whenever generalContacterAddedTag changes.
	 */
	private final String GENERAL_CONTACT_ADD = "加为常用联系人";
	private final String GENERAL_CONTACT_DELETE = "移除常用联系人";
	private boolean needMoreOp=false;
	/**
	 * True once userId is found in idsNames or the server confirms an add.
	 * generalOperationListener reads it to choose between a delete request and an add request.
	 */
	boolean generalContacterAddedTag = false;
	private TextView remarkContentView;
	private String remarkContent="";
	/**
	 * Attribute names allowed by the system configuration. Both display paths filter with it only
	 * when the viewer looks at their own profile (myId equals userId).
	 */
	private Set<String> restrainSet=null;
	private String restrainGroups=null;
	private Dao<User, Long> userDao; 
	private Dao<Friend, Long> friendDao;
	private Dao<DepartmentUser, Long> deptUserDao;
	private Dao<Department, Long> deptDao;
	private Friend friend;
	private DBHelper dbHelper = null;
	private  LinearLayout sendMsgLayout;
	/**
	 * Collapse state of the self introduction: true means it is limited to two ellipsized lines,
	 * so the next tap on showMoreBt expands it.
	 */
	private boolean showMoreflag=false;
	/**
	 * Remembers that the introduction once measured more than two lines, so a later MyOpenTask run
	 * keeps it collapsed.
	 */
	private boolean moreTag = false;
	private LinearLayout addFriendLayout;
	private TextView addFriendTextView; 
	/**
	 * Set from the "notFriend" extra returned by MoreOperationAboutFriendActivity. When onCreate
	 * reruns in friend mode it hides the more-options icon.
	 */
	private boolean relationChangeTag = false;
	private LinearLayout setRemarkLayout;
	/**
	 * False when no Friend row exists or its groupId is -10. addFriendListener acts only while
	 * this is false.
	 */
	private boolean isFriend=false;
	boolean selfNoteChange = false;

	/**
	 * Creates the helper on first use and reuses it. All DAO lookups in this class go through this
	 * method.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);

		}
		return dbHelper;
	}

	/**
	 * The order inside onCreate matters. restrainSet is loaded first, the views are bound, the
	 * bundle decides userId, and only then are the adapters attached and initListViewsData
	 * started, because ReadDataTask and getDataFromNet read userId, restrainSet and the adapters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_some_one_detail15);
		
		loadRestrainSet();
		
		//addfriend
		addFriendLayout = (LinearLayout)findViewById(R.id.add_friend_layout);
		sendMsgLayout = (LinearLayout)findViewById(R.id.send_msg_layout);
		addFriendLayout.setOnClickListener(addFriendListener);
		sendMsgLayout.setOnClickListener(sendMsgListener);
		addFriendTextView = (TextView)findViewById(R.id.add_friend_textview);
		
		//remark
		setRemarkLayout = (LinearLayout)findViewById(R.id.set_remark_layout);
		setRemarkLayout.setOnClickListener(editRemarkListener);
		backView = (ImageView) findViewById(R.id.contactsomeone_back_imageview);
		backView.setOnClickListener(backListener);
		backLinearLayout = (LinearLayout) findViewById(R.id.contactsomeone_back_linearLayout);
		backLinearLayout.setOnClickListener(backListener);
		moreOptionView = (ImageView) findViewById(R.id.contactsomeone_moreoption_view);
		moreOptionView.setOnClickListener(moreOperationListener);
		// Network availability is sampled once here. ReadDataTask later uses it to choose between
		// the server path and the offline path.
		hasNet = NetWorkHelper.isNetworkAvailable(getApplicationContext());
		nameText = (TextView) findViewById(R.id.contact_some_one_name_view15);
		orgText = (TextView) findViewById(R.id.contact_some_one_org_view15);
		headImage = (ImageView) findViewById(R.id.contact_some_one_head_img15);
		selfIntroText = (TextView) findViewById(R.id.contact_some_one_self_intro15);
		selfInfoLayout = (LinearLayout) findViewById(R.id.selefinfo_layout15);
		showMoreBt = (ImageView) findViewById(R.id.contact_some_one_show_more15);
		showMoreBt.setOnClickListener(detailMoreListener);
		btLayout = (LinearLayout) findViewById(R.id.contact_some_one_bt_layout);
		plusGenBt = (TextView) findViewById(R.id.contact_some_one_add_general);
		titleLayout = (LinearLayout) findViewById(R.id.contactsomeone_title_layout);
		ImgScrollView scrollView = (ImgScrollView) findViewById(R.id.contact_some_one_scroll_view);
		scrollView.smoothScrollTo(0, 0);
		// The scroll view is given the title bar and reports scroll offsets to the listener set
		// below.
		scrollView.setViewGroup(titleLayout);				
		// The title bar starts fully transparent, because its alpha byte is 00.
		titleLayout.setBackgroundColor(Color.parseColor("#002659af"));
		titleNameView = (TextView) this.findViewById(R.id.contactsomeone_name_textview);
		remarkContentView = (TextView) this.findViewById(R.id.remark_content_view);
		// Converted height of the title bar used in the scroll thresholds below: the name is fully
		// moved into the title once the scroll passes imgHeight minus this value.
		titleHeight = UICommonUtil.convertPXToDIP(getResources().getDisplayMetrics(), 50);
		
		TextView remarkName = (TextView) this.findViewById(R.id.remark_name);
		// The label width is (int)(textSize + 1) * 4; the cast applies before the multiply. For
		// example, a text size of 14.5 gives 15 * 4 = 60 pixels, room for about four glyphs, so
		// the three label columns line up.
		remarkName.setLayoutParams(new LinearLayout.LayoutParams((int) (remarkName.getTextSize() + 1) * 4,LinearLayout.LayoutParams.WRAP_CONTENT));
		dormitoryLayout = (LinearLayout) this.findViewById(R.id.dormitory_layout);
		TextView dormitoryName = (TextView) this.findViewById(R.id.dormitory_name_view);
		dormitoryName.setLayoutParams(new LinearLayout.LayoutParams((int) (dormitoryName.getTextSize() + 1) * 4,LinearLayout.LayoutParams.WRAP_CONTENT));
		dormitoryContentView = (TextView) this.findViewById(R.id.dormitory_content_view);
		
		TextView contactSomeOneName = (TextView) this.findViewById(R.id.contact_some_one_self_intro15_name);
		contactSomeOneName.setLayoutParams(new LinearLayout.LayoutParams((int) (contactSomeOneName.getTextSize() + 1) * 4,LinearLayout.LayoutParams.WRAP_CONTENT));
		// Moves the person's name from the header into the title bar as the header image scrolls
		// away, fading the title text from grey to white.
		scrollView.setTitleChangeListener(new ImgScrollView.TitleChangeListener() {
			int nameY = 0;
			int titleY = 0;
			boolean first = true;
			
			@Override
			public void onTitleChange(boolean show) {
				
			}
			
			@Override
			public void onScrollChanged(int t, float imgHeight) {			
				// Window positions are captured only on the first scroll event. nameY minus titleY
				// is the scroll distance at which the name reaches the title bar, measured at the
				// starting scroll position.
				if(first) {
					int[] location1 = new int[2];
					titleNameView.getLocationInWindow(location1);
					titleY = location1[1];
					int[] location2 = new int[2];
					nameText.getLocationInWindow(location2);
					nameY = location2[1];				
					first = false;
				}
				// Middle band: the name has reached the title bar, but the image bottom has not
				// yet passed it. The header name hides and the title shows it with an interpolated
				// grey.
				if(t > nameY - titleY && t < imgHeight - titleHeight) {			
					nameText.setVisibility(View.INVISIBLE);
					orgText.setVisibility(View.INVISIBLE);
					titleNameView.setText(nameText.getText().toString());
					titleNameView.setVisibility(View.VISIBLE);					
					// The fraction def grows from 0 to 1 across the band. For example, with total
					// 200 and height 50, def is 0.25, colorInt is 136 + 119 * 0.25 = 165 after
					// truncation, its hex is "a5", and the color is "#ffa5a5a5".
					float total = imgHeight - titleHeight - (nameY - titleY);
					float height = t - (nameY - titleY);					
					double def = (float) height / total;				
					int colorInt = (int) (Integer.parseInt("88", 16) + (Integer.parseInt("ff", 16) - Integer.parseInt("88", 16)) * def);	
					String colorSub = Integer.toHexString(colorInt);
					// Integer.toHexString adds no leading zero, while Color.parseColor needs two
					// hex digits per channel.
					if(colorSub.length() == 1) {
						colorSub = "0" + colorSub;
					}
					String color = "#ff" + colorSub + colorSub + colorSub;
					titleNameView.setTextColor(Color.parseColor(color));
				} else if (t >= imgHeight - titleHeight) {
					titleNameView.setText(nameText.getText().toString());
					titleNameView.setVisibility(View.VISIBLE);
					nameText.setVisibility(View.INVISIBLE);
					orgText.setVisibility(View.INVISIBLE);
					titleNameView.setTextColor(getResources().getColor(R.color.white_bg));
				} else {
					titleNameView.setText("");
					titleNameView.setVisibility(View.INVISIBLE);
					nameText.setVisibility(View.VISIBLE);
					orgText.setVisibility(View.VISIBLE);
				}
				
			}
		});
		

		// Listview of phone
		phoneListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_phone);
		// Listview of email
		emailListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_email);
		// Listview of instant message
		imListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_im);
		myId = SeuMobileUtil.getLoginUserId(this);
		// A null or empty value later means the person is not a favourite.
		idsNames = SeuMobileUtil.getStringFromSharedPreferences(this,
					"general_contact"+myId);
		final Intent intent = getIntent();
		bundle = intent.getExtras();
		// Without extras nothing is resolved: userId stays 0, and the favourite and remark
		// controls keep their layout defaults.
		if (bundle != null) {
			contacterId = bundle.getLong("user");
			userName = bundle.getString("userName");
			nameText.setText(userName != null ? userName : "");
			if (bundle.getString("fromActivity") != null) {
				fromActivity = bundle.getString("fromActivity");
			}
			// With fromType "friend", contacterId is a Friend row id and the real user id comes
			// from that row. Otherwise contacterId is already the user id. Every later use of
			// userId depends on this choice.
			if (bundle.getString("fromType") != null&&bundle.getString("fromType").equals("friend")){
				// needMoreOp is set just before the test, so the more-options icon shows unless
				// relationChangeTag was set by an earlier MoreOperationAboutFriendActivity result.
				needMoreOp = true;

				if (needMoreOp) {
					if (relationChangeTag) {
						moreOptionView.setVisibility(View.INVISIBLE);
					} else {
						moreOptionView.setVisibility(View.VISIBLE);
					}

				} else {
					moreOptionView.setVisibility(View.INVISIBLE);
				}
				// Friend mode never offers remark editing.
				setRemarkLayout.setVisibility(View.GONE);
				try {
					friendDao=getHelper().getFriendDao();
					// friend stays null on a missing row or an SQL error. The name block is then
					// skipped, and showFriendListHead receives null.
					friend=friendDao.queryForId(contacterId);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				if (friend != null) {
					userId=friend.getUserId();
					// Department names are joined with three trailing spaces each, so trim removes
					// the last separator.
					String depNameStr = queryDepartmentNamesForUid(friend.getUserId());
					if (depNameStr != null && !"".equals(depNameStr)) {
						orgText.setText(depNameStr.trim());
						orgText.setVisibility(View.VISIBLE);
					}
					nameText.setVisibility(View.VISIBLE);
					nameText.setText(friend.getUserName());
					Drawable sexDraw = null;
					// Sex "2" selects the woman sign; any other value, including null, selects the
					// man sign.
					if(friend.getSex() !=null &&  friend.getSex().equals("2")){
						sexDraw = getResources().getDrawable(R.drawable.woman_sign);
						
					}else{
						sexDraw = getResources().getDrawable(R.drawable.man_sign);
					}
					// setCompoundDrawables draws nothing without bounds, so both drawables get
					// their minimum size first. The blank drawable sits on the left and the sex
					// sign on the right of the name.
					sexDraw.setBounds(0, 0, sexDraw.getMinimumWidth(), sexDraw.getMinimumHeight());
					Drawable sex_bank = this.getResources().getDrawable(R.drawable.sex_blank);
					sex_bank.setBounds(0, 0, sex_bank.getMinimumWidth(), sex_bank.getMinimumHeight());
					nameText.setCompoundDrawables(sex_bank,null, sexDraw, null);
					// A groupId of -10 is treated as not a friend, so the add-friend button shows;
					// any other group counts as a friend.
					if(friend.getGroupId() == -10) {
						isFriend=false;
						addFriendLayout.setVisibility(View.VISIBLE);
						addFriendTextView.setText("加好友");
					}else{
						isFriend=true;
						addFriendLayout.setVisibility(View.GONE);
					}
					
			
				}
				ShowHeadUtil.getInstance(getApplicationContext()).showFriendListHead(friend,headImage);
			}else{
				// Here contacterId is already a user id. The department text is queried before the
				// User row and is never null, because the query returns "" on failure.
				needMoreOp = false;
				String depNameStr = queryDepartmentNamesForUid(contacterId);
				userId = contacterId;
				try {
					userDao=getHelper().getUserDao();
					user=userDao.queryForId(contacterId);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				if (user != null){
					// The viewer's own profile has no remark.
					if(myId == user.getId()){
						setRemarkLayout.setVisibility(View.GONE);
					}else{
						// Remark editing is hidden when the screen was opened from
						// DealFriendRequestActivity.
						if (bundle.getString("fromActivity") != null && bundle.getString("fromActivity").equals("DealFriendRequestActivity")){
							setRemarkLayout.setVisibility(View.GONE);
						}else{
							setRemarkLayout.setVisibility(View.VISIBLE);
						}

						// An empty or null remark shows the placeholder text, and remarkContent
						// keeps "".
						if (user.getRemark() != null && !"".equals(user.getRemark())) {
							remarkContentView.setText(user.getRemark());
							remarkContent = user.getRemark();
						} else {
							remarkContentView.setText("设置备注");
						}
						Friend friend = null;
						try{
							friendDao = getHelper().getFriendDao();
							// The friend relation is keyed by both userId and ownerId, so only the
							// viewer's own Friend row counts.
							friend = friendDao.queryBuilder().where().eq("userId", contacterId).and().eq("ownerId", myId).queryForFirst();
						}catch (SQLException e){
							e.printStackTrace();
						}
						if(friend != null){
							moreOptionView.setVisibility(View.VISIBLE);
							if (bundle.getString("fromActivity") != null && bundle.getString("fromActivity").equals("DealFriendRequestActivity")){
								setRemarkLayout.setVisibility(View.GONE);
							}else{
								setRemarkLayout.setVisibility(View.VISIBLE);
							}
							if(friend.getGroupId() == -10) {
								isFriend=false;
								addFriendLayout.setVisibility(View.VISIBLE);
								addFriendTextView.setText("加好友");
							}else{
								isFriend=true;
								addFriendLayout.setVisibility(View.GONE);
							}
						} else {
							// With no local Friend row, the server check decides isFriend and the
							// more-options icon, and it may store the returned row locally.
							checkFriendById(contacterId);
							checkFriendById(contacterId);
						}
					}
					orgText.setText(depNameStr.trim());
					orgText.setVisibility(View.VISIBLE);
					
					nameText.setVisibility(View.VISIBLE);
					nameText.setText(user.getUserName());
					Drawable sexDraw = null;
					if(user.getSex() !=null &&  user.getSex().equals("2")){
						sexDraw = getResources().getDrawable(R.drawable.woman_sign);
						
					}else{
						sexDraw = getResources().getDrawable(R.drawable.man_sign);
					}
					sexDraw.setBounds(0, 0, sexDraw.getMinimumWidth(), sexDraw.getMinimumHeight());
					Drawable sex_bank = this.getResources().getDrawable(R.drawable.sex_blank);
					sex_bank.setBounds(0, 0, sex_bank.getMinimumWidth(), sex_bank.getMinimumHeight());
					nameText.setCompoundDrawables(sex_bank,null, sexDraw, null);
					
				}else{
					// The person is not in the local User table, so the name keeps the "userName"
					// extra and only the server friend check runs.
					checkFriendById(contacterId);
					checkFriendById(contacterId);
				}
				ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, headImage);
			}
			// The favourite button is offered only for other people. On the viewer's own profile
			// the whole button bar is hidden.
			if(myId != userId) {
				btLayout.setVisibility(View.VISIBLE);
				plusGenBt.setVisibility(View.VISIBLE);
				if(idsNames==null||idsNames.length()==0){
					plusGenBt.setText(GENERAL_CONTACT_ADD);
					plusGenBt.setTextColor(getResources().getColor(R.color.concat_name_bg));
				}else {
					JSONArray idsNamesArray;
					try {
						// The cached array is scanned until the first element whose "id" equals
						// userId. A JSONException leaves the tag false, so the add label is shown.
						idsNamesArray = new JSONArray(idsNames);
						 for(int i=0; i<idsNamesArray.length(); i++)
						 {
					    	JSONObject obj = idsNamesArray.getJSONObject(i);
						    if(Long.parseLong(obj.get("id").toString().trim()) == userId){
						    	generalContacterAddedTag = true;
						    	break;
						    } 						
						 }
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(generalContacterAddedTag){
						plusGenBt.setText(GENERAL_CONTACT_DELETE);
						plusGenBt.setTextColor(getResources().getColor(R.color.red_tip));
					}else{
						plusGenBt.setText(GENERAL_CONTACT_ADD);
						plusGenBt.setTextColor(getResources().getColor(R.color.concat_name_bg));
					}
				}
				plusGenBt.setOnClickListener(generalOperationListener);
			} else {
				btLayout.setVisibility(View.GONE);
				plusGenBt.setVisibility(View.GONE);
			}
		}
		
		// The adapters wrap the shared lists before any data exists. initListViewsData fills those
		// lists asynchronously and notifies the adapters.
		phoneAdapter = new ContactSomeOneAdapter(this, listPhone);
		phoneListView.setAdapter(phoneAdapter);

		emailAdapter = new ContactSomeOneAdapter(this, listEmail);
		emailListView.setAdapter(emailAdapter);

		imAdapter = new ContactSomeOneAdapter(this, listLiveMsg);
		imListView.setAdapter(imAdapter);
		initListViewsData();
	}

	/**
	 * Looks up every DepartmentUser row for the user, then each Department by id, and concatenates
	 * the names that exist. For example, two departments A and B give "A   B   ". Any exception
	 * returns the names collected so far, or "".
	 */
	private String queryDepartmentNamesForUid(long userId) {
		String deptNames = "";
		try {
			deptUserDao = getHelper().getDepartmentUserDao();
			deptDao = getHelper().getDeptDao();
			QueryBuilder<DepartmentUser, Long> builderDeptUser = deptUserDao.queryBuilder();
			List<DepartmentUser> list =builderDeptUser.where().eq("userId", userId).query();
			for (int i = 0; i < list.size(); i++) {
				DepartmentUser depUser = list.get(i);
				long deptId = depUser.getDeptId();
				Department department = deptDao.queryForId(deptId);
				if (department != null) {
					deptNames = deptNames + department.getName() + "   ";

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deptNames;
	}
	
    /**
     * Opens a new dialog with the viewer as "userId". The target id and name are added only for
     * another person, so tapping this on one's own profile opens the dialog without a target.
     */
    private View.OnClickListener sendMsgListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Intent intent =new Intent(getApplicationContext(),DialogNewActivity.class);
			intent.putExtra("userId", new Address("u",myId+"").toString());
			if(myId!=userId){				
				intent.putExtra("targetId", new Address("u",userId+"").toString());
				intent.putExtra("targetName",userName);
			}
			startActivity(intent);
		}
	};
    
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}

	};
	
	/**
	 * Refreshes friend data through FriendUtil, then opens the options screen for userId. Its
	 * RESULT_OK reply reaches onActivityResult, which reruns onCreate.
	 */
	private View.OnClickListener moreOperationListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FriendUtil.initFriendFromNet(getApplicationContext());
			Intent intent = new Intent(ContactSomeOneDetailActivity.this,MoreOperationAboutFriendActivity.class);
			intent.putExtra("fromActivity", fromActivity);
			intent.putExtra("userId", userId);
			startActivityForResult(intent, SettingManager.MoreOperationAboutFriendActivity_ForResult);
		}

	};
	
	/**
	 * Always reports RESULT_OK, so the caller receives the same result code however the screen is
	 * left.
	 */
	public void exitActivity() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		exitActivity();
		super.onBackPressed();
	}
	
	/**
	 * Asks the server whether the viewer and this user are friends. Result "1" builds a Friend
	 * from "data" owned by myId, stores it off the UI thread and sets the buttons from its
	 * groupId. Result "0" or any other result marks the person as not a friend and hides more
	 * options. Remark visibility is recomputed in every parsed case.
	 */
	void checkFriendById(long userId) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);	
					
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								String result = response.getString("result");

								if (result.equals("1")) {
									JSONObject data = response.getJSONObject("data");
									Friend friend = new Friend();
									// The id and groupId values are read with get(...).toString()
									// before parsing, so they are accepted whether the server
									// sends them as numbers or as strings.
									friend.setId(Long.parseLong(data.get("id").toString()));
									friend.setUserId(Long.parseLong(data.get("userId").toString()));
									friend.setLoginName(data.getString("loginName"));
									friend.setIconUrl(data.getString("iconUrl"));
									// 0 否 1 是
									friend.setHasPhoto((data.getString("hasPhoto") != null&& data.getString("hasPhoto").equals("1")));
									friend.setSex(data.getString("sex"));
									friend.setMobilePhone(data.getString("mobilePhone"));
									friend.setTelephone(data.getString("telePhone"));
									friend.setEmail(data.getString("email"));
									friend.setPinyin(data.getString("pinyin"));
									// An empty or null noteName is stored as "".
									String remark = data.getString("noteName");
									if (remark != null && !remark.equals("")) {
										friend.setRemark(remark);
									} else {
										friend.setRemark("");
									}
									friend.setUserName(data.getString("userName"));
									friend.setGroupId(Long.parseLong(data.get("groupId").toString()));
									// Field4 and isActivated are optional. When missing they
									// default to "" and false.
									friend.setField4(data.has("Field4") ? data.getString("Field4") : "");
									friend.setActivated(data.has("isActivated") ? data.getString("isActivated").equals("1") : false);
									friend.setOwnerId(myId);
									// The database write runs in an AsyncTask, while the buttons
									// below update immediately from the parsed object.
									new MyInsertArticleDBTask().execute(friend);
									if(friend.getGroupId() == -10) {
										isFriend=false;
										addFriendLayout.setVisibility(View.VISIBLE);
										addFriendTextView.setText("加好友");
									}else{
										isFriend=true;
										addFriendLayout.setVisibility(View.GONE);
									}
									needMoreOp=true;
									if(needMoreOp){
										moreOptionView.setVisibility(View.VISIBLE);
									}else{
										moreOptionView.setVisibility(View.INVISIBLE);
									}

								} else if (result.equals("0")){
									moreOptionView.setVisibility(View.INVISIBLE);
									isFriend=false;
									addFriendTextView.setText("加好友");
									SeuLogUtil.error(ContactSomeOneDetailActivity.class.getName(), "请求失败");
							}else{
									isFriend=false;
									addFriendTextView.setText("加好友");
									moreOptionView.setVisibility(View.INVISIBLE);
								}
								// The remark row is hidden when opened from
								// DealFriendRequestActivity or on the viewer's own profile, and
								// shown otherwise.
								if(bundle.getString("fromActivity") !=null&&bundle.getString("fromActivity").equals("DealFriendRequestActivity")){
									setRemarkLayout.setVisibility(View.GONE);
								}else if (myId == userId) {
									setRemarkLayout.setVisibility(View.GONE);
								} else {
									setRemarkLayout.setVisibility(View.VISIBLE);
								}
							} catch (JSONException e) {
								SeuLogUtil.error(ContactSomeOneDetailActivity.class.getName(), "解析json数据失败", e);
							}

						}

						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();					
					}

				});
	}

	// 按钮
	private View.OnClickListener detailMoreListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// When collapsed, setSingleLine(false) with no ellipsize lifts the two-line limit and
			// shows the close icon. When expanded, it goes back to two lines ending in an
			// ellipsis.
			if (showMoreflag) {
				showMoreflag = false;
				selfIntroText.setEllipsize(null);
				selfIntroText.setSingleLine(showMoreflag);
				showMoreBt.setVisibility(View.VISIBLE);

				showMoreBt.setImageResource(R.drawable.close_slide_btn);
			} else {
				showMoreflag = true;
				selfIntroText.setLines(2);
				showMoreBt.setVisibility(View.VISIBLE);
				selfIntroText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				showMoreBt.setImageResource(R.drawable.show_more_btn2);
			}
		}

	};
	/**
	 * False until onCreate samples network state, and read only by ReadDataTask.
	 */
	private boolean hasNet = false;
	/**
	 * Title bar height in the units returned by UICommonUtil.convertPXToDIP; zero until onCreate
	 * sets it.
	 */
	private int titleHeight = 0;

	/**
	 * Sends a delete when the person is already a favourite, otherwise an add. The ContactItem
	 * carries the name, but only its id is sent.
	 */
	private View.OnClickListener generalOperationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(generalContacterAddedTag){
				deleteGeneralContactFromNet(userId);
			}else{
				ContactItem item = new ContactItem();
				item.setId(userId);
				item.setName(userName);
				addGeneralContactToNet(item);
			}
		}
	};
	
	private View.OnClickListener addFriendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Does nothing for an existing friend. On return from the confirmation screen,
			// onResume rereads the Friend row and updates isFriend.
			if(!isFriend){
				Intent intent=new Intent(getApplicationContext(),MsgFriendsAddConfirmActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("from", "ContactSomeOneDetailActivity");
				startActivity(intent);	
			}
			
		}
	};

	/**
	 * 个人说明被修改时置标记
	 */
	TextWatcher selfNotewatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			selfNoteChange = true;
		}
	};
	
	/**
	 * Stores one Friend on a background thread. Exceptions are only printed, and the returned
	 * Friend is not used.
	 */
	class MyInsertArticleDBTask extends AsyncTask<Object, Integer, Friend> {

		@Override
		protected Friend doInBackground(Object... params) {
			Friend fri = (Friend) params[0];
			try {
				// insertFriendDB reads the friendDao field, so it is assigned here first.
				friendDao= getHelper().getFriendDao();
				insertFriendDB(fri);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return fri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Friend result) {
			super.onPostExecute(result);
		}

	}
	/**
	 * createOrUpdate inserts the row or updates the existing one with the same id, inside an
	 * ORMLite batch call on the DAO.
	 */
	private void insertFriendDB(final Friend fri) throws Exception {
		// 批量操作
		friendDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				friendDao.createOrUpdate(fri);
				return null;
			}
		});
	}
	/**
	 * 编辑备注
	 */
	View.OnClickListener editRemarkListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			// Request 3003. The editor gets contacterId and the current remark, and returns the new
			// remark in the "remark" extra.
			Intent intent = new Intent(getApplicationContext(),ContactMarkEditActivity.class);
			intent.putExtra("userId", contacterId);
			intent.putExtra("remark",remarkContent);
			intent.putExtra("fromType", "user");
			startActivityForResult(intent, SettingManager.ContactMarkEditActivity_ForResult);
		}
	};
	/**
	 * Empties the three lists before ReadDataTask runs, so a reload after editing does not
	 * duplicate rows. The adapters are notified later by getDataFromNet or showView.
	 */
	private void initListViewsData() {

		listPhone.clear();
		listEmail.clear();
		listLiveMsg.clear();
		new ReadDataTask().execute();
				
	}
	/**
	 * The viewer's own profile uses FindUserAttribute_URL and anyone else uses
	 * ShowUserAttribute_URL. nativeSet holds the attribute names that are non-null in the local
	 * User row.
	 */
	private void getDataFromNet(final Set<String> nativeSet) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		String url;
		if(myId==userId){
			url=Urls.FindUserAttribute_URL;
		}else{
			url=Urls.ShowUserAttribute_URL;
		}
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				if (response != null) {
					// The lists are cleared again when the reply arrives, so rows from any earlier
					// fill are not shown twice.
					listPhone.clear();
					listEmail.clear();
					listLiveMsg.clear();

					try {
						String result = response.getString("result");

						if (result.equals("1")) {
							Set<String> netSet = new HashSet<String>();
							JSONObject obj = response.getJSONObject("data");
							JSONArray normalJArray = obj.getJSONArray("normal");
							User netUser = new User();
							// Each "normal" entry is an id/value pair. A lowercase "email" id is
							// renamed "Email" so it matches the key tested below and the one
							// ReadDataTask adds.
							for (int i = 0; i < normalJArray.length(); i++) {
								JSONObject normalJObj = normalJArray.getJSONObject(i);
								String property = normalJObj.getString("id");
								String value = normalJObj.getString("value");
								if(property.equalsIgnoreCase("email")){
									property = "Email";
								}
								// Every property name is recorded, including ids that have no
								// setter below.
								netSet.add(property);
								if (property.equalsIgnoreCase("Gender") ) {
									// The local user takes the gender only when it is non-null,
									// while netUser takes it as given. The other attributes
									// overwrite the local user unconditionally.
									if(user!=null&&value!=null){
										user.setSex(value);
									}
									netUser.setSex(value);
								}
								if (property.equalsIgnoreCase("selfIntro")) {
									netUser.setSelefIntroduce(value);
									if(user != null){
										user.setSelefIntroduce(value);
									}
								}
								if (property.equalsIgnoreCase("mobilePhone")) {
									netUser.setMobilePhone(value);
									if(user != null){
										user.setMobilePhone(value);
									}
									
								}
								if (property.equalsIgnoreCase("ContactTel")) {
									netUser.setTelephone(value);
									if(user != null){
										user.setTelephone(value);
									}
								}
								if (property.equalsIgnoreCase("dormitoryTel")) {
									netUser.setDormitoryTel(value);
									if(user != null){
										user.setDormitoryTel(value);
									}
								}
								if (property.equalsIgnoreCase("Field4")) {
									//短号
									netUser.setField4(value);
									if(user != null){
										user.setField4(value);
									}
								}
								if (property.equalsIgnoreCase("Email")) {
									netUser.setEmail(value);
									if(user != null){
										user.setEmail(value);
									}
								}
								if (property.equalsIgnoreCase("dormitory")) {
									netUser.setDormitoryAddr(value);
									if(user != null){
										user.setDormitoryAddr(value);
									}
								}
								
							}
							// With no local row, netUser is used. Its unset fields stay null, so
							// only attributes the server sent can show.
							if(user == null){
								user=netUser;
							}
							
							//需要显示的个人信息名称集合
							if(netSet!= null&&nativeSet != null){
								netSet.addAll(nativeSet);
							}
							//显示的属性要根据系统配置来显示
							if(myId==userId&&netSet!=null){
								netSet.retainAll(restrainSet);
							}
							
							// The introduction shows only when allowed and non-null. MyOpenTask
							// then decides whether to fold it to two lines.
							if(netSet.contains("selfIntro")&&user.getSelefIntroduce()!=null){
								selfInfoLayout.setVisibility(View.VISIBLE);
								selfIntroText.setText(user.getSelefIntroduce());
								new MyOpenTask().execute();
							}else{
								selfInfoLayout.setVisibility(View.GONE);
							}
							if(netSet.contains("dormitory") && user.getDormitoryAddr() != null) {
								dormitoryLayout.setVisibility(View.VISIBLE);
								dormitoryContentView.setText(user.getDormitoryAddr());
							} else {
								dormitoryLayout.setVisibility(View.GONE);
								
							}
							// Fixed phone rows are added in this order: Field4, ContactTel,
							// dormitoryTel, mobilePhone. The server's extra "phone" entries follow
							// them.
							if(netSet.contains("Field4")&&user.getField4()!=null){
								ContactSomeOneItem item = new ContactSomeOneItem();
								item.setId("Field4");
								item.setContent(user.getField4());
								item.setName("手机短号");
								item.setExtra(false);
								item.setType("联系方式");
								listPhone.add(item);
							}
							if (netSet.contains("ContactTel")&&user.getTelephone()!=null) {
								
								ContactSomeOneItem item = new ContactSomeOneItem();
								item.setId("ContactTel");
								item.setContent(user.getTelephone());
								item.setName("办公电话");
								item.setType("联系方式");
								item.setExtra(false);
								listPhone.add(item);
							}
							if(netSet.contains("dormitoryTel")&&user.getDormitoryTel()!=null){
								
								ContactSomeOneItem item = new ContactSomeOneItem();
								item.setId("dormitoryTel");
								item.setContent(user.getDormitoryTel());
								item.setName("宿舍电话");
								item.setExtra(false);
								item.setType("联系方式");
								listPhone.add(item);
							}
							//设置手机默认显示
							if(netSet.contains("mobilePhone")&&user.getMobilePhone() != null) {
								
								ContactSomeOneItem item = new ContactSomeOneItem();
								item.setId("mobilePhone");
								item.setContent(user.getMobilePhone());
								item.setName("默认手机");
								item.setType("联系方式");
								item.setExtra(false);
								listPhone.add(item);
							}
							
							//设置邮箱
							if(netSet.contains("Email")&&user.getEmail()!=null){
								ContactSomeOneItem item = new ContactSomeOneItem();
								item.setId("Email");
								item.setContent(user.getEmail());
								item.setName("默认邮箱");
								item.setExtra(false);
								item.setType("邮箱");
								listEmail.add(item);
							}
							// getJSONArray throws when "phone", "mail" or "im" is missing. The
							// catch below only logs, so the visibility, adapter and head-image
							// updates after that point are skipped.
							JSONArray phoneJArray = obj.getJSONArray("phone");
							if(phoneJArray!=null&&phoneJArray.length()>0){
								for (int i = 0; i < phoneJArray.length(); i++) {
									JSONObject phoneJObj = phoneJArray
											.getJSONObject(i);
									// Each extra entry becomes a row tagged with the section type.
									// The extra flag is left unset, unlike the fixed rows.
									solveArray(phoneJObj, "联系方式", listPhone);
								}
							}
							
							JSONArray mailJArray = obj.getJSONArray("mail");
							if(mailJArray!=null&&mailJArray.length()>0){
								for (int i = 0; i < mailJArray.length(); i++) {
									JSONObject mailJObj = mailJArray
											.getJSONObject(i);
									solveArray(mailJObj, "邮箱", listEmail);
								}
							}
							
							JSONArray imJArray = obj.getJSONArray("im");
							if(imJArray!=null&&imJArray.length()>0){
								for (int i = 0; i < imJArray.length(); i++) {
									JSONObject imJObj = imJArray
											.getJSONObject(i);
									solveArray(imJObj, "即时通讯", listLiveMsg);
								}
							}
							// The sex sign shows only when Gender is allowed and known. Otherwise
							// the name's compound drawables are cleared.
							if(netSet.contains("Gender") && user.getSex()!=null){	
									Drawable sexDraw = null;
									if(user.getSex() !=null &&  user.getSex().equals("2")){
										sexDraw = getResources().getDrawable(R.drawable.woman_sign);
										
									}else{
										sexDraw = getResources().getDrawable(R.drawable.man_sign);
									}
									sexDraw.setBounds(0, 0, sexDraw.getMinimumWidth(), sexDraw.getMinimumHeight());
									Drawable sex_bank = ContactSomeOneDetailActivity.this.getResources().getDrawable(R.drawable.sex_blank);
									sex_bank.setBounds(0, 0, sex_bank.getMinimumWidth(), sex_bank.getMinimumHeight());
									nameText.setVisibility(View.VISIBLE);
									nameText.setCompoundDrawables(sex_bank,null, sexDraw, null);
									
								}else{
									nameText.setVisibility(View.VISIBLE);
									nameText.setCompoundDrawables(null,null, null, null);
								}
							// Each section is hidden when empty, so a person with no emails shows
							// no email block.
							if (listPhone.size() > 0) {
								phoneListView.setVisibility(View.VISIBLE);
							} else {
								phoneListView.setVisibility(View.GONE);
							}

							if (listEmail.size() > 0) {
								emailListView.setVisibility(View.VISIBLE);
							} else {
								emailListView.setVisibility(View.GONE);
							}

							if (listLiveMsg.size() > 0) {
								imListView.setVisibility(View.VISIBLE);
							} else {
								imListView.setVisibility(View.GONE);
							}

							phoneAdapter.notifyDataSetChanged();
							emailAdapter.notifyDataSetChanged();
							imAdapter.notifyDataSetChanged();
							// The server remark replaces the local one. A missing key gives "" and
							// shows the placeholder.
							remarkContent = obj.has("remark")?obj.getString("remark"):"";
							if(remarkContent.equals("")){
								remarkContentView.setText("设置备注");
							}else{
								remarkContentView.setText(remarkContent);
							}
							
							// The head image is chosen from the server's activation and photo
							// flags plus the sex now held in user. Missing flags count as false.
							ShowHeadResult sresult = new ShowHeadResult();
							sresult.setActivated(obj.has("isActivated") ? obj.getString("isActivated").equals("1") : false);
							sresult.setHasPhoto(obj.has("hasPhoto") ? obj.getString("hasPhoto").equals("1") : false);
							sresult.setSex(user.getSex());
							sresult.setUserId(userId);
							ShowHeadUtil.getInstance(getApplicationContext()).showContactDetailHead(userId + "", headImage, sresult);
						} else {
							SeuLogUtil.error(ContactSomeOneDetailActivity.class.getName(),
									response.getString("reason"));
							}
						
					} catch (JSONException e) {
						SeuLogUtil.error(ContactSomeOneDetailActivity.class.getName(),
								"解析json数据失败", e);
					}
					
				}

				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	/**
	 * Reads id, value and name independently. A missing key leaves that field unset, but the item
	 * is still added with the given type.
	 */
	private void solveArray(JSONObject phoneJObj, String type,
			ArrayList<ContactSomeOneItem> listPhone) {
		ContactSomeOneItem item = new ContactSomeOneItem();
		try {
			item.setId(phoneJObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			item.setContent(phoneJObj.getString("value"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			item.setName(phoneJObj.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		item.setType(type);
		listPhone.add(item);
	}

	
	/**
	 * Offline display from the local User row. It does nothing when the set is empty or user is
	 * null, and it never fills the instant-message list, so that section is hidden.
	 */
	private void showView(Set<String> set) {
		if(set!=null&&set.size()>0&&user!=null){
			if(set.contains("Gender")){
				Drawable sexDraw = null;
				// In friend mode the sex sign comes from the Friend row loaded in onCreate, not
				// from the User row.
				if (bundle.getString("fromType") != null && bundle.getString("fromType").equals("friend")) {
					if (friend.getSex() != null && friend.getSex().equals("2")) {
						sexDraw = getResources().getDrawable(R.drawable.woman_sign);

					} else {
						sexDraw = getResources().getDrawable(R.drawable.man_sign);
					}
					sexDraw.setBounds(0, 0, sexDraw.getMinimumWidth(), sexDraw.getMinimumHeight());
				}else{
					if(user.getSex() !=null &&  user.getSex().equals("2")){
						sexDraw = getResources().getDrawable(R.drawable.woman_sign);
						
					}else{
						sexDraw = getResources().getDrawable(R.drawable.man_sign);
					}
					sexDraw.setBounds(0, 0, sexDraw.getMinimumWidth(), sexDraw.getMinimumHeight());
				}
				Drawable sex_bank = this.getResources().getDrawable(R.drawable.sex_blank);
				sex_bank.setBounds(0, 0, sex_bank.getMinimumWidth(), sex_bank.getMinimumHeight());
				nameText.setCompoundDrawables(sex_bank, null, sexDraw, null);
				nameText.setVisibility(View.VISIBLE);
			}else{
				nameText.setCompoundDrawables(null, null, null, null);
				nameText.setVisibility(View.VISIBLE);
			}
			
			// The same allowed-and-non-null rule and phone row order as the server path apply
			// here, so both paths produce matching rows.
			if(set.contains("selfIntro")&&user.getSelefIntroduce()!=null){
				selfInfoLayout.setVisibility(View.VISIBLE);
				selfIntroText.setText(user.getSelefIntroduce());
				new MyOpenTask().execute();
			}else{
				selfInfoLayout.setVisibility(View.GONE);
			}
			if(set.contains("dormitory") && user.getDormitoryAddr() != null) {
				dormitoryLayout.setVisibility(View.VISIBLE);
				dormitoryContentView.setText(user.getDormitoryAddr());
			} else {
				dormitoryLayout.setVisibility(View.GONE);
			}
			
			if(set.contains("Field4")&&user.getField4()!=null){
				ContactSomeOneItem item = new ContactSomeOneItem();
				item.setId("Field4");
				item.setContent(user.getField4());
				item.setName("手机短号");
				item.setExtra(false);
				item.setType("联系方式");
				listPhone.add(item);
			}
			if (set.contains("ContactTel")&&user.getTelephone()!=null) {
				
				ContactSomeOneItem item = new ContactSomeOneItem();
				item.setId("ContactTel");
				item.setContent(user.getTelephone());
				item.setName("办公电话");
				item.setType("联系方式");
				item.setExtra(false);
				listPhone.add(item);
			}
			if(set.contains("dormitoryTel")&&user.getDormitoryTel()!=null){
				
				ContactSomeOneItem item = new ContactSomeOneItem();
				item.setId("dormitoryTel");
				item.setContent(user.getDormitoryTel());
				item.setName("宿舍电话");
				item.setExtra(false);
				item.setType("联系方式");
				listPhone.add(item);
			}
			if(set.contains("mobilePhone")&&user.getMobilePhone()!=null){
				
				ContactSomeOneItem item = new ContactSomeOneItem();
				item.setId("mobilePhone");
				item.setContent(user.getMobilePhone());
				item.setName("默认手机");
				item.setType("联系方式");
				item.setExtra(false);
				listPhone.add(item);
			}
			
			//设置邮箱
			if(set.contains("Email")&&user.getEmail()!=null){
				ContactSomeOneItem item = new ContactSomeOneItem();
				item.setId("Email");
				item.setContent(user.getEmail());
				item.setName("默认邮箱");
				item.setExtra(false);
				item.setType("邮箱");
				listEmail.add(item);
			}
	
			if(listPhone.size()>0){
				phoneListView.setVisibility(View.VISIBLE);
			}else{
				phoneListView.setVisibility(View.GONE);
			}
			
			if(listEmail.size()>0){
				emailListView.setVisibility(View.VISIBLE);
			}else{
				emailListView.setVisibility(View.GONE);
			}
			
			if(listLiveMsg.size()>0){
				imListView.setVisibility(View.VISIBLE);
			}else{
				imListView.setVisibility(View.GONE);
			}

			phoneAdapter.notifyDataSetChanged();
			emailAdapter.notifyDataSetChanged();
			imAdapter.notifyDataSetChanged();
		} 
		
	}
	
	/**
	 * Asks the server to add userId as a favourite. On result "1" the server returns the whole new
	 * list, which replaces the cached preference and idsNames and flips the button to delete. Any
	 * reply with a body shows a toast: success, the server reason, or the parse error.
	 */
	private void addGeneralContactToNet(ContactItem item) {
		RequestParams params = new RequestParams();
		params.put("act", "add");
		params.put("userId", item.getId());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL,
				params, new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,	JSONObject response) {
						if (response != null) {
							String info;
							try {
								if (response.getString("result").equals("1")) {
									JSONArray idsNamesarray = response.getJSONArray("data");
									SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "general_contact"+myId, idsNamesarray.toString());
									plusGenBt.setText(GENERAL_CONTACT_DELETE);
									plusGenBt.setTextColor(getResources().getColor(R.color.red_tip));
									idsNames = idsNamesarray.toString();
									info="添加成功";
									generalContacterAddedTag = true;
								}else {
									 info = response.getString("reason");
									SeuLogUtil.error(
											ContactSomeOneDetailActivity.class.getName(),
											info);
								}
							} catch (JSONException e) {
								info = "解析json数据失败";
								SeuLogUtil.error(
										ContactActivity.class.getName(),
										info);
							}
							
							Toast.makeText(ContactSomeOneDetailActivity.this, info,
									Toast.LENGTH_SHORT).show();
						}
						super.onSuccess(statusCode, headers, response);
					}

				});	
	}
	
	/**
	 * Mirror of the add request with act "del". On success the returned list replaces the cache,
	 * and the button returns to the add state.
	 */
	private void deleteGeneralContactFromNet(long id) {
		RequestParams params = new RequestParams();
		params.put("act", "del");
		params.put("userId", id);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,	errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							String info;
							try {
								if (response.getString("result").equals("1")) {
									JSONArray idsNamesarray = response.getJSONArray("data");
									SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "general_contact"+myId, idsNamesarray.toString());
									info="删除成功";
									generalContacterAddedTag = false;
									plusGenBt.setText(GENERAL_CONTACT_ADD);
									plusGenBt.setTextColor(getResources().getColor(R.color.concat_name_bg));
									idsNames = idsNamesarray.toString();
									
								} else {
									info=response.getString("reason");
									SeuLogUtil.error(ContactSomeOneDetailActivity.class.getName(),info);
								}
							} catch (JSONException e) {
								info="解析json数据失败";
								SeuLogUtil.error(
										ContactSomeOneDetailActivity.class.getName(),
										info);
							}
							Toast.makeText(getApplicationContext(),
									info,
									Toast.LENGTH_SHORT).show();
						}
						super.onSuccess(statusCode, headers, response);
					}

				});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			if (requestCode == SettingManager.ContactMarkEditActivity_ForResult) {
				if (data != null && data.getStringExtra("remark") != null) {
					// A blank remark shows the placeholder, but remarkContent keeps the returned
					// string as it is, whitespace included.
					if (data.getStringExtra("remark").trim().equals("")) {
						remarkContentView.setText("设置备注");
					} else {
						remarkContentView.setText(data.getStringExtra("remark"));
					}
					remarkContent = data.getStringExtra("remark");
				}
			}
			if (requestCode == SettingManager.MoreOperationAboutFriendActivity_ForResult){
				if (data != null){
					relationChangeTag = data.getBooleanExtra("notFriend", false);
				}
				// Rebuilding through onCreate(null) reloads the whole screen from the bundle
				// field, with relationChangeTag now set.
				onCreate(null);
			}
			// After the viewer edits their own data, only the attribute lists are reloaded.
			if(requestCode == SettingManager.ContactSomeOneActivity_editself_ForResult){
				initListViewsData();
			}
		} 
	}

	@Override
	protected void onPause() {
		// Image loading pauses while the screen is hidden and resumes in onResume.
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		Friend friend = null;
		try{
			friendDao = getHelper().getFriendDao();
			friend = friendDao.queryBuilder().where().eq("userId", userId).and().eq("ownerId", myId).queryForFirst();
		}catch (SQLException e){
			e.printStackTrace();
		}
		if(friend != null) {
			if(friend.getGroupId() == -10) {
				isFriend=false;
				addFriendLayout.setVisibility(View.VISIBLE);
				addFriendTextView.setText("加好友");
			}else{
				isFriend=true;
				addFriendLayout.setVisibility(View.GONE);
			}
		} else {
			isFriend=false;
			addFriendLayout.setVisibility(View.VISIBLE);
			addFriendTextView.setText("加好友");
		}
		ImageLoader.getInstance().resume();
		super.onResume();
	}
	

	/**
	 * Background load of the local User for userId. It records the name of each non-null
	 * attribute, then on the UI thread hands the set to the server path or the offline path.
	 */
	class  ReadDataTask extends AsyncTask<Object, Integer, Set<String>>{

		@Override
		protected Set<String> doInBackground(Object... params) {
			Set<String> nativeSet = new HashSet<String>();
			try {
				
				userDao=getHelper().getUserDao();
				// Replaces the user loaded in onCreate. A missing row or an exception leaves an
				// empty set, and the server path can still fill user from netUser.
				user=userDao.queryForId(userId);
				if(user!=null){
					if(user.getSex()!=null){
						nativeSet.add("Gender");
					}
					if(user.getUserName()!=null){
						nativeSet.add("userName");
					}
					
					if(user.getMobilePhone()!=null){
						nativeSet.add("mobilePhone");
					}
					if(user.getTelephone()!=null){
						nativeSet.add("ContactTel");
					}
					if(user.getSelefIntroduce()!=null){
						nativeSet.add("selfIntro");
					}
					if(user.getDormitoryTel()!=null){
						nativeSet.add("dormitoryTel");
					}
					if(user.getField4()!=null){
						nativeSet.add("Field4");
					}
					if(user.getEmail() != null){
						nativeSet.add("Email");
					}
					if(user.getDormitoryAddr() != null){
						nativeSet.add("dormitory");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return nativeSet;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Set<String> nativeSet) {
			super.onPostExecute(nativeSet);
			// Online, the server reply decides what shows. Offline, the local set is filtered for
			// one's own profile and shown directly.
			if(hasNet){
				getDataFromNet(nativeSet);
			}else{
				if(myId==userId){
					nativeSet.retainAll(restrainSet);
				}
				showView(nativeSet);
				
			}
			
		}
		
	}
	
	/**
	 * Read once in onCreate, before any display path needs it.
	 */
	private void loadRestrainSet() {
		restrainSet = SystemConfigUtil.getInstance(getApplicationContext()).getPropertyNamesByType();
	}
	
	/**
	 * 个人说明超过两行时折叠显示
	 */
	private class MyOpenTask extends AsyncTask<Integer,Integer,Integer>{

		private int[] location = new int[2];
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		/**
		 * Runs the task with parameter 0. doInBackground ignores its parameters and returns 1.
		 */
		public void start(){
			this.execute(0);
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// No background work. The task only delays the line count check to onPostExecute, a
			// later pass on the UI thread after the text was set.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// More than two lines collapses the introduction and sets moreTag. Otherwise an edited
			// note hides the button, an earlier long text stays collapsed, and short text hides
			// the button. showMoreflag is set to true first in every case.
			int linecount = selfIntroText.getLineCount();
			showMoreflag=true;
			if(linecount>2){
				selfIntroText.setLines(2);
				selfIntroText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				showMoreBt.setVisibility(View.VISIBLE);
				showMoreBt.setImageResource(R.drawable.show_more_btn2);
				moreTag=true;
			}else if(selfNoteChange){
				showMoreBt.setVisibility(View.GONE);
			}else if(moreTag){
				selfIntroText.setLines(2);
				selfIntroText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				showMoreBt.setVisibility(View.VISIBLE);
				showMoreBt.setImageResource(R.drawable.show_more_btn2);
				moreTag=true;
			}else{
				showMoreBt.setVisibility(View.GONE);
			}
			
		}
		
	}

}
