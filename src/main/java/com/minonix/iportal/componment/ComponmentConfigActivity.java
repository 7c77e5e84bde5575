/*
 * Lets the user manage cards stored as Component rows. In manage mode (mCompState 1) it lists
 * active cards for drag reordering and deletion; in add mode (mCompState 0) it lists inactive
 * cards that can be switched back on. initData fills both lists from the database into list
 * objects that the two ComponmentSelectAdapter instances share by reference. The adapter reads the
 * static mCompState to choose which row controls to show. A drag only reorders the in-memory list,
 * and sortComponent writes that order back before switching to add mode or leaving, while the back
 * paths reset mCompState to 1.
 */
package com.minonix.iportal.componment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

public class ComponmentConfigActivity extends SherlockActivity {

	private DBHelper dbHelper = null;
	private DragSortListView manageListView;
	private ComponmentSelectAdapter mAdapter;
	/**
	 * Rows for manage mode; mAdapter holds this same list object, so it must be cleared and
	 * refilled, never replaced.
	 */
	private List<Component> mData = new ArrayList<Component>();
	private ListView addListView;
	private ComponmentSelectAdapter aAdapter;
	/**
	 * Rows for add mode, shared with aAdapter under the same clear-and-refill rule.
	 */
	private List<Component> aData = new ArrayList<Component>();

	/**
	 * Set only by a drag that actually moves a row; while true, leaving manage mode writes the
	 * order through sortComponent.
	 */
	private boolean sortHasChange = false;

	private Dao<Component, Long> componmentDao;
	/**
	 * Static mode flag read by ComponmentSelectAdapter.getView (1 shows manage controls, 0 add
	 * controls) and used by initData as the state value to query.
	 */
	public static int mCompState = 1;
	private LinearLayout manageLayout;
	private LinearLayout addLayout;
	private TextView rightView;
	private TextView centerView;

	// 从IndexFragment启动时，fromActivity为"IndexFragment"
	private String fromActivity = null;

