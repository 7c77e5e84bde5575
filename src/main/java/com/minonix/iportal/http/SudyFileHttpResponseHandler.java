/*
 * Base class for file downloads on the async HTTP client. It fixes how the target file is chosen
 * and how failures are handled. It stays abstract, so subclasses supply the success callback.
 */
package com.minonix.iportal.http;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the response body in a file: the given one, or a temporary file of the app when built
 * with a Context. A failure is logged and reported like SudyJsonHttpResponseHandler does.
 */
public abstract class SudyFileHttpResponseHandler extends FileAsyncHttpResponseHandler {

	public SudyFileHttpResponseHandler(File file) {
		super(file);
	}

	public SudyFileHttpResponseHandler(Context context) {
		super(context);
	}

	/**
	 * The file the body is saved in (public, so that FileDownMngr can resume a download into it).
	 */
	@Override
	public File getTargetFile() {
		return super.getTargetFile();
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
		// The failure is described by a small JSON object holding only the request URI. It goes to
		// the error log together with the throwable, headers and status.
		JSONObject errorResponse = new JSONObject();
		try {
			// Records "NULL" when no request URI is available.
			errorResponse.put("RequestURI", getRequestURI() != null ? getRequestURI().toString() : "NULL");
		} catch (JSONException e) {
			// A failure to build this JSON is only printed, and logging still proceeds.
			e.printStackTrace();
		}
		if (statusCode != 2001) {// status 2001 (login check failed) is neither logged nor reported
			SeuLogUtil.error(SeuUtil.SUDY_TAG, errorResponse, throwable, headers, statusCode);
			Toast.makeText(SeuMobileUtil.getContext(), "无法连接到服务器，请重试", Toast.LENGTH_SHORT).show();
		}
	}

}
