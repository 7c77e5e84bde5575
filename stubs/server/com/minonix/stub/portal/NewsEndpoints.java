/* Portal stand-in: the endpoints of the news area (see PortalServer). */
package com.minonix.stub.portal;

class NewsEndpoints {
	static void register(final PortalServer s) {
	}
}
