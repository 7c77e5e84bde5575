/*
 * Holds at most one IOServer in a static field guarded by the class lock. startServer creates the
 * server and runs its blocking start on a daemon thread. When start returns or fails, that thread
 * clears the field so a later startServer launches a fresh server. stopServer stops the server and
 * forgets it.
 */
package com.minonix.iportal.service.httpserver;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.SeuMobileUtil;

/**
 * 本地启动服务（IOServer，127.0.0.1:3388）的唯一实例，运行在自己的后台线程上。
 * 网页通过 GET /?package=P&class=C&jsonpcallback=F 打开本机的组件。
 */
public class SimpleServer {

	private static final String TAG = "SimpleServer";

	private static IOServer server;

	/**
	 * 已在运行时只换用当前的程序上下文，不再重复启动。
	 */
	public static synchronized void startServer() {
		Context context = SeuMobileUtil.getContext();
		if (server != null) {
			server.setContext(context);
			return;
		}
		final IOServer ioServer = new IOServer();
		ioServer.setContext(context);
		// The field is set before the thread starts, so a second startServer in the meantime only
		// updates the context.
		server = ioServer;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ioServer.start();
				} catch (Exception e) {
					// 端口被占用或服务被关闭
					Log.i(TAG, "local server stopped: " + e);
				}
				synchronized (SimpleServer.class) {
					// The field is cleared only if it still holds this server. After stopServer
					// and a new startServer, the old thread must not erase the newer server.
					if (server == ioServer) {
						server = null;
					}
				}
			}
		}, TAG);
		// As a daemon, this thread alone never keeps the VM running.
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
