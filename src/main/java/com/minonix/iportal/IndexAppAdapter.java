/*
 * Adapts a list of MicroApp items to home-screen grid cells and lets a drag-reorder view move or
 * remove them. getView builds each cell with an icon, a name and a delete badge; the badge's
 * visibility follows the edit flag that notifyDataDel sets. A badge click is forwarded to the
 * IndexNoCardAdapter when one was given. reorder changes the caller's list in place, so whoever
 * passed the list sees the new order. The item flagged isLast is kept out of dragging, removal and
 * the delete badge.
 */
package com.minonix.iportal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.view.DragReorderListAdapter;

import java.io.File;
import java.util.List;

/**
 * 首页应用格子：图标和名称，最后一格是"添加应用"。
 * 编辑状态（notifyDataDel(true)）下应用格子显示删除按钮，点击删除按钮把应用移出首页。
 */
public class IndexAppAdapter extends BaseAdapter implements DragReorderListAdapter {
	/**
	 * Held by reference: getDataList returns this same list, and reorder edits it.
	 */
	private List<MicroApp> dataList;
	private LayoutInflater inflater;
	private MainActivity mCtx;
	private IndexNoCardAdapter noCardAdapter;
	private int cellHeight;
	/**
	 * Edit-mode flag read by getView; only notifyDataNDel-style calls through notifyDataDel change
	 * it.
	 */
	private boolean showdelImg = false;
	private DisplayImageOptions options;

	public IndexAppAdapter(MainActivity ctx, List<MicroApp> dataList, IndexNoCardAdapter noCardAdapter) {
		this(ctx, dataList);
		this.noCardAdapter = noCardAdapter;
	}

	/**
	 * 卡片式首页用；删除按钮不在这里处理
	 */
	public IndexAppAdapter(MainActivity ctx, List<MicroApp> dataList, IndexAdapter indexAdapter) {
		this(ctx, dataList);
	}

	private IndexAppAdapter(MainActivity ctx, List<MicroApp> dataList) {
		this.mCtx = ctx;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(ctx);
		// 与首页计算格子高度时的每行高度相同
		this.cellHeight = UICommonUtil.convertPXToDIP(ctx.getResources().getDisplayMetrics(), 100);
		// The app_icon_bg placeholder shows while an icon loads and when loading fails, and loaded
		// icons are cached in memory and on disk.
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

	public List<MicroApp> getDataList() {
		return dataList;
	}

	class AppItemHolder {
		ImageView imageView;
		TextView textView;
		ImageView delView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MicroApp item = dataList.get(position);
		// Each call inflates a new cell, so no state carries over from a recycled view.
		AppItemHolder holder = new AppItemHolder();
		View view = inflater.inflate(R.layout.item_index_app, null);
		holder.imageView = (ImageView) view.findViewById(R.id.item_icon_app);
		holder.textView = (TextView) view.findViewById(R.id.item_title_app);
		holder.delView = (ImageView) view.findViewById(R.id.del_signal_app);

		// Precondition for this branch: iconUrl must parse as an int. Otherwise parseInt throws
		// NumberFormatException and the whole getView call fails.
		if (item.isLast() || item.getType() == 5) {
			// "添加应用"格子：iconUrl是图片的资源id
			holder.imageView.setImageResource(Integer.parseInt(item.getIconUrl()));
			holder.textView.setText(item.getName() == null ? "添加应用" : item.getName());
		} else {
			showIcon(item, holder.imageView);
			holder.textView.setText(item.getName());
		}

		// In edit mode the badge stays hidden on the isLast cell, which matches isRemovableItem.
		if (showdelImg && !item.isLast()) {
			holder.delView.setVisibility(View.VISIBLE);
		} else {
			holder.delView.setVisibility(View.GONE);
		}
		// With the card-layout constructor there is no IndexNoCardAdapter, so the badge gets no
		// click listener here.
		if (noCardAdapter != null) {
			holder.delView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// item is captured as final, so the click acts on the item bound at this
					// position when the cell was built.
					noCardAdapter.delAppClickListener(item);
				}
			});
		}

		view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
		view.setTag(holder);
		return view;
	}

	/**
	 * 图标：应用目录下的res/icon/icon.png，没有时用网络图标
	 */
	private void showIcon(MicroApp item, ImageView imageView) {
		String path = SettingManager.getSettingsManager(mCtx).getAppDirectory(item.getOrginAppId()) + "/res/icon/icon.png";
		Bitmap bitmap = null;
		// decodeFile returns null for a file it cannot decode. A missing file and an undecodable
		// one both fall back to the network icon.
		if (new File(path).exists()) {
			bitmap = BitmapFactory.decodeFile(path);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(ImageUtil.toRoundCorner(bitmap));
		} else {
			String iconUrl = item.getIconUrl();
			// A null iconUrl is passed on as an empty string, so the loader never receives null.
			ImageUtil.showNetWorkRoundImage(iconUrl == null ? "" : iconUrl, imageView, options);
		}
	}

	/**
	 * 显示或隐藏删除按钮，同时记录首页应用是否处于编辑状态
	 */
	public void notifyDataDel(boolean result) {
		// Also sets the process-wide SeuMobileAppliaction.indexAppEdit flag. notifyDataSetChanged
		// then rebinds every cell, which shows or hides the badges.
		showdelImg = result;
		SeuMobileAppliaction.indexAppEdit = result;
		notifyDataSetChanged();
	}

	/**
	 * Moves an item by removing it and inserting it again. For example, from=0 and to=2 on [A,B,C]
	 * removes A to give [B,C], then inserts it at 2 to give [B,C,A]. Equal indices skip both the
	 * change and the refresh. An index out of range throws IndexOutOfBoundsException.
	 */
	public void reorder(int from, int to) {
		if (from != to) {
			MicroApp item = dataList.remove(from);
			dataList.add(to, item);
			notifyDataSetChanged();
		}
	}

	/**
	 * "添加应用"格子不参与拖动
	 */
	@Override
	public boolean isReorderableItem(int position) {
		return !dataList.get(position).isLast();
	}

	@Override
	public boolean isRemovableItem(int position) {
		// Uses the same rule as isReorderableItem: every item except the isLast cell can be
		// removed.
		return !dataList.get(position).isLast();
	}
}
