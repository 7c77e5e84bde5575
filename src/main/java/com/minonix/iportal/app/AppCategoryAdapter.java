/*
 * Binds a list of AppCategory items to grid cells with a round network icon and a name. getView
 * reuses convertView and keeps both child views in a CategoryHolder tag, so the lookups run once
 * per inflated cell. getItemId returns the category's own id.
 */
package com.minonix.iportal.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.util.ImageUtil;

import java.util.List;

/**
 * 应用分类的格子：图标和名称
 */
public class AppCategoryAdapter extends BaseAdapter {
	/**
	 * Held by reference, so the owner's changes show after notifyDataSetChanged.
	 */
	private List<AppCategory> dataList;
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	public AppCategoryAdapter(Context ctx, List<AppCategory> dataList) {
		this.dataList = dataList;
		inflater = LayoutInflater.from(ctx);
		// The app_icon_bg placeholder shows while an icon loads and when loading fails, and icons
		// are cached in memory and on disk.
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
		CategoryHolder holder;
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.item_app_category, null);
			holder = new CategoryHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.app_category_icon);
			holder.nameView = (TextView) view.findViewById(R.id.app_category_name);
			view.setTag(holder);
		} else {
			// A recycled view always carries the holder set when it was inflated above.
			holder = (CategoryHolder) view.getTag();
		}
		AppCategory category = dataList.get(position);
		String url = category.getIconUrl();
		// A null icon URL is passed on as an empty string, so the loader never receives null.
		ImageUtil.showNetWorkRoundImage(url == null ? "" : url, holder.iconView, options);
		holder.nameView.setText(category.getName());
		return view;
	}

	class CategoryHolder {
		public ImageView iconView;
		public TextView nameView;
	}
}
