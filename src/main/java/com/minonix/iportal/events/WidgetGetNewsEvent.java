/*
 * Stores siteId, columnId and columnName exactly as passed, without checks, in public mutable
 * fields that subscribers read.
 */
package com.minonix.iportal.events;

/**
 * Posted by a home widget page that asks to open the article list of one column. The ids are the
 * unparsed strings the page passed.
 */
public class WidgetGetNewsEvent 
{
	public String siteId;
	public String columnId;
	public String columnName;
	public WidgetGetNewsEvent(String siteId, String columnId, String columnName)
	{
		this.siteId = siteId;
		this.columnId = columnId;
		this.columnName = columnName;
	}
}
