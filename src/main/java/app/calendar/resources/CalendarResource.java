/*
 * Declares reading and writing a resource's text content; setValue returns a CalendarResource.
 */
package app.calendar.resources;

/**
 * A calendar data resource: its content as text, null when it has none.
 */
public abstract class CalendarResource
{
	public abstract CalendarResource setValue(String value);

	public abstract String getValue();
}
