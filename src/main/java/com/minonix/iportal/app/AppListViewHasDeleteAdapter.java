/*
 * Extends the app list adapter so dataList may also hold a List of RecommendApp, drawn as one
 * horizontal row of top apps; every other entry is a CacheApp row. The two view types stop the
 * list from handing a top row's view to an app row. App rows reuse getAppView and then reveal the
 * delete control for entries whose state is 1. Confirming a delete uninstalls every local MicroApp
 * with the same orginAppId and marks the store entry as not installed, so the row redraws without
 * the control.
 */
package com.minonix.iportal.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.ImageUtil;

import java.util.List;

/**
 * 应用商店的列表：第一行可以是置顶应用的滚动图(List&lt;RecommendApp&gt;)，其余为应用。已安装的应用可以直接删除。
 */
public class AppListViewHasDeleteAdapter extends AppListViewAdapter {
	private static final int TYPE_TOP = 0;
	private static final int TYPE_APP = 1;

	public AppListViewHasDeleteAdapter(Context ctx, List<Object> dataList) {
		super(ctx, dataList);
	}

	@Override
	public int getViewTypeCount() {
		// Two types, so the ListView recycles top rows and app rows separately.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Any List entry counts as the top row; every other entry is treated as an app.
		return dataList.get(position) instanceof List ? TYPE_TOP : TYPE_APP;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = dataList.get(position);
		if (item instanceof List) {
			// The top row is inflated fresh on every call and ignores convertView, so its cells
			// never pile up on reuse.
			return getTopView((List<RecommendApp>) item);
		}
		final CacheApp app = (CacheApp) item;
		View view = getAppView(app, convertView);
		AppItemHolder holder = (AppItemHolder) view.getTag();
		// getAppView hid the delete view, so only installed entries (state 1) get it back; a
		// recycled row for any other entry stays hidden.
		if (app.getState() == 1) {
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(app);
				}
			});
		}
		return view;
	}

	/**
	 * 置顶应用横向排列，点击打开应用详情
	 */
	private View getTopView(List<RecommendApp> rapps) {
		// Cells go into a newly inflated container, so an empty list gives an empty row.
		View view = inflater.inflate(R.layout.item_app_top, null);
		LinearLayout container = (LinearLayout) view.findViewById(R.id.app_top_container);
		for (final RecommendApp rapp : rapps) {
			// Inflating with the container as parent but without attaching keeps the cell's layout
			// params; addView attaches it below.
			View cell = inflater.inflate(R.layout.item_app_top_cell, container, false);
			ImageView imageView = (ImageView) cell.findViewById(R.id.app_top_img);
			TextView nameView = (TextView) cell.findViewById(R.id.app_top_name);
			ImageUtil.showNetWorkRoundImage(rapp.getPushShowUrl() == null ? "" : rapp.getPushShowUrl(), imageView, options);
			nameView.setText(rapp.getName());
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mCtx, AppDetailActivity.class);
					// The detail screen receives the recommended app's id and name.
					intent.putExtra(AppDetailActivity.AppId, rapp.getId());
					intent.putExtra(AppDetailActivity.AppName, rapp.getName());
					mCtx.startActivity(intent);
				}
			});
			container.addView(cell);
		}
		return view;
	}

	private void confirmDelete(final CacheApp app) {
		final AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
		dialog.setTitle("提示");
		dialog.setMessage("确定删除" + app.getName() + "？");
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Dao<MicroApp, Long> appDao = DBHelper.getInstance(mCtx).getMicroAppDao();
					// One store entry may match several local MicroApp rows by orginAppId, and
					// each of them is uninstalled.
					List<MicroApp> apps = appDao.queryForEq("orginAppId", app.getOrginAppId());
					for (MicroApp microApp : apps) {
						AppOperationUtil.uninstallApp(microApp, mCtx);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even when the lookup or uninstall throws, so after confirmation the row
				// always loses its delete control.
				app.setState(0);
				app.setDownload(false);
				notifyDataSetChanged();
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
}
