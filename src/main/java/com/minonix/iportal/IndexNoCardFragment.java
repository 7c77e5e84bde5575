/*
 * Builds and maintains the home screen list. When the view is created it makes sure the device has
 * an MD5 id, then fetches a default anonymous app set and installs it one app at a time, with a
 * progress banner shown and pull-to-refresh disabled until the run ends. Each resume reloads the
 * components, the cached or fetched articles, the conversation unread counts and the index apps
 * into lists that IndexNoCardAdapter holds statically, then rebuilds the adapter. Network
 * callbacks write through ORMLite DAOs taken lazily from getHelper; conversation writes run in an
 * AsyncTask, and the message counts are then recomputed on the UI thread. The fragment is
 * registered on the Otto bus only between onResume and onPause.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.componment.ComponmentConfigActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.AutoScrollUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener so a pull-down calls onRefresh; pull-up loading is never
 * enabled, and onLoadMore does nothing.
 */
public class IndexNoCardFragment extends SherlockFragment implements XListView.IXListViewListener{
	/**
	 * Overwritten by every newInstance call, so it holds only the most recently created fragment.
	 */
	private static IndexNoCardFragment indexFragment;
	/**
	 * Static and set in onAttach; nearly every method and callback dereferences it, so none of
	 * them may run before the fragment is attached.
	 */
	private static MainActivity mCtx;
	private IndexNoCardAdapter adapter;
	private XListView componetListView;
	/**
	 * The same list instance is handed to every adapter built here; loadComponentData clears and
	 * refills it in place, so adapters see the new rows after notifyDataSetChanged.
	 */
	private List<Component> components = new ArrayList<Component>();
	
	private TextView appInstallInstruction;
	private LinearLayout appInstallLayout;
	private DBHelper dbHelper;
	private Dao<Conversation, Long> convDao;
	private Dao<HomePageArticle,Long> hpDao;
	private Dao<MicroApp,Long> appDao;
	private Dao<CacheApp,Long> cacheAppDao;
	private Dao<Component,Long> comDao;
	private ImageView toMyImage;
	/**
	 * Stays 0 until a stored login_user JSON yields a userId; while it is 0,
	 * getConversationDataFromNet sends no request.
	 */
	private long userId = 0;

	/**
	 * Lazily fetches the shared DBHelper. loadAppData reads the field directly, so it depends on
	 * an earlier call here, which loadComponentData makes just before it in both loadData and the
	 * install completion.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	public static IndexNoCardFragment newInstance() {
		indexFragment = new IndexNoCardFragment();
		return indexFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {// 在Activity可见时执行
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	/**
	 * Index of the next app to install in installAppList. Every install callback advances it by
	 * one, and it is reset to 0 before each new install run.
	 */
	private int installCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {// Fragment第一次显示的时候创建和显示它相关联的组件
		
		SeuMobileAppliaction.indexAppEdit = false;
		View view = inflater.inflate(R.layout.fragment_index, null);
		componetListView = (XListView) view.findViewById(R.id.components_index);
		// The first adapter comes from getInstance. loadData later replaces it with a new instance
		// that wraps the same components list.
		adapter = IndexNoCardAdapter.getInstance(mCtx, components,getHelper());
		
		componetListView.setXListViewListener(this);
		
		
		// Both pull directions start disabled. Refresh is turned on only once the anonymous app
		// install is known to be done, either in getMobileMd5Id, in installAppAnonyFromNet or at
		// the end of installAppList.
		componetListView.setPullLoadEnable(false);
		componetListView.setPullRefreshEnable(false);
		componetListView.setBackgroundResource(R.color.white_bg);
		
		
		appInstallInstruction = (TextView)view.findViewById(R.id.app_install_instruction);
		appInstallInstruction.setText("正在安装匿名应用,请稍后！");
		appInstallLayout = (LinearLayout)view.findViewById(R.id.app_install_layout);
		
		// Runs after the banner and list views are assigned, because the chain it starts shows or
		// hides appInstallLayout and toggles refresh on the list.
		getMobileMd5Id();
		
		return view;
	}
	
