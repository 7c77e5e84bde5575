/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api.JPushInterface), which no registry serves.
 * It names the broadcast actions and extras a push arrives with, so a push is a broadcast the app's
 * MessageReceiver gets: action ACTION_MESSAGE_RECEIVED with EXTRA_MESSAGE (the body) and
 * EXTRA_EXTRA (the JSON metadata). The stand-in itself delivers nothing.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

	/** The stand-in has no log of its own to switch. */
	public static void setDebugMode(boolean debug) {
	}

	/** Nothing to register with: pushes reach the app only as broadcasts. */
	public static void init(Context ctx) {
	}

	/**
	 * The alias names the device the pushes are addressed to; the stand-in accepts it and reports
	 * success (0) to the callback, if one is given.
	 */
	public static void setAlias(Context ctx, String alias, TagAliasCallback callback) {
		if (callback != null) {
			// The callback runs at once on the calling thread, before setAlias returns; the JPush
			// SDK reports the result later, once its server has answered.
			callback.gotResult(0, alias, null);
		}
	}
}
