/*
 * Shows the installed apps from the local MicroApp table in a drag-sortable grid, followed by a
 * synthetic "add app" tile. loadApps rebuilds the shared apps list when the view is created and on
 * every resume. During a drag, the grid's reorder callbacks move items in the adapter. When a drag
 * ends or a delete is confirmed, saveSort writes each app's 1-based position to the database and,
 * if a user is logged in, posts the id order to the server. The add tile is appended last on every
 * load, and both the long-click handler and saveSort rely on that position.
 */
package com.minonix.iportal.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.DragReorderListener;
import com.minonix.iportal.view.DragSortGridView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的应用：已安装应用的九宫格，最后一格为"添加应用"。长按拖动排序并显示删除按钮，
 * 顺序和删除同步到服务器(updateUserAppList.mo)。
 */
public class AppFragment extends SherlockFragment {
	/** "添加应用"格子的图标 */
	public static final String ADD_APP_ICON = "2130838081";
	/**
	 * Set in onAttach, so it is available to onCreateView, onResume and every callback that uses
	 * it for the database, dialogs and opening apps.
	 */
	private SherlockFragmentActivity mCtx;
	private DragSortGridView gridView;
	private AppAdapter appAdapter;
	/**
	 * The same list instance is shared with the adapter: loadApps refills it in place, and delete
	 * and reorder change it, so the adapter always sees the current contents.
	 */
	private List<MicroApp> apps = new ArrayList<MicroApp>();

	public static AppFragment newInstance() {
		return new AppFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_app, null);
		gridView = (DragSortGridView) view.findViewById(R.id.app_gridview);
		appAdapter = new AppAdapter(mCtx, apps, this);
		gridView.setAdapter(appAdapter);
		// The id given with the listener is the view id the grid treats as each cell's delete
		// control.
		gridView.setDragReorderListener(R.id.del_signal_app, dragReorderListener);
		gridView.setOnReorderingListener(new DragSortGridView.OnReorderingListener() {
			@Override
			public void onReordering(int fromPosition, int toPosition) {
				appAdapter.reorder(fromPosition, toPosition);
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@TargetApi(11)
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// "添加应用"格子不能拖动
				if (position == apps.size() - 1) {
					return false;
				}
				appAdapter.notifyDataDel(true); //显示删除按钮
				// The position travels as the drag's local state; startDrag needs API 11, hence
				// the TargetApi annotation.
				view.startDrag(null, new View.DragShadowBuilder(view), position, 0);
				return true;
			}
		});
		loadApps();
		return view;
	}

	@Override
	public void onResume() {
		// Clears the shared AppOperationUtil.isOpening flag, then reloads so the grid reflects
		// apps installed or removed while the fragment was not in front.
		AppOperationUtil.isOpening = false;
		loadApps();
		super.onResume();
	}

	private DragReorderListener dragReorderListener = new DragReorderListener() {

		@Override
		public void onItemClicked(int position) {
			// 删除状态下点击只取消删除按钮
			if (appAdapter.getDelImageSate()) {
				appAdapter.notifyDataDel(false);
			} else if (position != GridView.INVALID_POSITION) {
				// The add tile goes through the same openAppMethod call, as the synthetic item
				// with type 5.
				AppOperationUtil.getInstance(mCtx, null).openAppMethod(apps.get(position), mCtx);
			}
		}

		@Override
		public void onItemLongClicked(int position) {
		}

		@Override
		public void onEditAction(int position) {
		}

		@Override
		public void onReorder(int fromPosition, int toPosition) {
			// Only redraws; the list itself was already changed by appAdapter.reorder in
			// onReordering.
			appAdapter.notifyDataSetChanged();
		}

		@Override
		public void onDragEnded() {
			// The order is persisted once, when the drag finishes, not on every intermediate move.
			saveSort();
		}
	};

	/**
	 * 读取已安装的应用，按保存的顺序排列
	 */
	private void loadApps() {
		try {
			Dao<MicroApp, Long> appDao = DBHelper.getInstance(mCtx).getMicroAppDao();
			QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
			// Only rows with state 1 are shown; equal sort values are ordered by orginAppId
			// ascending, so the order stays stable.
			builder.where().eq("state", 1);
			builder.orderBy("sort", true);
			builder.orderBy("orginAppId", true);
			List<MicroApp> rs = builder.query();
			apps.clear();
			apps.addAll(rs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Appended after the query results so it is the last element; isLast lets saveSort skip
		// it.
		MicroApp addApp = new MicroApp();
		addApp.setLast(true);
		addApp.setType(5);
		addApp.setDownload(true);
		addApp.setIconUrl(ADD_APP_ICON);
		apps.add(addApp);
		for (MicroApp app : apps) {
			app.setShowRightSpec(true);
			app.setShowBottomSpec(true);
		}
		appAdapter.notifyDataSetChanged();
	}

	/**
	 * 删除应用：卸载并从列表中移除
	 */
	public void delAppFormMicroApp(final MicroApp item) {
		final AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
		dialog.setTitle("提示");
		dialog.setMessage("确定删除" + item.getName() + "？");
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After uninstalling, the item leaves the shared list, and saveSort renumbers the
				// remaining apps and sends the shorter id list to the server.
				AppOperationUtil.uninstallApp(item, mCtx);
				apps.remove(item);
				appAdapter.notifyDataSetChanged();
				saveSort();
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 保存当前顺序，并同步到服务器
	 */
	private void saveSort() {
		StringBuilder appIds = new StringBuilder();
		try {
			Dao<MicroApp, Long> appDao = DBHelper.getInstance(mCtx).getMicroAppDao();
			// Sort values follow list positions: for [A, B, add tile], A gets 1, B gets 2, the add
			// tile is skipped, and appIds becomes "idA,idB" from each app's getId().
			for (int i = 0; i < apps.size(); i++) {
				MicroApp app = apps.get(i);
				if (app.isLast()) {
					continue;
				}
				app.setSort(i + 1);
				appDao.update(app);
				// Commas go only between ids, so an empty grid sends an empty string.
				if (appIds.length() > 0) {
					appIds.append(",");
				}
				appIds.append(app.getId());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The local order is always saved; the server is only told when the login user id is
		// non-zero.
		if (SeuMobileUtil.getLoginUserId(mCtx) != 0) {
			updateUserAppList(appIds.toString());
		}
	}

	private void updateUserAppList(String appIds) {
		RequestParams params = new RequestParams();
		params.put("appIds", appIds);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.MyApp_App_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// A result other than "1" is only logged with the server's reason; the
						// local order is kept and the user sees nothing.
						if (!response.getString("result").equals("1")) {
							SeuLogUtil.error(AppFragment.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(AppFragment.class.getName(), "解析json数据失败", e);
					}
				}
				// The base handler still runs after the result check.
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
