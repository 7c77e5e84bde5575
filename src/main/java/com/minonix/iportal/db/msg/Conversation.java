/*
 * Holds one entry of the message list as an ORMLite row. It stores the last message's text and
 * time, a separate timestamp column and an unread counter, with a getter and setter per column.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A conversation of the message list, table t_m_conversation. userId is the owner ("u:<id>"),
 * targetId the other side ("u:<id>", or "b:<n>" for a message box, "b:0" the system box).
 */
@DatabaseTable(tableName = "t_m_conversation")
public class Conversation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The primary key is supplied by the caller. A new instance has id 0 until it is set, so two
	 * unset rows would collide.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String userId;
	@DatabaseField
	private String targetId;
	@DatabaseField
	private String targetName;
	@DatabaseField
	private String msgContent;
	/**
	 * msgTimeStamp and timeStamp are independent columns, and nothing in this class keeps them in
	 * step.
	 */
	@DatabaseField
	private long msgTimeStamp;
	@DatabaseField
	private long timeStamp;
	/**
	 * Starts at 0 on a new instance. The setter stores any value given, without checks.
	 */
	@DatabaseField
	private int unReadCount;
	/**
	 * Kept as a string, the same type as Message ids.
	 */
	@DatabaseField
	private String lastMessageId;

	public Conversation() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public long getMsgTimeStamp() {
		return msgTimeStamp;
	}

	public void setMsgTimeStamp(long msgTimeStamp) {
		this.msgTimeStamp = msgTimeStamp;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	public void setLastMessageId(String lastMessageId) {
		this.lastMessageId = lastMessageId;
	}
}
