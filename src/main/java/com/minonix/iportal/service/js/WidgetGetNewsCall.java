/*
 * Handles two JavaScript calls from the news widget: showNewsDetail opens the article detail
 * screen using extras taken from the call parameters, and showColumnList posts a column event on
 * the shared bus. Other addresses do nothing, and every call returns null.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.webkit.WebView;

import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.WidgetGetNewsEvent;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;

import java.util.Map;

/**
 * JavaScript调用的新闻组件API。
 */
public class WidgetGetNewsCall implements JsCall {

	@Override
	public Result call(WebView webView, String address,
			Map<String, String> parameters, Callback callback) {
		
		if("showNewsDetail".equals(address)){ // 定向新闻浏览
			Intent intent = new Intent(webView.getContext(), ArticleDetailNoExtraActivity.class);
			String siteId = parameters.get("siteId");
			String siteName = parameters.get("siteName");
			String articleId = parameters.get("articleId");
			String articleTitle = parameters.get("articleTitle");
			String url = parameters.get("url");
			
			// Long.parseLong throws NumberFormatException when articleId or siteId is missing or
			// not numeric, so the page must send both as decimal strings.
			intent.putExtra( "articleId", Long.parseLong( articleId ) );
			intent.putExtra( "siteId", Long.parseLong( siteId ) );
			intent.putExtra( "articleUrl", url );
			intent.putExtra( "articleTitle", articleTitle );
			intent.putExtra( "siteName", siteName );
			// Both comment extras are fixed at -1 and cannot be set from the page.
			intent.putExtra( "commentNeedConfirm", -1 );
			intent.putExtra( "commentState", -1 );
			webView.getContext().startActivity(intent);
		}else if("showColumnList".equals(address)) { // 定向栏目新闻列表浏览
			String siteId = parameters.get("siteId");
			String columnId = parameters.get("columnId");
			String columnName = parameters.get("columnName");
			
			// No screen is started here; subscribers to WidgetGetNewsEvent act on it, and the
			// three values are passed as raw strings that may be null.
			BusProvider.getInstance().post(new WidgetGetNewsEvent(siteId, columnId, columnName));
		}
		
		return null;
	}

}
