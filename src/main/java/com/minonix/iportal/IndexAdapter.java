/*
 * Builds the home screen's card list, turning each Component into one swipeable row: a front area
 * holding the card content and a back strip holding a delete or lock label. Card content comes
 * from one of three sources. Built-in cards with ids 1 to 4 are the news pager, the message
 * counters, the app grid and a remark text. Web cards load a signed URL into a SeuWebView. Native
 * cards build a widget from the app's widgets.jar. Finished rows are kept in the static viewCache
 * by component id, so later getView calls only refresh data through setMsgData, setNewsData or
 * setAppData. The static counts, article and app lists, and the isClose flag are shared with
 * callers, who change them and then call the no-argument setters.
 */
package com.minonix.iportal;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import com.minonix.iportal.app.AppAddActivity;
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
import com.minonix.iportal.util.AppOperationUtil.LoadFaliureListener;
import com.minonix.iportal.util.AppOperationUtil.UnloadClickListener;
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
import com.minonix.iportal.view.DragSortGridView.OnReorderingListener;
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

public class IndexAdapter extends BaseAdapter {
    /**
     * Instance handed out by getInstance; it is rebuilt only when it is null or has no components.
     */
    public static IndexAdapter adapter;
    /**
     * Articles shown by the news card; setNewsData passes this list to the shared
     * IndexImageIndicatorApapter.
     */
    public static List<HomePageArticle> indexArticles = new ArrayList<HomePageArticle>();
    /**
     * Full ordered list of apps behind the grid; drag reordering copies the new order back into
     * it, and uninstall paths remove entries from it.
     */
    public static List<MicroApp> apps = new ArrayList<MicroApp>();
    public static int sysCount = 0;
    public static int friCount = 0;
    public static int toDoCount = 0;
    /**
     * Static row cache keyed by component id, so a built row outlives any single adapter instance;
     * it is cleared only when a card is deleted.
     */
    public static Map<Long, View> viewCache = new HashMap<Long, View>();
    /**
     * True while the app grid is collapsed to indexAppTotal entries; setAppData and the show-more
     * handlers read and flip it.
     */
    public static boolean isClose = true;
    /**
     * Visible slice of apps given to IndexAppAdapter: either a copy of all of apps or its first
     * indexAppTotal entries, so a grid position is also a valid index into apps.
     */
    public static List<MicroApp> appsShow = new ArrayList<MicroApp>();

    private LayoutInflater inflater;

    private MainActivity mCtx;
    private List<Component> components;
    /**
     * Per-instance map from component id to row, filled from both the build path and the cache
     * path and exposed by getViewList.
     */
    private Map<Long, View> viewList = new HashMap<Long, View>();

    private DBHelper dbHelper;
    private IndexImageIndicatorApapter imageAdapter;
    /**
     * Replaced on every setAppData call; the grid listeners always act on the newest instance.
     */
    private IndexAppAdapter appAdapter;

    /**
     * Stays null here and is passed as-is to AppOperationUtil.getInstance.
     */
    private ProgressDialog progressDialog = null;
    /**
     * These DAO fields are only scratch holders, refilled from the helper right before each use.
     */
    private Dao<Component, Long> componentDao;
    private Dao<Component, Long> comDao;
    private Dao<MicroApp, Long> appDao;
    /**
     * Package name of the APK whose system uninstall screen was last launched from the app grid.
     */
    private String uninstallPackage;

    /**
     * Grid last configured by setAppData; dragSortListener reads its adapter to reorder.
     */
    private GridView mGridView;
    private Dao<MessageComponent, Long> msgComponentDao;
    /**
     * Thread that writes the new sort order after a drag, and the flag that makes a running write
     * loop return early.
     */
    private Thread mThread;
    private boolean mStopThread = false;

    /**
     * View type ids returned by getItemViewType; they must stay within 0..6 because
     * getViewTypeCount reports 7.
     */
    private static final int Type_App = 2;
    private static final int Type_News = 1;
    private static final int Type_Msg = 0;
    private static final int Type_Pending = 3;
    private static final int Type_URL = 4;
    private static final int Type_NativeApp = 5;
    private static final int Type_LocalHtml = 6;

    /**
     * Holds the caller's list itself rather than a copy, so the removals done here (delete button,
     * failed validation code, app uninstall) also change the caller's list.
     */
    public IndexAdapter(MainActivity ctx, List<Component> datas, DBHelper dbHelper) {
        mCtx = ctx;
        inflater = LayoutInflater.from(ctx);
        components = datas;
        this.dbHelper = dbHelper;
    }

    /**
     * Reuses the existing adapter unless it is missing or empty; when one is reused, the given
     * ctx, datas and dbHelper are ignored. For example, a second call with a new list while the
     * old adapter still has 5 components returns the old adapter over the old list.
     */
    public static IndexAdapter getInstance(MainActivity ctx, List<Component> datas, DBHelper dbHelper) {
        if (adapter == null || adapter.getCount() == 0) {
            adapter = new IndexAdapter(ctx, datas, dbHelper);
        }
        return adapter;
    }

    public Map<Long, View> getViewList() {
        return viewList;
    }

