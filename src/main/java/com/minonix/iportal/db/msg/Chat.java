/*
 * Describes one chat message stored by ORMLite in table t_m_chat, with its direction, delivery
 * status, business fields and a content string. Several accessors decode content on every call.
 * getUrl, getData and getLength wrap it in Message.Body and parse the body's text as JSON, while
 * the attribute getters read entries from the body's attribute map. setUrl writes content back by
 * rebuilding a Message.Body, and setSubtype edits content as raw JSON.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "t_m_chat")
public class Chat implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final int OUT = 1;//发送
	public static final int IN = 0;//接收
	
	public static final int MESSAGE_TYPE_NORMAL = 0;
	public static final int MESSAGE_TYPE_GROUP = 1;
	public static final int MESSAGE_TYPE_COMMAND = 2;
	//自定义字段
	public static final int SENDING = 1;//等待发送
	public static final int SENT = 2;//已发送
	public static final int SEND_FAIL = 3;//发送失败
	public static final int RECEIVED = 4;//接收成功
	public static final int FAIL_SENDING = 5;//发送中取消
	public static final int FAIL_SENDING_REFUSED = 6;
	
	/** 消息内容 */
	public static final int CONTENT_TYPE_PLAIN_TEXT = 0; //新闻、通知等文本消息
	public static final int CONTENT_TYPE_PHOTO = 1;//图片
	public static final int CONTENT_TYPE_LONG_TEXT = 2;//长消息
	public static final int CONTENT_TYPE_RICH_TEXT = 3;//富文本
	public static final int CONTENT_TYPE_SOUND = 4;//语音
	public static final int CONTENT_TYPE_SYSTEM = 7;//系统
	
	public static final int APPHANDLE_NO = 0;//父消息无需处理
	public static final int APPHANDLE_YES = 1;//父消息需处理
	
	public static final int READTYPE_NORMAL = 0;
	public static final int READTYPE_HANDER = 1;
	public static final int READTYPE_EXTRA = 2;

	/** 消息id */
	@DatabaseField(id = true)
	private String id;
	
	/** 会话方的id */
	@DatabaseField
	private String chatterId ;
	
	/** 会话方的姓名 */
	@DatabaseField
	private String chatterName;
	
	/** 自己id */
	@DatabaseField
	private String myId;
	
	@DatabaseField
	private int messageType;
	
	/** 消息内容type */
	@DatabaseField
	private int contentType;
	
	/** 消息内容 */
	@DatabaseField
	private String content;

	/** 消息方向。消息是收到消息还是发出去的。 1：发出去 0:收到*/
	@DatabaseField
	private int inOut;
	
	/** 创建和发送时间 */
	@DatabaseField
	private long timeStamp = 0;
	
	/** 消息时间戳, 服务器端的信息 */
	@DatabaseField
	private String version = "";
	
	@DatabaseField
	private int deliverStatus;
	
	/**
	 * Has no DatabaseField, so it lives only in memory and is false again for a message loaded
	 * from the table.
	 */
	private boolean isPlaying = false;//判断语音是否在播放，默认为false
	
	@DatabaseField
	private String preMessageId;//关联消息指向消息id
	
	@DatabaseField
	private boolean isDeal = false;//单条消息是否处理
	
	/**
	 * 消息业务类型
	 */
	@DatabaseField
	private int businessType;
	@DatabaseField
	private String businessTypeName;
	@DatabaseField
	private String linkUrl;
	@DatabaseField
	private int appHandle;
	@DatabaseField
	private int readType;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChatterId() {
		return chatterId;
	}

	public void setChatterId(String chatterId) {
		this.chatterId = chatterId;
	}

	public String getChatterName() {
		return chatterName;
	}

	public void setChatterName(String chatterName) {
		this.chatterName = chatterName;
	}

	public String getMyId() {
		return myId;
	}

	public void setMyId(String myId) {
		this.myId = myId;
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

	public int getInOut() {
		return inOut;
	}

	public void setInOut(int inOut) {
		this.inOut = inOut;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	public int getDeliverStatus() {
		return deliverStatus;
	}

	public void setDeliverStatus(int deliverStatus) {
		this.deliverStatus = deliverStatus;
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	
	/**
	 * Returns the url entry from the JSON text inside the message body. org.json's get throws
	 * JSONException for a missing key, and the empty catch swallows it. A body without url, or
	 * whose text is not a JSON object, therefore yields "". A value of any JSON type comes back
	 * through toString, so 12 becomes "12".
	 */
	public String getUrl(){
		String url = "";
		
		Message.Body soundBody = new Message.Body(content);
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(soundBody.getText());			
			if(jsonObj.get("url") == null){
				url = "";
			}else{
				url = jsonObj.get("url").toString();
			}			
		} catch (JSONException e) {}
		
		return url;
	}
	
	/**
	 * Same lookup as getUrl for the data key; a missing key or unparseable text gives "".
	 */
	public String getData(){
		String param = "";
		
		Message.Body soundBody = new Message.Body(content);
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(soundBody.getText());
			if(jsonObj.get("data") == null){
				param = "";
			}else{
				param = jsonObj.get("data").toString();
			}
		} catch (JSONException e) {}
		
		return param;
	}
	
	/**
	 * Reads the same data entry as getData and appends a double-quote character, so a data value
	 * of 5 yields 5 followed by a double quote. A missing entry still gives "" with no quote.
	 */
	public String getLength(){
		String length  = "";
		Message.Body soundBody = new Message.Body(content);
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(soundBody.getText());
			if(jsonObj.get("data") == null){
				length = "";
			}else{
				length = jsonObj.get("data").toString() + "\"";
			}
		} catch (JSONException e) {}
		
		return length;
	}
	
	/**
	 * Replaces url only when the body's JSON already has that key. A missing key throws inside
	 * get, the catch swallows it, and content stays as it was. On success, content is rebuilt by
	 * serializing a new Message.Body. That body is made from the updated JSON text with "1.0" and
	 * null as its other arguments, not from the old body object.
	 */
	public void setUrl(String url){
		
		try {
			Message.Body soundBody = new Message.Body(content);
			JSONObject jsonObj;
			jsonObj = new JSONObject(soundBody.getText());			
			if(jsonObj.get("url") != null){
				jsonObj.put("url", url);
				this.content = new Message.Body("1.0", jsonObj.toString(), null).toString();
			}
		} catch (JSONException e) {}
		
	}
	
	/**
	 * Reads fromUserId from the body's attribute map and returns "" when the entry is absent.
	 * Unlike the JSON-based getters, this method catches no exceptions.
	 */
	public String getFromUserId(){
		String data = "";
		Message.Body fromBody = new Message.Body(content);
		Map<String, String> map = fromBody.getAttributes();
		if(map.get("fromUserId") == null){
			data = "";
		}else{
			data = map.get("fromUserId").toString();
		}
		
		return data;
	}
	
	/**
	 * Same attribute lookup for fromUserName, giving "" when absent.
	 */
	public String getFromUserName() {
		String data = "";
		Message.Body fromBody = new Message.Body(content);
		Map<String, String> map = fromBody.getAttributes();
		if(map.get("fromUserName") == null){
			data = "";
		}else{
			data = map.get("fromUserName").toString();
		}
		return data;
	}
	
	/**
	 * Same attribute lookup, but a missing subtype yields "0" rather than "". A message that never
	 * set a subtype therefore reads the same as one set to "0".
	 */
	public String getSubtype(){
		String data = "";
		Message.Body fromBody = new Message.Body(content);
		Map<String, String> map = fromBody.getAttributes();
		if(map.get("subtype") == null){
			data = "0";
		}else{
			data = map.get("subtype").toString();
		}
		return data;
	}
	
	/**
	 * Parses content directly as JSON rather than through Message.Body, and puts subtype into its
	 * top-level attributes object. If content is not JSON or has no attributes object, a call
	 * throws and the trace is printed. The assignment below is then skipped, so content is left
	 * unchanged.
	 */
	public void setSubtype(String subtype) {
		JSONObject obj;
		try {
			obj = new JSONObject(this.content);
			obj.getJSONObject("attributes").put("subtype", subtype);
			this.content = obj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Attribute lookup for myReason, giving "" when absent.
	 */
	public String getMyReason(){
		String data = "";
		Message.Body fromBody = new Message.Body(content);
		Map<String, String> map = fromBody.getAttributes();
		if(map.get("myReason") == null){
			data = "";
		}else{
			data = map.get("myReason").toString();
		}
		
		return data;
	}
	
	/**
	 * Attribute lookup for noteName, giving "" when absent.
	 */
	public String getNoteName(){
		String data = "";
		Message.Body fromBody = new Message.Body(content);
		Map<String, String> map = fromBody.getAttributes();
		if(map.get("noteName") == null){
			data = "";
		}else{
			data = map.get("noteName").toString();
		}
		
		return data;
	}
	
	/**
	 * Attribute lookup for categoryId, returned as text and giving "" when absent.
	 */
	public String getCategoryId() {
		String data = "";
		Message.Body fromBody = new Message.Body(content);
		Map<String, String> map = fromBody.getAttributes();
		if(map.get("categoryId") == null){
			data = "";
		}else{
			data = map.get("categoryId").toString();
		}
		
		return data;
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

	public boolean isDeal() {
		return isDeal;
	}

	public void setDeal(boolean isDeal) {
		this.isDeal = isDeal;
	}

	public int getReadType() {
		return readType;
	}

	public void setReadType(int readType) {
		this.readType = readType;
	}

	public String getPreMessageId() {
		return preMessageId;
	}

	public void setPreMessageId(String preMessageId) {
		this.preMessageId = preMessageId;
	}
}
