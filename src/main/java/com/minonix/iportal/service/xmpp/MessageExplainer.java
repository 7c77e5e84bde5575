/*
 * Routes a received message by type. Command messages are parsed on the main thread and run by the
 * executor that CommandFactory chooses. Every other message is wrapped in a ReceiveChatMsgEvent,
 * prepared and posted to the event bus on the calling thread.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.broadcast.CommandExecutor;
import com.minonix.iportal.broadcast.CommandFactory;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.MessageSaveUtil;

public class MessageExplainer {

	private static MessageExplainer instance = new MessageExplainer();
	
	public static MessageExplainer getInstance(){
		return instance;
	}
	
	public void explainMessage(final Message message, final Context context){
		if(message.getMessageType() == Chat.MESSAGE_TYPE_COMMAND){
			AsyncUtil.runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					Command cmd= MessageParser.getInstance().parseCommand(message.getContent());
					// Content that does not parse gives a null command and is dropped silently; a
					// command with no executor is only logged.
					if(cmd != null){
						CommandExecutor cmdExecutor = CommandFactory.getInstance().getCommandExecutor(cmd);
						if(cmdExecutor == null){
							Log.i("MessageExplainer", "unknown command " + message.getContent());
						}else{
							cmdExecutor.execute(cmd);
						}
					}
				}
			});
		}else{
			ReceiveChatMsgEvent event = new ReceiveChatMsgEvent(message);
			MessageSaveUtil.prepareEvent(event, context);
			BusProvider.getInstance().post(event);
		}
	}
}
