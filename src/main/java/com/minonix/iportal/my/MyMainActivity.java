/*
 * Shows the user's "me" screen. It reads the stored login JSON to decide whether someone is logged
 * in, then fills the avatar and name. Each row gets a listener that either opens a sub-screen or,
 * when a login is needed and missing, starts the login screen for a result. onResume and
 * onActivityResult rebuild the whole screen by calling onCreate again when the login state
 * changes. Three network flows share the async client: conversation summaries are parsed and
 * written in one batch by a background task, an update check can lead to an APK download and
 * install, and the error log is zipped and uploaded. The progressDialog field is shared by the
 * download and the upload, and bus registration follows onResume/onPause.
 */
package com.minonix.iportal.my;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.IndexActivity;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.LoadMsgFragmentOkEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.favorite.MyFavoriteActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMainActivity extends SherlockActivity {

    private RelativeLayout loginView;
    private RelativeLayout backView;
    private RelativeLayout aboutView;
    private LinearLayout aboutSettingLayout;
    private RelativeLayout aboutUsView;
    private RelativeLayout updateAppView;
    private RelativeLayout updateContactView;
    private RelativeLayout seniorSettingView;
    private RelativeLayout appIntroView;
    private RelativeLayout appShareView;
    private RelativeLayout appHelpLayout;
    private RelativeLayout myMsgLayout;
    private View msgView;
    private TextView hasMsgTipView;
    private TextView hasVersionView;
    private TextView contentHasVersionView;
    private TextView hasErrorLogView;
    private RelativeLayout sendLoglayout;
    private TextView currentVersionView;
    private String downloadUrl;
    /**
     * Local login flag, also cleared by initView when the stored JSON gives no usable name.
     * onResume compares it with the static MainActivity.isLogin and rebuilds the screen when they
     * differ.
     */
    private boolean isLogin = false;
    private ImageView userHeadView;
    private TextView userNameView;
    private DisplayImageOptions options;
    /**
     * Shared by downloadApk and submitErrorLog: each replaces it after starting its request, and
     * their callbacks dismiss whichever dialog is current.
     */
    private ProgressDialog progressDialog = null;
    private RelativeLayout favView;
    /**
     * Set from SeuLogUtil.checkHasErrorLog in onCreate and cleared after an upload or when no zip
     * exists; sendLogListener refuses to submit while it is false.
     */
    private boolean ishasErrorLog = false;
    private TextView friendllyTipView;

    /**
     * Zero when there is no current user; used to build the "u" Address that keys this user's
     * conversations, both in the server request and in the database deletes.
     */
    private long userId;
    private Dao<Conversation, Long> conDao;
    private boolean isRequesting = false;
    private DBHelper dbHelper;
    /**
     * Fetches the shared DBHelper on first use and keeps it, so the conversation DAO and the chat
     * DAO lookups go through the same helper.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }


    /**
     * A logged-out user is sent to the login screen for a result instead of the message list; the
     * intent is built either way but only used when logged in.
     */
    private OnClickListener myMsgListener = new OnClickListener() {

        @Override
        public void onClick(View view) {

            Intent intent = new Intent(MyMainActivity.this,MyMsgActivity.class);
            if(!isLogin) {
                SeuMobileUtil.startLoginActivityForResult(MyMainActivity.this);
            } else {
                startActivity(intent);
            }

        }
    };
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_my);


        // Any non-empty stored login JSON counts as logged in, and the result is copied into the
        // static MainActivity.isLogin, which several listeners below read instead of the local
        // flag.
        String userJson = SeuMobileUtil.getStringFromSharedPreferences(this.getApplicationContext(), "login_user");

        if(userJson != null && userJson.length() > 0) {
            isLogin = true;
        } else {
            isLogin = false;
        }
        MainActivity.isLogin = isLogin;

        // The not-logged-in drawable shows while loading and on failure, and images are cached on
        // disk; onActivityResult reuses these options after a logout.
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.nologon_my)
        .showImageOnFail(R.drawable.nologon_my)
        .cacheOnDisk(true)
        .displayer(new SimpleBitmapDisplayer())
        .build();

		initActionBar();
        loginView = (RelativeLayout) findViewById(R.id.my_login);
        loginView.setOnClickListener(loginListener);

        friendllyTipView = (TextView)findViewById(R.id.friendlly_tip_view);

        // The friendly tip shows only to logged-out users.
        if(MainActivity.isLogin) {
            friendllyTipView.setVisibility(View.GONE);
        } else {
            friendllyTipView.setVisibility(View.VISIBLE);
        }
        favView = (RelativeLayout) findViewById(R.id.my_fav);
        favView.setOnClickListener(favlistener);
        userHeadView = (ImageView) findViewById(R.id.content_icon_my);
        userNameView = (TextView) findViewById(R.id.content_title_my);
        
        updateContactView = (RelativeLayout) findViewById(R.id.my_updateContact);
        updateContactView.setOnClickListener(updateContactListener);
        seniorSettingView = (RelativeLayout) findViewById(R.id.my_senior_setting);
        seniorSettingView.setOnClickListener(seniorSettingListener);
        aboutView = (RelativeLayout) findViewById(R.id.my_about_setting);
        aboutView.setOnClickListener(aboutSettingListener);

        hasVersionView = (TextView) findViewById(R.id.my_hasNew_updateApp);
        contentHasVersionView = (TextView) findViewById(R.id.content_hasNew_updateApp);

        backView = (RelativeLayout) findViewById(R.id.my_back);
        backView.setOnClickListener(backlistener);

        aboutUsView = (RelativeLayout) findViewById(R.id.about_us);
        aboutUsView.setOnClickListener(aboutUslistener);

        // The help row appears only when the app_helper_url resource is non-empty.
        String appHelperUrl = this.getResources().getString(R.string.app_helper_url);

        appHelpLayout = (RelativeLayout) findViewById(R.id.app_help_layout);
        if(appHelperUrl != null && appHelperUrl.length() > 0) {
            appHelpLayout.setVisibility(View.VISIBLE);
            appHelpLayout.setOnClickListener(appHelpListener);
        } else {
            appHelpLayout.setVisibility(View.GONE);
        }

        updateAppView = (RelativeLayout) findViewById(R.id.my_updateApp);
        updateAppView.setOnClickListener(updateAppListener);
        appIntroView = (RelativeLayout) findViewById(R.id.my_app_intro);
        appIntroView.setOnClickListener(appIntrolistener);

        // The intro row and the about row are always hidden here; the about settings are shown
        // inline through aboutSettingLayout instead.
        appIntroView.setVisibility(View.GONE);

        currentVersionView = (TextView) findViewById(R.id.content_current_updateApp);
        currentVersionView.setText("当前版本是 1.2.9");
        
        appShareView = (RelativeLayout) findViewById(R.id.my_share);
        appShareView.setOnClickListener(shareListener);

        aboutSettingLayout = (LinearLayout) findViewById(R.id.about_setting_layout);

        aboutView.setVisibility(View.GONE);
        aboutSettingLayout.setVisibility(View.VISIBLE);

        hasErrorLogView = (TextView) findViewById(R.id.content_has_errorlog_view);
        
        ishasErrorLog = SeuLogUtil.checkHasErrorLog();
        if(ishasErrorLog) {
            hasErrorLogView.setVisibility(View.VISIBLE);
        } else {
            hasErrorLogView.setVisibility(View.GONE);
        }
        sendLoglayout = (RelativeLayout) findViewById(R.id.my_send_log);
        sendLoglayout.setOnClickListener(sendLogListener);
        // sudy_version "1" is written by checkForUpdate when the server reports a newer version,
        // and reset to "0" when none is found or an APK is opened, so the badges persist across
        // launches until then.
        String sudy_version = SeuMobileUtil.getStringFromSharedPreferences(this, "sudy_version");
        if (sudy_version != null && sudy_version.equals("1")) {
            hasVersionView.setVisibility(View.VISIBLE);
            contentHasVersionView.setVisibility(View.VISIBLE);
        } else {
            hasVersionView.setVisibility(View.GONE);
            contentHasVersionView.setVisibility(View.GONE);
        }

        // 从其他地方进入我
        if(isLogin) {
            // initView may set isLogin back to false if the JSON has no usable username.
            initView(userJson);
        }
        
        myMsgLayout = (RelativeLayout) findViewById(R.id.my_msg);
        msgView = findViewById(R.id.my_msg_view);
        hasMsgTipView = (TextView) findViewById(R.id.content_my_msg_tip);

        // The message rows start hidden, and onResume and onReceiveChat hide them again each time.
        myMsgLayout.setVisibility(View.GONE);
        msgView.setVisibility(View.GONE);
        myMsgLayout.setOnClickListener(myMsgListener);

        updateContactView.setVisibility(View.VISIBLE);
        
    }

    /**
     * Reads the username from the stored login JSON and the avatar from the current User; a
     * missing user gives userId 0. A missing "username" key throws JSONException. That case, or an
     * empty name, marks the screen logged out. Only the local flag changes; MainActivity.isLogin
     * keeps the value set in onCreate.
     */
    private void initView(String userJson) {

        try {
            String userName = new JSONObject(userJson).get("username").toString();
            User user = SeuMobileUtil.getCurrentUser();
            userId = user != null ? user.getId() : 0;
            ShowHeadUtil.getInstance(getApplicationContext(),false).showContactListHead(user,userHeadView);
            userNameView.setText(userName);
            if(userName == null || userName.isEmpty()) {
                isLogin = false;
            }
        } catch (JSONException e) {
        	e.printStackTrace();
            isLogin = false;
        }

    }

	/**
	 * Builds the custom action bar: the back icon on the left is wired to backListener, which
	 * finishes the activity. The title text sits in the centre over the my-screen background, and
	 * CommonActionBar installs the result.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white,R.drawable.app_bg,backListener);
		builder.centerViewOptions(0,null);
		builder.centerTextViewOptions("我",0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		
		SeuActionBarView barView = new SeuActionBarView(this,null);
		barView.init(builder);
		
		CommonActionBar.getInstance().setActionBar(this,barView,getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

    /**
     * Posts querySessionMessages for this user and, on result "1", turns each element of data into
     * a Conversation. Its unread count comes from total. The lastMessage decides the other party
     * and the preview text. Unread counts are summed to toggle the tip badge. The list then goes
     * to MyInsertConversationDBTask, which replaces this user's stored conversations off the UI
     * thread.
     */
    public void getMsgFromNet() {
        RequestParams params = new RequestParams();
        params.put("method","querySessionMessages");
        params.put("senderId",new Address("u",userId+""));
        SeuHttpClient.getClient().post(this, Urls.Query_Chat_Message_URL, params, new SudyJsonHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
            		JSONObject errorResponse) {
            	isRequesting = false;
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers,
            		JSONObject response) {
            	isRequesting = false;
                if(response != null) {
                    try {
                        if(response.getString("result").equals("1")) {
                            JSONArray data = response.getJSONArray("data");
                            List<Conversation> convs = new ArrayList<Conversation>();
                            int unReadCount = 0;
                            for(int i = 0 ;i < data.length();i++) {
                            	Conversation conv = new Conversation();
            					JSONObject obj=data.getJSONObject(i);
            					// total is parsed twice: once as this conversation's count and
            					// once added to the running sum, e.g. totals 2 and 3 give
            					// unReadCount 5 and show the badge.
            					int unRead = Integer.parseInt(obj.getString("total").toString());//未读
            					unReadCount += Integer.parseInt(obj.getString("total").toString());
            					conv.setUnReadCount(unRead);
            					JSONObject subObj = obj.getJSONObject("lastMessage");
            					int inout = Integer.parseInt(subObj.getString("inout"));
            					// inout 0 means the other party sent the last message, so the
            					// sender fields are used; any other value uses the recipient
            					// fields.
            					if (inout == 0) {
            						conv.setTargetId(subObj.getString("fromUserId"));
            						conv.setTargetName(subObj.getString("fromName"));
            					}else{
            						conv.setTargetId(subObj.getString("toUserId"));
            						conv.setTargetName(subObj.getString("toUserName"));
            					}
            					// Content type 0 carries a nested JSON string whose text field
            					// becomes the preview; types 1, 4 and 7 use fixed resource
            					// strings; any other type leaves the preview empty.
            					String content ="";
            					int contentype = Integer.parseInt(subObj.getString("contentType"));
            					if (contentype == 0) {
            						content = new JSONObject(subObj.getString("content")).getString("text");
            					}else if (contentype == 1) {
									content = getResources().getString(R.string.chat_content_type_photo);
								}else if (contentype == 4) {
									content = getResources().getString(R.string.chat_content_type_sound);
								}else if(contentype == 7){
									content = getResources().getString(R.string.tip_friend_already_system);
								}
            					conv.setMsgContent(content);
            					// The same timeStamp fills both the message time and the
            					// conversation time.
            					conv.setMsgTimeStamp(Long.parseLong(subObj.getString("timeStamp")));
            					conv.setTimeStamp(Long.parseLong(subObj.getString("timeStamp")));
            					conv.setLastMessageId(subObj.getString("messageId"));
            					conv.setUserId(new Address("u",userId+"").toString());
            					// The id is a random long, so createOrUpdate always inserts new
            					// rows; with replaceAll, the delete in insertConversationDB keeps
            					// earlier fetches from piling up.
            					conv.setId(RandomUtils.nextLong());
            					convs.add(conv);
                            }
                            if(unReadCount > 0) {
                                hasMsgTipView.setVisibility(View.VISIBLE);
                            } else {
                                hasMsgTipView.setVisibility(View.GONE);
                            }
                            new MyInsertConversationDBTask().execute(convs);
                        } else {
                            // Any result other than "1" shows the server's reason and logs it
                            // under IndexActivity's class name.
                            Toast.makeText(MyMainActivity.this, response.getString("reason"), Toast.LENGTH_SHORT).show();
                            SeuLogUtil.error(IndexActivity.class.getName(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(IndexActivity.class.getName(), "解析json数据失败", e);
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
	 * Runs insertConversationDB with replaceAll set, catching any exception so the event still
	 * posts. onPostExecute runs on the UI thread and posts LoadMsgFragmentOkEvent for bus
	 * listeners to reload.
	 */
	class MyInsertConversationDBTask extends AsyncTask<Object, Integer, List<Conversation>> {

		@Override
		protected List<Conversation> doInBackground(Object... params) {
			List<Conversation> convs = (List<Conversation>) params[0];
			try {
				insertConversationDB(convs, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convs;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Conversation> result) {
			LoadMsgFragmentOkEvent event = new LoadMsgFragmentOkEvent("ok");
			BusProvider.getInstance().post(event);
			super.onPostExecute(result);
		}
	}

    /** replaceAll: the list is the user's whole conversation list from the server, not one new message's. */
    private void insertConversationDB(List<Conversation> convs, final boolean replaceAll) throws Exception {
    	conDao = getHelper().getConversationDao();
    	final List<Conversation> convList = convs;
    	// All deletes, the chat lookup and every insert run inside one callBatchTasks call on the
    	// conversation DAO.
    	conDao.callBatchTasks(new Callable<Void>() {
    		@Override
    		public Void call() throws Exception {

    			conDao.queryBuilder();
    			// hasSysConv is true when the incoming list holds this user's conversation with
    			// the target b:0.
    			boolean hasSysConv = false;
    			for(Conversation conv : convList) {
    				if(conv.getUserId().equals(new Address("u",userId+"").toString()) && conv.getTargetId().equals("b:0")) {
    					hasSysConv = true;
    					break;
    				}
    			}
    			// With replaceAll, this user's rows are replaced. If the list includes the b:0
    			// conversation, every row of the user is deleted; otherwise the stored b:0 row is
    			// kept and all others are deleted. Without replaceAll nothing is deleted.
    			if(replaceAll && hasSysConv) {
        			conDao.executeRaw("delete from t_m_conversation where userId=? ",  new Address("u",userId+"").toString());
    			} else if(replaceAll) {
        			conDao.executeRaw("delete from t_m_conversation where userId=? and targetId!=? ", new Address("u",userId+"").toString(),"b:0");
    			}

    			// The Chat with id -1 carries a deal flag. While that chat is missing or not
    			// dealt, each incoming b:0 conversation of this user gets one extra unread, e.g. a
    			// server total of 2 is stored as 3.
    			Chat chat = (Chat)getHelper().getChatDao().queryForId("-1");
    			boolean isDeal = false;
    			if(chat != null && chat.isDeal()) {
    				isDeal = true;
    			}
    			/**
    			 *插入会话列表的时候默认不清零
    			 */
    			for(Conversation conv : convList) {
    				if(conv.getUserId().equals(new Address("u",userId+"").toString()) && conv.getTargetId().equals("b:0") && !isDeal) {
            			conv.setUnReadCount(conv.getUnReadCount() + 1);
    				}
    				
    				// createOrUpdate matches on the conversation id, so a row with an existing id
    				// is overwritten and a new id is inserted.
    				conDao.createOrUpdate(conv);
    			}
    			return null;
    		}
    	});
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Registers with the bus so onReceiveChat is delivered only while the screen is in front. If
     * the static login flag changed while away, onCreate runs again to reload the layout and
     * rebind every view and listener.
     */
    @Override
    public void onResume() {
    	ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
    	
        if(isLogin != MainActivity.isLogin) {
            this.onCreate(null);
        }
        
		myMsgLayout.setVisibility(View.GONE);
        msgView.setVisibility(View.GONE);
        
        super.onResume();
    }
	/**
	 * Stores a single pushed conversation without deleting others (replaceAll false), so the b:0
	 * extra-unread rule still applies. The database write runs on the thread that posted the
	 * event; only the view change is forced onto the UI thread.
	 */
	@Subscribe
	public void onReceiveChat(ReceiveChatMsgEvent event) {
		Conversation conv = event.conv;
		List<Conversation> list = new ArrayList<Conversation>();
		list.add(conv);
		try {
			insertConversationDB(list, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        
		        myMsgLayout.setVisibility(View.GONE);
		        msgView.setVisibility(View.GONE);
			}
		});
	}

    /**
     * The bus unregister here must stay paired with the register in onResume.
     */
    @Override
    public void onPause() {        
	super.onPause();
	ImageLoader.getInstance().pause();
	BusProvider.getInstance().unregister(this);
    }

    /**
     * Only RESULT_OK is handled. A return from login rebuilds the screen from the newly stored
     * login JSON. A return from user detail first puts a fixed drawable into the avatar and then
     * rebuilds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	
        if(resultCode == Activity.RESULT_OK) {
            // 登录界面返回
            if(requestCode == SettingManager.LoginActivity_ForResult) {
                this.onCreate(null);
            }
            // 返回用户界面
            if(requestCode == SettingManager.UserDetailActivity_ForResult) {
            	Log.e("UserDetailActivity_ForResult", "注销成功");
            	ImageUtil.showNetWorkRoundImage("drawable://2130837880", userHeadView, options);
                this.onCreate(null);
            }
        }
    }

    /**
     * Used by the action bar's left button.
     */
    private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
    
    /**
     * Contact refresh needs a login; otherwise the login screen opens for a result.
     */
    private OnClickListener updateContactListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if(!isLogin) {
            	SeuMobileUtil.startLoginActivityForResult(MyMainActivity.this);
            } else {
                ContactUtilNew.initContactFromNet(MyMainActivity.this, true);
            }
        }
    };
    
    
    private OnClickListener seniorSettingListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            Intent intent = new Intent(MyMainActivity.this,SeniorSettingActivity.class);
            startActivity(intent);
            
        }
    };
    
    private OnClickListener aboutSettingListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MyMainActivity.this,AboutSettingActivity.class);
            startActivity(intent);
        }
    };

    /**
     * A logged-in user opens user detail for a result, so a logout there comes back through
     * onActivityResult.
     */
    private OnClickListener loginListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MyMainActivity.this, UserDetailActivity.class);
            if(!isLogin) {
            	SeuMobileUtil.startLoginActivityForResult(MyMainActivity.this);
            } else {
                startActivityForResult(intent, SettingManager.UserDetailActivity_ForResult);
            }
        }
    };

    private OnClickListener favlistener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MyMainActivity.this, MyFavoriteActivity.class);
            if(!isLogin) {
            	SeuMobileUtil.startLoginActivityForResult(MyMainActivity.this);
            } else {
                startActivity(intent);
            }
        }
    };

    /**
     * Opens the feedback screen; it checks the static MainActivity.isLogin rather than the local
     * flag.
     */
    private OnClickListener backlistener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MyMainActivity.this, UserFeedBackActivity.class);
            if(!MainActivity.isLogin) {
            	SeuMobileUtil.startLoginActivityForResult(MyMainActivity.this);
            } else {
                startActivity(intent);
            }
        }
    };

    private OnClickListener aboutUslistener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MyMainActivity.this, AboutUsActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Its row is hidden in onCreate, so this listener is wired but not reachable from the visible
     * layout.
     */
    private OnClickListener appIntrolistener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MyMainActivity.this, AppIntroActivity.class);
            if(!MainActivity.isLogin) {
            	SeuMobileUtil.startLoginActivityForResult(MyMainActivity.this);
            } else {
                startActivity(intent);
            }
        }
    };

    private OnClickListener updateAppListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            checkForUpdate();
        }
    };

    /**
     * Shared by both buttons of the update dialog. Positive downloads downloadUrl into
     * apkseu_mobile.apk under the app files directory, creating the directory first; negative only
     * dismisses. downloadUrl must already have been set by checkForUpdate before the dialog is
     * shown.
     */
    private DialogInterface.OnClickListener editDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String path = getFilesDir() + "/apkseu_mobile.apk"; // 应用私有目录，其他应用无法替换
                File f = new File(path);
                File dir = f.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                downloadApk(downloadUrl, f);
            } else {
                dialog.dismiss();
            }
        }
    };

    private OnClickListener shareListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MyMainActivity.this, ShareAppActivity.class);
            startActivity(intent);
        }
    };

    private OnClickListener appHelpListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MyMainActivity.this, AppUseHelperActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Sends version 1.2.9 to the server. A result of "1" with a data string longer than four
     * characters counts as an update: the flag is stored, downloadUrl is kept and a confirm dialog
     * is shown. Shorter data, e.g. "{}" or "null", means no update: the flag and the stored check
     * time are reset and a toast says the app is current.
     */
    private void checkForUpdate() {
        RequestParams params = new RequestParams();
        params.put("version", "1.2.9");
        SeuHttpClient.getClient().post(Urls.CheckForUpdate_App_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, JSONObject errorResponse) {
                hasVersionView.setVisibility(View.GONE);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            String dataStr = response.getString("data");
                            if (dataStr != null && dataStr.length() > 4) {
                                SeuMobileUtil.putStringFromSharedPreferences(MyMainActivity.this.getApplicationContext(),"sudy_version", "1");
                                JSONObject data = response.getJSONObject("data");
                                if (data != null) {
                                    downloadUrl = data.getString("downloadUrl");
                                    String newVersion = data.getString("newVersion");
                                    hasVersionView.setVisibility(View.VISIBLE);
                                    AlertDialog dialog = new AlertDialog.Builder(MyMainActivity.this).create();
                                    dialog.setTitle("提示");
                                    dialog.setMessage("发现新版本，版本号：" + newVersion + "，是否更新？");
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", editDialogListener);
                                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", editDialogListener);
                                    dialog.show();
                                }
                            } else {
                                hasVersionView.setVisibility(View.GONE);
                                SeuMobileUtil.putStringFromSharedPreferences(MyMainActivity.this.getApplicationContext(),"sudy_version", "0");
                                // Resets the stored check time to 0 under this preference key.
                                SeuMobileUtil.putLongFromSharedPreferences(MyMainActivity.this.getApplicationContext(),"CheckForUpdateTime20.3", 0L);
                                Toast.makeText(MyMainActivity.this.getApplicationContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A result other than "1" is also reported as already current.
                            hasVersionView.setVisibility(View.GONE);
                            Toast.makeText(MyMainActivity.this.getApplicationContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        hasVersionView.setVisibility(View.GONE);
                        SeuLogUtil.error(LoginActivity.class.getName(), "解析json数据失败", e);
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
     * Streams the response into f and shows progress in kilobytes by integer division, e.g.
     * 2,560,000 of 5,120,000 bytes shows 2500 of 5000. The dialog is created after get returns so
     * it can hold the request handle; the callbacks that use it are delivered later. On success
     * with an existing file, install starts at once.
     */
    private void downloadApk(String netPath, final File f) {
        RequestParams params = new RequestParams();

        RequestHandle handle = SeuHttpClient.getClient().get(netPath, params,
                new SudyFileHttpResponseHandler(f) {
                    @Override
                    @TargetApi(11)
                    public void onProgress(int bytesWritten, int totalSize) {
                        progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
                        progressDialog.setMax(totalSize / 1024);
                        progressDialog.setProgress(bytesWritten / 1024);
                        super.onProgress(bytesWritten, totalSize);
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            File file) {
                        progressDialog.dismiss();
                        if (file.exists()) {
                            openApk(file);
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, File file) {
                        progressDialog.dismiss();
                    }
                });
        progressDialog = CommonProgressDialog.createDownloadProgressDialog(this,progressDialog, handle);
    }

    /**
     * Clears the update flag and badge, then hands the file to the package installer through
     * ACTION_VIEW with the APK MIME type. The file is made readable by all so the installer
     * process can open it from the app's files directory.
     */
    private void openApk(File file) {
        SeuMobileUtil.putStringFromSharedPreferences(
                MyMainActivity.this.getApplicationContext(), "sudy_version", "0");
        hasVersionView.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        file.setReadable(true, false); // 安装程序只读
        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
        startActivity(intent);
    }


    /**
     * Guards against double taps: set before the login check or upload starts, and cleared on
     * every exit path of the submission.
     */
    private boolean submiting = false;
    
    /**
     * Without a recorded error log this only shows a toast. Otherwise a second tap during an
     * upload is ignored, and a logged-out user is sent to login with the guard released.
     */
    private OnClickListener sendLogListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if(!ishasErrorLog) {
                Toast.makeText(getApplicationContext(), "暂无日志可以提交", Toast.LENGTH_SHORT).show();
            } else {
                if(submiting) {
                    return;
                } else {
                    submiting = true;
                }

                if(!MainActivity.isLogin) {
                	SeuMobileUtil.startLoginActivityForResult(MyMainActivity.this);
                    submiting = false;
                } else {
                    submitErrorLog();
                }
            }
            
        }
    };

    // 提交日志
    private void submitErrorLog() {
        // Writes the error log through SeuLogUtil, then uploads /sdcard/errorLog/errorLog.zip as
        // the multipart part logZip. It adds client type, a version string and the user's device
        // value, or "0" with no user. If the zip is absent no request is made: the success toast
        // shows and the badge is cleared directly.
        RequestParams params = new RequestParams();

        String zipPath = "/sdcard/errorLog/errorLog.zip";
        File zipFile = new File(zipPath);

        SeuLogUtil.saveErrorLog2File(UserFeedBackActivity.class.getName());

        if(!zipFile.exists()) {
            submiting = false;
            Toast.makeText(getApplicationContext(), "提交错误日志成功，谢谢提交", Toast.LENGTH_SHORT).show();
            ishasErrorLog = false;
            hasErrorLogView.setVisibility(View.GONE);
        } else {
            FileInputStream inputStream;
            try {
                inputStream = new FileInputStream(zipFile);
                // If opening the zip fails, the exception is only printed and the request is still
                // sent with the remaining fields.
                params.put(zipFile.getAbsolutePath(),inputStream,"errorLog.zip","logZip","application/zip");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            params.put("clientType","android");
            params.put("iportalVersion", "20.3");
            params.put("imie",SeuMobileUtil.getCurrentUser() != null ? SeuMobileUtil.getCurrentUser().getDevice() : "0");
            RequestHandle handle = SeuHttpClient.getClient().post(
                    Urls.Submit_Error_Log_Url, params,new SudyJsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode,Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            progressDialog.dismiss();
                            super.onFailure(statusCode, headers, throwable,errorResponse);
                            submiting = false;
                        }
                        @Override
                        public void onSuccess(int statusCode,Header[] headers, JSONObject response) {
                            // Only result "1" deletes the local log and clears the badge; any
                            // other result keeps both, so the user can submit again.
                            submiting = false;
                            progressDialog.dismiss();
                            if (response != null) {
                                try {
                                    if (response.getString("result").equals("1")) {
                                        Toast.makeText(getApplicationContext(),"提交错误日志成功，谢谢提交", Toast.LENGTH_SHORT).show();
                                        SeuLogUtil.deleteErrorLog();
                                        ishasErrorLog = false;
                                        hasErrorLogView.setVisibility(View.GONE);
                                    } else {
                                        SeuLogUtil.error(UserFeedBackActivity.class.getName(),response.getString("reason"));
                                    }
                                } catch (JSONException e) {
                                    SeuLogUtil.error(UserFeedBackActivity.class.getName(), "解析json数据失败", e);
                                }
                            }
                            super.onSuccess(statusCode,headers, response);
                        }
                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }
                    });
           // The dialog is created after post returns so it holds the request handle; the
           // callbacks dismiss it.
           progressDialog = CommonProgressDialog.createCommonProgressDialog(this, progressDialog, "正在提交。。。", handle);
        }
    }
}
