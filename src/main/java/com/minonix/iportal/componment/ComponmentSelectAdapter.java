/*
 * Binds Component rows to list items for both modes of ComponmentConfigActivity and picks the row
 * controls from its static mCompState: a drag handle and delete in manage mode, the app name and
 * an add button in add mode. It works directly on the list passed to its constructor, so its
 * remove, insert and click handlers change the activity's data. Delete and add write the new state
 * to the component table at once and drop the row from the current list.
 */
package com.minonix.iportal.componment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;

import java.util.ArrayList;
import java.util.List;

public class ComponmentSelectAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<Component> objs = new ArrayList<Component>();
	private Context mCtx;
	private DBHelper dbHelper;

	public ComponmentSelectAdapter(Context ctx, List<Component> objs,
			DBHelper dbHelper) {
		// Keeps the caller's list rather than a copy, replacing the empty default.
		this.objs = objs;
		mCtx = ctx;
		inflater = LayoutInflater.from(ctx);
		this.dbHelper = dbHelper;
	}

	@Override
	public int getCount() {
		return objs.size();
	}

	@Override
	public Object getItem(int position) {
		return objs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are the component's database id.
		return objs.get(position).getId();
	}

	/**
	 * Leaves an empty list untouched but still notifies the view.
	 */
	public void remove(int position) {
		if (objs != null && objs.size() > 0) {
			objs.remove(position);
		}
		notifyDataSetChanged();
	}

	public void remove(Object obj) {
		if (objs != null && objs.size() > 0) {
			objs.remove(obj);
		}
		notifyDataSetChanged();
	}

	/**
	 * position may equal the size to append; a larger value makes List.add throw.
	 */
	public void insert(Component obj, int position) {
		if (objs != null) {
			objs.add(position, obj);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ComponmentHolder holder;
		// Child views are looked up only for a newly inflated row; recycled rows reuse the holder
		// stored in their tag.
		if (convertView == null) {
			holder = new ComponmentHolder();
			convertView = inflater.inflate(R.layout.item_rss_column_select,
					null);

			holder.deleteView = (ImageView) convertView
					.findViewById(R.id.comp_delete_img);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.comp_name_text);
			holder.addView = (TextView) convertView
					.findViewById(R.id.comp_add_text);
			holder.dragView = (ImageView) convertView
					.findViewById(R.id.comp_drag_img);
			holder.appNameView = (TextView) convertView
					.findViewById(R.id.app_name_text);

			convertView.setTag(holder);
		} else {
			holder = (ComponmentHolder) convertView.getTag();
		}

		final Component item = objs.get(position);

		holder.nameView.setText(item.getName());
		// A null or empty app name shows a fixed fallback label instead.
		holder.appNameView.setText((item.getAppName() != null && !item
				.getAppName().equals("")) ? item.getAppName() : "系统");
		// Cards 1 and 3 get the gray icon, and their delete click returns at once, so they cannot
		// be removed here.
		if (item.getId() == 1 || item.getId() == 3) {
			holder.deleteView.setImageResource(R.drawable.rss_delete_gray);
		} else {
			holder.deleteView.setImageResource(R.drawable.rss_delete);
		}

		// Listeners are bound again on every call because a recycled row may now show a different
		// item.
		holder.deleteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (item.getId() == 1 || item.getId() == 3) {
					return;
				} else {
					AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
					dialog.setTitle("提示");
					dialog.setMessage("您正在删除这个部件，确认继续？");
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// Setting state 0 in the database moves the card to the
										// add list the next time initData runs.
										item.setState(0);
										dbHelper.getComponentDao().update(item);
										objs.remove(item);
										notifyDataSetChanged();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog.show();
				}
			}
		});

		holder.addView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					int maxSort = 0;
					// Reads the highest sort over all components, whatever their state; with none,
					// maxSort stays 0 and the card gets 1. For example, a highest value of 1004
					// gives 1005, placing the card last in manage mode's ascending order.
					Component comp = (Component) dbHelper
							.getComponentDao()
							.queryBuilder()
							.orderBy("sort", false).queryForFirst();
					if (comp != null) {
						maxSort = comp.getSort();
					}
					item.setState(1);
					item.setSort(maxSort + 1);
					dbHelper.getComponentDao().update(item);
					objs.remove(item);
					notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Any other mCompState value leaves the visibilities as the recycled row last had them.
		if (ComponmentConfigActivity.mCompState == 1) {
			holder.addView.setVisibility(View.GONE);
			holder.dragView.setVisibility(View.VISIBLE);
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.appNameView.setVisibility(View.GONE);
		} else if (ComponmentConfigActivity.mCompState == 0) {
			holder.appNameView.setVisibility(View.VISIBLE);
			holder.addView.setVisibility(View.VISIBLE);
			holder.dragView.setVisibility(View.GONE);
			holder.deleteView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Caches a row's child views so recycled rows skip the lookups.
	 */
	class ComponmentHolder {
		public ImageView deleteView;
		public TextView appNameView;
		public TextView nameView;
		public TextView addView;
		public ImageView dragView;
	}
}
