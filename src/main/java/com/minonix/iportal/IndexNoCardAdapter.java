/*
 * Shows the home screen as a list of swipeable cards, one card per Component row, and supports the
 * app grid, news pager, message counters and embedded web or native widgets inside those cards.
 * getView builds each card once, keyed by component id, and stores it in the static viewCache.
 * Later calls only refresh the message, news or app card from the static apps, indexArticles and
 * count fields. The public setMsgData, setNewsData and setAppData methods with no arguments push
 * new values into the cached cards. Grid taps, long presses and drag-reorders change the same
 * static apps list, write the change to the database, then notify both this adapter and the grid's
 * IndexAppAdapter.
 */
package com.minonix.iportal;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.DialogNewActivity;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.AutoScrollUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.IntentPath;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.DragReorderListener;
import com.minonix.iportal.view.DragSortGridView;
import com.minonix.iportal.view.IndexViewPager;
import com.minonix.iportal.view.MyHorizontalScrollView;
import com.minonix.iportal.widget.WidgetClassLoader;
import com.minonix.iportal.widget.WidgetContext;
import com.viewpagerindicator.RoundCirclePageIndicator;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexNoCardAdapter extends BaseAdapter {
	private static final int Type_Msg = 0;
	private static final int Type_News = 1;
	private static final int Type_App = 2;
	private static final int Type_Pending = 3;
	private static final int Type_URL = 4;
	private static final int Type_NativeApp = 5;
	private static final int Type_LocalHtml = 6;
	/**
	 * Single shared instance handed out by getInstance. It keeps its own component list and
	 * context until getInstance replaces it.
	 */
	private static IndexNoCardAdapter adapter;
	/**
	 * Articles shown in the news card's pager. They are read each time setNewsData runs, so
	 * callers fill this list before calling it.
	 */
	public static List<HomePageArticle> indexArticles = new ArrayList<HomePageArticle>();
	/**
	 * Apps shown in the home grid, shared with IndexAppAdapter. Deletes, unloads and reorders
	 * change this list in place, and the grid's row count is computed from its size.
	 */
	public static List<MicroApp> apps = new ArrayList<MicroApp>();
	/**
	 * Counters shown in the message card by setMsgData. Writers set these and then call
	 * setMsgData() so the cached card shows the new numbers.
	 */
	public static int sysCount = 0;
	public static int friCount = 0;
	public static int toDoCount = 0;
	/**
	 * Static, so built row views keyed by component id outlive an adapter of the same screen
	 * (getInstance drops them when it builds the adapter of another screen). A
	 * component id found here is never inflated again; only the msg, news and app rows are
	 * refreshed on reuse.
	 */
	public static Map<Long, View> viewCache = new HashMap<Long, View>();
	/**
	 * Built again by every setAppData call. Dialog and reorder callbacks use whichever grid
	 * adapter was built last.
	 */
	private IndexAppAdapter appAdapter;
	private MainActivity mCtx;
	private LayoutInflater inflater;
	/**
	 * Rows of the list. getCount, getItem, getItemId and getItemViewType all index into this list,
	 * so it must not change without a notifyDataSetChanged call.
	 */
	private List<Component> components;
	private Dao<MicroApp, Long> appDao;
	private Dao<Component, Long> componentDao;
	private Dao<MessageComponent, Long> msgComponentDao;
	private IndexImageIndicatorApapter imageAdapter;
	private ProgressDialog progressDialog = null;
	private Dao<Component, Long> comDao;
	private DBHelper dbHelper;
	public static boolean isClose = true;
	/**
	 * Stop flag checked by the reorder-persisting runnable on every loop step, together with the
	 * thread it runs on.
	 */
	private boolean mStopThread = false;
	private Thread mThread;

	/**
	 * dbHelper may be null; getHelper then fetches the shared DBHelper on first use.
	 */
	public IndexNoCardAdapter(MainActivity ctx, List<Component> datas,
			DBHelper dbHelper) {
		mCtx = ctx;
		inflater = LayoutInflater.from(ctx);
		this.components = datas;
		this.dbHelper = dbHelper;
	}

	public static IndexNoCardAdapter getInstance(MainActivity ctx,
			List<Component> datas, DBHelper dbHelper) {
		// A new adapter is built when none exists, the existing one is empty or belongs to another
		// screen (e.g. the activity was recreated), whose cached row views are dropped with it.
		// Otherwise datas and dbHelper passed here are ignored and the earlier instance is returned.
		if (null == adapter || adapter.getCount() == 0 || adapter.mCtx != ctx) {
			if (adapter != null && adapter.mCtx != ctx) {
				viewCache.clear();
			}
			adapter = new IndexNoCardAdapter(ctx, datas, dbHelper);
		}
		return adapter;
	}

	/**
	 * Row views of this instance keyed by component id. Unlike viewCache it belongs to the
	 * instance, so a new adapter starts with it empty.
	 */
	private Map<Long, View> viewList = new HashMap<Long, View>();

	public Map<Long, View> getViewList() {
		return viewList;
	}
	
	/**
	 * Returns null when position is not below the component count, and also when that component's
	 * view has not been built yet.
	 */
	public View getViewFromViewList(int position){
		return components.size() > position ? viewList.get(components.get(position).getId()) : null;
	}

	@Override
	public int getCount() {
		return components.size();
	}

	@Override
	public Object getItem(int position) {
		return components.get(position);
	}

	@Override
	public long getItemId(int position) {
		return components.get(position).getId();
	}

	/**
	 * Must match the seven values 0 to 6 that getItemViewType can return.
	 */
	@Override
	public int getViewTypeCount() {
		return 7;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	/**
	 * A null observer is skipped here, so callers can unregister without checking for null first.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * Ids 1 to 4 are checked before type, so those four rows are always the built-in cards,
	 * whatever their type field holds. For example, id 3 gives Type_App, and id 9 with a URL type
	 * gives Type_URL.
	 */
	@Override
	public int getItemViewType(int position) {
		Component component = components.get(position);
		if (component.getId() == 2) {
			return 0;
		} else if (component.getId() == 1) {
			return 1;
		} else if (component.getId() == 3) {
			return 2;
		} else if (component.getId() == 4) {
			return 3;
		} else if (component.getType() == Component.Component_UrlType) {
			return 4;
		} else if (component.getType() == Component.Component_nativeType) {
			return 5;
		} else if (component.getType() == Component.Component_LocalHtmlType) {
			return 6;
		}
		// an unknown kind is not recycled: only types below getViewTypeCount may be returned
		return IGNORE_ITEM_VIEW_TYPE;
	}

	/**
	 * convertView is ignored; views come from viewCache instead of list recycling.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Component component = components.get(position);
		return generatorView(position, component, convertView);
	}

	/**
	 * Forwards to generatorPreView; convertView has no effect on the result.
	 */
	private View generatorView(final int position, Component component,
			View convertView) {
		View v = null;
		v = generatorPreView(position, component);
		return v;
	}

	/**
	 * On a cache hit the stored card is returned and only its data is refreshed. On a miss a new
	 * swipe card is inflated, its content view is built, and the card is stored both in viewList
	 * and viewCache under the component id.
	 */
	private View generatorPreView(final int position, Component component) {
		View view;
		IndexHolder holder;
		if (viewCache.containsKey(component.getId()))// view缓存，会明显减少getview时的耗时，提高滑动的流畅性
		{
			view = viewCache.get(component.getId());
			holder = (IndexHolder) view.getTag();
			// 某个控件需要变动时，可针对需变动的单个控件单独做处理
			if (getItemViewType(position) == Type_Msg) {
				setMsgData(holder);
			} else if (getItemViewType(position) == Type_News) {
				setNewsData(holder);
			} else if (getItemViewType(position) == Type_App) {
				setAppData(holder);
			}

			if (!viewList.containsKey(component.getId())) {
				viewList.put(component.getId(), view);
			}
		} else {
			holder = new IndexHolder();
			// Outer card: a horizontal scroll view holding a front panel for content and a back
			// panel with the delete and lock labels.
			view = inflater.inflate(R.layout.item_horizontal_scrollview, null);
			holder.mScrollView = (HorizontalScrollView) view
					.findViewById(R.id.frame);
			holder.mFront = (ViewGroup) view.findViewById(R.id.front);
			holder.mBack = view.findViewById(R.id.back);
			holder.deleteText = (TextView) view
					.findViewById(R.id.index_delete_button);
			holder.lockText = (TextView) view
					.findViewById(R.id.index_delete_button_no);
			holder.mCover = (ImageView) view.findViewById(R.id.cover);
			holder.mCover.setOnClickListener(new CoverClickEvent(holder));
			// Content spans the full wrap width, with MATCH_PARENT height.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			WindowManager wm = (WindowManager) mCtx
					.getSystemService(Context.WINDOW_SERVICE);
			// Front panel is made exactly one screen wide, so the back panel starts off-screen and
			// is only reached by scrolling sideways. setBackWidth receives the back panel's
			// natural width measured with unspecified bounds.
			params.width = wm.getDefaultDisplay().getWidth();
			holder.mFront.setLayoutParams(params);
			((MyHorizontalScrollView) holder.mScrollView)
					.setBackWidth(getOnCreateViewWidth(holder.mBack));
			// Empty listeners make the front and back panels clickable, so taps on them are
			// consumed here instead of reaching the list row.
			holder.mFront.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			holder.mBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			View v = null;
			// Type 1 components get a built-in card from getPreView, which only builds for ids 1
			// to 4. Every other type goes to getUrlView, which only builds for URL, local HTML and
			// native widget rows.
			switch (component.getType()) {
			case 1:
				v = getPreView(position, component, holder);
				break;
			default:
				v = getUrlView(position, component, holder);
				break;
			}
			// a component no builder knows shows an empty card
			if (v == null) {
				v = new View(mCtx);
			}

			// If the content view already has a LinearLayout parent, that parent's children are
			// all removed so the view can be added to mFront. Otherwise mFront is emptied first.
			if (v.getParent() != null) {
				if (v.getParent() instanceof LinearLayout) {
					((LinearLayout) v.getParent()).removeAllViews();
				}
			} else {
				holder.mFront.removeAllViews();
			}

			// Content goes in at index 0 of the front panel. The holder set as tag is what cache
			// hits read back in generatorPreView and in the no-argument set*Data methods.
			holder.mFront.addView(v, 0);
			view.setTag(holder);
			if (!viewList.containsKey(component.getId())) {
				viewList.put(component.getId(), view);
			}
			if (view != null) {
				viewCache.put(component.getId(), view);
			}
		}

		// slide back view visibility to gone
		holder.mBack.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Inflates the content for the built-in card that matches the row's view type and stores its
	 * widgets in the holder. The data setters then fill them from the static fields. Any other
	 * view type returns null.
	 */
	private View getPreView(int position, Component component,
			IndexHolder holder) {
		View view = null;
		if (getItemViewType(position) == Type_Msg) {
			view = inflater.inflate(R.layout.msginfo_index, null);
			holder.textView1 = (TextView) view
					.findViewById(R.id.pending_count_system);
			holder.textView2 = (TextView) view
					.findViewById(R.id.pending_count_chat);
			holder.textView3 = (TextView) view
					.findViewById(R.id.pending_count_pending);
			holder.systemMsgLayout = (LinearLayout) view
					.findViewById(R.id.system_msginfo_index);
			holder.chatMsgLayout = (LinearLayout) view
					.findViewById(R.id.chat_msginfo_index);
			holder.pendingMsgLayout = (LinearLayout) view
					.findViewById(R.id.pending_msginfo_index);
			holder.systemMsgLayout.setOnClickListener(systemMsgListener);
			holder.chatMsgLayout.setOnClickListener(chatMsgListener);
			holder.pendingMsgLayout.setOnClickListener(pendingMsgListener);
			setMsgData(holder);
		} else if (getItemViewType(position) == Type_News) {
			view = inflater.inflate(R.layout.index_imageindicator, null);
			holder.mPager = (IndexViewPager) view
					.findViewById(R.id.imageview_pager_index);
			holder.mIndicator = (RoundCirclePageIndicator) view
					.findViewById(R.id.imageview_indicator_index);

			setNewsData(holder);
		} else if (getItemViewType(position) == Type_App) {
			// Column count comes from SeuMobileUtil for both layouts. The small layout is chosen
			// when smallVersionHoneycomb() is true, and setAppData then casts the grid to
			// DragSortGridView only when that check is false.
			int indexAppCols = SeuMobileUtil.getIndexAppCols(mCtx);
			if (SeuMobileAppliaction.smallVersionHoneycomb()) {
				view = inflater.inflate(R.layout.index_small_no_card_app, null);
			} else {
				view = inflater.inflate(R.layout.index_no_card_app, null);
			}
			holder.gridView = (GridView) view.findViewById(R.id.appInfo_index);
			holder.gridView.setNumColumns(indexAppCols);

			setAppData(holder);
		} else if (getItemViewType(position) == Type_Pending) {
			view = inflater.inflate(R.layout.index_remark, null);
			holder.textView1 = (TextView) view.findViewById(R.id.remark_index);
		}
		return view;
	}

	/**
	 * Calls success with the parameters for the component's app, found by orginAppId (first
	 * match). It may answer at once or only after the HTTP reply from getAppValidCode. A
	 * SQLException or a missing app row answers false.
	 */
	private void constructUrlParams(final Component component,
			final OnGetParamMapSuccess success) {
		try {
			final MicroApp app = dbHelper.getMicroAppDao()
					.queryForEq("orginAppId", component.getAppId()).get(0);
			if (app.getAuthType() == 2) // 不鉴权
			{
				success.onSuccess(true, constructUrlParams(app, component));
			} else {
				// A new code is requested when the stored one is missing or DateUtil.isInOneDay
				// reports false. Auth type 5 never requests one and goes straight to building
				// parameters, as auth type 2 does.
				if ((!SettingManager.containsValidCode(mCtx, app)
						|| !DateUtil.isInOneDay(mCtx, app)) && app.getAuthType() != 5
						) // 无有效验证码时重新获取
				{
					getAppValidCode(app, new OnGetAppValidateCodeSuccess() {

						@Override
						public void onSuccess(boolean result) {
							if (result) {
								success.onSuccess(true, constructUrlParams(app,
										component));
							} else {
								success.onSuccess(false, null);
							}

						}
					});
				} else {
					success.onSuccess(true, constructUrlParams(app, component));
				}
			}
		} catch (SQLException | IndexOutOfBoundsException e) { // no row of the app: nothing to build
			SeuLogUtil.error("IndexActivity", "构造widget url参数出错", e);
			success.onSuccess(false, null);
		}
	}

	/**
	 * Builds the query parameters for opening the app and records a visit statistic on every call.
	 * Auth types 0 and 1 add the user's id, name and uxid when a user is logged in. Type 3 adds
	 * the proxy name and credit too. If reading a code field throws, the fields after it are
	 * skipped, a toast is shown, and the partly filled map is still returned.
	 */
	private ParameterMap constructUrlParams(MicroApp app, Component component) {
		ParameterMap params = new ParameterMap("&");
		User user = SeuMobileUtil.getCurrentUser();
		AppOperationUtil.saveVisitStatistic(app, mCtx);
		// Native APK apps also carry the key/value pairs parsed from the component's main URL by
		// AppOperationUtil.getIntentPath.
		if(app.getType() == MicroApp.AppType_NativeApk){
			//原生态ApK相关的参数
			IntentPath intentPath = AppOperationUtil.getIntentPath(component.getMainUrl());
			ComponentName componentName = new ComponentName(app.getInstallUrl(), intentPath.getName());
			try{
			final Intent intent = new Intent();
			intent.setComponent(componentName);
			if(intentPath.getParams() != null){
				final Set<String> set = intentPath.getParams().keySet();
				for(Iterator<String> iter = set.iterator();iter.hasNext();){ 
					String key = iter.next().toString();
					params.putParameter(key, intentPath.getParams().get(key));
				}}
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(mCtx,"构建url参数出错！", Toast.LENGTH_SHORT).show();
			}
		}
		try {
			JSONObject obj = SettingManager.getValidCode(mCtx, app);
			if( obj != null) {
				params.putParameter("iportal.timestamp",  obj.getString("iportal.timestamp"));
				params.putParameter("iportal.nonce",obj.getString("iportal.nonce"));
				params.putParameter("iportal.signature", obj.getString("iportal.signature"));
				params.putParameter("iportal.signature2", obj.getString("iportal.signature2"));	
			}
			params.putParameter("iportal.group", SystemConfigUtil.getInstance(mCtx).getAppOpenType());
			params.putParameter("iportal.device", (user == null ? "" : user.getDevice()));
			
			// Other auth types get only the code fields, group and device.
			if (app.getAuthType() == 0 || app.getAuthType() == 1) // 静默登录或认证(携带认证之后得到的sessionid)
			{
				if(user != null) {
					params.putParameter("iportal.uid",  String.valueOf(user.getId()));
					params.putParameter("iportal.uname", user.getUserName());
					params.putParameter("iportal.uxid",  user.getUxid());
				}
			} else if (app.getAuthType() == 3) {
				if(user != null) {
					params.putParameter("iportal.uid", String.valueOf(user.getId()));
					params.putParameter("iportal.uname", user.getUserName());
					params.putParameter("iportal.uxid",  user.getUxid());
				}
				params.putParameter("iportal.proxyUid", app.getProxyUserName());
				params.putParameter("iportal.proxyCredit",  app.getProxyPassword());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mCtx, "构建url参数出错！", Toast.LENGTH_SHORT).show();
		}
		return params;
	}

	/**
	 * Answers success(false) at once when nobody is logged in. Otherwise it posts the app id, user
	 * id, uxid, group and hashed device serial to Urls.Get_App_Valid_Code. It answers true only
	 * when the reply's result is "1".
	 */
	public void getAppValidCode(final MicroApp app,
			final OnGetAppValidateCodeSuccess success) {
		RequestParams params = new RequestParams();
		final User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			success.onSuccess(false);
		} else {
			params.put("id", app.getId());
			params.put("userId", user.getId());
			params.put("uxid", user.getUxid());
			params.put("group", SystemConfigUtil.getInstance(mCtx).getAppOpenType());
			params.put("device",	MdUtil.MD5(SeuMobileUtil.getUserSerialNoMd5(mCtx)));//md5加密
			params.setNeedLogin(true);
			
			// Reply arrives asynchronously, so callers must not expect parameters to be ready when
			// this method returns.
			SeuHttpClient.getClient().post(Urls.Get_App_Valid_Code, params,
					new SudyJsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							success.onSuccess(false);
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (response != null) {
								try {
									if (response.getString("result").equals(
											"1")) {
										JSONObject obj = response.getJSONObject("data");
										// Code data is kept in shared preferences under the app id
										// followed by "_code". For example, app 42 is stored under
										// "42_code".
										SeuMobileUtil.putStringFromSharedPreferences(mCtx, app.getId() + "_code", obj.toString());
										success.onSuccess(true);
									} else {
										SeuLogUtil
												.error(LoginActivity.class
														.getName(), response
														.getString("reason"));
										success.onSuccess(false);
									}
								} catch (JSONException e) {
									SeuLogUtil.error(LoginActivity.class
											.getName(), "解析json数据失败", e);
									success.onSuccess(false);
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
	}

	/**
	 * Builds the content of a non-built-in card. URL and local HTML rows get a web view that loads
	 * later, once the parameters are ready. Native rows load a widget from the app's widgets.jar.
	 * Any other view type returns null.
	 */
	private View getUrlView(final int position, final Component component,
			IndexHolder holder) {
		View view = null;
		if (getItemViewType(position) == Type_URL
				|| getItemViewType(position) == Type_LocalHtml) {

			view = inflater.inflate(R.layout.index_url_componment, null);
			final SeuWebView webview = (SeuWebView) view
					.findViewById(R.id.index_url_webview);
			webview.getSettings().setBuiltInZoomControls(false);
			webview.getSettings().setUseWideViewPort(false);
			webview.getSettings().setLoadWithOverviewMode(false);
			webview.setFocusableInTouchMode(false);
			holder.webView = webview;

			// Web view is loaded inside this callback, which may run only after the HTTP reply. A
			// false result leaves the web view blank.
			constructUrlParams(component, new OnGetParamMapSuccess() {

				@Override
				public void onSuccess(boolean result, ParameterMap params) {
					if (result) {
						String url = component.getMainUrl();
						if (url.lastIndexOf("?") == -1) {
							url = url + "?";
						}else{
							url = url + "&";
						}
						JSAddress address = new JSAddress("w", component.getId()
								+ "");
						webview.loadUrl(url + params.toString(),
								address.toString());
					}
				}
			});

			// Height is stored in dp and converted to pixels. For example, 120 dp at a display
			// density of 2.0 gives 240 px. A height of 0 keeps the layout's own height.
			if (component.getHeight() != 0) {
				DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
				int height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, component.getHeight(), dm);
				holder.webView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height));
			}
		}
		// Widget is loaded from widgets.jar in the app's own directory, located through the
		// component's app id.
		if (getItemViewType(position) == Type_NativeApp) {
			String filePath = SettingManager.getSettingsManager(mCtx)
					.getAppDirectory(component.getAppId())
					+ File.separator
					+ "widgets.jar";
			File file = new File(filePath);
			if (file.exists()) {
				try {
					final WidgetContext widgetContext = new WidgetContext(mCtx,
							component.getAppId() + "");
					// Widget view comes from the class named by the component's main URL, loaded
					// from the jar. It gets the same parameters as web cards, but as extras on its
					// WidgetContext.
					view = WidgetClassLoader.newWidget(widgetContext,
							component.getMainUrl());

					// construct the intent path params
					MicroApp app = dbHelper.getMicroAppDao()
							.queryForEq("orginAppId", component.getAppId())
							.get(0);
					User user = SeuMobileUtil.getCurrentUser();
					IntentPath intentPath = AppOperationUtil
							.getIntentPath(component.getMainUrl());

					if (intentPath.getParams() != null) {
						Set<String> set = intentPath.getParams().keySet();
						for (Iterator<String> iter = set.iterator(); iter
								.hasNext();) {
							String key = iter.next().toString();
							widgetContext.putExtra(key, intentPath.getParams()
									.get(key));
						}
					}
					// Any exception in this block is printed and the rest of the extras are
					// skipped. The view already created by newWidget is still returned.
					JSONObject obj = SettingManager.getValidCode(mCtx, app);
					if( obj != null) {
						widgetContext.putExtra("iportal.timestamp",  obj.getString("iportal.timestamp"));
						widgetContext.putExtra("iportal.nonce",obj.getString("iportal.nonce"));
						widgetContext.putExtra("iportal.signature", obj.getString("iportal.signature"));
						widgetContext.putExtra("iportal.signature2", obj.getString("iportal.signature2"));	
					}
					widgetContext.putExtra("iportal.group", SystemConfigUtil.getInstance(mCtx).getAppOpenType());
					widgetContext.putExtra("iportal.device",  (user == null ? "" : user.getDevice()));
					
					if (app.getAuthType() == 0 || app.getAuthType() == 1) // 静默登录或认证(携带认证之后得到的sessionid)
					{
						widgetContext.putExtra("iportal.uid",  String.valueOf(user.getId()));
						widgetContext.putExtra("iportal.uxid",  user.getUxid());
						widgetContext.putExtra("iportal.uname", user.getUserName());
					} else if (app.getAuthType() == 3) {
						widgetContext.putExtra("iportal.uid",  String.valueOf(user.getId()));
						widgetContext.putExtra("iportal.uxid",  user.getUxid());
						widgetContext.putExtra("iportal.uname", user.getUserName());
						widgetContext.putExtra("iportal.proxyUid", app.getProxyUserName());
						widgetContext.putExtra("iportal.proxyCredit",  app.getProxyPassword());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Shown in place of the widget when the jar file does not exist.
				TextView textView = new TextView(mCtx);
				textView.setText("未找到本地化组件~~~~");
				view = textView;
			}

			// Native cards use AbsListView layout params, unlike the LinearLayout params of web
			// cards.
			if (component.getHeight() != 0) {
				DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
				int height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, component.getHeight(), dm);
				view.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, height));
			}
		}
		return view;
	}

	/**
	 * Forwards taps on the card's cover image to its MyHorizontalScrollView.
	 */
	private class CoverClickEvent implements View.OnClickListener {

		IndexHolder mHolder;

		public CoverClickEvent(IndexHolder holder) {
			mHolder = holder;
		}

		@Override
		public void onClick(View v) {
			if (mHolder.mScrollView instanceof MyHorizontalScrollView) {
				((MyHorizontalScrollView) mHolder.mScrollView).coverClick();
			}
		}
	}

	/**
	 * 删除APP
	 */
	public void delAppClickListener(MicroApp item) {
		// Both buttons share one DialogInterfaceOnClickListener, which tells them apart by the
		// button id it receives.
		AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
		dialog.setTitle("提示");
		dialog.setMessage(mCtx.getResources()
				.getString(R.string.tip_app_delete_tip));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterfaceOnClickListener(item));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
				new DialogInterfaceOnClickListener(item));
		dialog.show();
	}

	/**
	 * Measures the view with unspecified bounds and returns the width it would take naturally.
	 * Used before layout so the scroll view knows how far the back panel reaches.
	 */
	private int getOnCreateViewWidth(View v) {
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
		return v.getMeasuredWidth();
	}

	/**
	 * Opens the system-message dialog when stored login JSON with a userId exists. Otherwise,
	 * including on any JSON error, it starts login.
	 */
	private View.OnClickListener systemMsgListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String userJson = SeuMobileUtil.getStringFromSharedPreferences(
					mCtx, "login_user");
			// A stored string of length 0 or 1 counts as not logged in.
			if (null != userJson && userJson.length() > 1) {
				try {
					JSONObject jsonObj = new JSONObject(userJson);
					// JSONObject.get throws JSONException when userId is absent, so a missing key
					// reaches the catch branch and starts login.
					if (null != jsonObj && jsonObj.get("userId") != null) {
						Intent intent = new Intent(mCtx,
								DialogNewActivity.class);
						intent.putExtra("targetId", new Address("b", "0").toString());
						intent.putExtra("targetName", "系统信息");
						mCtx.startActivity(intent);
					} else {
						SeuMobileUtil.startLoginActivityForResult(mCtx);
					}
				} catch (JSONException e) {
					SeuMobileUtil.startLoginActivityForResult(mCtx);
				}
			} else {
				SeuMobileUtil.startLoginActivityForResult(mCtx);
			}
		}
	};

	/**
	 * Same login check as the system-message listener. When logged in, it switches to the message
	 * tab instead of opening a dialog.
	 */
	private View.OnClickListener chatMsgListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String userJson = SeuMobileUtil.getStringFromSharedPreferences(
					mCtx, "login_user");
			if (null != userJson && userJson.length() > 1) {
				try {
					JSONObject jsonObj = new JSONObject(userJson);
					if (null != jsonObj && jsonObj.get("userId") != null) {
						// From_Type is set before the footer radio button is checked, so whatever
						// reacts to that check can read it.
						MainActivity.From_Type = 3;
						((RadioButton) ((RadioGroup) mCtx
								.findViewById(R.id.radioGroup_footer))
								.findViewById(R.id.msg_footer)).setChecked(true);
					} else {
						SeuMobileUtil.startLoginActivityForResult(mCtx);
					}
				} catch (JSONException e) {
					SeuMobileUtil.startLoginActivityForResult(mCtx);
				}
			} else {
				SeuMobileUtil.startLoginActivityForResult(mCtx);
			}
		}
	};

	private View.OnClickListener pendingMsgListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String userJson = SeuMobileUtil.getStringFromSharedPreferences(
					mCtx, "login_user");
			if (null != userJson && userJson.length() > 1) {
				try {
					JSONObject jsonObj = new JSONObject(userJson);
					if (null != jsonObj && jsonObj.get("userId") != null) {
						// Here From_Type is set to Type_App, which is 2, before the same message
						// tab is selected.
						MainActivity.From_Type = Type_App;
						((RadioButton) ((RadioGroup) mCtx
								.findViewById(R.id.radioGroup_footer))
								.findViewById(R.id.msg_footer)).setChecked(true);
					} else {
						SeuMobileUtil.startLoginActivityForResult(mCtx);
					}
				} catch (JSONException e) {
					SeuMobileUtil.startLoginActivityForResult(mCtx);
				}
			} else {
				SeuMobileUtil.startLoginActivityForResult(mCtx);
			}
		}
	};

	/**
	 * Shared by the cancel and confirm buttons of the delete dialogs. which equals
	 * DialogInterface.BUTTON_POSITIVE (-1) only for the confirm button.
	 */
	private class DialogInterfaceOnClickListener implements
			DialogInterface.OnClickListener {
		MicroApp app;

		public DialogInterfaceOnClickListener(MicroApp app) {
			this.app = app;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Confirm only unmarks the app as a home app and updates its row; it does not delete
			// the row. A failed update is printed, but the success toast and the list removal
			// still happen.
			if (which == -1) {
				app.setIsIndexApp(0);
				try {
					appDao = dbHelper.getMicroAppDao();
					appDao.update(app);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(mCtx, "删除成功", Toast.LENGTH_SHORT).show();
				// Relies on appAdapter having been built by setAppData before any delete dialog
				// can be shown.
				apps.remove(app);
				appAdapter.notifyDataSetChanged();
				notifyDataSetChanged();
			} else {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Refreshes the cached message card, component id 2. It does nothing until that card has been
	 * built once.
	 */
	public void setMsgData() {
		View v = viewCache.get(2l);
		if (v != null) {
			IndexHolder holder = (IndexHolder) v.getTag();
			setMsgData(holder);
		}
	}

	/**
	 * Null checks let it run on a holder whose count fields were never bound.
	 */
	public void setMsgData(IndexHolder holder) {
		if (holder.textView1 != null) {
			holder.textView1.setText(sysCount + "");
		}
		if (holder.textView2 != null) {
			holder.textView2.setText(friCount + "");
		}
		if (holder.textView3 != null) {
			holder.textView3.setText(toDoCount + "");
		}
	}

	/**
	 * Rebinds the cached app grid card, component id 3, when it exists.
	 */
	public void setAppData() {
		View v = viewCache.get(3l);
		if (v != null) {
			IndexHolder holder = (IndexHolder) v.getTag();
			setAppData(holder);
		}
	}

	/**
	 * Sets up grid listeners, builds a new IndexAppAdapter over apps, and sizes the grid. On
	 * non-small versions it uses drag-reorder and long-press drag; on small versions it uses plain
	 * click and long-press-delete listeners.
	 */
	public void setAppData(IndexHolder holder) {

		if(!SeuMobileAppliaction.smallVersionHoneycomb()){
		((DragSortGridView)holder.gridView)
		.setDragReorderListener(R.id.del_signal_app, mDragReorderListener);
			holder.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@TargetApi(11)
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					boolean flag = false;
					// Long press on the last cell is not consumed; any other cell shows the delete
					// buttons and starts a platform drag.
					if(position != apps.size() - 1){
						appAdapter.notifyDataDel(true);  //显示删除按钮
						notifyDataSetChanged();
						
						// Position is passed as the drag's local state and no clip data is sent.
						view.startDrag(null, new View.DragShadowBuilder(view),position, 0);

						flag = true;
					}
					return flag;
				}
			});
		} else {
		holder.gridView.setOnItemLongClickListener(longlistener);
		holder.gridView.setOnItemClickListener(itemListener);
		}
		appAdapter = new IndexAppAdapter(mCtx, apps, this);
		int indexAppCols = SeuMobileUtil.getIndexAppCols(mCtx);

		int setRows = SeuMobileUtil.getIndexAppRows(mCtx);

		// Rows are the larger of the configured row count and the rows the apps need. For example,
		// 10 apps in 4 columns need ceil(2.5) = 3 rows; with 2 configured rows, 3 rows are used.
		int appRows = (int) Math.ceil(apps.size()
				/ Double.parseDouble((indexAppCols + "")));

		int rows;

		if (setRows > appRows) {
			rows = setRows;
		} else
			rows = appRows;

		// Each row's height is the value UICommonUtil.convertPXToDIP returns for 100 with the
		// current display metrics.
		int x = UICommonUtil.convertPXToDIP(
				mCtx.getResources().getDisplayMetrics(), 100);
		int height = rows * x;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		if (holder.gridView != null) {
			
			
			holder.gridView.setLayoutParams(params);
			holder.gridView.setAdapter(appAdapter);
			if(!SeuMobileAppliaction.smallVersionHoneycomb()){
				  ((DragSortGridView)holder.gridView).setOnReorderingListener(dragSortListener);
			}
			// Kept so dragSortListener can reach the grid's current adapter.
			mGridView = holder.gridView;
		}
	}
	
	/**
	 * Click handler for small-version grids. Type 5 apps open IndexAppAddActivity, with request
	 * code 3008, only when isLast is true. Any other app opens through AppOperationUtil, with
	 * unload and load-failure handlers attached first.
	 */
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			final MicroApp app = apps.get(position);
			AppOperationUtil appOperation = AppOperationUtil.getInstance(mCtx,
					progressDialog, false, false);

			appOperation
					.setUnloadClickListener(new AppOperationUtil.UnloadClickListener() {
						@Override
						public void unloadClick() {

							// Local HTML, URL and pre-APK apps lose their database row and list
							// entry. A native APK loses them only when it is not installed;
							// otherwise the system uninstall screen is started with request code
							// 3006 and the row stays.
							if (app.getType() == MicroApp.AppType_LocalHtml) {
								uninstallAppInDb(app);
							} else if (app.getType() == MicroApp.AppType_NativeApk) {
								PackageInfo packageInfo = null;
								try {
									packageInfo = mCtx
											.getPackageManager()
											.getPackageInfo(
													app.getInstallUrl(),
													0);
								} catch (PackageManager.NameNotFoundException e) {
									packageInfo = null;
									e.printStackTrace();
								}
								if (packageInfo == null) {
									// 应用不存在，自动在本地删除此应用
									Toast.makeText(mCtx, "该应用未成功安装！",
											Toast.LENGTH_SHORT).show();
									uninstallAppInDb(app);
								} else {
									Uri packageURI = Uri
											.parse("package:"
													+ app.getInstallUrl());
									Intent uninstallIntent = new Intent(
											Intent.ACTION_DELETE, packageURI);
									mCtx.startActivityForResult(
											uninstallIntent,
											3006);
								}
							} else if (app.getType() == MicroApp.AppType_URL) {
								uninstallAppInDb(app);
							} else if (app.getType() == MicroApp.AppType_PreApk) {
								uninstallAppInDb(app);
							}
							// Component and message-component rows of the app are deleted whatever
							// its type, keyed by the original app id.
							try {
								componentDao = getHelper()
										.getComponentDao();
								msgComponentDao = getHelper()
										.getMsgComponentDao();
								componentDao
										.executeRaw(
												"delete from t_m_component where appId=?",
												app.getOrginAppId() + "");
								msgComponentDao
										.executeRaw(
												"delete from t_m_msgcomponent where appId=?",
												app.getOrginAppId() + "");
							} catch (SQLException e) {
								e.printStackTrace();
							}

							// 清除资源文件
							String filePath = SettingManager
									.getSettingsManager(mCtx)
									.getAppDirectory(app.getOrginAppId());
							// The app's resource directory is then cleared, after which both
							// adapters are refreshed.
							File appDir = new File(filePath);
							SeuUtil.clearFiles(appDir);

							appAdapter.notifyDataSetChanged();
							notifyDataSetChanged();
						}

					});
			// 设置加载失败的监听
			appOperation
					.setLoadFaliureListener(new AppOperationUtil.LoadFaliureListener() {
						@Override
						public void loadFaliure() {
							// On load failure the app's component rows are deleted and it leaves
							// the grid list. Its own database row is not deleted here.
							try {
								componentDao = getHelper()
										.getComponentDao();
								msgComponentDao = getHelper()
										.getMsgComponentDao();
								componentDao
										.executeRaw(
												"delete from t_m_component where appId=?",
												app.getOrginAppId() + "");
								msgComponentDao
										.executeRaw(
												"delete from t_m_msgcomponent where appId=?",
												app.getOrginAppId() + "");
							} catch (SQLException e) {
								e.printStackTrace();
							}
							apps.remove(app);
							appAdapter.notifyDataSetChanged();
							notifyDataSetChanged();
						}
					});

			// 打开应用
			if (app.getType() != 5) {
				appOperation.openAppMethod(app, mCtx);
			} else {
				if (app.isLast()) {
					Intent intent = new Intent(mCtx, IndexAppAddActivity.class);
					mCtx.startActivityForResult(intent,
							3008);
				}
			}
		}
	};
	
	
	/**
	 * Long press on an isLast app does nothing and returns false. Any other app gets the delete
	 * confirmation dialog, and the event is consumed.
	 */
	private AdapterView.OnItemLongClickListener longlistener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// 删 除
			boolean result=false;
			AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
			final MicroApp app=apps.get(position);
			if(app.isLast()){
				
			}
			else{
			dialog.setTitle("提示");
			dialog.setMessage(mCtx.getResources().getString(
					R.string.tip_app_delete_tip));
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
					new DialogInterfaceOnClickListener(app));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
					new DialogInterfaceOnClickListener(app));
			dialog.show();
			result=true;
			}
			return result;
		}
	};
	
	/**
	 * Refreshes the cached news card, component id 1, when it has been built.
	 */
	public void setNewsData() {
		View v = viewCache.get(1l);
		if (v != null) {
			IndexHolder holder = (IndexHolder) v.getTag();
			setNewsData(holder);
		}
	}

	/**
	 * Rebinds the pager to the shared image adapter each time. Indicator binding and auto-scroll
	 * start only when indexArticles is not empty.
	 */
	public void setNewsData(IndexHolder holder) {

		imageAdapter = IndexImageIndicatorApapter.getInstance(mCtx,
				indexArticles);

		imageAdapter.notifyDataSetChanged();
		holder.mPager.setAdapter(imageAdapter);

		if (null != indexArticles && indexArticles.size() > 0) {
			holder.mIndicator.setViewPager(holder.mPager, 0);
			holder.mIndicator.notifyDataSetChanged();

			// 根据存储的设置自动滚动APP，如果未进行设置，则做默认处理
			String scrollTime = SeuMobileUtil.getStringFromSharedPreferences(
					mCtx, "scrollTime");
			// A stored scrollTime replaces AutoScrollUtil.SCROLL_TIME. For example, "5000" gives
			// 5000. An empty value, "0" or a non-number keeps the current value.
			if (scrollTime != null && scrollTime.length() > 0
					&& !scrollTime.equals("0")) {
				try {
					AutoScrollUtil.SCROLL_TIME = Integer.parseInt(scrollTime);
				} catch (NumberFormatException e) {
					Log.e("AutoScrollUtil",
							"NumberFormatException" + e.getMessage());
				}
			}
			
			AutoScrollUtil.init(holder.mIndicator);
			AutoScrollUtil.start();
		}
	}

	/**
	 * Widgets of one swipe card. Which fields are set depends on the card's view type; the others
	 * stay null.
	 */
	public static class IndexHolder {
		SeuWebView webView;
		ViewPager mPager;
		RoundCirclePageIndicator mIndicator;
		GridView gridView;
		LinearLayout showMoreLayout;
		TextView showMoreView;
		TextView textView1;
		TextView textView2;
		TextView textView3;
		public HorizontalScrollView mScrollView;
		ViewGroup mFront;
		ImageView mCover;
		TextView deleteText; // 删除
		TextView lockText; // 锁定
		View mBack;

		LinearLayout systemMsgLayout;
		LinearLayout chatMsgLayout;
		LinearLayout pendingMsgLayout;

		/**
		 * Shows the cover for message, app, news, URL and local HTML cards; pending and native
		 * cards are left as they are.
		 */
		public void dealBack(int type) {
			if (type == Type_Msg) {
				mCover.setVisibility(View.VISIBLE);
			} else if (type == Type_App) {
				mCover.setVisibility(View.VISIBLE);
			} else if (type == Type_News) {
				mCover.setVisibility(View.VISIBLE);
			} else if (type == Type_URL || type == Type_LocalHtml) {
				mCover.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Hides the cover, for the same card types that dealBack handles.
		 */
		public void dealFront(int type) {
			if (type == Type_Msg) {
				mCover.setVisibility(View.GONE);
			} else if (type == Type_App) {
				mCover.setVisibility(View.GONE);
			} else if (type == Type_News) {
				mCover.setVisibility(View.GONE);
			} else if (type == Type_URL || type == Type_LocalHtml) {
				mCover.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Callback of the asynchronous constructUrlParams; params is null whenever result is false.
	 */
	private interface OnGetParamMapSuccess {
		public void onSuccess(boolean result, ParameterMap params);
	}

	/**
	 * Callback of getAppValidCode, true only when a new code was stored.
	 */
	private interface OnGetAppValidateCodeSuccess {
		public void onSuccess(boolean result);
	}

	/**
	 * 卸载本地数据库中的app
	 * 
	 * @param app
	 */
	private void uninstallAppInDb(MicroApp app) {
		// App leaves the list only after the database delete succeeds; if the delete throws, the
		// list is unchanged.
		try {
			appDao = dbHelper.getMicroAppDao();
			appDao.delete(app);
			apps.remove(app);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets the shared DBHelper on first use when the constructor was given null.
	 */
	private DBHelper getHelper()
	{
		if(dbHelper == null)
		{
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}
	
	/**
	 * Called by DragSortGridView while the user drags. The grid adapter reorders its data first,
	 * so the persisting thread reads the new order.
	 */
	private DragSortGridView.OnReorderingListener dragSortListener = new DragSortGridView.OnReorderingListener(){
	
		@Override
		public void onReordering(int fromPosition, int toPosition) {
			((IndexAppAdapter) mGridView.getAdapter()).reorder(fromPosition, toPosition);
	// Each reorder starts a fresh persisting thread after the adapter has reordered its data, so
	// the thread reads the reordered apps list. The flag is cleared before the start, or the new
	// thread could see it still set and quit without writing.
	mStopThread = true;
	mThread = new Thread(runnable);
	mStopThread = false;
	mThread.start();
		}
		};
	
		// 将重排后的顺序写入数据库
		Runnable runnable = new Runnable() {
			// Writes each app's 1-based list position as its index sort and skips type 5 apps. For
			// example, the list [A, B, type-5 tile] gives A = 1 and B = 2. Update failures are
			// printed and the loop goes on; other exceptions end the loop silently.
			@Override
			public void run() {
				try {
					for(int i = 0;i<apps.size();i++) {
						// When the flag is set the run ends early. It clears the flag and the
						// thread field so a later run starts fresh.
						if(mStopThread) {
							mStopThread = false;
							mThread = null;
							return;
						}
						MicroApp app = apps.get(i);
						if(app.getType() == 5) {
							continue;
						}
						app.setIndexSort(i+1);
						try {
							appDao = getHelper().getMicroAppDao();
							appDao.update(app);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}catch(Exception e) {
					
				}
				
			}
		};
	/**
	 * Grid callbacks for drag mode. A tap either leaves edit mode or opens the app, and a finished
	 * reorder refreshes both adapters.
	 */
	private DragReorderListener mDragReorderListener = new DragReorderListener() {

		
		@Override
		public void onItemClicked(int position) {
			
			// While editing, a tap only hides the delete buttons and does not open the app.
			if (SeuMobileAppliaction.indexAppEdit) { //编辑模式下取消删除按钮
				appAdapter.notifyDataDel(false);
				
			} else {
				gridAppClick(position);
			}
		}

		@Override
		public void onDragEnded() {

		}
		
		@Override
		public void onItemLongClicked(int position) {
		}

		@Override
		public void onEditAction(int position) {}

		
		@Override
		public void onReorder(int fromPosition, int toPosition) {
			appAdapter.notifyDataSetChanged();
			notifyDataSetChanged();
		}
	};
	
	/**
	 * Same open, unload and load-failure logic as itemListener, used by the drag-mode grid. Taps
	 * outside any cell arrive as INVALID_POSITION and are ignored.
	 */
	private void gridAppClick(int position) {
		 if(position != GridView.INVALID_POSITION) {
			final MicroApp app = apps.get(position);
			AppOperationUtil appOperation = AppOperationUtil.getInstance(mCtx,
					progressDialog, false, false);

			appOperation.setUnloadClickListener(new AppOperationUtil.UnloadClickListener() {
						@Override
						public void unloadClick() {

							if (app.getType() == MicroApp.AppType_LocalHtml) {
								uninstallAppInDb(app);
							} else if (app.getType() == MicroApp.AppType_NativeApk) {
								PackageInfo packageInfo = null;
								try {
									packageInfo = mCtx
											.getPackageManager()
											.getPackageInfo(
													app.getInstallUrl(),
													0);
								} catch (PackageManager.NameNotFoundException e) {
									packageInfo = null;
									e.printStackTrace();
								}
								if (packageInfo == null) {
									// 应用不存在，自动在本地删除此应用
									Toast.makeText(mCtx, "该应用未成功安装！",
											Toast.LENGTH_SHORT).show();
									uninstallAppInDb(app);
								} else {
									Uri packageURI = Uri
											.parse("package:"
													+ app.getInstallUrl());
									Intent uninstallIntent = new Intent(
											Intent.ACTION_DELETE, packageURI);
									mCtx.startActivityForResult(
											uninstallIntent,
											3006);
								}
							} else if (app.getType() == MicroApp.AppType_URL) {
								uninstallAppInDb(app);
							} else if (app.getType() == MicroApp.AppType_PreApk) {
								uninstallAppInDb(app);
							}
							// Component rows and resource files are removed even when the native
							// uninstall screen was only started.
							try {
								componentDao = getHelper()
										.getComponentDao();
								msgComponentDao = getHelper()
										.getMsgComponentDao();
								componentDao
										.executeRaw(
												"delete from t_m_component where appId=?",
												app.getOrginAppId() + "");
								msgComponentDao
										.executeRaw(
												"delete from t_m_msgcomponent where appId=?",
												app.getOrginAppId() + "");
							} catch (SQLException e) {
								e.printStackTrace();
							}

							// 清除资源文件
							String filePath = SettingManager
									.getSettingsManager(mCtx)
									.getAppDirectory(app.getOrginAppId());
							File appDir = new File(filePath);
							SeuUtil.clearFiles(appDir);

							appAdapter.notifyDataSetChanged();
							notifyDataSetChanged();
						}

					});
			// 设置加载失败的监听
			appOperation
					.setLoadFaliureListener(new AppOperationUtil.LoadFaliureListener() {
						@Override
						public void loadFaliure() {
							try {
								componentDao = getHelper()
										.getComponentDao();
								msgComponentDao = getHelper()
										.getMsgComponentDao();
								componentDao
										.executeRaw(
												"delete from t_m_component where appId=?",
												app.getOrginAppId() + "");
								msgComponentDao
										.executeRaw(
												"delete from t_m_msgcomponent where appId=?",
												app.getOrginAppId() + "");
							} catch (SQLException e) {
								e.printStackTrace();
							}
							apps.remove(app);
							appAdapter.notifyDataSetChanged();
							notifyDataSetChanged();
						}
					});

			// 打开应用
			if (app.getType() != 5) {
				// Type 5 apps open the add screen only when isLast is true; otherwise the tap does
				// nothing.
				appOperation.openAppMethod(app, mCtx);
			} else {
				if (app.isLast()) {
					Intent intent = new Intent(mCtx, IndexAppAddActivity.class);
					mCtx.startActivityForResult(intent,
							3008);
				}
			}
			
		}
	}
/**
 * Grid last bound by setAppData; dragSortListener reads its adapter.
 */
private GridView mGridView;
	
}
