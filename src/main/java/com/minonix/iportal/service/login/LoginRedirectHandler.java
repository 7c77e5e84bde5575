/*
 * An HttpClient redirect policy whose decision is fixed by a constructor flag. Only
 * isRedirectRequested is overridden, so the target location still comes from
 * DefaultRedirectHandler.
 */
package com.minonix.iportal.service.login;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Redirect handling of the shared HTTP client. With redirects enabled, every 301, 302, 303 and
 * 307 answer is followed, also for a POST; the new location is resolved as the default handler
 * does. With redirects disabled the answer is handed to the caller as it is.
 */
@SuppressWarnings("deprecation")
public class LoginRedirectHandler extends DefaultRedirectHandler {

	/**
	 * The flag cannot change after construction, so one instance always answers the same way.
	 */
	private final boolean enableRedirects;

	public LoginRedirectHandler(boolean enableRedirects) {
		this.enableRedirects = enableRedirects;
	}

	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		// When disabled, every answer, 3xx included, is returned to the caller without being
		// followed.
		if (!enableRedirects) {
			return false;
		}
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_MOVED_PERMANENTLY:
		case HttpStatus.SC_MOVED_TEMPORARILY:
		case HttpStatus.SC_SEE_OTHER:
		case HttpStatus.SC_TEMPORARY_REDIRECT:
			return true;
		default:
			// Other codes, such as 300, 304 or 305, are never followed.
			return false;
		}
	}

}
