/*
 * An Android service that only starts and stops the local server through SimpleServer. Repeated
 * start commands are harmless because startServer does not start a second server.
 */
package com.minonix.iportal.service.httpserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 让本地启动服务随程序常驻：启动时确保SimpleServer在运行，服务结束时关闭它。
 */
public class HttpService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SimpleServer.startServer();
		// Sticky: if the system kills the service, it is restarted and startServer runs again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		SimpleServer.stopServer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
