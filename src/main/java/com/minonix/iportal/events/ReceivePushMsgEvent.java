/*
 * Carries no data; subscribers react only to its type.
 */
package com.minonix.iportal.events;

/**
 * Posted when a push message has been received and shown as a notification.
 */
public class ReceivePushMsgEvent 
{
	public ReceivePushMsgEvent()
	{
	}
}