	/**
	 * Creates the helper on first use; onDestroy closes it and clears the field so a later call
	 * would create it again.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_componment_config);

		manageLayout = (LinearLayout) findViewById(R.id.componment_manage_layout);
		addLayout = (LinearLayout) findViewById(R.id.componment_add_layout);

		// 用于区分是否从IndexFragment启动
		if (getIntent().getStringExtra("fromActivity") != null) {
			fromActivity = getIntent().getStringExtra("fromActivity");
		}

		// When opened from IndexFragment the screen starts and stays in add mode; otherwise
		// mCompState keeps its current value, which the exit paths leave at 1.
		if (fromActivity != null && fromActivity.equals("IndexFragment")) {
			manageLayout.setVisibility(View.GONE);
			addLayout.setVisibility(View.VISIBLE);
			mCompState = 0;
		} else {
			manageLayout.setVisibility(View.VISIBLE);
			addLayout.setVisibility(View.GONE);
		}

		manageListView = (DragSortListView) findViewById(R.id.componment_manage_list);
		addListView = (ListView) findViewById(R.id.componment_add_list);

		// Both adapters wrap the field lists themselves, so initData's refills and the adapters'
		// own removals act on the same lists.
		aAdapter = new ComponmentSelectAdapter(this, aData, getHelper());
		addListView.setAdapter(aAdapter);

		mAdapter = new ComponmentSelectAdapter(this, mData, getHelper());

		manageListView.setAdapter(mAdapter);

		manageListView.setDropListener(onDrop);

		manageListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		initActionBar();

		rightView = (TextView) findViewById(R.id.right_actionbar_text_base);
		centerView = (TextView) findViewById(R.id.title_actionbar_base);

		SeuUtil.setListEmptyView(getApplicationContext(), addListView,
				R.drawable.no_data);
		initData();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// sort the list
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop at the same index is ignored. For example, on [A,B,C] from 0 to 2: A is
			// removed, giving [B,C], then inserted at 2, giving [B,C,A]; moveCheckState makes the
			// checked row follow its item.
			if (from != to) {
				sortHasChange = true;
				Component item = (Component) mAdapter.getItem(from);
				mAdapter.remove(item);
				mAdapter.insert(item, to);
				manageListView.moveCheckState(from, to);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Image loading is paused while the screen is not in front and resumed in onResume.
		ImageLoader.getInstance().pause();
	}
	
	private void initActionBar() {

		SeuActionBarView.ActionBarBuilder barBuilder = new SeuActionBarView.ActionBarBuilder(
				getApplicationContext());
		barBuilder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		barBuilder.centerViewOptions(0, null);
		barBuilder.rightViewOptions(R.drawable.app_bg, rightListener);

		// No right text is set for the IndexFragment case, so that screen offers no switch to
		// manage mode.
		if (fromActivity != null && fromActivity.equals("IndexFragment")) {
			barBuilder.centerTextViewOptions("添加卡片", 0);
		} else {
			barBuilder.rightTextViewOptions("添加", 0);
			barBuilder.centerTextViewOptions("管理卡片", 0);
		}

		barBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_news);

		SeuActionBarView actionBarView = new SeuActionBarView(
				getApplicationContext(), null);
		actionBarView.init(barBuilder);
		CommonActionBar
				.getInstance()
				.setActionBar(this, actionBarView,
						getResources().getDrawable(R.drawable.actionbar_bg_news));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 从IndexFragment启动时，直接关闭Activity
			if (fromActivity != null && fromActivity.equals("IndexFragment")) {
				finish();
				mCompState = 1;
				return;
			}

			// In manage mode back leaves the screen; in add mode it returns to manage mode and
			// reloads, so cards just added appear in the list.
			if (mCompState == 1) {
				exitActivity();
			} else {
				mCompState = 1;
				rightView.setVisibility(View.VISIBLE);
				rightView.setText("添加");
				centerView.setText("管理卡片");
				addLayout.setVisibility(View.GONE);
				manageLayout.setVisibility(View.VISIBLE);
				initData();
			}
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {// 管理状态
			// Opened from IndexFragment, the click only resets the flag and never leaves add mode.
			if (fromActivity != null && fromActivity.equals("IndexFragment")) {
				mCompState = 1;
				return;
			}

			if (mCompState == 1) {
				// a dragged order is stored before the add list is shown, as coming back reloads it
				if (sortHasChange) {
					sortComponent();
				}
				mCompState = 0;
				rightView.setVisibility(View.INVISIBLE);
				centerView.setText("添加卡片");
				addLayout.setVisibility(View.VISIBLE);
				manageLayout.setVisibility(View.GONE);
				initData();
			}
		}

	};

	/**
	 * Saves a pending drag order, resets the shared flag so the next plain launch starts in manage
	 * mode, then closes.
	 */
	public void exitActivity() {
		if (sortHasChange) {
			sortComponent();
		}
		mCompState = 1;
		finish();
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		try {
			componmentDao = getHelper().getComponentDao();
			QueryBuilder<Component, Long> compBuilder = componmentDao
					.queryBuilder();
			// Card id 1 is excluded from both lists, and rows come back in ascending sort order.
			compBuilder.where().eq("state", mCompState).and().ne("id", 1);
			compBuilder.orderBy("sort", true);
			List<Component> rs = (List<Component>) compBuilder.query();
			QueryBuilder<MicroApp, Long> appBuilder;
			Dao<MicroApp, Long> appDao;
			MicroApp app;
			if (mCompState == 1) {
				mData.clear();
				appDao = getHelper().getMicroAppDao();
				for (Component comp : rs) {
					// Logged-in users see every matching card. Otherwise a card with appId 0 is
					// kept, and a card tied to an app is kept only if the MicroApp whose
					// orginAppId equals that appId has authType 2, 3 or 5.
					if (MainActivity.isLogin) {
						mData.add(comp);
					} else {
						if (comp.getAppId() == 0) {
							mData.add(comp);
						} else {
							appBuilder = appDao.queryBuilder();
							app = appBuilder.where()
									.eq("orginAppId", comp.getAppId())
									.queryForFirst();
							if (app.getAuthType() == 2
									|| app.getAuthType() == 3
									|| app.getAuthType() == 5) {
								mData.add(comp);
							}
						}
					}
				}
				mAdapter.notifyDataSetChanged();
			} else {
				aData.clear();
				appDao = getHelper().getMicroAppDao();
				for (Component comp : rs) {
					if (MainActivity.isLogin) {
						aData.add(comp);
					} else {
						if (comp.getAppId() == 0) {
							aData.add(comp);
						} else {
							appBuilder = appDao.queryBuilder();
							app = appBuilder.where()
									.eq("orginAppId", comp.getAppId())
									.queryForFirst();
							if (app.getAuthType() == 2
									|| app.getAuthType() == 3
									|| app.getAuthType() == 5) {
								aData.add(comp);
							}
						}
					}
				}
				aAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	private void sortComponent() {
		try {
			componmentDao = getHelper().getComponentDao();
			Component compoment;
			// Renumbers cards by position starting at 1000, so the third row gets 1002; the
			// adapter's add action then places a newly enabled card after the highest value.
			for (int i = 0; i < mData.size(); i++) {
				compoment = mData.get(i);
				compoment.setSort(1000 + i);
				componmentDao.update(compoment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