    /**
     * Returns null when position is past the end, and also when that component's row has not been
     * built yet.
     */
    public View getViewFromViewList(int position) {
        return components.size() > position
                ? viewList.get(Long.valueOf(components.get(position).getId()))
                : null;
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

    @Override
    public int getViewTypeCount() {
        // One view type per Type_ constant, 0 through 6.
        return 7;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored instead of being passed to the base class.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * The fixed ids 1 to 4 are checked before the component's type, so a built-in card keeps its
     * layout whatever type it carries. Any component that matches nothing is not recycled
     * (IGNORE_ITEM_VIEW_TYPE).
     */
    @Override
    public int getItemViewType(int position) {
        // For example, a component with id 3 is always Type_App even if its type field says URL,
        // while a component with id 9 and the URL type maps to Type_URL.
        final int type;
        Component component = components.get(position);
        // built-in components are recognised by their fixed ids
        if (component.getId() == 2L) {
            type = Type_Msg;
        } else if (component.getId() == 1L) {
            type = Type_News;
        } else if (component.getId() == 3L) {
            type = Type_App;
        } else if (component.getId() == 4L) {
            type = Type_Pending;
        } else if (component.getType() == Component.Component_UrlType) {
            type = Type_URL;
        } else if (component.getType() == Component.Component_nativeType) {
            type = Type_NativeApp;
        } else if (component.getType() == Component.Component_LocalHtmlType) {
            type = Type_LocalHtml;
        } else {
            type = IGNORE_ITEM_VIEW_TYPE;
        }
        return type;
    }

    /**
     * convertView is not used; every row comes from viewCache or is built fresh, so rows are never
     * recycled between positions.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Component component = components.get(position);
        return generatorView(position, component, convertView);
    }

    /**
     * Passes straight through to generatorPreView and drops the convertView argument.
     */
    private View generatorView(int position, Component component, View convertView) {
        return generatorPreView(position, component);
    }

    /**
     * Holds the widgets of one row. Only the fields for that row's card type are filled, and the
     * rest stay null; the holder is stored as the row's tag.
     */
    public static class IndexHolder {
        TextView textView1;
        TextView textView2;
        TextView textView3;
        LinearLayout systemMsgLayout;
        LinearLayout chatMsgLayout;
        LinearLayout pendingMsgLayout;

        RoundCirclePageIndicator mIndicator;
        ViewPager mPager;
        GridView gridView;
        TextView showMoreView;
        LinearLayout appInfo_layout;
        SeuWebView webView;
        public HorizontalScrollView mScrollView;
        ViewGroup mFront;
        View mBack;
        TextView deleteText;
        TextView lockText;
        ImageView mCover;

        /**
         * Shows the cover over the content while the back strip is open. Type_Pending,
         * Type_NativeApp and any other type match no branch, so their cover keeps whatever
         * visibility it had.
         */
        public void dealBack(int type) {
            if (type == Type_Msg) {
                this.mCover.setVisibility(View.VISIBLE);
            } else if (type == Type_App) {
                this.mCover.setVisibility(View.VISIBLE);
            } else if (type == Type_News) {
                this.mCover.setVisibility(View.VISIBLE);
            } else if (type == Type_URL || type == Type_LocalHtml) {
                this.mCover.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hides the cover again when the row returns to its front; the same types as in dealBack
         * are left untouched.
         */
        public void dealFront(int type) {
            if (type == Type_Msg) {
                this.mCover.setVisibility(View.GONE);
            } else if (type == Type_App) {
                this.mCover.setVisibility(View.GONE);
            } else if (type == Type_News) {
                this.mCover.setVisibility(View.GONE);
            } else if (type == Type_URL || type == Type_LocalHtml) {
                this.mCover.setVisibility(View.GONE);
            }
        }

    }

    /**
     * On a cache hit the stored row is reused and only the message, news or app data is refreshed.
     * On a miss the row shell is inflated, sized and filled with content from getPreView or
     * getUrlView. Both paths then set up the back strip for the card's type, so delete listeners
     * always capture the position of the latest getView call.
     */
    private View generatorPreView(final int position, final Component component) {
        View v;
        IndexHolder holder;
        View view;
        // The cache is keyed by component id, not by position, so a cached row can come back at a
        // different position after the list changes.
        if (viewCache.containsKey(component.getId())) {
            view = viewCache.get(component.getId());
            holder = (IndexHolder) view.getTag();
            // Pending, web and native cards are not refreshed on a cache hit; their content stays
            // as it was when first built.
            if (this.getItemViewType(position) == Type_Msg) {
                setMsgData(holder);
            } else if (this.getItemViewType(position) == Type_News) {
                setNewsData(holder);
            } else if (this.getItemViewType(position) == Type_App) {

                setAppData(holder);
            }
            // viewCache is static and may have been filled by an earlier adapter instance, so the
            // row is also registered in this instance's viewList.
            if (!viewList.containsKey(component.getId())) {
                viewList.put(component.getId(), view);
            }
        } else {
            holder = new IndexHolder();
            view = inflater.inflate(R.layout.item_horizontal_scrollview, null);
            holder.mScrollView = (HorizontalScrollView) view.findViewById(R.id.frame);
            holder.mFront = (ViewGroup) view.findViewById(R.id.front);
            holder.mBack = view.findViewById(R.id.back);
            holder.deleteText = (TextView) view.findViewById(R.id.index_delete_button);
            holder.lockText = (TextView) view.findViewById(R.id.index_delete_button_no);
            holder.mCover = (ImageView) view.findViewById(R.id.cover);
            // Tapping the cover closes a swiped-open row instead of reaching the content below it.
            holder.mCover.setOnClickListener(new CoverClickEvent(holder));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            // Setting the front's width to the full screen width pushes the back strip past the
            // right edge, so it only appears when the row is scrolled sideways.
            WindowManager wm = (WindowManager) mCtx.getSystemService(mCtx.WINDOW_SERVICE);
            params.width = wm.getDefaultDisplay().getWidth();
            holder.mFront.setLayoutParams(params);
            ((MyHorizontalScrollView) holder.mScrollView).setBackWidth(getOnCreateViewWidth(holder.mBack));
            ((MyHorizontalScrollView) holder.mScrollView).setHolderAndType(this, holder, this.getItemViewType(position),
                    position);
            // Registering a listener, even an empty one, makes the front and back clickable, so
            // plain taps on them stop there.
            holder.mFront.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
            holder.mBack.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
            // Type 1 components go to the built-in builder getPreView and every other type to
            // getUrlView. Either builder returns null when the view type does not match what it
            // handles.
            switch (component.getType()) {
                case 1 :
                    v = getPreView(position, component, holder);
                    break;
                default :
                    v = getUrlView(position, component, holder);
                    break;
            }
            // a component no builder knows shows an empty card
            if (v == null) {
                v = new View(mCtx);
            }

            // A view can have only one parent, so if the content is already inside a LinearLayout
            // that parent is emptied first; otherwise the front is cleared of any earlier content
            // before the new view is added.
            if (v.getParent() != null) {
                if (v.getParent() instanceof LinearLayout) {
                    ((LinearLayout) v.getParent()).removeAllViews();
                }
            } else {
                holder.mFront.removeAllViews();
            }
            // Index 0 puts the card content before anything else in the front area.
            holder.mFront.addView(v, 0);

            // The tag is how the cache path and setMsgData, setNewsData and setAppData find this
            // row's holder later.
            view.setTag(holder);
            if (!viewList.containsKey(component.getId())) {
                viewList.put(component.getId(), view);
            }
            if (view != null) {
                // From here on, getView for this component id takes the cache-hit branch.
                viewCache.put(component.getId(), view);
            }
        }
        // The news card gets no back strip at all, and the app grid shows only the lock label.
        // Every other card shows the red delete label, and the scroll view is told which case
        // applies through setBackIsClicked.
        if (this.getItemViewType(position) == Type_News
                || this.getItemViewType(position) == Type_App) {
            if (this.getItemViewType(position) == Type_News) {
                holder.mBack.setVisibility(View.GONE);
            } else {
                holder.mBack.setVisibility(View.VISIBLE);
                holder.lockText.setVisibility(View.VISIBLE);
                holder.deleteText.setVisibility(View.GONE);
            }
            ((MyHorizontalScrollView) holder.mScrollView).setBackIsClicked(false);
        } else {
            holder.lockText.setVisibility(View.GONE);
            holder.deleteText.setVisibility(View.VISIBLE);
            holder.deleteText.setBackgroundColor(mCtx.getResources().getColor(R.color.red_tip));
            // Deleting stores state 0 for the component, removes it from the list at the captured
            // position, and clears both row caches so every row is rebuilt with fresh positions.
            // For example, deleting the card at position 4 shifts the card at 5 to 4, and its next
            // rebuild captures 4.
            holder.deleteText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        comDao = dbHelper.getComponentDao();
                        // Elsewhere in this class, components with state 1 are the ones treated as
                        // shown on the home screen.
                        component.setState(0);
                        comDao.update(component);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // The captured position can be stale if the list shrank after this listener
                    // was made, so removal is skipped when it is out of range.
                    if (position < components.size()) {
                        components.remove(position);
                    }
                    viewList.clear();
                    viewCache.clear();
                    notifyDataSetChanged();
                }
            });
            ((MyHorizontalScrollView) holder.mScrollView).setBackIsClicked(true);
        }

        return view;
    }

    /**
     * Builds the content for the four built-in card types and returns null for any other view
     * type.
     */
    private View getPreView(int position, Component component, IndexHolder holder) {
        View v = null;
        if (this.getItemViewType(position) == Type_Msg) {
            v = inflater.inflate(R.layout.msginfo_index, null);

            holder.textView1 = (TextView) v.findViewById(R.id.pending_count_system);
            holder.textView2 = (TextView) v.findViewById(R.id.pending_count_chat);
            holder.textView3 = (TextView) v.findViewById(R.id.pending_count_pending);
            holder.systemMsgLayout = (LinearLayout) v.findViewById(R.id.system_msginfo_index);
            holder.chatMsgLayout = (LinearLayout) v.findViewById(R.id.chat_msginfo_index);
            holder.pendingMsgLayout = (LinearLayout) v.findViewById(R.id.pending_msginfo_index);
            // Each counter area opens a different target: the system message dialog, or the
            // message tab with a From_Type value.
            holder.systemMsgLayout.setOnClickListener(systemMsgListener);
            holder.chatMsgLayout.setOnClickListener(chatMsgListener);
            holder.pendingMsgLayout.setOnClickListener(pendingMsgListener);
            setMsgData(holder);
        } else if (this.getItemViewType(position) == Type_News) {
            v = inflater.inflate(R.layout.index_imageindicator, null);

            // The layout holds an IndexViewPager, which is stored in the holder as a plain
            // ViewPager.
            holder.mPager = (IndexViewPager) v.findViewById(R.id.imageview_pager_index);
            holder.mIndicator = (RoundCirclePageIndicator) v.findViewById(R.id.imageview_indicator_index);

            setNewsData(holder);
        } else if (this.getItemViewType(position) == Type_App) {
            int appCols = SeuMobileUtil.getIndexAppCols(mCtx);
            // When smallVersionHoneycomb() is true, a different layout is inflated; setAppData
            // casts the grid to DragSortGridView only in the other case, so the two layouts must
            // keep that split.
            if (SeuMobileAppliaction.smallVersionHoneycomb()) {
                v = inflater.inflate(R.layout.index_small_app, null);
            } else {
                v = inflater.inflate(R.layout.index_app, null);
            }
            holder.gridView = (GridView) v.findViewById(R.id.appInfo_index);
            holder.showMoreView = (TextView) v.findViewById(R.id.index_showmore_view);
            holder.appInfo_layout = (LinearLayout) v.findViewById(R.id.appInfo_layout);
            holder.gridView.setNumColumns(appCols);
            setAppData(holder);
        } else if (this.getItemViewType(position) == Type_Pending) {
            // Only textView1 is bound for the remark card, and no method in this class writes to
            // it.
            v = inflater.inflate(R.layout.index_remark, null);
            holder.textView1 = (TextView) v.findViewById(R.id.remark_index);
        }

        return v;
    }

    /**
     * Builds web cards (URL and local HTML) and native widget cards; for any other view type it
     * returns null and the caller shows an empty View.
     */
    private View getUrlView(int position, final Component component, final IndexHolder holder) {
        View v = null;

        if (this.getItemViewType(position) == Type_URL
                || this.getItemViewType(position) == Type_LocalHtml) {
            v = inflater.inflate(R.layout.index_url_componment, null);
            final SeuWebView webview = (SeuWebView) v.findViewById(R.id.index_url_webview);
            // Zoom controls, wide viewport and overview mode are all turned off, and the web view
            // does not take focus on touch.
            webview.getSettings().setBuiltInZoomControls(false);
            webview.getSettings().setUseWideViewPort(false);
            webview.getSettings().setLoadWithOverviewMode(false);
            webview.setFocusableInTouchMode(false);
            holder.webView = webview;

            // The URL is loaded only when the callback reports success. The callback may run right
            // away or after the validation-code request returns.
            constructUrlParams(component, new OnGetParamMapSuccess() {
                @Override
                public void onSuccess(boolean result, ParameterMap pMap) {
                    if (result) {
                        String url = component.getMainUrl();
                        if (url.lastIndexOf("?") == -1) {
                            url += "?";
                        } else {
                            url += "&";
                        }
                        // The web view receives the address built from "w" and the component id as
                        // the second argument to loadUrl.
                        JSAddress address = new JSAddress("w", String.valueOf(component.getId()));
                        webview.loadUrl(url + pMap.toString(), address.toString());
                    }
                }
            });

            // A stored height of 0 keeps the layout's own height. Otherwise the value is read as
            // dp, so 200 on a density-2.0 screen gives 400 px.
            if (component.getHeight() != 0) {
                DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, component.getHeight(), dm);
                LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
                holder.webView.setLayoutParams(lp);
            }

            // Four getParent() steps climb from the web view to the row's MyHorizontalScrollView,
            // so this depends on how the row and card layouts nest; changing either layout breaks
            // the cast. Returning true consumes the touch.
            webview.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = false;
                    // a touch on a swiped-open row closes it instead of reaching the page
                    if (((MyHorizontalScrollView) v.getParent().getParent().getParent().getParent())
                            .getScrollX() != 0) {
                        ((MyHorizontalScrollView) v.getParent().getParent().getParent().getParent()).coverClick();
                        result = true;
                    }
                    return result;
                }
            });
        }
        // A native card needs widgets.jar in the app's directory; if the file is missing, v stays
        // null and the failure text below is shown.
        if (this.getItemViewType(position) == Type_NativeApp) {
            String jarPath = SettingManager.getSettingsManager(mCtx).getAppDirectory(component.getAppId())
                    + File.separator + "widgets.jar";
            File f = new File(jarPath);
            if (f.exists()) {
                try {
                    // The widget is created from the component's main URL inside a WidgetContext
                    // named by the app id, and the extras below are added to that context.
                    WidgetContext widgetContext = new WidgetContext(mCtx, component.getAppId() + "");
                    v = WidgetClassLoader.newWidget(widgetContext, component.getMainUrl());
                    // Takes the first MicroApp with a matching origin id. If none exists, get(0)
                    // throws and the catch below runs, leaving a widget built without its extras.
                    MicroApp app = (MicroApp) dbHelper.getMicroAppDao().queryForEq("orginAppId", component.getAppId())
                            .get(0);

                    User user = SeuMobileUtil.getCurrentUser();

                    // Parameters found in the component's main URL are passed to the widget as
                    // string extras.
                    IntentPath path = AppOperationUtil.getIntentPath(component.getMainUrl());
                    if (path.getParams() != null) {
                        Set<String> set = path.getParams().keySet();
                        Iterator<String> iter = set.iterator();
                        while (iter.hasNext()) {
                            String key = iter.next().toString();
                            widgetContext.putExtra(key, (String) path.getParams().get(key));
                        }
                    }

                    // The stored validation code, if any, supplies the timestamp, nonce and two
                    // signature extras, the same fields constructUrlParams adds for web cards.
                    JSONObject obj = SettingManager.getValidCode(mCtx, app);
                    if (obj != null) {
                        widgetContext.putExtra("iportal.timestamp", obj.getString("iportal.timestamp"));
                        widgetContext.putExtra("iportal.nonce", obj.getString("iportal.nonce"));
                        widgetContext.putExtra("iportal.signature", obj.getString("iportal.signature"));
                        widgetContext.putExtra("iportal.signature2", obj.getString("iportal.signature2"));
                    }
                    widgetContext.putExtra("iportal.group", SystemConfigUtil.getInstance(mCtx).getAppOpenType());
                    widgetContext.putExtra("iportal.device", user == null ? "" : user.getDevice());

                    // Auth types 0 and 1 pass the user's id, uxid and name. Type 3 adds the proxy
                    // credentials on top of these, and any other type adds no user data.
                    if (app.getAuthType() == 0
                            || app.getAuthType() == 1) {
                        widgetContext.putExtra("iportal.uid", user.getId() + "");
                        widgetContext.putExtra("iportal.uxid", user.getUxid());
                        widgetContext.putExtra("iportal.uname", user.getUserName());
                    } else if (app.getAuthType() == 3) {
                        widgetContext.putExtra("iportal.uid", user.getId() + "");
                        widgetContext.putExtra("iportal.uxid", user.getUxid());
                        widgetContext.putExtra("iportal.uname", user.getUserName());
                        widgetContext.putExtra("iportal.proxyUid", app.getProxyUserName());
                        widgetContext.putExtra("iportal.proxyCredit", app.getProxyPassword());
                    }
                } catch (Exception e) {
                    // Any failure is only printed; v keeps whatever was assigned before the
                    // failure.
                    e.printStackTrace();
                }
            }
            // When no widget could be made, a centered text showing the component's name takes its
            // place.
            if (v == null) {
                TextView textView = new TextView(mCtx);
                textView.setGravity(Gravity.CENTER);
                textView.setText("初始化卡片失败\r\n名称：" + component.getName());
                v = textView;
            } else {
                if (component.getHeight() != 0) {
                    DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
                    int height = (int) TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, component.getHeight(), dm);
                    // The height is applied in dp the same way as for web cards, but here with
                    // AbsListView.LayoutParams.
                    LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height);
                    v.setLayoutParams(lp);
                }
            }
        }
        return v;
    }

    /**
     * When result is false, pMap is null.
     */
    private interface OnGetParamMapSuccess {
        void onSuccess(boolean result, ParameterMap pMap);
    }

    /**
     * Finds the app behind the component. Auth type 2 builds parameters at once. Other types first
     * make sure a validation code exists, reusing a stored one when it is present and
     * DateUtil.isInOneDay holds. Auth type 5 never sends the request. If no MicroApp matches,
     * success is never called, so the web view stays blank.
     */
    private void constructUrlParams(final Component component, final OnGetParamMapSuccess success) {
        try {
            List<MicroApp> microApps = dbHelper.getMicroAppDao().queryForEq("orginAppId", component.getAppId());

            if (microApps != null && microApps.size() != 0) {
                final MicroApp app = microApps.get(0);
                if (app.getAuthType() == 2) {
                    success.onSuccess(true, constructUrlParams(app, component));
                } else {
                    boolean needRequest = true;
                    // A stored code is reused only when both checks pass; otherwise, for any auth
                    // type but 5, a new one is fetched.
                    if (SettingManager.containsValidCode(mCtx, app) && DateUtil.isInOneDay(mCtx, app)) {
                        needRequest = false;
                    }
                    if (needRequest && app.getAuthType() != 5) {
                        getAppValidCode(app, new OnGetAppValidateCodeSuccess() {
                            @Override
                            public void onSuccess(boolean result) {
                                if (result) {
                                    success.onSuccess(true, constructUrlParams(app, component));
                                } else {
                                    // When the code cannot be obtained, the card is dropped from
                                    // the in-memory list and the list is redrawn; its database row
                                    // is not changed.
                                    components.remove(component);
                                    notifyDataSetChanged();
                                    success.onSuccess(false, null);
                                }
                            }
                        });
                    } else {
                        success.onSuccess(true, constructUrlParams(app, component));
                    }
                }
            }
        } catch (SQLException e) {
            // A database error reports failure, so no URL is loaded.
            SeuLogUtil.error("IndexActivity", "构造widget url参数出错", e);
            success.onSuccess(false, null);
        }
    }

    /**
     * Builds the "&"-joined query parameters for a web card. saveVisitStatistic runs on every
     * call, so each time a card's parameters are built it counts as one visit. A failure at any
     * step shows a toast and returns whatever entries were added so far.
     */
    private ParameterMap constructUrlParams(MicroApp app, Component component) {
        ParameterMap pMap = new ParameterMap("&");
        User user = SeuMobileUtil.getCurrentUser();

        AppOperationUtil.saveVisitStatistic(app, mCtx);

        // For native APK apps, the parameters found in the component's main URL are copied into
        // the map first.
        if (app.getType() == MicroApp.AppType_NativeApk) {
            IntentPath path = AppOperationUtil.getIntentPath(component.getMainUrl());
            ComponentName componentName = new ComponentName(app.getInstallUrl(), path.getName());
            try {
                Intent intent = new Intent();
                intent.setComponent(componentName);
                if (path.getParams() != null) {
                    Set<String> set = path.getParams().keySet();
                    Iterator<String> iter = set.iterator();
                    while (iter.hasNext()) {
                        String key = iter.next().toString();
                        pMap.putParameter(key, (String) path.getParams().get(key));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mCtx, "构建url参数出错！", Toast.LENGTH_SHORT).show();
            }
        }

        try {
            // The four code fields come from the JSON that getAppValidCode stored; when none is
            // stored they are left out.
            JSONObject obj = SettingManager.getValidCode(mCtx, app);
            if (obj != null) {
                pMap.putParameter("iportal.timestamp", obj.getString("iportal.timestamp"));
                pMap.putParameter("iportal.nonce", obj.getString("iportal.nonce"));
                pMap.putParameter("iportal.signature", obj.getString("iportal.signature"));
                pMap.putParameter("iportal.signature2", obj.getString("iportal.signature2"));
            }
            // Group and device are always added, with an empty device when no user is logged in.
            pMap.putParameter("iportal.group", SystemConfigUtil.getInstance(mCtx).getAppOpenType());
            pMap.putParameter("iportal.device", user == null ? "" : user.getDevice());

            // Auth types 0 and 1 add user id, name and uxid when a user exists; type 3 does the
            // same and always adds the proxy user name and password.
            if (app.getAuthType() == 0
                    || app.getAuthType() == 1) {
                if (user != null) {
                    pMap.putParameter("iportal.uid", user.getId() + "");
                    pMap.putParameter("iportal.uname", user.getUserName());
                    pMap.putParameter("iportal.uxid", user.getUxid());
                }
            } else if (app.getAuthType() == 3) {
                if (user != null) {
                    pMap.putParameter("iportal.uid", user.getId() + "");
                    pMap.putParameter("iportal.uname", user.getUserName());
                    pMap.putParameter("iportal.uxid", user.getUxid());
                }
                pMap.putParameter("iportal.proxyUid", app.getProxyUserName());
                pMap.putParameter("iportal.proxyCredit", app.getProxyPassword());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mCtx, "构建url参数出错！", Toast.LENGTH_SHORT).show();
        }

        return pMap;
    }

    /**
     * Carries only whether a validation code is now stored.
     */
    private interface OnGetAppValidateCodeSuccess {
        void onSuccess(boolean result);
    }

    /**
     * Asks the server for an app validation code with the app id, user id, uxid, group and device.
     * result "1" with data "0" uninstalls the app and reports failure. result "1" with an object
     * stores that object under "<appId>_code" in shared preferences and reports success. Any other
     * result reports failure.
     */
    public void getAppValidCode(final MicroApp app,
            final OnGetAppValidateCodeSuccess success) {

        RequestParams params = new RequestParams();

        User user = SeuMobileUtil.getCurrentUser();
        // With no current user, the request is never sent and failure is reported at once.
        if (user == null) {
            success.onSuccess(false);
            return;
        }
        params.put("id", app.getId());
        params.put("userId", user.getId());
        params.put("uxid", user.getUxid());
        params.put("group", SystemConfigUtil.getInstance(mCtx).getAppOpenType());
        // The device parameter is the MD5 of the value from getUserSerialNoMd5.
        params.put("device", MdUtil.MD5(SeuMobileUtil.getUserSerialNoMd5(mCtx)));
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.Get_App_Valid_Code, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
                        // The caller's callback runs before the base handler's onFailure.
                        success.onSuccess(false);
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // When the response is null, success is not called at all.
                        if (response != null) {
                            try {
                                if (response.getString("result").equals("1")) {
                                    // getString on an object value returns its JSON text, so only
                                    // a literal "0" takes the uninstall branch.
                                    String data = response.getString("data");
                                    if (data != null && data.equals("0")) {
                                        AppOperationUtil.uninstallApp(app, mCtx);
                                        success.onSuccess(false);
                                    } else {
                                        JSONObject obj = response.getJSONObject("data");
                                        // For an app with id 12, the stored key is "12_code".
                                        SeuMobileUtil.putStringFromSharedPreferences(mCtx, app.getId() + "_code",
                                                obj.toString());
                                        success.onSuccess(true);
                                    }
                                } else {
                                    SeuLogUtil.error(LoginActivity.class.getName(),
                                            response.getString("reason"));
                                    success.onSuccess(false);
                                }
                            } catch (JSONException e) {
                                // A malformed response is logged and counted as failure.
                                SeuLogUtil.error(LoginActivity.class.getName(), "解析json数据失败",
                                        e);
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

    /**
     * Measures the view with no size limit in either direction to get its natural width before any
     * layout pass; for example, a back strip that wraps two labels of 80 px each measures 160 px.
     */
    private int getOnCreateViewWidth(View v) {
        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        v.measure(w, h);
        return v.getMeasuredWidth();
    }

    public void setMsgData() {
        View v = viewCache.get(2L);
        if (v != null) {
            IndexHolder holder = (IndexHolder) v.getTag();
            setMsgData(holder);
        }
    }

    /**
     * Each counter is written only if the holder has that TextView; holders built for other card
     * types leave them null.
     */
    public void setMsgData(IndexHolder holder) {
        if (holder.textView1 != null) {
            holder.textView1.setText(String.valueOf(sysCount));
        }
        if (holder.textView2 != null) {
            holder.textView2.setText(String.valueOf(friCount));
        }
        if (holder.textView3 != null) {
            holder.textView3.setText(String.valueOf(toDoCount));
        }
    }

    /**
     * Refreshes the app grid card (component id 3) after apps changes; nothing happens if that row
     * has not been built.
     */
    public void setAppData() {
        View v = viewCache.get(3L);
        if (v != null) {
            IndexHolder holder = (IndexHolder) v.getTag();
            setAppData(holder);
        }
    }

    /**
     * Rebuilds appsShow from apps, trimming it when collapsed. It then sets the expand or collapse
     * button, wires the click, long-click and drag listeners for the grid kind in use, and
     * attaches a new IndexAppAdapter. Finally it sizes the grid so every row fits without
     * scrolling.
     */
    public void setAppData(final IndexHolder holder) {
        // indexAppTotal must be set here before showMoreLayoutClick or showMoreLayoutClick2 trim
        // the list.
        indexAppTotal = SeuMobileUtil.getIndexAppTotal(mCtx);
        appsShow.clear();
        appsShow.addAll(apps);

        // For example, with 10 apps, a total of 8 and isClose true, appsShow keeps the first 8
        // apps; when isClose is false, all 10 stay.
        if (apps.size() > indexAppTotal && isClose) {
            while (appsShow.size() > indexAppTotal) {
                appsShow.remove(appsShow.size() - 1);
            }
        }

        // The button only appears when there are more apps than the total; its label and icon
        // follow isClose.
        if (apps.size() > indexAppTotal) {
            holder.showMoreView.setVisibility(View.VISIBLE);
            if (isClose) {
                holder.showMoreView.setText("展开");
                Drawable show = mCtx.getResources().getDrawable(R.drawable.show_more_btn2);
                show.setBounds(0, 0, show.getMinimumWidth(), show.getMinimumHeight());
                holder.showMoreView.setCompoundDrawables(show, null, null, null);
            } else {
                holder.showMoreView.setText("收起");
                Drawable slide = mCtx.getResources().getDrawable(R.drawable.close_slide_btn);
                slide.setBounds(0, 0, slide.getMinimumWidth(), slide.getMinimumHeight());
                holder.showMoreView.setCompoundDrawables(slide, null, null, null);
            }
        } else {
            holder.showMoreView.setVisibility(View.GONE);
        }

        holder.showMoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreLayoutClick();
            }
        });
        // Only DragSortGridView grids get drag reordering; the other grid kind gets plain click
        // and long-click listeners.
        if (!SeuMobileAppliaction.smallVersionHoneycomb()) {
            ((DragSortGridView) holder.gridView).setDragReorderListener(R.id.del_signal_app,
                    mDragReorderListener);
            holder.appInfo_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the area around the grid leaves delete mode and redraws.
                    appAdapter.notifyDataDel(false);
                    notifyDataSetChanged();
                }
            });
            holder.gridView.setOnItemLongClickListener(new OnItemLongClickListener() {

                @Override
                @TargetApi(11)
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // The last entry of apps cannot start a drag.
                    if (position != apps.size() - 1) {
                        // isClose is forced to true and then flipped by showMoreLayoutClick2,
                        // which loads every app into appsShow. Dragging therefore always works on
                        // the full, expanded list.
                        isClose = true;
                        showMoreLayoutClick2();
                        appAdapter.notifyDataDel(true);
                        // The dragged position travels with the drag as its local state.
                        view.startDrag(null, new View.DragShadowBuilder(view), position, 0);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            holder.gridView.setOnItemLongClickListener(longlistener);
            holder.gridView.setOnItemClickListener(itemListener);
        }

        // The adapter wraps appsShow itself, so the show-more handlers change what it shows by
        // editing that list.
        appAdapter = new IndexAppAdapter(mCtx, appsShow, this);
        int appCols = SeuMobileUtil.getIndexAppCols(mCtx);
        DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
        // Grid height is row count times a fixed row height: 10 apps in 4 columns gives ceil(2.5)
        // = 3 rows, so the height is 3 times x.
        int x = UICommonUtil.convertPXToDIP(dm, 100);
        int gridViewHeight = (int) Math
                .ceil(appsShow.size() / Double.parseDouble(appCols + "")) * x;
        LinearLayout.LayoutParams mGridViewParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, gridViewHeight);
        if (holder.gridView != null) {
            holder.gridView.setLayoutParams(mGridViewParams);
            holder.gridView.setAdapter(appAdapter);
            if (!SeuMobileAppliaction.smallVersionHoneycomb()) {
                ((DragSortGridView) holder.gridView).setOnReorderingListener(dragSortListener);
            }
            // Kept so dragSortListener can reach the grid's adapter.
            mGridView = holder.gridView;
        }
    }

    /**
     * 展开/收起按钮的点击监听事件
     */
    private void showMoreLayoutClick() {
        // When expanded, appsShow is cut back to indexAppTotal entries; when collapsed, it is
        // refilled with all of apps. The flag is then flipped, so with 10 apps and a total of 8,
        // repeated taps toggle between showing 8 and 10.
        if (!isClose) {
            while (appsShow.size() > indexAppTotal) {
                appsShow.remove(appsShow.size() - 1);
            }
        } else {
            appsShow.clear();
            appsShow.addAll(apps);
        }
        isClose = !isClose;
        // notifyDataDel(false) also takes the grid out of delete mode before the list is redrawn.
        appAdapter.notifyDataDel(false);
        notifyDataSetChanged();
    }

    /**
     * Same toggle as showMoreLayoutClick but leaves delete mode alone, because the drag start sets
     * delete mode right after calling it.
     */
    private void showMoreLayoutClick2() {
        if (!isClose) {
            while (appsShow.size() > indexAppTotal) {
                appsShow.remove(appsShow.size() - 1);
            }
        } else {
            appsShow.clear();
            appsShow.addAll(apps);
        }
        isClose = !isClose;
        notifyDataSetChanged();
    }

    /**
     * Click handler for the grid kind without drag support. The position indexes apps directly,
     * which works because appsShow is always a prefix of apps.
     */
    private OnItemClickListener itemListener = new OnItemClickListener() {
        @Override
        @TargetApi(11)
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            final MicroApp app = apps.get(position);
            AppOperationUtil util = AppOperationUtil.getInstance(mCtx, progressDialog,
                    false, false);
            // If the app fails to load, its component and message-component rows and its app row
            // are deleted, and it is removed from both lists.
            util.setLoadFaliureListener(new LoadFaliureListener() {
                @Override
                public void loadFaliure() {
                    try {
                        componentDao = getHelper().getComponentDao();
                        msgComponentDao = getHelper().getMsgComponentDao();
                        componentDao.executeRaw("delete from t_m_component where appId=?",
                                app.getOrginAppId() + "");
                        msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?",
                                app.getOrginAppId() + "");
                        appDao = getHelper().getMicroAppDao();
                        appDao.delete(app);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    apps.remove(app);
                    appsShow.remove(app);
                    appAdapter.notifyDataSetChanged();
                    notifyDataSetChanged();
                }
            });
            // Uninstalling drops the app's database row for local HTML, URL and preinstalled
            // types. For native APKs, the system uninstall screen opens when the package is
            // installed; otherwise a toast appears and only the row is dropped. Component rows and
            // the app's files are then removed for every type.
            util.setUnloadClickListener(new UnloadClickListener() {
                @Override
                public void unloadClick() {
                    if (app.getType() == MicroApp.AppType_LocalHtml) {
                        uninstallAppInDb(app);
                    } else if (app.getType() == MicroApp.AppType_NativeApk) {
                        PackageInfo packageInfo = null;
                        try {
                            packageInfo = mCtx.getPackageManager().getPackageInfo(app.getInstallUrl(),
                                    0);
                        } catch (NameNotFoundException e) {
                            packageInfo = null;
                            e.printStackTrace();
                        }
                        if (packageInfo == null) {
                            Toast.makeText(mCtx, "该应用未成功安装！", Toast.LENGTH_SHORT).show();
                            uninstallAppInDb(app);
                        } else {
                            Uri packageURI = Uri.parse("package:" + app.getInstallUrl());
                            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                            mCtx.startActivityForResult(uninstallIntent, SettingManager.UninstallActivity_ForResult);
                            uninstallPackage = app.getInstallUrl();
                        }
                    } else if (app.getType() == MicroApp.AppType_URL) {
                        uninstallAppInDb(app);
                    } else if (app.getType() == MicroApp.AppType_PreApk) {
                        uninstallAppInDb(app);
                    }

                    try {
                        componentDao = getHelper().getComponentDao();
                        msgComponentDao = getHelper().getMsgComponentDao();
                        componentDao.executeRaw("delete from t_m_component where appId=?",
                                app.getOrginAppId() + "");
                        msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?",
                                app.getOrginAppId() + "");
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(
                            app.getOrginAppId());
                    File directory = new File(filePath);
                    SeuUtil.clearFiles(directory);

                    apps.remove(app);
                    appAdapter.notifyDataSetChanged();
                    notifyDataSetChanged();
                }
            });
            // Type 5 entries do not open; only the one marked last opens IndexAppAddActivity, with
            // a result expected.
            if (app.getType() != 5) {
                util.openAppMethod(app, mCtx);
            } else {
                if (app.isLast()) {
                    Intent intent = new Intent(mCtx, IndexAppAddActivity.class);
                    mCtx.startActivityForResult(intent, SettingManager.IndexAppAddActivity_ForResult);
                }
            }
        }
    };

    /**
     * Long-pressing any entry but the last opens a confirmation dialog; both buttons share one
     * listener class, which checks which button was pressed.
     */
    private OnItemLongClickListener longlistener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
            final MicroApp item = apps.get(position);
            if (item.isLast()) {
                return false;
            }
            dialog.setTitle("提示");
            dialog.setMessage(mCtx.getResources().getString(R.string.tip_app_delete_tip));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
                    new DialogInterfaceOnClickListener(item));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
                    new DialogInterfaceOnClickListener(item));
            dialog.show();
            return true;
        }
    };

    /**
     * On confirm, the app's active (state 1) components are removed from the in-memory card list,
     * the app is uninstalled, and it is dropped from apps. Any other button just closes the
     * dialog.
     */
    private class DialogInterfaceOnClickListener implements DialogInterface.OnClickListener {
        MicroApp app;

        public DialogInterfaceOnClickListener(MicroApp app) {
            this.app = app;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                try {
                    componentDao = getHelper().getComponentDao();
                    List<Component> rs = componentDao
                            .queryBuilder()
                            .where()
                            .eq("appId", app.getOrginAppId())
                            .and()
                            .eq("state", 1)
                            .query();
                    if (rs != null && rs.size() > 0) {
                        for (Component storedComponent : rs) {
                            // Matching depends on Component equality as that class defines it.
                            if (components.contains(storedComponent)) {
                                components.remove(storedComponent);
                            }
                        }
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                AppOperationUtil.uninstallApp(app, mCtx);
                Toast.makeText(mCtx, "删除成功", Toast.LENGTH_SHORT).show();
                apps.remove(app);
                appAdapter.notifyDataSetChanged();
                notifyDataSetChanged();
            } else {
                dialog.dismiss();
            }
        }
    }

    /**
     * Refreshes the news card (component id 1) after indexArticles changes; nothing happens if
     * that row has not been built.
     */
    public void setNewsData() {
        View v = viewCache.get(1L);
        if (v != null) {
            IndexHolder holder = (IndexHolder) v.getTag();
            setNewsData(holder);
        }
    }

    /**
     * Binds the shared image adapter to the pager. The indicator and auto-scroll are set up only
     * when there is at least one article. A stored "scrollTime" replaces
     * AutoScrollUtil.SCROLL_TIME unless it is empty, "0" or not a number, in which case the
     * current value stays.
     */
    public void setNewsData(final IndexHolder holder) {
        imageAdapter = IndexImageIndicatorApapter.getInstance(mCtx, indexArticles);
        imageAdapter.notifyDataSetChanged();
        holder.mPager.setAdapter(imageAdapter);

        if (indexArticles != null && indexArticles.size() > 0) {
            holder.mIndicator.setViewPager(holder.mPager, 0);
            holder.mIndicator.notifyDataSetChanged();

            String scrollTime = SeuMobileUtil.getStringFromSharedPreferences(mCtx, "scrollTime");
            if (scrollTime != null && scrollTime.length() > 0 && !scrollTime.equals("0")) {
                try {
                    AutoScrollUtil.SCROLL_TIME = Integer.parseInt(scrollTime);
                } catch (NumberFormatException e) {
                    Log.e("AutoScrollUtil", "NumberFormatException" + e.getMessage());
                }
            }
            AutoScrollUtil.init(holder.mIndicator);
            AutoScrollUtil.start();
        }
    }

    /**
     * Deletes only the MicroApp row; any error is printed and otherwise ignored.
     */
    private void uninstallAppInDb(MicroApp app) {
        try {
            appDao = dbHelper.getMicroAppDao();
            appDao.delete(app);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the shared DBHelper when none was given to the constructor.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(mCtx);
        }
        return dbHelper;
    }

    /**
     * A tap first closes an open row and stops there. Otherwise it needs a stored "login_user"
     * JSON with a userId; if the value is missing, one character or shorter, lacks userId or
     * cannot be parsed, the login dialog opens instead. A logged-in user gets DialogNewActivity
     * aimed at the system message address.
     */
    private OnClickListener systemMsgListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                // a tap on a swiped-open row only closes it
                if (((MyHorizontalScrollView) v.getParent().getParent().getParent().getParent())
                        .getScrollX() != 0) {
                    ((MyHorizontalScrollView) v.getParent().getParent().getParent().getParent()).coverClick();
                    return;
                }
            } catch (Exception e) {

            }

            String jsObj = SeuMobileUtil.getStringFromSharedPreferences(mCtx, "login_user");
            if (jsObj == null || jsObj.length() <= 1) {
                SeuMobileUtil.startLoginActivityForResultToDialog(mCtx);
                return;
            }

            try {
                JSONObject jsonObj = new JSONObject(jsObj);
                // JSONObject.get throws when the key is missing, which lands in the catch below
                // and also starts login.
                if (jsonObj.get("userId") == null) {
                    SeuMobileUtil.startLoginActivityForResultToDialog(mCtx);
                    return;
                }
                Intent intent = new Intent(mCtx, DialogNewActivity.class);
                intent.putExtra("targetId", new Address("b", "0").toString());
                intent.putExtra("targetName", "系统信息");
                mCtx.startActivity(intent);
            } catch (JSONException e) {
                SeuMobileUtil.startLoginActivityForResultToDialog(mCtx);
                return;
            }

        }

    };

    /**
     * Same close-row and login checks as the system message handler, but it opens login as a full
     * activity and, once logged in, switches the footer to the message tab with From_Type set to
     * 3.
     */
    private OnClickListener chatMsgListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                if (((MyHorizontalScrollView) v.getParent().getParent().getParent().getParent())
                        .getScrollX() != 0) {
                    ((MyHorizontalScrollView) v.getParent().getParent().getParent().getParent()).coverClick();
                    return;
                }
            } catch (Exception e) {

            }

            String jsObj = SeuMobileUtil.getStringFromSharedPreferences(mCtx, "login_user");
            if (jsObj == null || jsObj.length() <= 1) {
                SeuMobileUtil.startLoginActivityForResult(mCtx);
                return;
            }

            try {
                JSONObject jsonObj = new JSONObject(jsObj);
                if (jsonObj.get("userId") == null) {
                    SeuMobileUtil.startLoginActivityForResult(mCtx);
                    return;
                }
                // From_Type is a static field on MainActivity, set here right before the tab
                // change so it is already in place when the message tab is selected.
                MainActivity.From_Type = 3;
                RadioGroup radioGroup = (RadioGroup) mCtx.findViewById(R.id.radioGroup_footer);
                RadioButton mRadioButton = (RadioButton) radioGroup.findViewById(R.id.msg_footer);
                mRadioButton.setChecked(true);
            } catch (JSONException e) {
                SeuMobileUtil.startLoginActivityForResult(mCtx);
                return;
            }

        }

    };

    private OnClickListener pendingMsgListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // A tap on a swiped-open row only closes it, as in the other two counter handlers.
            try {
                if (((MyHorizontalScrollView) v.getParent().getParent().getParent().getParent())
                        .getScrollX() != 0) {
                    ((MyHorizontalScrollView) v.getParent().getParent().getParent().getParent()).coverClick();
                    return;
                }
            } catch (Exception e) {

            }

            String jsObj = SeuMobileUtil.getStringFromSharedPreferences(mCtx, "login_user");
            if (jsObj == null || jsObj.length() <= 1) {
                SeuMobileUtil.startLoginActivityForResult(mCtx);
                return;
            }

            try {
                JSONObject jsonObj = new JSONObject(jsObj);
                if (jsonObj.get("userId") == null) {
                    SeuMobileUtil.startLoginActivityForResult(mCtx);
                    return;
                }
                // Same as chatMsgListener, but with From_Type 2.
                MainActivity.From_Type = 2;
                RadioGroup radioGroup = (RadioGroup) mCtx.findViewById(R.id.radioGroup_footer);
                RadioButton mRadioButton = (RadioButton) radioGroup.findViewById(R.id.msg_footer);
                mRadioButton.setChecked(true);
            } catch (JSONException e) {
                SeuMobileUtil.startLoginActivityForResult(mCtx);
                return;
            }

        }

    };

    /**
     * 拖动改变位置事件
     */
    private OnReorderingListener dragSortListener = new OnReorderingListener() {

        @Override
        public void onReordering(int oldPosition, int newPosition) {
            // Reorders the grid adapter, copies its new order into apps, then starts a thread that
            // writes each app's sort value. mStopThread is raised before the copy and lowered once
            // the new thread has started; a running write loop that sees it raised returns early.
            IndexAppAdapter adapter = ((IndexAppAdapter) mGridView.getAdapter());

            adapter.reorder(oldPosition, newPosition);

            mStopThread = true;
            if (apps != null) {
                apps.clear();
                apps.addAll(appAdapter.getDataList());
            }
            mThread = new Thread(runnable);
            mThread.start();
            mStopThread = false;
        }
    };

    /**
     * Writes sort = index + 1 for every entry that is not type 5, so the third entry gets sort 3.
     * It returns early when mStopThread is set; any other error ends the loop silently.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            try {
                for (int i = 0; i < appAdapter.getDataList().size(); i++) {
                    if (mStopThread) {
                        mStopThread = false;
                        mThread = null;
                        return;
                    }
                    MicroApp app = (MicroApp) appAdapter.getDataList().get(i);
                    if (app.getType() != 5) {
                        app.setSort(i + 1);
                        try {
                            appDao = getHelper().getMicroAppDao();
                            appDao.update(app);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

    };

    /**
     * Closes its row when the cover over the content is tapped.
     */
    private class CoverClickEvent implements OnClickListener {

        IndexHolder mHolder;

        public CoverClickEvent(IndexHolder holder) {
            this.mHolder = holder;
        }

        @Override
        public void onClick(View v) {
            if (this.mHolder.mScrollView instanceof MyHorizontalScrollView) {
                ((MyHorizontalScrollView) this.mHolder.mScrollView).coverClick();
            }

        }

    }

    /**
     * Only onItemClicked and onReorder act. A click while in edit mode just leaves delete mode;
     * otherwise it opens the app at that position.
     */
    private DragReorderListener mDragReorderListener = new DragReorderListener() {
        @Override
        public void onItemLongClicked(int position) {
        }

        @Override
        public void onEditAction(int position) {
        }

        @Override
        public void onItemClicked(int position) {
            if (SeuMobileAppliaction.indexAppEdit) {
                appAdapter.notifyDataDel(false);
            } else {
                gridAppClick(position);
            }
        }

        @Override
        public void onReorder(int fromPosition, int toPosition) {
            appAdapter.notifyDataSetChanged();
            notifyDataSetChanged();
        }

        @Override
        public void onDragEnded() {

        }
    };

    /**
     * Number of apps shown while the grid is collapsed; it is refreshed on every setAppData call.
     */
    private int indexAppTotal;

    /**
     * Same open, load-failure and uninstall handling as itemListener, for the drag-capable grid.
     * Here the last type-5 entry opens AppAddActivity without asking for a result, and an invalid
     * position is ignored.
     */
    private void gridAppClick(int index) {
        if (index != GridView.INVALID_POSITION) {
            final MicroApp app = apps.get(index);
            AppOperationUtil util = AppOperationUtil.getInstance(mCtx, progressDialog,
                    false, false);
            util.setLoadFaliureListener(new LoadFaliureListener() {
                @Override
                public void loadFaliure() {
                    try {
                        componentDao = getHelper().getComponentDao();
                        msgComponentDao = getHelper().getMsgComponentDao();
                        componentDao.executeRaw("delete from t_m_component where appId=?",
                                app.getOrginAppId() + "");
                        msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?",
                                app.getOrginAppId() + "");
                        appDao = getHelper().getMicroAppDao();
                        appDao.delete(app);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    apps.remove(app);
                    appsShow.remove(app);
                    appAdapter.notifyDataSetChanged();
                    notifyDataSetChanged();
                }
            });
            util.setUnloadClickListener(new UnloadClickListener() {
                @Override
                public void unloadClick() {
                    if (app.getType() == MicroApp.AppType_LocalHtml) {
                        uninstallAppInDb(app);
                    } else if (app.getType() == MicroApp.AppType_NativeApk) {
                        PackageInfo packageInfo = null;
                        try {
                            packageInfo = mCtx.getPackageManager().getPackageInfo(app.getInstallUrl(),
                                    0);
                        } catch (NameNotFoundException e) {
                            packageInfo = null;
                            e.printStackTrace();
                        }
                        if (packageInfo == null) {
                            Toast.makeText(mCtx, "该应用未成功安装！", Toast.LENGTH_SHORT).show();
                            uninstallAppInDb(app);
                        } else {
                            Uri packageURI = Uri.parse("package:" + app.getInstallUrl());
                            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                            mCtx.startActivityForResult(uninstallIntent, SettingManager.UninstallActivity_ForResult);
                            uninstallPackage = app.getInstallUrl();
                        }
                    } else if (app.getType() == MicroApp.AppType_URL) {
                        uninstallAppInDb(app);
                    } else if (app.getType() == MicroApp.AppType_PreApk) {
                        uninstallAppInDb(app);
                    }

                    try {
                        componentDao = getHelper().getComponentDao();
                        msgComponentDao = getHelper().getMsgComponentDao();
                        componentDao.executeRaw("delete from t_m_component where appId=?",
                                app.getOrginAppId() + "");
                        msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?",
                                app.getOrginAppId() + "");
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(
                            app.getOrginAppId());
                    File directory = new File(filePath);
                    SeuUtil.clearFiles(directory);

                    apps.remove(app);
                    appAdapter.notifyDataSetChanged();
                    notifyDataSetChanged();
                }
            });
            if (app.getType() != 5) {
                util.openAppMethod(app, mCtx);
            } else {
                if (app.isLast()) {
                    Intent intent = new Intent(mCtx, AppAddActivity.class);
                    mCtx.startActivity(intent);
                }
            }
        }
    }
}
