/* Portal stand-in: the endpoints of the index area (see PortalServer). */
package com.minonix.stub.portal;

class IndexEndpoints {
	static void register(final PortalServer s) {
	}
}
