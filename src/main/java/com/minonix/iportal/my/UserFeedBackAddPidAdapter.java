/*
 * Binds a list of photo entries to image-only cells. Each entry's thumb string becomes a Universal
 * Image Loader URI, which is loaded into the cell's single ImageView with the shared display
 * options. The caller owns the list. setDataList only swaps the reference, so the adapter must be
 * told the data changed before the view redraws.
 */
package com.minonix.iportal.my;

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
import com.minonix.iportal.app.publisharticle.PublishArticleCreatePhoto;

import java.util.List;

public class UserFeedBackAddPidAdapter extends BaseAdapter{

	private List<PublishArticleCreatePhoto> dataList;
	private LayoutInflater inflater;
	private Context mCtx;
	private DisplayImageOptions options;
	
	private int cellWidth;
	
	public UserFeedBackAddPidAdapter (Context mCtx, List<PublishArticleCreatePhoto> dataList,DisplayImageOptions  options) {
		this.mCtx = mCtx;
		this.options = options;
		inflater = LayoutInflater.from(mCtx);
		this.dataList = dataList;
		DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
		cellWidth = dm.widthPixels / 4;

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
		// The row id is the entry's own id rather than its position, so it follows the photo
		// rather than the slot.
		return dataList.get(position).getId();
	}

	@Override
	public View getView(int position, View covertView, ViewGroup parent) {
		View view = null;
		AppItemHolder holder = null;
		PublishArticleCreatePhoto item =(PublishArticleCreatePhoto) getItem(position);
		if (covertView == null) {
			holder = new AppItemHolder();
			view = inflater.inflate(R.layout.item_app_feedback_add_pic, null);
			holder.imageView = (ImageView) view.findViewById(R.id.item_icon_app_feedback_add_pic);
		} else {
			view = covertView;
			holder = (AppItemHolder) view.getTag();
		}
		
		// the last cell shows the "add picture" drawable, identified by its resource id
		if ( position == getCount()-1 && dataList.get(position).getThumbUrl().equals("2130837889")) {
			ImageLoader.getInstance().displayImage("drawable://"+item.getThumbUrl(), holder.imageView,options);
		} else {
			if (item.getThumbUrl().startsWith("http://") || item.getThumbUrl().startsWith("https://")) {
				ImageLoader.getInstance().displayImage(item.getThumbUrl(), holder.imageView,options);
			} else {
				ImageLoader.getInstance().displayImage("file://"+item.getThumbUrl(), holder.imageView,options);
			}
		}
		
    	int count = dataList.size();
		
		// Tagging on every pass stores the new holder on a freshly inflated view, which the
		// recycled branch above reads back through getTag.
		view.setTag(holder);
		
		return view;
	}
	
	public void setDataList(List<PublishArticleCreatePhoto> dataList) {
		this.dataList = dataList;
	}
	
	class AppItemHolder { 
		public ImageView imageView; 
	}

}
