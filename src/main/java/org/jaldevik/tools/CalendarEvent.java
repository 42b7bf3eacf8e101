package org.jaldevik.tools;

import java.util.EventObject;

/**
 * Sent to a CalendarListener; its source is the calendar whose month, year or day changed.
 */
public class CalendarEvent extends EventObject
{
	/**
	 * EventObject refuses a null source, so every event must name the calendar that changed.
	 */
	public CalendarEvent(Object source)
	{
		super(source);
	}
}
