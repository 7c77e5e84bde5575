/*
 * Event object carrying one message string, set once at construction.
 */
package com.minonix.iportal.events;

public class FriendInitCompleteEvent 
{
	public String msg = "";
	public FriendInitCompleteEvent(String msg)
	{
		this.msg = msg;
	}
}
