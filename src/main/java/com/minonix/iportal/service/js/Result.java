/*
 * An immutable result value whose whole content leaves through toString as JSON text.
 */
package com.minonix.iportal.service.js;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务调用的结果，toString为交给页面的JSON对象：{"result":1,"reason":"...","data":{...}}，
 * result为1成功、0失败，和服务器接口的约定相同；没有数据时data为null。
 */
public class Result {

	private int result;
	private String message;
	private JSONObject data;

	public Result(int result, String message, JSONObject data) {
		this.result = result;
		this.message = message;
		this.data = data;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("result", result);
			// A null message is sent as an empty reason.
			json.put("reason", message == null ? "" : message);
			// JSONObject.NULL keeps the data key in the output as null, whereas putting a plain
			// null would drop the key.
			json.put("data", data == null ? JSONObject.NULL : data);
		} catch (JSONException e) {
		}
		return json.toString();
	}
}
