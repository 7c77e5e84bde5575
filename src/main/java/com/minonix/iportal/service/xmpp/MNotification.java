/*
 * Builds the app's single new-message notification. startNotification schedules a summary task
 * half a second ahead on a shared Timer, and further calls are ignored while one is pending, so a
 * burst of messages yields one notice. The task reads counts from the saved conversations and
 * calls notice, which posts under a fixed id that clearNotification cancels. The class is used as
 * a singleton through getInstance.
 */
package com.minonix.iportal.service.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MNotification {
	
	/**
	 * Unread summary used for the notification: the total message count, the number of
	 * conversations, the last sender's name and the last message's text.
	 */
	public static class NewMessageNotice{
		private int msgCount;
		private int conversationCount;
		private String fromName;
		private String lastMessageContent;
		
		public int getMsgCount() {
			return msgCount;
		}
		public void setMsgCount(int msgCount) {
			this.msgCount = msgCount;
		}
		public String getLastMessageContent() {
			return lastMessageContent;
		}
		public void setLastMessageContent(String lastMessageContent) {
			this.lastMessageContent = lastMessageContent;
		}
		public int getConversationCount() {
			return conversationCount;
		}
		public void setConversationCount(int conversationCount) {
			this.conversationCount = conversationCount;
		}
		public String getFromName() {
			return fromName;
		}
		public void setFromName(String fromUser) {
			this.fromName = fromUser;
		}
	}

	private static final MNotification INSTANCE = new MNotification();

	public static MNotification getInstance() {
		return INSTANCE;
	}

	/**
	 * Every notice reuses this id, so a new notification replaces the previous one instead of
	 * stacking.
	 */
	private static final int NOTIFICATION_ID = 52;
	private Timer timer = new Timer();
	private boolean isRunning;
	private long userId = 0L;

	public void startNotification(final Context context) {
		// isRunning is reset in the task's finally block, so the first call after the task has run
		// schedules a new one.
		if (!this.isRunning) {
			this.isRunning = true;
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						NewMessageNotice statistic = MessageSaveUtil.getFromConversation(context);
						int count = statistic.getMsgCount();
						// Nothing is shown when there are no unread messages; the finally block
						// still clears the flag.
						if (count == 0) {
							return;
						}
						String msgFormat = context.getResources().getString(
								R.string.new_msg_notice_format1);
						String content = MessageFormat.format(msgFormat, statistic.getFromName(),
								count);
						
						// With more than one conversation, the text switches to the second format,
						// filled with the conversation count and the message count instead of the
						// sender.
						if(statistic.getConversationCount() > 1){
							msgFormat = context.getResources().getString(
									R.string.new_msg_notice_format2);
							content = MessageFormat.format(msgFormat, statistic.getConversationCount(), count);
						}
						String logInfo = statistic.getLastMessageContent();
						// A preview longer than 20 chars is cut to its first 20 plus "...", so a
						// 25-char message shows 20 chars and the ellipsis.
						if(logInfo != null && logInfo.length() > 20){
							logInfo = logInfo.substring(0,
									20) + "...";
						}
						
						// A null message text is formatted as "null" after the sender's name.
						logInfo = MessageFormat.format("{0}:{1}", statistic.getFromName(),logInfo);
						
						
						String msgTitle = context.getResources().getString(
								R.string.new_msg_notice_title_format);

						String title = MessageFormat.format(msgTitle, statistic.getFromName());
						// notice receives the sender:preview line as both the ticker text and the
						// body, and the count summary as the title.
						notice(context, logInfo, content, logInfo);
					} finally {
						isRunning = false;
					}
				}
			}, 500L);
		}
	}

	/**
	 * 消息通知，statusBar 用于状态栏提示文字<br/>
	 */
	public void notice(Context context, String statusBar, String title,
			String msg) {
		// The sound setting is looked up for the current login under msgVoiceConfig_<userId>, read
		// again on each call.
		userId = SeuMobileUtil.getLoginUserId(context);
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		String msgTitle = context.getResources().getString(R.string.new_msg_notice_title_format);
		notification.tickerText = MessageFormat.format(msgTitle, statusBar);
		String msgVoiceConfig="0";
		msgVoiceConfig = SeuMobileUtil.getStringFromSharedPreferences(context, "msgVoiceConfig_" + userId);
		// 读不到配置时默认不响铃
		if (msgVoiceConfig == null || msgVoiceConfig.equals("")) msgVoiceConfig = "0";
		// Only the value 1 turns on the default sound; a missing or empty setting counts as 0,
		// while a non-numeric one makes parseInt throw.
		if(Integer.parseInt(msgVoiceConfig) == 1) notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("showType", "1");
		// The static MainActivity.showType is set to 1 when the notice is posted, in addition to
		// the extra.
		MainActivity.showType = 1;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT replaces any pending intent from an earlier notice with this one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(context, title, msg, pendingIntent);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Removes the notification that notice posted, using the same fixed id.
	 */
	public static void clearNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);

	}
}
