/*
 * VCALENDAR component that also carries the ETag of the resource it was read from; create fills in
 * the header values every new calendar needs, and getComponents picks direct children by class for
 * callers such as the feed client.
 */
package org.dmfs.mimedir.icalendar;

import caldav.ical.ComponentBase;
import org.dmfs.mimedir.Component;

import java.util.LinkedHashSet;
import java.util.Set;


/**
 * A VCALENDAR object with the ETag of the resource it came from; {@link #toString()} gives its iCalendar text (CRLF, folded).
 */
public class VCalendar extends ComponentBase
{
	private String etag;


	public VCalendar()
	{
		super("VCALENDAR");
	}


	/**
	 * A new calendar object with VERSION and the PRODID set by {@link ICalendarSupport#init}.
	 */
	public static VCalendar create()
	{
		VCalendar c = new VCalendar();
		// Read at call time, so calendars created before ICalendarSupport.init carry the default
		// PRODID.
		c.setValue("PRODID", ICalendarSupport.prodId);
		c.setValue("VERSION", "2.0");
		return c;
	}


	/**
	 * The direct sub-components of the given type, all of them for null (raw Set, as the callers declare their element type).
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Set getComponents(Class<? extends ComponentBase> type)
	{
		// LinkedHashSet keeps the children's order and drops equal duplicates; isInstance also
		// matches subclasses of the given type.
		Set result = new LinkedHashSet();
		for (Component c : components)
		{
			if (type == null || type.isInstance(c))
			{
				result.add(c);
			}
		}
		return result;
	}


	public String getEtag()
	{
		return etag;
	}


	public void setEtag(String etag)
	{
		this.etag = etag;
	}
}
