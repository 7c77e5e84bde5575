/*
 * Holds one static Otto Bus created when the class loads. The private constructor prevents
 * instances, so every caller of getInstance shares the same subscriber registry.
 */
package com.minonix.iportal.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the app. Events are posted from background threads (XMPP, push) as well as
 * from the main thread, so the bus does not enforce a thread; subscribers run on the posting
 * thread.
 */
public final class BusProvider {

	private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}
}