	/**
	 * Only redraws the list from the adapter's current state; no data is reloaded.
	 */
	public void setDelImageState(){
		adapter.notifyDataSetChanged();
	}
	/**
	 * Attached to the left action bar area by initActionBar; opens MyMainActivity.
	 */
	View.OnClickListener leftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent =new Intent(mCtx, MyMainActivity.class);
			mCtx.startActivity(intent);
		}
	};
	/**
	 * Attached to the right action bar area; opens the component configuration screen.
	 */
	View.OnClickListener rightListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent =new Intent(mCtx, ComponmentConfigActivity.class);
			mCtx.startActivity(intent);
		}
	};
	/**
	 * The same request code is checked in onActivityResult to trigger a reload when the add screen
	 * returns OK.
	 */
	public void startFragmentActivity() {
		Intent intent = new Intent(mCtx, IndexAppAddActivity.class);
		startActivityForResult(intent, SettingManager.IndexAppAddActivity_ForResult);
	}

	/**
	 * Set when onActivityResult has already reloaded, so the onResume that follows skips a second
	 * loadData; onResume always clears it again.
	 */
	private boolean fromResult = false;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the add-app request code reloads; any other result leaves the list
		// as it was.
		if (resultCode == Activity.RESULT_OK && requestCode == SettingManager.IndexAppAddActivity_ForResult) {
			//每次删除、添加后直接重新加载首页，保证与配置页面数据同步
			loadData();
			adapter.notifyDataSetChanged();
			fromResult = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {// Activity 的onCreate事件执行完毕之后执行
		// Attached here rather than in onCreateView, once the activity's onCreate has finished.
		componetListView.setAdapter(adapter);
		super.onActivityCreated(savedInstanceState);
	}
	/**
	 * Only the exact string "1" sets hasNew, for example "1" gives true while null or "0" gives
	 * false; the flag is passed with the left top icon id to CommonActionBar.
	 */
	private void initActionBar(String sudy_version) {
		boolean hasNew = false;
		if (null != sudy_version && sudy_version.equals("1")) {
			hasNew = true;
		}
		
		CommonActionBar.getInstance().setActionBar(mCtx, R.layout.actionbar_index_no_card, 
				mCtx.getResources().getDrawable(R.drawable.app_bg), 
				R.id.title_actionbar_icon_index, R.drawable.school_icon, 
				R.id.left_actionbar_icon_index_top, hasNew, 
				R.id.left_actionbar_index, leftListener, 
				R.id.right_actionbar_index, rightListener);	
		
		// Looked up on the activity rather than the fragment view, because CommonActionBar
		// installs the action bar layout on the activity.
		ImageView toMyImage = (ImageView) mCtx.findViewById(R.id.left_actionbar_icon_index);
		// A logged-in user gets their head image. Otherwise a bundled drawable is shown as a round
		// image, with the settings icon used both while loading and on failure.
		User currentUser = SeuMobileUtil.getCurrentUser();
		if(currentUser!=null){
			ShowHeadUtil.getInstance(mCtx, false).showContactListHead(currentUser, toMyImage);
		}else{
			String urlDraw = "drawable://2130837796";
			DisplayImageOptions headImgOption = new DisplayImageOptions.Builder()
													.showImageOnLoading(R.drawable.home_setting_3x)
													.showImageOnFail(R.drawable.home_setting_3x)
													.cacheOnDisk(true)
													.displayer(new SimpleBitmapDisplayer())
													.build();
			ImageUtil.showNetWorkRoundImage(urlDraw, toMyImage, headImgOption);
		}
		
	}
	
	/**
	 * Components and index apps load synchronously from the database. Articles come either from
	 * the cache or from an async fetch, and conversations always from an async fetch that updates
	 * the counts again once it finishes.
	 */
	private void loadData(){
		loadComponentData();
		loadArticleData();
		getConversationDataFromNet();
		loadAppData();
			
		// These counts come from conversations already stored, so they show the state before the
		// network fetch started above completes; initMsgCount refreshes them after the insert.
		IndexNoCardAdapter.sysCount = MessageSaveUtil.getSysFromConversation(mCtx);
		IndexNoCardAdapter.friCount = MessageSaveUtil.getDialogFromConversation(mCtx);
		IndexNoCardAdapter.toDoCount = MessageSaveUtil.getTodoFromConversation(mCtx);
			
			// A fresh adapter replaces the old one on every load, still wrapping the shared
			// components list.
			adapter = new IndexNoCardAdapter(mCtx, components,getHelper());
			componetListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with the pause in onPause, so image loading stops only while the fragment is in
		// the background.
		ImageLoader.getInstance().resume();

		String sudy_version = SeuMobileUtil.getStringFromSharedPreferences(mCtx, "sudy_version");
		initActionBar(sudy_version);
				
		// Skips the reload that onActivityResult has just done, and then clears the flag so the
		// next ordinary resume reloads.
		if (!fromResult) {
			loadData();
		}
		fromResult = false;
		// Registration here pairs with the unregister in onPause; onReceiveChat therefore fires
		// only while the fragment is resumed.
		BusProvider.getInstance().register(this);
		AppOperationUtil.isOpening = false;

	}
	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();//停止所有正在进行的任务:当滚动列表时您可以停止加载
		
		BusProvider.getInstance().unregister(this);
		
		// Stops auto scrolling whenever the fragment leaves the foreground.
		AutoScrollUtil.stop();
		
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Closes the helper only if getHelper ever obtained one.
		if (dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
	}
	
	/**
	 * Posts with empty parameters. Every path through the response, success, server error, bad
	 * record or JSON error, ends in rendNews so the pull-refresh header always closes.
	 */
	private void getArticleDataFromNet() {
		RequestParams params = new RequestParams();
		SeuHttpClient.getClient().post(Urls.Default_HomePageArticle_URL, params,
				new SudyJsonHttpResponseHandler(){
			
					@Override 
					public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
						super.onFailure(statusCode,headers,throwable,errorResponse);
						rendNews();
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						// The timestamp is written before the result code is checked, so the
						// ten-minute cache window in loadArticleData starts even when the server
						// returns an error.
						SeuMobileUtil.putLongFromSharedPreferences(mCtx, SeuMobileUtil.HomePage_Time, System.currentTimeMillis());
						
						if(response != null){
							try {
								// A result of "1" means success; any other value shows the
								// server's reason as a toast and logs it.
								if(response.getString("result").equals("1")){
									
									JSONArray array = response.getJSONArray("data");
									
									
									try {
										hpDao = getHelper().getHomePageArticleDao();
										DBHelper h = DBHelper.getInstance(mCtx);
										// 清空与写入在同一事务中：某条记录有误时回滚，表中保留原有文章
										TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Void>() {
											@Override
											public Void call() throws Exception {
												TableUtils.clearTable(h.getConnectionSource(), HomePageArticle.class);
												// id, articleId, picUrl, linkType and title are
												// required, and a missing one throws, rolling back
												// the clear. Optional keys are read only when
												// present; a siteId of "  " leaves siteId unset.
												for(int i = 0; i < array.length(); i++){
													JSONObject object = array.getJSONObject(i);
													HomePageArticle article = new HomePageArticle();
														article.setTop(false);
													article.setId(Long.parseLong(object.getString("id")));
													article.setArticleId(Long.parseLong(object.getString("articleId")));
													if(object.has("siteId") && !object.getString("siteId").trim().equals("")){
														article.setSiteId(Long.parseLong(object.getString("siteId")));
													}
													if(object.has("siteName")){
														article.setSiteName(object.getString("siteName"));
													}
													article.setArticleUrl(object.has("linkUrl")?object.getString("linkUrl"):"");
													// Without a commentCount key the count defaults to
													// 0, while a non-numeric value throws and rolls the
													// batch back.
													article.setCommentCount(object.has("commentCount")?Integer.parseInt(object.getString("commentCount")):0);
													article.setIconUrl(object.getString("picUrl"));
													if (object.has("columnPath")) {
														article.setColumnPath(object.getString("columnPath"));
													}
													article.setLinkType(Integer.parseInt(object.getString("linkType")));
													article.setTitle(object.getString("title").trim());											
													if(object.has("isSpecialTopic"))
														article.setSpecialTopic(object.getString("isSpecialTopic") != null && object.getString("isSpecialTopic").equals("1"));
													if (object.has("publishTimestamp")) {
														article.setPublishTimestamp(Long.parseLong(object.getString("publishTimestamp")));
													}
													if (object.has("isDisplayTitle")) {
														article.setDisplayTitle(object.getString("isDisplayTitle").equals("1"));
													}
													hpDao.createOrUpdate(article);
												}
												return null;
											}
										});
										try {
											// Re-reads at most PageSize rows from the freshly
											// written table, not from the JSON, so the display
											// matches what was stored.
											QueryBuilder<HomePageArticle,Long> abuilder = hpDao.queryBuilder();
											abuilder.limit(Long.valueOf(SettingManager.PageSize));
											List<HomePageArticle> rs = abuilder.query();
														
											// The list is padded around the stored rows: the last
											// row is copied to the front and the first appended to
											// the end. For rows A, B, C the list becomes C, A, B,
											// C, A. An empty result leaves the list empty.
											IndexNoCardAdapter.indexArticles.clear();
											for (HomePageArticle hpa : rs) {
													IndexNoCardAdapter.indexArticles.add(hpa);
											}
											if(rs!=null && rs.size()>0){
												IndexNoCardAdapter.indexArticles.add(0, rs.get(rs.size()-1));
												IndexNoCardAdapter.indexArticles.add(rs.get(0));
											}
											
											rendNews();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} catch (Exception e1) {
										e1.printStackTrace();
										rendNews(); // a bad record: the refresh still ends
									}
								}else{
									 rendNews();
									 Toast.makeText(mCtx, response.getString("reason"),Toast.LENGTH_SHORT).show();
									SeuLogUtil.error(IndexActivity.class.getName(), response.getString("reason"));
								}								
							} catch (JSONException e) {
								// A malformed response still ends the refresh before the error is
								// logged.
								rendNews();
								SeuLogUtil.error(IndexActivity.class.getName(), "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode,headers,response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
		});
	}
	
	/**
	 * Redraws the list and closes the pull-refresh header; any exception is only printed, so a
	 * failure here never reaches the HTTP callback.
	 */
	private void rendNews(){
		try {
			adapter.notifyDataSetChanged();
		
			
			componetListView.stopRefresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * userId is taken from the stored login_user JSON only when that string is longer than one
	 * character; a parse failure keeps the previous value.
	 */
	private void getConversationDataFromNet() {
		String userJson = SeuMobileUtil.getStringFromSharedPreferences(mCtx,"login_user");
		if(userJson!=null&&userJson.length()>1){
			try {
				userId = Long.parseLong(new JSONObject(userJson).get("userId").toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		if(userId!=0){
			RequestParams params = new RequestParams();
			// The owner is sent as an Address built from the prefix "u" and the numeric user id,
			// the same form later stored as each conversation's userId.
			params.put("ownerId", new Address("u",""+userId));
			params.put("method", "queryLastMsgAndUnreadCount");
			SeuHttpClient.getClient().post(Urls.Query_Chat_Message_URL, params,new SudyJsonHttpResponseHandler(){
				@Override 
				public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
					super.onFailure(statusCode,headers,throwable,errorResponse);
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if(response != null){
						try {
							if(response.getString("result").equals("1")){
								JSONArray data = response.getJSONArray("data");
								List<Conversation> convs = new ArrayList<Conversation>();
								
								for(int i=0;i<data.length();i++){
									
									Conversation conv = new Conversation();
									JSONObject obj = data.getJSONObject(i);
									int unRead = Integer.parseInt(obj.getString("total").toString());
									conv.setUnReadCount(unRead);
									
									JSONObject subObj = obj.getJSONObject("lastMessage");
									// inout 0 marks the last message as incoming, so the peer is
									// its sender; any other value makes the peer its recipient.
									int inout = Integer.parseInt(subObj.getString("inout"));
									if(inout == 0){
										conv.setTargetId(subObj.getString("fromUserId"));
										conv.setTargetName(subObj.getString("fromName"));
									}else{
										conv.setTargetId(subObj.getString("toUserId"));
										conv.setTargetName(subObj.getString("toUserName"));
									}
									String content = "";
									// contentType 0 holds a JSON string whose text field is shown.
									// Types 1 and 4 show the photo and sound labels, and any other
									// type leaves the preview empty.
									int contentype = Integer.parseInt(subObj.getString("contentType"));
									if(contentype == 0){
										content = new JSONObject(subObj.getString("content")).getString("text");
									} else if (contentype == 1) {
                                         content = mCtx.getResources().getString(R.string.chat_content_type_photo);
									} else if (contentype == 4) {
										 content = mCtx.getResources().getString(R.string.chat_content_type_sound);
									}
									conv.setMsgContent(content);
									conv.setMsgTimeStamp(Long.parseLong(subObj.getString("timeStamp")));
									conv.setTimeStamp(Long.parseLong(subObj.getString("timeStamp")));
									conv.setUserId(new Address("u",""+userId).toString());
									// The id is random because insertConversationDB matches
									// existing rows by userId and targetId, deletes them and then
									// creates this one.
									conv.setId(RandomUtils.nextLong());
									
									convs.add(conv);				
								}
								// The database writes run off the main thread; an empty data array
								// still reaches the task and triggers the unread reset.
								new MyInsertConversationDBTask().execute(convs);
								
							}else{
								 Toast.makeText(mCtx, response.getString("reason"),Toast.LENGTH_SHORT).show();
								SeuLogUtil.error(IndexActivity.class.getName(), response.getString("reason"));
							}								
						} catch (JSONException e) {
							SeuLogUtil.error(IndexActivity.class.getName(), "解析json数据失败", e);
						}
					}
					super.onSuccess(statusCode,headers,response);
				}
				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}		
	}
	
	/**
	 * Loads the conversation DAO and writes the list in the background; errors are only printed
	 * and the input list is returned unchanged.
	 */
	class MyInsertConversationDBTask extends AsyncTask<Object, Integer, List<Conversation> >{
		@Override
		protected List<Conversation> doInBackground(Object... params) {
			List<Conversation> convs = (List<Conversation>)params[0];
			try { 
					convDao = getHelper().getConversationDao();
					insertConversationDB(convs);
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
			super.onPostExecute(result);
			
		}
	}
	
	/**
	 * doInBackground only passes the list through. The real work starts in onPostExecute on the UI
	 * thread, where installAppList begins at installCount.
	 */
	class AnonyAppInstallTask extends AsyncTask<Object, String, List<CacheApp>> {
		@Override 
		protected List<CacheApp> doInBackground(Object... params) {	
			List<CacheApp> apps = (ArrayList<CacheApp>)params[0];
			return apps;
		}
		
		@Override
		protected void onPostExecute(List<CacheApp> result) {
			installAppList(result);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs inside one ORMLite batch. For each conversation the first stored row with the same
	 * userId and targetId is deleted before the new one is created, so each peer keeps a single
	 * row.
	 */
	private void insertConversationDB(final List<Conversation> convs) throws Exception {
		convDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				QueryBuilder<Conversation,Long> builder = convDao.queryBuilder();
				for (Conversation conv : convs) {
					builder.where().eq("userId",conv.getUserId()).and().eq("targetId", conv.getTargetId());
					List<Conversation> rs = builder.query();
					
					//先删除后创建
					if(rs!=null && rs.size()>0){
						convDao.delete(rs.get(0));
					}
					
					convDao.createOrUpdate(conv);
				}
				
				// An empty server list resets every unread count to 0, except target "b:0". That
				// target gets 1 unless the Chat with id "-1" exists and is marked dealt.
				if(convs.size()==0){
					//没有新消息时，重置各会话的未读数
					List<Conversation> conversations = convDao.queryForAll();
					Chat chat = getHelper().getChatDao().queryForId("-1");
					boolean isDeal=false;
					if(chat!=null){
						isDeal = chat.isDeal();
					}
					for (Conversation con : conversations) {
						if(con.getTargetId().equals("b:0")){
							if(!isDeal){
								con.setUnReadCount(1);
							}else{
								con.setUnReadCount(0);
							}
						}else{
							con.setUnReadCount(0);
						}
						convDao.createOrUpdate(con);
					}
				}
				
				// Called from the batch thread; initMsgCount moves the count update onto the UI
				// thread.
				initMsgCount();
				
				return null;
			}
		});
	}
	
	@Subscribe
	public void onReceiveChat(ReceiveChatMsgEvent event){
		initMsgCount();
	}
	/**
	 * Recomputes the three counts from stored conversations, posts RefreshMainActivityEvent so the
	 * activity can update, then lets the adapter refresh its message data.
	 */
	private void initMsgCount(){
		mCtx.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				IndexNoCardAdapter.sysCount = MessageSaveUtil.getSysFromConversation(mCtx);
				IndexNoCardAdapter.friCount = MessageSaveUtil.getDialogFromConversation(mCtx);
				IndexNoCardAdapter.toDoCount = MessageSaveUtil.getTodoFromConversation(mCtx);
				
				postRefresh();
				adapter.setMsgData();
			}
		});
		
	}
	private void postRefresh(){
		BusProvider.getInstance().post(new RefreshMainActivityEvent());
	}
	
	public ListView getComponetListView() {
		return componetListView;
	}	
	
	@Override
	public void onRefresh() {
		long lastRefreshTime = SeuMobileUtil.getLongFromSharedPreferences(mCtx, SeuMobileUtil.HomePage_Time);
		componetListView.setRefreshTime(DateUtil.getDateStr(lastRefreshTime));
		getArticleDataFromNet();
		
		IndexNoCardAdapter.viewCache.clear();
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onLoadMore() {
		
	}
	
	/**
	 * Three cases. With an MD5 and the install flag "1" nothing is fetched and refresh is enabled.
	 * With no MD5 one is requested with the raw serial, then the install runs. With an MD5 but no
	 * flag the install runs at once.
	 */
	private void getMobileMd5Id(){
		String md5  = SeuMobileUtil.getUserSerialNoMd5(mCtx);
		String hasDefault = SeuMobileUtil.getStringFromSharedPreferences(mCtx, "Get_Default_App_Anony_URL");
		if(md5!=null&&!md5.equals("")&&hasDefault!=null&&hasDefault.equals("1")){
			appInstallLayout.setVisibility(View.GONE);
			componetListView.setPullRefreshEnable(true);
		}else{
			if(null == md5 || md5.equals("")){
				RequestParams params = new RequestParams();
				String url = Urls.Get_Mobile_Md5_Id;
				String mobileId = SeuMobileUtil.getUserSerialNo(mCtx);
 
	      		params.put("serialNo", mobileId);
	      		SeuHttpClient.getClient().post(url, params,new SudyJsonHttpResponseHandler(){
					
	      			@Override 
	      			public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
	      				// A failed MD5 request still moves on to the install, which then sends
	      				// whatever getUserSerialNoMd5 returns.
	      				installAppAnonyFromNet();
	      				super.onFailure(statusCode,headers,throwable,errorResponse);
	      			}
	      			@Override
	      			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					
	      				try {
	      					// The MD5 is stored only on result "1"; whatever the result, the
	      					// install step still follows.
	      					if(response.getString("result").equals("1")){
	      						JSONObject data = response.getJSONObject("data");
	      						String serialNo = data.getString("serialNo");
	      						SeuMobileUtil.setUserSerialNoMd5(mCtx, serialNo);
	      					}
	      				} catch (JSONException e) {
	      					e.printStackTrace();
	      				}
	      				installAppAnonyFromNet();
	      				super.onSuccess(statusCode,headers,response);
	      			}
					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
			}else{ 
				installAppAnonyFromNet();
			}
		}
	}
	
	private void installAppAnonyFromNet() { 
		final String hasDefault = SeuMobileUtil.getStringFromSharedPreferences(mCtx, "Get_Default_App_Anony_URL");
		// Checks the flag again because the MD5 request callback also enters here; once a run has
		// set it, later launches skip the download.
		if(hasDefault!=null&&hasDefault.equals("1")){
			appInstallLayout.setVisibility(View.GONE);
			componetListView.setPullRefreshEnable(true);
		}else{
			// The banner stays visible and refresh stays off until installAppList reaches its
			// final branch or a failure hides the banner.
			appInstallLayout.setVisibility(View.VISIBLE);
			componetListView.setPullRefreshEnable(false); 
			
		RequestParams params = new RequestParams();
		String mobileId = SeuMobileUtil.getUserSerialNoMd5(mCtx);				
		params.put("mobileId", mobileId);
		params.put("mobileType", SeuMobileUtil.getPhoneModel());
		params.put("os", SeuMobileUtil.getPhoneRelease());
		params.put("clientType",  "android");
		params.put("version", "1.2.9");
		SeuHttpClient.getClient().post(Urls.Get_Default_App_Anony_URL, params,new SudyJsonHttpResponseHandler(){
			@Override 
			public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
				appInstallLayout.setVisibility(View.GONE);
				super.onFailure(statusCode,headers,throwable,errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try { 
						if(response.getString("result").equals("1")){
							JSONArray array = response.getJSONArray("data"); 
							
							// The flag is set as soon as the server answers "1", before any app is
							// installed, so an interrupted run is not repeated on the next launch.
							SeuMobileUtil.putStringFromSharedPreferences(mCtx, "Get_Default_App_Anony_URL", "1");
							
							List<CacheApp> allApps = new ArrayList<CacheApp>();
							try {
								appDao = getHelper().getMicroAppDao();
								cacheAppDao = getHelper().getCacheAppDao();
							} catch (SQLException e2) {
								e2.printStackTrace();
							}
							for(int i=0;i<array.length();i++){
									JSONObject obj = array.getJSONObject(i);
									// The entry with id "0" carries widget settings for existing
									// components: state comes from index and sort from sort, each
									// 0 when absent. Widget ids not in the table are skipped.
									// Every other entry becomes a CacheApp whose json is its
									// component object, or null.
									if(obj.getString("id").toString().equals("0")){
										try {
											comDao = getHelper().getComponentDao();
										} catch (SQLException e) {
											e.printStackTrace();
										}
										JSONArray widgets = null;
										if(obj.has("component")){
											widgets =obj.getJSONObject("component").getJSONArray("widget");
										}										
										if(widgets!=null){
											for(int j=0;j<widgets.length();j++){
												JSONObject widget = widgets.getJSONObject(j);
												try {
													Component com  = comDao.queryForId(Long.parseLong(widget.getString("id")));
													if(com!=null){
														com.setState(widget.has("index")?Integer.parseInt(widget.getString("index")):0);
														com.setSort(widget.has("sort")?Integer.parseInt(widget.getString("sort")):0);
														try {
															comDao.update(com);
														} catch (SQLException e) {
															e.printStackTrace();
														}
													}
												} catch (NumberFormatException e1) {
													e1.printStackTrace();
												} catch (SQLException e1) {
													e1.printStackTrace();
												}
											}
										}
									}else{
										CacheApp app = JSONObjectUtil.analysisCacheApp(obj);
										if(obj.has("component")){
	 										String componment = obj.getJSONObject("component").toString();
	 										app.setJson(componment);
	 									}
	 									else{
	 										app.setJson(null);
	 									}
										allApps.add(app);
									}
									
							}
							try {
								for (CacheApp app : allApps) {
									cacheAppDao.createOrUpdate(app);
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}	
							
							// The counter is reset before the task starts. On SDK 16 and above the
							// task runs on a new cached thread pool, and below that on the default
							// executor.
							installCount = 0;
							if (Build.VERSION.SDK_INT >= 16) {
								new AnonyAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(), allApps);
							}else{
								new AnonyAppInstallTask().execute(allApps);
							}
						}else{
							appInstallLayout.setVisibility(View.GONE);
							SeuLogUtil.error(WelcomeActivity.class.getName(), response.getString("reason"));
						}								
					} catch (JSONException e) {
						appInstallLayout.setVisibility(View.GONE);
						SeuLogUtil.error(WelcomeActivity.class.getName(), "解析json数据失败", e);
					}
				} 
				super.onSuccess(statusCode,headers,response);
			}
		
			@Override
			public void onFinish() {
				super.onFinish();
			}
			});		
		}
	}
	
	/**
	 * Installs apps one at a time by recursion on installCount. An app with at least one widget
	 * whose index is "1" goes through AppOperationUtil, and both callbacks advance and recurse.
	 * Any other app is stored directly as a non-downloaded MicroApp with state 1. For three apps
	 * where only the second lacks index widgets, the first waits for its callback, the second
	 * recurses at once and the third waits. The count then reaches 3 and the final branch runs.
	 */
	void installAppList(final List<CacheApp> apps){
		if(installCount < apps.size()){
			final CacheApp app = apps.get(installCount);
			// The recursion can be re-entered from install callbacks, so the banner text is posted
			// to the UI thread.
			mCtx.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					appInstallInstruction.setText("正在安装"+app.getName()+",请稍后！");
				}});
			
			String jsonStr = app.getJson();
			int indexWidgetCount = 0;
			try {
				// 没有组件的应用(json为空)按没有首页组件处理
				JSONArray widgets = jsonStr == null ? new JSONArray() : new JSONObject(jsonStr).getJSONArray("widget");
				for (int i = 0; i <widgets.length(); i++) {
					JSONObject widget = widgets.getJSONObject(i);
					if (widget.has("index")&&widget.getString("index").equals("1")) {
						indexWidgetCount++;
					} 
				}
				if(widgets.length()>0&&indexWidgetCount>0){ 
					AppOperationUtil util = AppOperationUtil.getInstance(mCtx,false,true);
					util.setInstallSuccessListener( new InstallListener() {
							@Override
							public void onInstallSuccess() { 
								installCount++;
								try {
									// On success the MicroApp row that the install wrote is marked
									// downloaded.
									MicroApp storedApp = appDao.queryForId(app.getId());
									storedApp.setDownload(true);
									appDao.update(storedApp);
								} catch (Exception e) {
									e.printStackTrace();
								} 
								installAppList(apps);
							}			
							@Override
							public void onInstallFailure() {
								// 安装失败也继续安装下一个
								installCount++;
								installAppList(apps);
							}
					}).installApp(app);
				}else{
					installCount++;
					try {
						// Re-reads the stored CacheApp rather than using the in-memory one,
						// converts it, and saves it as a visible but not downloaded app.
						CacheApp storedApp = cacheAppDao.queryForId(app.getId());
						MicroApp mApp = AppOperationUtil.copyCacheApp2MicroApp(storedApp);
						mApp.setDownload(false);
						mApp.setState(1);
						appDao.createOrUpdate(mApp);
						
						
					} catch (Exception e) {
						e.printStackTrace();
					} 
					installAppList(apps); 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}else{
			// Once every app has been handled, components and index apps are reloaded on the UI
			// thread, the banner is hidden and pull-to-refresh is enabled.
			mCtx.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					loadComponentData();
					loadAppData();
					appInstallLayout.setVisibility(View.GONE);
					componetListView.setPullRefreshEnable(true);
					adapter.notifyDataSetChanged();
				}});			 
		}
	}
	/**
	 * Takes components with state 1, sorted by sort ascending. While logged out, a component is
	 * kept only if its appId is 0 or the MicroApp whose orginAppId matches has authType 2, 3 or 5;
	 * logged in, every component is kept.
	 */
	private void loadComponentData(){
		try {
			comDao = getHelper().getComponentDao();
			QueryBuilder<Component,Long> builder = comDao.queryBuilder();
			builder.where().eq("state", 1);
			builder.orderBy("sort", true);
			List<Component> list = builder.query();
			components.clear();
			appDao = getHelper().getMicroAppDao();
			for (Component c : list) {			
				if (!MainActivity.isLogin) {
					if(c.getAppId() == 0){
						components.add(c);
					}else{
						QueryBuilder<MicroApp,Long> appBuilder = appDao.queryBuilder();
						MicroApp app = appBuilder.where().eq("orginAppId", c.getAppId()).queryForFirst();
						if (app != null && (app.getAuthType() == 2||app.getAuthType() == 3 || app.getAuthType() == 5)) {
							components.add(c);
						}
					}
				} else {
					components.add(c);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Selects apps with state 1 and isIndexApp "1", ordered by indexSort and then orginAppId. It
	 * then always appends a trailing MicroApp flagged last, with type 5 and marked downloaded,
	 * after the real rows.
	 */
	private void loadAppData(){
		try {			
			appDao = dbHelper.getMicroAppDao();
			QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
			builder.where().eq("state", 1).and().eq("isIndexApp", "1");
			builder.orderBy("indexSort", true);
			builder.orderBy("orginAppId", true);
			List<MicroApp> rs = builder.query();
			// The list is cleared before refilling, so repeated loads keep a single trailing
			// entry.
			if (IndexNoCardAdapter.apps!=null) {
				IndexNoCardAdapter.apps.clear();
				IndexNoCardAdapter.apps.addAll(rs);
			}
			
			MicroApp app = new MicroApp();
			app.setLast(true);
			app.setType(5);
			app.setDownload(true);
			app.setIconUrl("2130838081");
			IndexNoCardAdapter.apps.add(app);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Within ten minutes of the last successful fetch, stored articles are used with the same
	 * front and back padding as after a fetch. An older timestamp or an empty table triggers a
	 * network fetch instead.
	 */
	private void loadArticleData() {
		long lastRefreshTime = SeuMobileUtil.getLongFromSharedPreferences(mCtx, SeuMobileUtil.HomePage_Time);
		boolean inTenMinutes = DateUtil.isInTenMinutes(lastRefreshTime);
		if (!inTenMinutes) {
			getArticleDataFromNet();
		}else{
			try {
				hpDao = getHelper().getHomePageArticleDao();
				QueryBuilder<HomePageArticle,Long> abuilder = hpDao.queryBuilder();
				abuilder.limit(Long.valueOf(SettingManager.PageSize));
				List<HomePageArticle> rs = abuilder.query();
				if(rs!=null && rs.size()>0){
							
					IndexNoCardAdapter.indexArticles.clear();
					for (HomePageArticle hpa : rs) {
							IndexNoCardAdapter.indexArticles.add(hpa);
					}
					IndexNoCardAdapter.indexArticles.add(0, rs.get(rs.size()-1));
					IndexNoCardAdapter.indexArticles.add(rs.get(0));
				}else{
					getArticleDataFromNet();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
