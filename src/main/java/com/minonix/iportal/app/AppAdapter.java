/*
 * Supplies the cells of a grid of apps, one MicroApp per cell, and supports drag reordering and
 * deletion. Every cell is one third of the screen width tall. getView recomputes the left and top
 * divider flags for all items from their index. It then picks the icon in this order: a drawable
 * resource id stored in iconUrl, the app's local icon file, or an http URL loaded through
 * ImageUtil. A drag view hides the dragged cell with setHideItem and moves items with reorderItems
 * or reorder. notifyDataDel toggles the delete badges, and a badge click is handed to
 * AppFragment.delAppFormMicroApp. The last position is treated as fixed: it cannot be reordered,
 * but it can be removed.
 */
package com.minonix.iportal.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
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
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.view.DragReorderListAdapter;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class AppAdapter extends BaseAdapter implements DragReorderListAdapter{
	private List<MicroApp> dataList;
	private LayoutInflater inflater;
	/**
	 * Screen width divided by 3, used as the height of every cell in getView; for example, 1080 px
	 * gives 360 px rows.
	 */
	private int cellWidth;
    private AppFragment appFragment;
    /**
     * 隐藏的图片item的位置，默认-1，不显示
     */
    private int mHidePosition = -1;
	private DisplayImageOptions options;
    private Context mCtx;
    /**
     * When true, every item with a non-null name shows its delete badge; it is set through
     * notifyDataDel.
     */
    private boolean showdelImg = false;

    public AppAdapter(Context ct , List<MicroApp> dataList, AppFragment appFragment) {
        this.mCtx = ct;
		inflater = LayoutInflater.from(ct);
        this.appFragment = appFragment;
        this.dataList = dataList;

		DisplayMetrics dm = ct.getResources().getDisplayMetrics();
		cellWidth = dm.widthPixels / 3;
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
		// Returns 0 for an empty list; otherwise it returns the MicroApp's own id, not the
		// position.
		return dataList!=null&&dataList.size()>0?dataList.get(position).getId():0;
	}

	class AppItemHolder {
        public ImageView signView;
        public ImageView delView;
		public ImageView imageView;
		public TextView textView;
        public View rightView;
        public View bottomView;
        public View topView;
        public View leftView;

	}
    private long doubleClick = 0;
	@Override
	public View getView(int position, View covertView, ViewGroup parent) {
        // Recomputes the divider flags for the whole list on every call: index % 3 == 0 gets a
        // left line and indices 0 to 2 get a top line. For example, index 3 gets a left line but
        // no top line, and index 1 gets a top line but no left line.
        for(int i= 0;i<dataList.size();i++){
            MicroApp mapp = dataList.get(i);
            if(i%3 == 0){
                mapp.setShowLeftSpec(true);
            }else{
                mapp.setShowLeftSpec(false);
            }

            if(i==0 || i==1 || i==2){
                mapp.setShowTopSpec(true);
            }else{
                mapp.setShowTopSpec(false);
            }
        }
        final MicroApp item = (MicroApp) getItem(position);
		final AppItemHolder holder = new AppItemHolder();
		// covertView is ignored, so every call inflates a fresh cell and a fresh holder.
		View view = inflater.inflate(R.layout.item_app, null);
		holder.imageView = (ImageView) view.findViewById(R.id.item_icon_app);
		holder.textView = (TextView) view
				.findViewById(R.id.item_title_app);
        holder.rightView = view.findViewById(R.id.right_line_app);
        holder.bottomView = view.findViewById(R.id.bottom_line_app);
        holder.topView = view.findViewById(R.id.top_line_app);
        holder.leftView = view.findViewById(R.id.left_line_app);
        holder.signView = (ImageView) view.findViewById(R.id.test_signal_app);
        holder.delView = (ImageView) view.findViewById(R.id.del_signal_app);

        // Clears any bitmap before the icon source is chosen, so a failed lookup leaves the icon
        // empty.
        holder.imageView.setImageBitmap(null);
		// Placeholder items hide both the icon and the title, leaving only the divider lines.
		if(item.isNull()){
			holder.textView.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.GONE);
		}else{
			if(item.getName() == null) {
                // For an item with a null name, iconUrl holds a drawable resource id as a decimal
                // string; a non-numeric value makes Integer.parseInt throw NumberFormatException.
                holder.imageView.setImageResource(Integer.parseInt(item.getIconUrl()));
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setText("添加应用");
            }else{
			    if (item.getType() == 5) {
				    holder.imageView.setImageResource(Integer.parseInt(item.getIconUrl()));
			    } else {
                    // Type 5 items use a resource id like the one above; every other type looks
                    // first for a file at <app directory>/res/icon/icon.png, keyed by the origin
                    // app id.
                    String url = SettingManager.getSettingsManager(mCtx).getAppDirectory(item.getOrginAppId()) + "/res/icon/icon.png";
                    File f = new File(url);
                    // 验证文件是否存在
                    boolean exists = (f.exists());
                    if (exists) {
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(url, bitmapOptions);
                        // decodeFile returns null for a file that cannot be decoded, so a broken
                        // local icon falls back to the network URL the same way a missing file
                        // does.
                        if (bitmap == null) {
                            String iconurl = item.getIconUrl();
                            if (iconurl != null && iconurl.length() != 0) {
                                if (iconurl.startsWith("http://")) {
                                    ImageUtil.showNetWorkRoundImage(iconurl, holder.imageView, options);
                                }
                            } else {

                                ImageUtil.showNetWorkRoundImage("", holder.imageView, options);
                            }
                        } else {
                            bitmap = ImageUtil.toRoundCorner(bitmap);
                            holder.imageView.setImageBitmap(bitmap);
                        }
                    } else {
                        String iconurl = item.getIconUrl();
                        if (iconurl != null && iconurl.length() != 0) {
                            if (iconurl.startsWith("http://")) {
                                ImageUtil.showNetWorkRoundImage(iconurl, holder.imageView, options);
                            }
                        } else {
                            ImageUtil.showNetWorkRoundImage("", holder.imageView, options);
                        }
                    }
                }

                holder.textView.setVisibility(View.VISIBLE);
			    holder.textView.setText(item.getName());
		    }
        }


        // Top and left come from the loop above, while the right and bottom flags are whatever the
        // MicroApp already holds.
        if(item.isShowTopSpec()){
            holder.topView.setVisibility(View.VISIBLE);
        }else{
            holder.topView.setVisibility(View.GONE);
        }
        if(item.isShowLeftSpec()){
            holder.leftView.setVisibility(View.VISIBLE);
        }else{
            holder.leftView.setVisibility(View.GONE);
        }
        if(item.isShowRightSpec()){
            holder.rightView.setVisibility(View.VISIBLE);
        }else{
            holder.rightView.setVisibility(View.GONE);
        }
        if(item.isShowBottomSpec()){
            holder.bottomView.setVisibility(View.VISIBLE);
        }else{
            holder.bottomView.setVisibility(View.GONE);
        }
        if(item.isTest()){
            holder.signView.setVisibility(View.VISIBLE);
        }else{
            holder.signView.setVisibility(View.GONE);
        }

        // Items with a null name never get a delete badge, even in delete mode.
        if(showdelImg && item.getName()!=null ){
           holder.delView.setVisibility(View.VISIBLE);
        }else{
            holder.delView.setVisibility(View.GONE);
        }

		AbsListView.LayoutParams param = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, cellWidth);
		view.setLayoutParams(param);

		view.setTag(holder);
		// INVISIBLE rather than GONE keeps the dragged cell's slot in the grid while its content
		// is hidden.
		if (position == mHidePosition) {
			view.setVisibility(View.INVISIBLE);
		}

        holder.delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appFragment.delAppFormMicroApp(item);

            }
        });
		return view;
	}

    /**
     * Moves one item by swapping neighbours step by step. For example, old 1 and new 3 swap (1,2)
     * and then (2,3), so the item ends at 3 and items 2 and 3 shift down one place. After the
     * swaps temp already sits at newPosition. The method does not notify, so the caller must
     * refresh the view.
     */
    public void reorderItems(int oldPosition, int newPosition) {
        MicroApp temp = dataList.get(oldPosition);
        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(dataList, i, i + 1);
            }
        } else if (oldPosition > newPosition) {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(dataList, i, i - 1);
            }
        }
        dataList.set(newPosition, temp);
    }

    /**
     * Passing -1 shows every cell again, because no position equals -1.
     */
    public void setHideItem(int hidePosition) {
        this.mHidePosition = hidePosition;
        notifyDataSetChanged();
    }

    public void notifyDataDel(boolean result){
        showdelImg = result;
        notifyDataSetChanged();
    }

    public boolean getDelImageSate(){
        return showdelImg;

    }

    /**
     * Does not call notifyDataSetChanged; the caller must refresh the grid.
     */
    public void removeItem(int index){
        dataList.remove(index);
    }

    /**
     * Moves an item with remove and then add: for example, [A,B,C,D] with from 0 and to 2 becomes
     * [B,C,A,D]. A move to the same position is skipped, so no refresh is triggered.
     */
    public void reorder(int from, int to) {
        if (from != to) {
            MicroApp item = dataList.remove(from);
            dataList.add(to, item);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isReorderableItem(int position) {
        // Only the last position is fixed; every other index, including ones out of range, returns
        // true.
        if(position == dataList.size()-1){
            return false;
        }
        return true;
    }

    @Override
    public boolean isRemovableItem(int position) {
        if(position == dataList.size()-1){
            return true;
        }
        return false;
    }
}
