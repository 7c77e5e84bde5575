/*
 * Carries one command between the push channel and its executor: a method name and a parameter map
 * that toString nests as a JSON object under "params".
 */
package com.minonix.iportal.broadcast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 推送/XMPP命令：方法名和参数。toString得到消息体
 * {"command":"<method>","params":{...}}，与MessageParser.parseCommand互逆。
 */
public class Command {

	private String method;
	/**
	 * Starts as an empty map, so callers can add parameters without setting one first; getParams
	 * returns this same map, so later changes show up in toString.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	@Override
	public String toString() {
		// A HashMap keeps no key order, so "command" and "params" may come out in either order in
		// the text.
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("command", method);
		body.put("params", new JSONObject(params));
		return new JSONObject(body).toString();
	}
}
