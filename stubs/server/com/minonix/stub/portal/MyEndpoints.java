/* Portal stand-in: the endpoints of the my area (see PortalServer). */
package com.minonix.stub.portal;

class MyEndpoints {
	static void register(final PortalServer s) {
	}
}
