/*
 * Wraps one shared loopj AsyncHttpClient in a process-wide singleton and routes GET and POST
 * requests through it. getClient and getShortClient return that same instance: each builds it on
 * the first call and otherwise retunes its timeout, connection limit and retries, so the latest
 * call sets these for every later request. Requests whose params need login wait on
 * LoginService.checkAuth. The caller gets a RequestHandleWraper at once, and the real request is
 * attached only if authentication succeeds and the wrapper has not been canceled; otherwise the
 * response handler gets a failure and a finish. OwnContextClient gives each request its own HTTP
 * context layered over the shared one.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.login.LoginRedirectHandler;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class SeuHttpClient {

	private static SeuHttpClient seuHttpClient;
	private AsyncHttpClient client;
	public static final String CHECK_LOGIN_FIRST = "CHECH_LOGIN_FIRST__";

	private static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";

	private static LoginRedirectHandler redirectHandler = new LoginRedirectHandler(true);

	/**
	 * The first call sets 3 retries with 3000 ms between them, a 150000 ms (150 s) timeout and 50
	 * connections.
	 */
	public static SeuHttpClient getClient() {
		if (seuHttpClient == null) {
			AsyncHttpClient client = new OwnContextClient();
			client.setRedirectHandler(redirectHandler);
			client.setMaxRetriesAndTimeout(3, 3000);
			client.setTimeout(150000);
			client.setMaxConnections(50);
			client.setUserAgent(USER_AGENT);
			seuHttpClient = new SeuHttpClient();
			seuHttpClient.client = client;
		} else {
			// The instance may have been built or retuned by getShortClient, so the long timeout
			// is restored here.
			seuHttpClient.client.setTimeout(150000);
			seuHttpClient.client.setMaxConnections(10);
			seuHttpClient.client.setMaxRetriesAndTimeout(3, 3000);
		}
		return seuHttpClient;
	}

	/**
	 * Shares the instance with getClient. The first call builds it with 2 retries, a 10000 ms (10
	 * s) timeout and 2 connections; later calls switch the shared client to the short timeout.
	 */
	public static SeuHttpClient getShortClient() {
		if (seuHttpClient == null) {
			AsyncHttpClient client = new OwnContextClient();
			client.setRedirectHandler(redirectHandler);
			client.setMaxRetriesAndTimeout(2, 3000);
			client.setTimeout(10000);
			client.setMaxConnections(2);
			client.setUserAgent(USER_AGENT);
			seuHttpClient = new SeuHttpClient();
			seuHttpClient.client = client;
		} else {
			seuHttpClient.client.setTimeout(10000);
			seuHttpClient.client.setMaxConnections(50);
			seuHttpClient.client.setMaxRetriesAndTimeout(2, 3000);
		}
		return seuHttpClient;
	}

	private SeuHttpClient() {

	}

	/**
	 * loopj hands every request the client's one HttpContext, where a running request keeps its
	 * connection: requests running at once read each other's, and one that finds another's already
	 * released fails with "Connection has been shut down". Each request gets a context of its own
	 * over the shared one (cookies and credentials still come from the shared one).
	 */
	static class OwnContextClient extends AsyncHttpClient {
		OwnContextClient() {
			// Plain HTTP on port 80 and HTTPS on port 443.
			super(false, 80, 443);
		}

		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, ResponseHandlerInterface responseHandler, Context context) {
			// A BasicHttpContext with a parent stores new attributes locally and looks up missing
			// ones in the parent. Per-request state therefore stays private, while shared
			// attributes are still found.
			return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
		}
	}

	public HttpClient getHttpClient() {
		return client.getHttpClient();
	}

	public RequestHandle get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return get(null, url, params, responseHandler);
	}

	/**
	 * When params need login, the returned handle is a wrapper whose proxy is filled in later by
	 * the checkAuth callback. Canceling it before then makes the callback skip the request and
	 * report failure instead.
	 */
	public RequestHandle get(final Context ctx, final String url, final RequestParams params, final AsyncHttpResponseHandler responseHandler) {
		final RequestHandle handle;
		if (params.isNeedLogin()) {
			// the real request is attached to the wrapper once authentication succeeds
			final RequestHandleWraper wraper = new RequestHandleWraper(null);
			handle = wraper;
			LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {

				@Override
				public void loginBack(boolean isValid) {
					if (isValid && !wraper.hasCanceled) {
						RequestHandle req = client.get(ctx, url, params, responseHandler);
						wraper.setProxy(req);
					} else {
						// Gives the handler the request URI before failing. If the URL does not
						// parse, the URI stays unset, but the failure is still delivered.
						try {
							responseHandler.setRequestURI(new URL(url).toURI());
						} catch (MalformedURLException e) {
						} catch (URISyntaxException e) {
						}
						// Sends status 2001 with no headers or body, then finish, so the handler
						// still gets the same end sequence as a completed request.
						responseHandler.sendFailureMessage(2001, new Header[0], null, null);
						responseHandler.sendFinishMessage();
					}

				}
			});
		} else {
			handle = client.get(ctx, url, params, responseHandler);
		}
		return handle;
	}

	public RequestHandle post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return post(null, url, params, responseHandler);
	}

	/**
	 * Follows the same login-gated flow as get, issuing client.post once authentication succeeds.
	 */
	public RequestHandle post(final Context ctx, final String url, final RequestParams params, final AsyncHttpResponseHandler responseHandler) {
		final RequestHandle handle;
		if (params.isNeedLogin()) {
			// the real request is attached to the wrapper once authentication succeeds
			final RequestHandleWraper wraper = new RequestHandleWraper(null);
			handle = wraper;
			LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {

				@Override
				public void loginBack(boolean isValid) {
					if (isValid && !wraper.hasCanceled) {
						RequestHandle req = client.post(ctx, url, params, responseHandler);
						wraper.setProxy(req);
					} else {
						try {
							responseHandler.setRequestURI(new URL(url).toURI());
						} catch (MalformedURLException e) {
						} catch (URISyntaxException e) {
						}
						responseHandler.sendFailureMessage(2001, new Header[0], null, null);
						responseHandler.sendFinishMessage();
					}
				}
			});
		} else {
			handle = client.post(ctx, url, params, responseHandler);
		}
		return handle;
	}

	public void cancelByContext(Context ctx) {
		// Cancels, with interruption, the requests the client has registered under ctx. A
		// login-gated request is registered only once checkAuth succeeds and the real call starts.
		client.cancelRequests(ctx, true);
	}

	public void cancel(RequestHandle handle) {
		handle.cancel(true);
	}

	public CookieStore cookieStore() {
		// Casts because the cookie store is reachable only through DefaultHttpClient. Every
		// request sees this store through the shared parent context.
		return ((DefaultHttpClient) client.getHttpClient()).getCookieStore();
	}

	/**
	 * Stands in for a login-gated request: before setProxy it forwards to a placeholder handle
	 * with no request, and afterwards to the real one. The checkAuth callback reads hasCanceled to
	 * drop a request that was canceled while it waited.
	 */
	static class RequestHandleWraper extends RequestHandle {

		private RequestHandle proxy;

		private boolean hasCanceled;

		public RequestHandleWraper(AsyncHttpRequest request) {
			super(request);
			// The placeholder means calls made before authentication finishes have a handle to
			// forward to instead of null.
			this.proxy = new RequestHandle(null);
		}

		public RequestHandle getProxy() {
			return proxy;
		}

		public void setProxy(RequestHandle proxy) {
			this.proxy = proxy;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// The flag is set before forwarding, so a request still waiting on checkAuth is never
			// started.
			hasCanceled = true;
			return this.proxy.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isFinished() {
			return this.proxy.isFinished();
		}

		@Override
		public boolean isCancelled() {
			return this.proxy.isCancelled();
		}

		@Override
		public boolean shouldBeGarbageCollected() {
			return this.proxy.shouldBeGarbageCollected();
		}

	}

}
