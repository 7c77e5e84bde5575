/*
 * Receives JPush broadcasts and dispatches them by action. Custom messages go to a single
 * background thread, where PushInvoke parses the extra JSON into a Message. For chat messages it
 * shows a notification and posts an event, and every other message type goes to MessageExplainer.
 * Registration and notification actions are only logged, as are unknown actions.
 */
package com.minonix.iportal.service.xmpp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceivePushMsgEvent;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageReceiver extends BroadcastReceiver {
	/*
	 * 注意 onReceive 方法里 context 参数并不是你的 Application 或者 Activity 或者 Service
	 * 的实例。所以也就有一些局限，例如你无法直接更新你 Activity 里的 UI 元素（可以通过回调方法，或者发 Event
	 * 的方法达成目的）
	 * 
	 * 同时，因成java的广播接收器的 onReceive 方法运行在 UI 线程中，所以不适合直接执行耗时方法解决这个问题，可以在
	 * onReceiver方法中根据当前消息类型，使用线程池/AsyncTask去执行该消息对应的操作
	 * 
	 */
	private static final String TAG = "MessageReceiver";

	public static final String RECEIVE_NEW_MSG = MessageReceiver.class
			.getName() + "_receive_new_msg";

	static {
		Log.d(TAG, MessageReceiver.class.getName() + ".class loaded");
	}

	/**
	 * One static single-thread executor serves every receiver instance, so push messages are
	 * processed one at a time in arrival order.
	 */
	private static ExecutorService executor = Executors
			.newSingleThreadExecutor();
	private NotificationManager nm;

	class PushInvoke implements Runnable {

		private Context context;
		private Intent intent;

		public PushInvoke(Context context, Intent intent) {
			super();
			this.context = context;
			this.intent = intent;
		}

		@Override
		public void run() {
			User user = SeuMobileUtil.getCurrentUser();
			// A push that arrives with no current user is dropped without being parsed.
			if(user == null) return ;
			
			Bundle bundle = intent.getExtras();
			
			SeuLogUtil.debug("pushMsg", bundle.toString());

			MessageParser parser = MessageParser.getInstance();
			// The message text comes in EXTRA_MESSAGE and the metadata JSON in EXTRA_EXTRA; only
			// the JSON is parsed, and the text is set as the content afterwards.
			String msgContent = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String msgData = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Message message = parser.parseMessage(msgData);
			if (message == null) {
				Log.d(TAG, "receive a bad message!");
			} else {
				message.setPushed(true);// 表示是push消息传过来的
				message.setContent(msgContent);
				// Only chat messages produce a notification here; every other type goes to
				// MessageExplainer.
				if (message.getMessageType() == Chat.MESSAGE_TYPE_NORMAL) {// 聊天消息
					String contentText = "新消息";
					// The preview is the body text for plain text, a fixed label for a photo or
					// voice message, and a generic label for any other content type.
					if (message.getContentType() == Chat.CONTENT_TYPE_PLAIN_TEXT) {// 文本消息
						Message.Body body = new Message.Body(
								message.getContent());
						contentText = body.getText();
					} else if (message.getContentType() == Chat.CONTENT_TYPE_PHOTO) {// 图片
						contentText = "图片";
					} else if(message.getContentType() == Chat.CONTENT_TYPE_SOUND){
						contentText = "语音";
					}

					String fromName = message.getFromName();

					String title = "消息提醒";
					String format = "{0}:{1}";
					// For example, fromName A and text hi give A:hi, which is used as both the
					// ticker text and the body.
					contentText = MessageFormat.format(format, fromName,
							contentText);
					
					MNotification.getInstance().notice(context, contentText,
							title, contentText);
					
					ReceivePushMsgEvent event = new ReceivePushMsgEvent();
					// The posted event carries no data; subscribers only learn that a push message
					// arrived.
					BusProvider.getInstance().post(event);
				} else {// 其它消息
					MessageExplainer.getInstance()
							.explainMessage(message, context);
				}
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The manager is fetched once for each receiver instance and kept.
		if (nm == null) {
			nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Bundle bundle = intent.getExtras();

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			Log.d(TAG, "JPush用户注册成功");

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {

			Log.d(TAG, "接收到推送下来的自定义消息");
			
			// Only the context and intent are captured; onReceive returns right after queuing the
			// task.
			executor.execute(new PushInvoke(context, intent));

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG, "接收到推送下来的通知");
			receivingNotification(context, bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.d(TAG, "用户点击打开了通知");
			openNotification(context, bundle);

		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * Only prints the extra JSON; no screen is opened.
	 */
	private void openNotification(Context context, Bundle bundle) {

		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		System.out.println(extras);

	}

	/**
	 * Only logs the title, the alert text and the extras.
	 */
	private void receivingNotification(Context context, Bundle bundle) {

		String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		Log.d(TAG, " title : " + title);
		String message = bundle.getString(JPushInterface.EXTRA_ALERT);
		Log.d(TAG, "message : " + message);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Log.d(TAG, "extras : " + extras);

	}

}
