/* Portal stand-in: the endpoints of the contact area (see PortalServer). */
package com.minonix.stub.portal;

class ContactEndpoints {
	static void register(final PortalServer s) {
	}
}
