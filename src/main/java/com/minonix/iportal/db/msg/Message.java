/*
 * Carries one received message in memory with its routing, type and business fields. The nested
 * Body converts the content string to and from a small JSON object. A reader passes content to new
 * Body(String) to get text and attributes. A writer builds a body with the three-argument
 * constructor and stores its toString() as content. Attachments are collected lazily through
 * addAttachment.
 */
package com.minonix.iportal.db.msg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A chat, group or command message as it arrives from the message server or from push; it is not
 * stored itself (Chat and Conversation are). content holds a serialized Body. The type values are
 * those of Chat (messageType 0 chat, 1 group, 2 command; contentType 0 text, 1 photo, 2 long
 * text, 3 rich text, 4 sound, 7 system).
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String from;
	private String to;
	private String fromName;
	private int messageType;
	private int contentType;
	/** 消息内容, Body的JSON */
	private String content;
	private long timeStamp;
	private int businessType;
	private String businessTypeName;
	private String linkUrl;
	private int appHandle;
	private int readType;
	/** 是否由推送收到 */
	private boolean pushed;
	/** 附件 */
	private List<String> attachments;

	public Message() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getBusinessType() {
		return businessType;
	}

	public void setBusinessType(int businessType) {
		this.businessType = businessType;
	}

	public String getBusinessTypeName() {
		return businessTypeName;
	}

	public void setBusinessTypeName(String businessTypeName) {
		this.businessTypeName = businessTypeName;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public int getAppHandle() {
		return appHandle;
	}

	public void setAppHandle(int appHandle) {
		this.appHandle = appHandle;
	}

	public int getReadType() {
		return readType;
	}

	public void setReadType(int readType) {
		this.readType = readType;
	}

	public void setPushed(boolean pushed) {
		this.pushed = pushed;
	}

	/**
	 * Null when the message has no attachment.
	 */
	public List<String> getAttachments() {
		return attachments;
	}

	/**
	 * The list is created on the first call, so getAttachments stays null until then. Duplicate
	 * entries are appended as given, in call order.
	 */
	public void addAttachment(String attachment) {
		if (attachments == null) {
			attachments = new ArrayList<String>();
		}
		attachments.add(attachment);
	}

	/**
	 * 消息体: {"version":"1.0","text":"...","attributes":{...}}. The text of a photo or sound
	 * message is itself JSON ({"url":...,"data":...}).
	 */
	public static class Body implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Used both for a fresh body and when parsed JSON has no version key.
		 */
		public static final String VERSION = "1.0";

		/**
		 * These defaults mean that a body built from null has version "1.0", text "" and an empty
		 * map.
		 */
		private String version = VERSION;
		private String text = "";
		private Map<String, String> attributes = new HashMap<String, String>();

		/**
		 * Parses a serialized body. Anything that is not such JSON (also null) is taken as plain
		 * text, so this never throws.
		 */
		public Body(String serialized) {
			// Returns early and keeps all the defaults above.
			if (serialized == null) {
				return;
			}
			try {
				// Throws for input that is not a JSON object. For example, "hello" goes to the
				// catch block and becomes the text, with version still "1.0" and no attributes.
				JSONObject obj = new JSONObject(serialized);
				// optString falls back when a key is absent. For example, {"text":"hi"} yields
				// version "1.0" and text "hi".
				version = obj.optString("version", VERSION);
				text = obj.optString("text", "");
				// optJSONObject returns null when attributes is missing or is not an object, such
				// as an array; the map then stays empty.
				JSONObject attrs = obj.optJSONObject("attributes");
				if (attrs != null) {
					Iterator<String> keys = attrs.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// optString turns non-string values into their string form, so a number 5
						// is stored as "5".
						attributes.put(key, attrs.optString(key));
					}
				}
			} catch (Exception e) {
				// The whole raw input becomes the text, so content that was never a serialized
				// body still displays.
				text = serialized;
			}
		}

		/**
		 * attributes may be null (no attributes).
		 */
		public Body(String version, String text, Map<String, String> attributes) {
			// version is stored as given, with no default applied, unlike text.
			this.version = version;
			// A null text becomes "", so getText on a body built here never returns null.
			this.text = text == null ? "" : text;
			if (attributes != null) {
				// The entries are copied into this body's own map, so later changes to the
				// caller's map do not reach it.
				this.attributes.putAll(attributes);
			}
		}

		public String getVersion() {
			return version;
		}

		public String getText() {
			return text;
		}

		/**
		 * Never null.
		 */
		public Map<String, String> getAttributes() {
			// Returns the live map. Changes made through it show up in the next toString.
			return attributes;
		}

		@Override
		public String toString() {
			// Builds a fresh JSON object on every call. new Body(b.toString()) therefore gives
			// back the same text and attributes.
			JSONObject obj = new JSONObject();
			try {
				obj.put("version", version);
				obj.put("text", text);
				obj.put("attributes", new JSONObject(attributes));
			} catch (Exception e) {
				// On failure the partly filled object is still returned, so toString never throws.
				e.printStackTrace();
			}
			return obj.toString();
		}
	}
}
