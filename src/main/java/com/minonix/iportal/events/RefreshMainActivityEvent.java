/*
 * Carries no data; subscribers react only to its type.
 */
package com.minonix.iportal.events;

/**
 * Posted when the main screen should refresh what it shows (for example the unread count).
 */
public class RefreshMainActivityEvent 
{
	public RefreshMainActivityEvent()
	{
	}
}
