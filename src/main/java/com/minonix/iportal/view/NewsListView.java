/*
 * Adds nothing to XListView. All pull-to-refresh and load-more behaviour comes from the
 * superclass, and the constructors only pass through to it.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;

import com.minonix.iportal.view.xlistview.XListView;

/**
 * 应用列表用的XListView：一个下拉刷新头部（数据位置从1开始），底部点击或上拉加载下一页
 */
public class NewsListView extends XListView {

	public NewsListView(Context context) {
		super(context);
	}

	public NewsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NewsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
