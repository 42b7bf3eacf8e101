/*
 * Listener interface for calendar events, with one callback each for month, year and day changes.
 */
package org.jaldevik.tools;

import java.util.EventListener;

public interface CalendarListener extends EventListener
{
	public void monthChanged(CalendarEvent event);

	public void yearChanged(CalendarEvent event);

	public void dayChanged(CalendarEvent event);
}
