/*
 * Holds one slider article as the columns the client keeps for display: the article and its site,
 * the URL and link type, the picture, the title and flags. id is the row's primary key and
 * articleId a separate column, so nothing here stops one article from being stored under several
 * row ids.
 */
package com.minonix.iportal.db.homepage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An article of the home page picture slider, table t_m_hparticle.
 */
@DatabaseTable(tableName = "t_m_hparticle")
public class HomePageArticle implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not generated, so the caller sets it before the row is created.
	 */
	@DatabaseField(id = true)
	private long id;
	/**
	 * Kept apart from id: fetch by id through the DAO, and by article through a query on this
	 * column.
	 */
	@DatabaseField
	private long articleId;
	@DatabaseField
	private boolean top;
	@DatabaseField
	private long siteId;
	@DatabaseField
	private String siteName;
	@DatabaseField
	private String articleUrl;
	@DatabaseField
	private int commentCount;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private String columnPath;
	@DatabaseField
	private int linkType;
	/**
	 * Stored even when displayTitle is false; the flag is a separate column and neither setter
	 * changes the other.
	 */
	@DatabaseField
	private String title;
	@DatabaseField
	private boolean specialTopic;//专题
	@DatabaseField
	private long publishTimestamp;
	@DatabaseField
	private boolean displayTitle;

	/**
	 * ORMLite builds rows through this constructor and sets fields directly, so no setter runs
	 * when a row is read.
	 */
	public HomePageArticle() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getArticleId() {
		return articleId;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setColumnPath(String columnPath) {
		this.columnPath = columnPath;
	}

	public int getLinkType() {
		return linkType;
	}

	public void setLinkType(int linkType) {
		this.linkType = linkType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSpecialTopic(boolean specialTopic) {
		this.specialTopic = specialTopic;
	}

	public void setPublishTimestamp(long publishTimestamp) {
		this.publishTimestamp = publishTimestamp;
	}

	public boolean isDisplayTitle() {
		return displayTitle;
	}

	public void setDisplayTitle(boolean displayTitle) {
		this.displayTitle = displayTitle;
	}
}
