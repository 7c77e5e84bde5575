/*
 * Stand-in for com.telratra.sso.sdk.HttpRequest of the YiBan sign-in SDK, which no registry serves.
 * It is not a rebuild of that SDK: a plain form POST (java.net.HttpURLConnection) that returns the
 * answer body, so that Token.resumeToken can run. Only the member the app calls.
 */
package com.telratra.sso.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP 请求
 */
public class HttpRequest {

	/**
	 * 以表单方式POST参数，返回应答内容
	 */
	public static String post(String url, List<BasicNameValuePair> params, String charset) throws Exception {
		StringBuilder form = new StringBuilder();
		for (BasicNameValuePair param : params) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(param.getName(), charset)).append('=')
					.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), charset));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes(charset));
			out.close();
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			if (in != null) {
				in.close();
			}
			return new String(body.toByteArray(), charset);
		} finally {
			conn.disconnect();
		}
	}
}
