/*
 * Event holding a single public message string that subscribers read directly after posting.
 */
package com.minonix.iportal.events;

/**
 * Event carrying a message; msg holds whatever the constructor received, null included.
 */
public class ContactInitCompleteEvent 
{
	public String msg = "";
	public ContactInitCompleteEvent(String msg)
	{
		this.msg = msg;
	}
}
