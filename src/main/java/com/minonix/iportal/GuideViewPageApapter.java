/*
 * Builds the pages of the guide pager from a list of drawable ids kept as strings, one page per
 * id. Each page shows its image as a background. Only the last page shows a title view, which acts
 * as an enter button: tapping it stores the same "no guide needed" flag as GuideActivity, starts
 * MainActivity and finishes the hosting activity. Pages are added to and removed from the
 * ViewPager directly, and each inflated page view is itself the key object.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.ArrayList;
import java.util.List;

public class GuideViewPageApapter extends PagerAdapter{

    private List<String> ids = new ArrayList<String>();
    private LayoutInflater inflater;
    private Context mCtx;

    private DisplayImageOptions options;

    /**
     * The context must be an Activity, because the last page's button casts it to one in order to
     * finish it.
     */
    public GuideViewPageApapter( Context ctx, List<String> ids){
        this.mCtx = ctx;
        inflater = LayoutInflater.from(mCtx);
        this.ids = ids;
        options = new DisplayImageOptions.Builder()
        		.showImageOnLoading(R.drawable.app_mainurl)
        		.showImageOnFail(R.drawable.app_mainurl)
				.displayer(new SimpleBitmapDisplayer()).build();
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }


    @Override
    public Object instantiateItem(View container, int position) {
        // The view is inflated without a parent and then added to the pager by hand below.
        View view = inflater.inflate(R.layout.item_guide_view_pager, null);

        final ImageView imageView = (ImageView)view.findViewById(R.id.index_guide_image_id);
        final TextView titleView = (TextView)view.findViewById(R.id.index_guide_image_title);

        // imageview data
        String  resId =  ids.get(position);
        // Each id string must be decimal digits, or parseInt throws NumberFormatException.
        imageView.setBackgroundResource(Integer.parseInt(resId));

        // With four ids, only position 3 shows the title and gets the click listener.
        if(position == getCount() - 1){
            titleView.setVisibility(View.VISIBLE);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing "1" under this key lines up with the flag GuideActivity writes when
                    // the user drags past the last page.
                    SeuMobileUtil.putStringFromSharedPreferences(
                            mCtx, "noNeedGuide1.2.9", "1");
                    Intent intent = new Intent(mCtx, MainActivity.class);
                    mCtx.startActivity(intent);
                    ((Activity)mCtx).finish();
                }
            });
        }else{
            titleView.setVisibility(View.GONE);
        }


        ((ViewPager)container).addView(view);

        return view;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView((View) object);
    }

}
