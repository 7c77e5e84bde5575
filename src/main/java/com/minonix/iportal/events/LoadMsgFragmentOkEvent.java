/*
 * Event holding a single public message string that subscribers read directly after posting.
 */
package com.minonix.iportal.events;

/**
 * Event carrying a message; msg holds whatever the constructor received, null included.
 */
public class LoadMsgFragmentOkEvent 
{
	public String msg = "";
	public LoadMsgFragmentOkEvent(String msg)
	{
		this.msg = msg;
	}
}
