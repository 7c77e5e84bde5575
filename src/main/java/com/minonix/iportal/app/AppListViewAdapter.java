/*
 * Renders store entries as list rows showing icon, name, an info line, rating and description.
 * getView casts every item to CacheApp and delegates to getAppView. getAppView reuses a row whose
 * tag is an AppItemHolder and otherwise inflates and tags a new one. The static helpers getAppInfo
 * and getRank build the info text and the average rating. Fields are protected so subclasses can
 * mix other row kinds into the same dataList and reuse the inflater, image options and row
 * builder.
 */
package com.minonix.iportal.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.util.ImageUtil;

import java.util.List;

/**
 * 应用列表：图标、名称、版本和大小、评分、简介
 */
public class AppListViewAdapter extends BaseAdapter {
	protected Context mCtx;
	/**
	 * Typed as Object so subclasses can store non-app entries; this class itself casts every entry
	 * to CacheApp.
	 */
	protected List<Object> dataList;
	protected LayoutInflater inflater;
	/**
	 * One set of image options for every icon: the placeholder is shown while loading and on
	 * failure, and images are cached in memory and on disk.
	 */
	protected DisplayImageOptions options;

	public AppListViewAdapter(Context ctx, List<Object> dataList) {
		this.mCtx = ctx;
		this.dataList = dataList;
		inflater = LayoutInflater.from(ctx);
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
		Object item = dataList.get(position);
		// Store entries use their database id; any other object falls back to its position.
		return item instanceof CacheApp ? ((CacheApp) item).getId() : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getAppView((CacheApp) dataList.get(position), convertView);
	}

	protected View getAppView(CacheApp app, View convertView) {
		AppItemHolder holder;
		View view = convertView;
		// A recycled view whose tag is not an AppItemHolder, such as another row type from a
		// subclass, is not reused; a fresh row is inflated instead.
		if (view == null || !(view.getTag() instanceof AppItemHolder)) {
			view = inflater.inflate(R.layout.item_app_list, null);
			holder = new AppItemHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.app_list_icon);
			holder.nameView = (TextView) view.findViewById(R.id.app_list_name);
			holder.infoView = (TextView) view.findViewById(R.id.app_list_info);
			holder.ratingView = (RatingBar) view.findViewById(R.id.app_list_rating);
			holder.descriptionView = (TextView) view.findViewById(R.id.app_list_description);
			holder.deleteView = (TextView) view.findViewById(R.id.app_list_delete);
			view.setTag(holder);
		} else {
			holder = (AppItemHolder) view.getTag();
		}
		String url = app.getIconUrl();
		// A null icon URL is replaced by an empty string before it reaches ImageUtil.
		ImageUtil.showNetWorkRoundImage(url == null ? "" : url, holder.iconView, options);
		holder.nameView.setText(app.getName());
		holder.infoView.setText(getAppInfo(app));
		holder.ratingView.setRating(getRank(app.getRankAmount(), app.getRankCount()));
		holder.descriptionView.setText(app.getDescription() == null ? "" : app.getDescription());
		// Reset on every bind because rows are recycled; a subclass has to show it again row by
		// row when needed.
		holder.deleteView.setVisibility(View.GONE);
		return view;
	}

	/**
	 * 版本、大小和安装次数，如"版本1.0  120KB  3次安装"
	 */
	static String getAppInfo(CacheApp app) {
		StringBuilder sb = new StringBuilder();
		// A null version leaves just "版本", and an empty size drops its segment, so such an app
		// with 0 installs reads "版本  0次安装".
		sb.append("版本").append(app.getVersion() == null ? "" : app.getVersion());
		if (app.getAppSize() != null && app.getAppSize().length() > 0) {
			sb.append("  ").append(app.getAppSize());
		}
		sb.append("  ").append(app.getInstallCount()).append("次安装");
		return sb.toString();
	}

	/**
	 * 平均评分：总分除以评分人数
	 */
	static float getRank(int rankAmount, int rankCount) {
		// No ratings give 0 instead of a division by zero; otherwise the amount is cast to float
		// before dividing, so 9 over 2 gives 4.5.
		return rankCount == 0 ? 0f : (float) rankAmount / rankCount;
	}

	/**
	 * Stored as the row's tag so a recycled row skips the findViewById calls.
	 */
	class AppItemHolder {
		public ImageView iconView;
		public TextView nameView;
		public TextView infoView;
		public RatingBar ratingView;
		public TextView descriptionView;
		public TextView deleteView;
	}
}
