/*
 * Event holding a single public message string that subscribers read directly.
 */
package com.minonix.iportal.events;

/**
 * Event carrying a message; msg holds whatever the constructor received, null included.
 */
public class AppUpdateEvent 
{
	public String msg = "";
	public AppUpdateEvent(String msg)
	{
		this.msg = msg;
	}
}
