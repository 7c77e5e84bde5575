/* Portal stand-in: the endpoints of the app area (see PortalServer). */
package com.minonix.stub.portal;

class AppEndpoints {
	static void register(final PortalServer s) {
	}
}
