/*
 * Shows a swipeable guide of four image pages and opens MainActivity when the user leaves the
 * guide. The drawable ids are stored as strings and passed to GuideViewPageApapter, which builds
 * the pages. A page-change listener tracks the current page and the highest scroll state. When the
 * user tries to drag past the last page, it stores a "no guide needed" flag in shared preferences,
 * starts MainActivity and finishes.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.util.SeuMobileUtil;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {

    private ViewPager mPager;
    private GuideViewPageApapter mAdapter;

    /**
     * Each entry is a drawable resource id written as decimal text, which the adapter parses back
     * with Integer.parseInt.
     */
    private List<String> ids = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_imageindicator);

        initData();

        mAdapter = new GuideViewPageApapter(GuideActivity.this, ids);
        mPager = (ViewPager) findViewById(R.id.guide_view_pager_index);
        if (mPager != null) {
            mPager.setAdapter(mAdapter);
        }

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Scroll states are 0 idle, 1 dragging and 2 settling. maxScrollState keeps the highest state
            // since the last idle. It ends at 1 only when a drag stopped without settling, as when
            // pulling past the last page.
            int maxScrollState;
            int currentPageIndex = 0;

            @Override
            public void onPageScrollStateChanged(int state) {
                // 当滑动状态改变时调用
                if (state >= maxScrollState) {
                    maxScrollState = state;
                }
                if (state == ViewPager.SCROLL_STATE_IDLE) {// 0是停止滑动
                    // The guide exits only on the last page and only when the drag never reached
                    // settling. For example, with four ids, a drag left on index 3 goes idle with
                    // maxScrollState 1 and the guide exits. A normal swipe from index 2 to 3
                    // reaches state 2 and does not exit.
                    if ((currentPageIndex == ids.size() - 1) && (maxScrollState == ViewPager.SCROLL_STATE_DRAGGING)) {
                        // The adapter's last-page button writes the same key and value, so both
                        // exits set the same flag.
                        SeuMobileUtil.putStringFromSharedPreferences(
                                getApplicationContext(), "noNeedGuide1.2.9", "1");
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    // The state is reset on every idle, so each gesture is judged on its own.
                    maxScrollState = 0;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // 当页面在滑动的时候会调用此方法，在滑动被停止之前，此方法回一直被调用。
            }

            @Override
            public void onPageSelected(int position) {
                // 当有新的页面被选中时调用
                currentPageIndex = position;
            }
        });
    }

    private void initData(){
        ids.add("" + R.drawable.index_guide_usage_1);
        ids.add("" + R.drawable.index_guide_usage_2);
        ids.add("" + R.drawable.index_guide_usage_3);
        ids.add("" + R.drawable.index_guide_usage_4);
    }
}
