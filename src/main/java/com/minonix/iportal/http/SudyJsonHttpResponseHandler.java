/*
 * Shared failure handling for JSON HTTP calls made through the async HTTP library. Both failure
 * callbacks end in the JSON variant. That variant tags the error object with the request URI, logs
 * it and shows a short connection-error toast.
 */
package com.minonix.iportal.http;

import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SudyJsonHttpResponseHandler extends JsonHttpResponseHandler{

	public SudyJsonHttpResponseHandler(){
		super("UTF-8");
	}
	public SudyJsonHttpResponseHandler(String encoding) {
		super(encoding);
	}
	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, JSONObject errorResponse) {
		// A non-JSON or empty reply arrives here as null, so a fresh object is made to hold the
		// URI.
		if(errorResponse == null){
			errorResponse = new JSONObject();
		}
		
		try{
			// An unknown URI is recorded as the literal "NULL".
			errorResponse.put("RequestURI",getRequestURI()!=null?getRequestURI().toString():"NULL");
		}catch(JSONException e){
			e.printStackTrace();
		}
		if(statusCode != 2001){// status 2001 is neither logged nor reported
			SeuLogUtil.error(SeuUtil.SUDY_TAG, errorResponse, throwable, headers, statusCode);			
			Toast.makeText(SeuMobileUtil.getContext(), "无法连接到服务器，请重试", Toast.LENGTH_SHORT).show();			
		}	
	}
	
	/**
	 * An empty or non-JSON reply fails like any other, so each handler's failure path runs.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers,
			String responseString, Throwable throwable) {
		onFailure(statusCode, headers, throwable, (JSONObject) null);
	}
	
	
}
