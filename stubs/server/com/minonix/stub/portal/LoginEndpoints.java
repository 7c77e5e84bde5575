/* Portal stand-in: the endpoints of the login area (see PortalServer). */
package com.minonix.stub.portal;

class LoginEndpoints {
	static void register(final PortalServer s) {
	}
}
