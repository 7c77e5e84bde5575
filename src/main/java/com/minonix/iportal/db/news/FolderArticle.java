/*
 * Maps one article written in a publishing folder to an ORMLite row. It records the title, URL,
 * two forms of creation time, a numeric and a text status, and whether the article was published
 * from the phone. A getter and setter is provided per column, except folderId, which is set only.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An article written in a publishing folder, table t_m_folderarticle.
 */
@DatabaseTable(tableName = "t_m_folderarticle")
public class FolderArticle implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private long id;
	/**
	 * Holds a Folder id by value, with no ORMLite foreign link.
	 */
	@DatabaseField
	private long folderId;
	@DatabaseField
	private String title;
	@DatabaseField
	private String articleUrl;
	/**
	 * createTimestamp and createTime are separate columns. Setting one does not update the other.
	 */
	@DatabaseField
	private long createTimestamp;
	@DatabaseField
	private String createTime;
	/**
	 * state and status are likewise independent, and nothing here converts between the number and
	 * the text.
	 */
	@DatabaseField
	private int state;
	@DatabaseField
	private String status;
	/**
	 * False on a new instance until set.
	 */
	@DatabaseField
	private boolean clientArticle;//手机端发布

	public FolderArticle() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}

	public long getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(long createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isClientArticle() {
		return clientArticle;
	}

	public void setClientArticle(boolean clientArticle) {
		this.clientArticle = clientArticle;
	}
}
