/*
 * Lets page script send GET or POST requests through the app's shared HTTP client, with the
 * WebView's cookies for the target URL attached. call parses the JSON in the request parameter
 * into a Request and builds the Apache request with buildRequest. It then either runs the request
 * at once and returns the response as the Result, or runs it on AsyncUtil and delivers the Result
 * through the callback. Response turns the status, headers and body into a JSON object with
 * statusLine, status, headers and body, which becomes the Result's data.
 */
package com.minonix.iportal.service.js;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AjaxCall implements JsCall {
    @Override
    public Result call(WebView webView, String action, Map<String, String> params, final Callback callback) {
        String jsonRequest = params.get("request");
        Result result = null;
        try {
            Request request = new Request(jsonRequest);
            final HttpUriRequest req = buildRequest(request);
            final HttpClient client = getClient();
            // The synchronous path blocks the calling thread until the server answers and the body
            // is read.
            if (!request.async) {
                HttpResponse resp = client.execute(req);
                Response response = new Response(resp);
                result = new Result(1, "", new JSONObject(response.toString()));
            } else {
                AsyncUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpResponse resp = client.execute(req);
                            Response response = new Response(resp);
                            callback.sendResult(new Result(1, "", new JSONObject(response.toString())));
                        } catch (Exception e) {
                            // Errors of the async request go through the callback, since call has
                            // already returned null.
                            callback.sendResult(new Result(0, e.getMessage(), null));
                        }
                    }
                });
            }

        } catch (Exception e) {
            result = new Result(0, e.getMessage(), null);
        }

        return result;
    }

    HttpUriRequest buildRequest(Request request) throws Exception {
        String method = request.method;
        // Method names are compared case-sensitively, so only exactly POST and GET produce a
        // request.
        if ("POST".equals(method)) {
            HttpPost post = new HttpPost(request.url);
            Map<String, String> headers = request.headers;
            for (Iterator<String> iter = headers.keySet().iterator(); iter.hasNext(); ) {
                String key = iter.next();
                post.setHeader(key, headers.get(key));
            }
            // The body is encoded with the charset named in the request JSON. An unknown name
            // throws UnsupportedEncodingException, which call turns into a code 0 result.
            ByteArrayEntity entity = new ByteArrayEntity(request.body.getBytes(request.charset));
            post.setEntity(entity);
            return post;
        } else if ("GET".equals(method)) {
            HttpGet get = new HttpGet(request.url);
            Map<String, String> headers = request.headers;
            for (Iterator<String> iter = headers.keySet().iterator(); iter.hasNext(); ) {
                String key = iter.next();
                get.setHeader(key, headers.get(key));
            }
            return get;
        }
        return null;
    }

    HttpClient getClient() {
        return SeuHttpClient.getClient().getHttpClient();
    }

    /**
     * The keys url, method, headers, async, body and charset must all be present in the JSON;
     * getString, getJSONObject and getBoolean throw JSONException otherwise.
     */
    private class Request {
        private String url;
        private String method;
        private Map<String, String> headers;
        private boolean async;
        private String body;
        private String charset;

        Request(String jsonRequest) throws JSONException {
            parse(jsonRequest);
        }

        private void parse(String request) throws JSONException {
            JSONObject json = new JSONObject(request);
            this.url = json.getString("url");
            this.method = json.getString("method");
            headers = new HashMap<String, String>();
            {
                // The Cookie header is filled from the WebView cookie store first, so a Cookie
                // entry in the page's own headers replaces it.
                CookieManager manager = SeuMobileUtil.getCookieManager();
                String str = manager.getCookie(this.url);
                headers.put("Cookie", str);
            }
            JSONObject jsonHeaders = json.getJSONObject("headers");
            Iterator<String> iter = jsonHeaders.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = jsonHeaders.getString(key);
                headers.put(key, value);
            }
            this.async = json.getBoolean("async");
            body = json.getString("body");
            charset = json.getString("charset");
        }
    }

    private class Response {
        private int status;
        private String statusLine;
        /**
         * Headers with the same name overwrite each other, so only the last value of a repeated
         * header such as Set-Cookie is kept.
         */
        private Map<String, String> headers = new HashMap<String, String>();
        private String body;

        Response(HttpResponse resp) throws ParseException, IOException {
            this.status = resp.getStatusLine().getStatusCode();
            this.statusLine = resp.getStatusLine().toString();
            Header[] allHeaders = resp.getAllHeaders();
            for (Header header : allHeaders) {
                headers.put(header.getName(), header.getValue());
            }
            HttpEntity entity = resp.getEntity();
            // Reads the whole body into memory as one string, using the charset the entity
            // declares and ISO-8859-1 when it declares none.
            body = EntityUtils.toString(entity);
        }

        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("statusLine", statusLine);
                json.put("status", status);
                json.put("headers", new JSONObject(headers));
                json.put("body", body);
            } catch (JSONException e) {
            }
            return json.toString();
        }
    }

}
