/*
 * Bundles an arriving message with its saved rows. Only message is set by the constructor, so chat
 * and conv stay null until filled.
 */
package com.minonix.iportal.events;

import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;

/**
 * A chat message has arrived. MessageSaveUtil.prepareEvent fills chat and conv with the rows it
 * saved before the event is posted.
 */
public class ReceiveChatMsgEvent 
{
	public Message message;
	public Chat chat;
	public Conversation conv;
	public ReceiveChatMsgEvent(Message message)
	{
		this.message = message;
	}
}
