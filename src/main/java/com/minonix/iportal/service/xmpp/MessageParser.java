/*
 * Turns JSON strings from push payloads into Message and Command objects. Both methods return null
 * for null input or for any JSON error, such as a missing required key, and print the stack trace
 * instead of throwing.
 */
package com.minonix.iportal.service.xmpp;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.msg.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {
	
	private static final MessageParser instance = new MessageParser();
	
	public static MessageParser getInstance(){
		return instance;
	}
	private MessageParser(){
		
	}
	
	public Message parseMessage(String data){
		Message message = null;
		if(data == null){
			return null;
		}else{try {
			JSONObject json = new JSONObject(data);
			message = new Message();
			// from, to, messagetype, messageid and fromname are required, because getString and
			// getInt throw when a key is absent and the whole result becomes null; the other keys
			// fall back to defaults.
			message.setFrom(json.getString("from"));
			message.setTo(json.getString("to"));
			message.setMessageType(json.getInt("messagetype"));
			message.setContentType(json.has("contenttype") ? json.getInt("contenttype") : 0);// 消息格式为文本
			message.setId(json.getString("messageid"));
			message.setTimeStamp(json.has("timestamp")?json.getLong("timestamp"):0);
			message.setFromName(json.getString("fromname"));
			
			// broadcast message
			message.setBusinessType(json.has("businesstype") ? json.getInt("businesstype") : 0);// 业务消息的type 
			// A missing businesstypename defaults to a fixed Chinese label, and a missing linkurl
			// defaults to an empty string.
			message.setBusinessTypeName(json.has("businesstypename") ? json.getString("businesstypename") : "好友申请");
			message.setLinkUrl(json.has("linkurl") ? json.getString("linkurl") : "");
			message.setAppHandle(json.has("apphandle") ? json.getInt("apphandle") : 0);
			message.setReadType(json.has("readtype") ? json.getInt("readtype") : 0);
			
		} catch (JSONException e) {
			e.printStackTrace();
			message = null;
		}
		}
		return message;
	}
	
	public Command parseCommand(String data){
		Command command = null;
		if(data == null){ return null;
		}else{
			try {
				JSONObject json = new JSONObject(data);
				command = new Command();
				// command is required, while params is optional and an absent one yields an empty
				// map.
				command.setMethod(json.getString("command"));
				JSONObject params = null;
				if(json.has("params")){
					params = json.getJSONObject("params");
				}else{
					params = new JSONObject();
				}
				Map<String, Object> maps = new HashMap<String, Object>();
				Iterator<String> iter = params.keys();
				while(iter.hasNext()){
					String key = iter.next();
					// Values are stored as JSONObject.get returns them, so nested objects stay
					// JSON types; for example, {"command":"x","params":{"n":1}} gives method x and
					// params {n=1}.
					maps.put(key, params.get(key));
				}
				command.setParams(maps);
			} catch (JSONException e) {
				e.printStackTrace();
				command = null;
			}
			return command;
		}
	}
}
