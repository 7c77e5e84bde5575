/*
 * Pager adapter for the home news carousel, kept as one static instance per MainActivity through
 * getInstance. Each page is inflated for the article at its position, shows the image through
 * ImageLoader and, when isDisplayTitle is set, the title. A tap builds an Intent from that article
 * and starts an article screen from the activity. getItemPosition always returns POSITION_NONE, so
 * after notifyDataSetChanged the pager destroys every page and creates it again.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.news.OutLilnkArticleDetailActivity;

import java.util.List;

/**
 * 首页新闻轮播的页：文章图片，需要时在下面显示标题，点击打开文章。
 * 列表是首页的静态文章列表（首尾各加了一个副本），内容会原地改变，所以每次刷新都重建所有页。
 */
public class IndexImageIndicatorApapter extends PagerAdapter {
	/**
	 * 外链文章，用OutLilnkArticleDetailActivity打开
	 */
	public static final int LinkType_OutLink = 1;

	/**
	 * Shared static instance. It holds the last MainActivity in mCtx until a different activity
	 * asks for an adapter.
	 */
	private static IndexImageIndicatorApapter adapter;
	private MainActivity mCtx;
	private List<HomePageArticle> articles;
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	private IndexImageIndicatorApapter(MainActivity ctx, List<HomePageArticle> articles) {
		this.mCtx = ctx;
		this.articles = articles;
		this.inflater = LayoutInflater.from(ctx);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.index_news_default)
				.showImageOnFail(R.drawable.index_news_default)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();
	}

	public static IndexImageIndicatorApapter getInstance(MainActivity ctx, List<HomePageArticle> articles) {
		// A new adapter is made only for a different activity. For the same activity only the list
		// reference is swapped, and the caller must still call notifyDataSetChanged for the pager
		// to rebuild.
		if (adapter == null || adapter.mCtx != ctx) {
			adapter = new IndexImageIndicatorApapter(ctx, articles);
		} else {
			adapter.articles = articles;
		}
		return adapter;
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages.
		return articles == null ? 0 : articles.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so an identity check is
		// enough.
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final HomePageArticle article = articles.get(position);
		View view = inflater.inflate(R.layout.item_index_imageindicator, container, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.index_article_image);
		TextView titleView = (TextView) view.findViewById(R.id.index_article_title);
		ImageLoader.getInstance().displayImage(article.getIconUrl(), imageView, options);
		if (article.isDisplayTitle()) {
			titleView.setText(article.getTitle());
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openArticle(article);
			}
		});
		// PagerAdapter requires the view to be added to the container here; destroyItem removes
		// the same object.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	private void openArticle(HomePageArticle article) {
		Intent intent;
		// An outbound link carries only the URL. Every other link type opens the in-app article
		// screen with the ids, the site and the title.
		if (article.getLinkType() == LinkType_OutLink) {
			intent = new Intent(mCtx, OutLilnkArticleDetailActivity.class);
			intent.putExtra("articleUrl", article.getArticleUrl());
		} else {
			intent = new Intent(mCtx, ArticleDetailNoExtraActivity.class);
			intent.putExtra("articleId", article.getArticleId());
			intent.putExtra("siteId", article.getSiteId());
			intent.putExtra("articleUrl", article.getArticleUrl());
			intent.putExtra("articleTitle", article.getTitle());
			intent.putExtra("siteName", article.getSiteName());
			// 评论设置由文章页向服务器查询
			intent.putExtra("commentNeedConfirm", -1);
			intent.putExtra("commentState", -1);
		}
		mCtx.startActivity(intent);
	}
}
