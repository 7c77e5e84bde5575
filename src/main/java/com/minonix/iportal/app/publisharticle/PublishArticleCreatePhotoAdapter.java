/*
 * Feeds the photo grid from the same list the activity edits, so the activity's
 * notifyDataSetChanged calls redraw it. getView reuses rows through a holder kept in the view tag
 * and treats the last position as the camera placeholder, choosing a load scheme per item.
 */
package com.minonix.iportal.app.publisharticle;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.edu.selnotro.iportal.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 发布文章界面，GridView适配器
 */
public class PublishArticleCreatePhotoAdapter extends BaseAdapter {

	class AppItemHolder {
		public ImageView imageView;
	}

	private LayoutInflater inflater;
	private DisplayImageOptions options;// imageLoader中的显示options
	private List<PublishArticleCreatePhoto> dataList;
	private int cellWidth;
	private Context mCtx;

	public PublishArticleCreatePhotoAdapter(Context mCtx,
			List<PublishArticleCreatePhoto> dataList,
			DisplayImageOptions options) {
		this.mCtx = mCtx;
		this.options = options;
		inflater = LayoutInflater.from(mCtx);
		this.dataList = dataList;
		DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
		// A quarter of the screen width; for example, 1080 px gives 270 px.
		cellWidth = ((int) (dm.widthPixels)) / 4;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int paramInt) {
		return dataList.get(paramInt);
	}

	@Override
	public long getItemId(int position) {
		return dataList.get(position).getId();
	}

	@Override
	public View getView(int position, View covertView, ViewGroup parent) {
		// 获取该图片对象
		PublishArticleCreatePhoto item = (PublishArticleCreatePhoto) getItem(position);
		View view = null;
		AppItemHolder holder = null;
		// A new row is inflated and its image view looked up once; recycled rows get the holder
		// back from the tag set at the end.
		if (covertView == null) {
			holder = new AppItemHolder();
			view = inflater.inflate(
					R.layout.item_app_publish_article_photo, null);
			holder.imageView = (ImageView) (view
					.findViewById(R.id.item_icon_app_publish_article_photo));
		} else {
			view = covertView;
			holder = (AppItemHolder) view.getTag();
		}
		if (position == getCount() - 1) {
			ImageLoader.getInstance().displayImage(
					"drawable://" + item.getThumbUrl(), holder.imageView,
					options);
		} else {
			if (item.getThumbUrl().startsWith("http://")) {
				ImageLoader.getInstance().displayImage(item.getThumbUrl(),
						holder.imageView, options);
			} else {
				ImageLoader.getInstance().displayImage(
						"file://" + item.getThumbUrl(), holder.imageView,
						options);
			}
		}
		dataList.size();

		view.setTag(holder);

		return view;
	}
}
