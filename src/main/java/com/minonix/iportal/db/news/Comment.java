/*
 * Maps one article comment to an ORMLite row. articleId ties the comment to an article by value,
 * and userId, userName and userHeadUrl describe the writer.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A comment on a news article, table t_m_comment (id from the server).
 */
@DatabaseTable(tableName = "t_m_comment")
public class Comment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not generated. An instance whose id was never set has id 0, so two of them collide on
	 * insert.
	 */
	@DatabaseField(id = true)
	private long id;
	/**
	 * A plain number with no ORMLite foreign link, so the Article row is not loaded with the
	 * comment.
	 */
	@DatabaseField
	private long articleId;
	@DatabaseField
	private String content;
	/**
	 * Kept as text in whatever format the caller sets, not as a number.
	 */
	@DatabaseField
	private String publishTime;
	@DatabaseField
	private String userHeadUrl;
	@DatabaseField
	private long userId;
	@DatabaseField
	private String userName;

	public Comment() {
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public void setUserHeadUrl(String userHeadUrl) {
		this.userHeadUrl = userHeadUrl;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
