/*
 * Maps one saved favourite to an ORMLite row. It records when the article was saved, the article's
 * id, title and URL, and the site's id and name. Rows of all users share the table and are told
 * apart by userId.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A favourite article of a user, table t_m_favorite; from is the name of the article's site.
 */
@DatabaseTable(tableName = "t_m_favorite")
public class MyFavorite implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the caller, not generated.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long favTime;
	@DatabaseField
	private String articleTitle;
	/**
	 * articleId and siteId are plain numbers with no foreign link to Article or Site rows.
	 */
	@DatabaseField
	private long articleId;
	@DatabaseField
	private String articleUrl;
	@DatabaseField
	private long siteId;
	/**
	 * Queries must filter on this value to show only one user's favourites.
	 */
	@DatabaseField
	private long userId;
	/**
	 * Holds the site's name as text next to siteId, so the two can drift apart if only one is
	 * updated.
	 */
	@DatabaseField
	private String from;

	public MyFavorite() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getFavTime() {
		return favTime;
	}

	public void setFavTime(long favTime) {
		this.favTime = favTime;
	}

	public String getArticleTitle() {
		return articleTitle;
	}

	public void setArticleTitle(String articleTitle) {
		this.articleTitle = articleTitle;
	}

	public long getArticleId() {
		return articleId;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}
}
