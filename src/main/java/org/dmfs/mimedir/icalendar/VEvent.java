/*
 * VEVENT component type, so callers can pick events out by class.
 */
package org.dmfs.mimedir.icalendar;

import caldav.ical.ComponentBase;


public class VEvent extends ComponentBase
{
	public VEvent()
	{
		super("VEVENT");
	}
}
