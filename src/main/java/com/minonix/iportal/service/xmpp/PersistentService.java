/*
 * A service whose every start command hands the application context to XMPPManager and then calls
 * start0.
 */
package com.minonix.iportal.service.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 保持与消息服务器的连接：由XMPPManager.start()启动，每次启动都(重新)开始连接。
 */
public class PersistentService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The application context is passed rather than the service itself, and it is set before
		// start0 is called.
		XMPPManager.getInstance().setContext(getApplicationContext());
		XMPPManager.getInstance().start0();
		// Sticky, so after the system kills the service it restarts it, and the connection attempt
		// starts again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
