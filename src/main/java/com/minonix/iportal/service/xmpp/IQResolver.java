/*
 * An eagerly created singleton around one map from packet id to handler. Callers register before
 * sending and unregister once the reply has been handled.
 */
package com.minonix.iportal.service.xmpp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 包id到回调的登记表：发送时登记，收到同一id的回复时取出并注销。
 * 登记和取出在不同线程中进行。
 */
public class IQResolver {

	private static final IQResolver INSTANCE = new IQResolver();

	/**
	 * A concurrent map is used because registering and looking up happen on different threads.
	 * Registering an id twice keeps only the later handler.
	 */
	private Map<String, IQResponseHandler> handlers = new ConcurrentHashMap<String, IQResponseHandler>();

	public static IQResolver getInstance() {
		return INSTANCE;
	}

	private IQResolver() {
	}

	public void register(String packetId, IQResponseHandler handler) {
		handlers.put(packetId, handler);
	}

	public void unregister(String packetId) {
		handlers.remove(packetId);
	}

	/**
	 * 未登记的id返回null
	 */
	public IQResponseHandler getIQResponseHandler(String packetId) {
		// The null check is needed because ConcurrentHashMap rejects null keys.
		return packetId == null ? null : handlers.get(packetId);
	}
}
