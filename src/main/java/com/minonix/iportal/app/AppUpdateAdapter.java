/*
 * Draws one row per UpdateApp with its icon, name, version and size, and an update button. The
 * list is the same object the activity owns, so removals made here show in both places. A tap on
 * update either opens the login page or hands the item to AppOperationUtil.updateApp. An install
 * listener then drops the item from the list, and on failure it also deletes the item's row from
 * the update table.
 */
package com.minonix.iportal.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.List;

public class AppUpdateAdapter extends BaseAdapter {
	private List<UpdateApp> dataList;
	private LayoutInflater inflater;
	private Activity mCtx;
	private DisplayImageOptions options;
	private TextView moreView;
	private TextView moreBtnView;

	public AppUpdateAdapter(Activity ctx, List<UpdateApp> data) {
		this.mCtx = ctx;
		this.dataList = data;
		inflater = LayoutInflater.from(ctx);
		// The placeholder icon is shown while the image loads and when loading fails; loaded icons
		// are cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.app_icon_bg)
			.showImageOnFail(R.drawable.app_icon_bg)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new SimpleBitmapDisplayer())
			.build();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return dataList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final UpdateApp item = (UpdateApp) getItem(position);
		AppUpdateItemHolder itemHolder;
		View view = convertView;
		// View-holder pattern: a new row is inflated and its child views are looked up once.
		// Recycled rows get the holder back from the tag, which is set at the end of every call.
		if (convertView == null) {
			itemHolder = new AppUpdateItemHolder();
			view = inflater.inflate(R.layout.item_app_update, null);
			itemHolder.imageView = (ImageView) view.findViewById(R.id.app_update_img);
			itemHolder.nameView = (TextView) view.findViewById(R.id.app_update_name);
			itemHolder.attrView = (TextView) view.findViewById(R.id.app_update_attr);
			itemHolder.updateView = (TextView) view.findViewById(R.id.app_update_update);
			itemHolder.moreBtnView = (TextView) view.findViewById(R.id.app_update_more_btn);
			itemHolder.moreView = (TextView) view.findViewById(R.id.app_update_more);
			itemHolder.moreView = (TextView) view.findViewById(R.id.app_update_more);
			itemHolder.moreBtnView = (TextView) view.findViewById(R.id.app_update_more_btn);
		} else {
			itemHolder = (AppUpdateItemHolder) view.getTag();
		}

		String url = item.getIconUrl();
		if (url == null || url.length() == 0) {
			ImageUtil.showNetWorkRoundImage("", itemHolder.imageView, options);
		} else {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				ImageUtil.showNetWorkRoundImage(url, itemHolder.imageView,
						options);
			} else {
				ImageUtil.showNetWorkRoundImage("", itemHolder.imageView, options);
			}
		}
		
		itemHolder.nameView.setText(item.getName());
		// Example: version "2.1" and size "3M" give the text "版本2.1    3M" (four spaces between
		// them).
		itemHolder.attrView.setText("版本"+item.getVersion()+"    "+item.getAppSize());
		itemHolder.moreView.setText(item.getNewFunction());
		itemHolder.moreBtnView.setOnClickListener(new View.OnClickListener() {
			boolean flag = true;
			@Override
			public void onClick(View v) {
				// The shown/hidden state is kept on the UpdateApp item, not on the view, so it
				// survives row recycling; the redraw then rereads it.
				item.setShowNewFunction(!item.isShowNewFunction());
				notifyDataSetChanged();
			}
		});
		if(item.isShowNewFunction()){
			itemHolder.moreBtnView.setText("隐藏新功能");
			itemHolder.moreView.setVisibility(View.VISIBLE);
		}else{
			itemHolder.moreBtnView.setText("查看新功能");
			itemHolder.moreView.setVisibility(View.GONE);
		}
		
		itemHolder.moreView.setVisibility(View.GONE);
		itemHolder.moreBtnView.setVisibility(View.GONE);
		

		itemHolder.updateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Auth types 2, 3 and 5 update without a login. Other auth types need a login user id
				// other than 0, or the login page opens instead.
				if (SeuMobileUtil.getLoginUserId(mCtx) == 0
						&& item.getAuthType() != 2
						&& item.getAuthType() != 3
						&& item.getAuthType() != 5) {
					SeuMobileUtil.startLoginActivityForResult(mCtx);
				} else {
					// The progressDialog field and two false flags are passed in, and the install
					// listener is set before updateApp starts.
					AppOperationUtil util = AppOperationUtil.getInstance(
							mCtx, progressDialog, false, false);
					util.setInstallSuccessListener(new InstallListener(){

						@Override
						public void onInstallSuccess() {
							// On success the item leaves the shared list, but its row in the
							// update table is left in place.
							dataList.remove(item);
							notifyDataSetChanged();
						}

						@Override
						public void onInstallFailure() {
							super.onInstallFailure();
							// On failure the item is removed from the list and also deleted from
							// the update table. A failed delete is only logged, so the row may
							// remain.
							dataList.remove(item);
							notifyDataSetChanged();
							try {
								Dao<UpdateApp, Long> updateDao = DBHelper.getInstance(mCtx).getUpdateAppDao();
								updateDao.delete(item);
							} catch(Exception e){
								Log.e("onInstallFailure", e.getMessage());
							}
						}
						
					}).updateApp(item);
				}
			}
		});
		// The holder is tagged on every call, including calls that reuse a recycled view, before
		// the row is returned.
		view.setTag(itemHolder);
		return view;
	}

	/**
	 * Caches one row's child views so recycled rows skip findViewById.
	 */
	class AppUpdateItemHolder {
		public ImageView imageView;
		public TextView nameView;
		public TextView attrView;
		public TextView updateView;
		public TextView moreBtnView;
		public TextView moreView;
	}

	/**
	 * Handed to AppOperationUtil.getInstance on each update tap.
	 */
	private ProgressDialog progressDialog = null;
}
