/*
 * Replaces com.loopj.android.http.RequestParams of android-async-http 1.4.6. The app was written
 * against a modified copy of that class which no registry serves: it adds setNeedLogin/isNeedLogin
 * (SeuHttpClient holds such a request until LoginService.checkAuth passes) and
 * put(key, stream, name, field, contentType), which sends the stream as the file "name" of the
 * multipart field "field". This class is compiled ahead of the jar's one. It keeps what the
 * jar's AsyncHttpClient calls (getParamString, getEntity) and what the app calls; the request
 * bodies are built by the library's own SimpleMultipartEntity and httpclient's
 * UrlEncodedFormEntity. StreamWrapper keeps the fields the jar's JsonStreamerEntity reads.
 */
package com.loopj.android.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class RequestParams implements Serializable {

	protected boolean autoCloseInputStreams;
	protected boolean needLogin;
	protected final ConcurrentHashMap<String, String> urlParams = new ConcurrentHashMap<String, String>();
	protected final ConcurrentHashMap<String, StreamWrapper> streamParams = new ConcurrentHashMap<String, StreamWrapper>();
	/** Values sent through their toString(); a Set is sent as the key repeated once per element. */
	protected final ConcurrentHashMap<String, Object> urlParamsWithObjects = new ConcurrentHashMap<String, Object>();
	protected String contentEncoding = HTTP.UTF_8;

	public RequestParams() {
	}

	/**
	 * Whether the request may only go out once the signed-in user's session has been checked.
	 */
	public void setNeedLogin(boolean needLogin) {
		this.needLogin = needLogin;
	}

	public boolean isNeedLogin() {
		return needLogin;
	}

	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	public void put(String key, int value) {
		if (key != null) {
			urlParams.put(key, String.valueOf(value));
		}
	}

	public void put(String key, long value) {
		if (key != null) {
			urlParams.put(key, String.valueOf(value));
		}
	}

	public void put(String key, Object value) {
		if (key != null && value != null) {
			urlParamsWithObjects.put(key, value);
		}
	}

	/**
	 * The stream goes out as a file part of the multipart body: field name "field", file name
	 * "name". key only tells the streams of one request apart.
	 */
	public void put(String key, InputStream stream, String name, String field, String contentType) {
		if (key != null && stream != null) {
			streamParams.put(key, new StreamWrapper(stream, name, field, contentType, autoCloseInputStreams));
		}
	}

	/**
	 * Adds one more value under key; all the values are sent, each as its own key=value pair.
	 */
	@SuppressWarnings("unchecked")
	public void add(String key, String value) {
		if (key != null && value != null) {
			Object values = urlParamsWithObjects.get(key);
			if (!(values instanceof Set)) {
				values = new LinkedHashSet<String>();
				urlParamsWithObjects.put(key, values);
			}
			((Set<Object>) values).add(value);
		}
	}

	/**
	 * Whether the streams given to put are closed once they have been written into a request.
	 */
	public void setAutoCloseInputStreams(boolean flag) {
		autoCloseInputStreams = flag;
	}

	/**
	 * The body of a POST or PUT: url-encoded form fields, or a multipart body when streams are
	 * present.
	 */
	public HttpEntity getEntity(ResponseHandlerInterface progressHandler) throws IOException {
		// Only streams make this body multipart; the library also goes multipart for File
		// parameters and can send JSON through JsonStreamerEntity, and this class has neither
		// path.
		if (streamParams.isEmpty()) {
			return new UrlEncodedFormEntity(getParamsList(), contentEncoding);
		}
		SimpleMultipartEntity entity = new SimpleMultipartEntity(progressHandler);
		for (BasicNameValuePair pair : getParamsList()) {
			entity.addPartWithCharset(pair.getName(), pair.getValue(), contentEncoding);
		}
		for (StreamWrapper stream : streamParams.values()) {
			// Each part is named by the stream's field, not by its map key as the library does.
			entity.addPart(stream.field, stream.name, stream.inputStream, stream.contentType);
			if (stream.autoClose) {
				AsyncHttpClient.silentCloseInputStream(stream.inputStream);
			}
		}
		return entity;
	}

	/**
	 * All plain values as name/value pairs (the query string of a GET, the fields of a form).
	 */
	protected List<BasicNameValuePair> getParamsList() {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		for (Map.Entry<String, Object> entry : urlParamsWithObjects.entrySet()) {
			Object value = entry.getValue();
			// A Map value is sent whole through toString, while the library nests its entries
			// under names of the form key[sub].
			if (value instanceof Collection) {
				for (Object element : (Collection<?>) value) {
					list.add(new BasicNameValuePair(entry.getKey(), String.valueOf(element)));
				}
			} else {
				list.add(new BasicNameValuePair(entry.getKey(), value.toString()));
			}
		}
		return list;
	}

	/**
	 * The url-encoded query string (without "?") that AsyncHttpClient appends to a GET url.
	 */
	protected String getParamString() {
		return URLEncodedUtils.format(getParamsList(), contentEncoding);
	}

	/**
	 * A stream to upload (the fields the library's entity classes read, plus the multipart field
	 * name given to the five-argument put).
	 */
	public static class StreamWrapper {
		public final InputStream inputStream;
		public final String name;
		public final String field;
		public final String contentType;
		public final boolean autoClose;

		public StreamWrapper(InputStream inputStream, String name, String field, String contentType, boolean autoClose) {
			this.inputStream = inputStream;
			this.name = name;
			this.field = field;
			this.contentType = contentType;
			this.autoClose = autoClose;
		}
	}
}
