/* Portal stand-in: the endpoints of the start area (see PortalServer). */
package com.minonix.stub.portal;

class StartEndpoints {
	static void register(final PortalServer s) {
	}
}
