/*
 * VTODO component type, so callers can pick tasks out by class.
 */
package org.dmfs.mimedir.icalendar;

import caldav.ical.ComponentBase;


public class VTodo extends ComponentBase
{
	public VTodo()
	{
		super("VTODO");
	}
}
