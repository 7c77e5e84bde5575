/*
 * Feeds a list of Site objects to a row such as HorizontalListView, one text item per site, with
 * the site's id as the item id. It keeps the caller's list itself, so count and items always
 * follow that list's current contents.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.db.news.Site;

import java.util.ArrayList;

/**
 * 站点导航路径：每个进入过的站点一项，最深的在最后。持有调用者的列表，列表改变后调用notifyDataSetChanged。
 */
public class HorizontalListViewSiteAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<Site> sites;

	public HorizontalListViewSiteAdapter(Context ctx, ArrayList<Site> sites) {
		this.inflater = LayoutInflater.from(ctx);
		this.sites = sites;
	}

	@Override
	public int getCount() {
		return sites.size();
	}

	@Override
	public Object getItem(int position) {
		return sites.get(position);
	}

	@Override
	public long getItemId(int position) {
		return sites.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflates only when no view is given for reuse. HorizontalListView always passes null, so
		// each item there gets a fresh view.
		if (view == null) {
			view = inflater.inflate(R.layout.item_horizontal_site, parent, false);
		}
		TextView name = (TextView) view.findViewById(R.id.horizontal_site_name);
		name.setText(sites.get(position).getSiteName());
		// 当前所在的站点（最后一项）用深色显示
		name.setSelected(position == sites.size() - 1);
		return view;
	}
}
