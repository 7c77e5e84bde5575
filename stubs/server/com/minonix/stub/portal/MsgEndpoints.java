/* Portal stand-in: the endpoints of the msg area (see PortalServer). */
package com.minonix.stub.portal;

class MsgEndpoints {
	static void register(final PortalServer s) {
	}
}
