/*
 * Adds typed access to a MIME-directory component for iCalendar properties: text and raw values,
 * DATE and DATE-TIME values as epoch milliseconds and back, and DURATION strings. Static
 * converters parse and format, and the instance methods apply them to a named property;
 * setDateTime writes the output of format through setValue.
 */
package caldav.ical;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.Property;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;


/**
 * An iCalendar component with the typed accessors the calendar store needs: TEXT, DATE/DATE-TIME (with TZID, UTC or floating)
 * and DURATION values.
 */
public class ComponentBase extends Component
{
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");


	public ComponentBase(String name)
	{
		super(name);
	}


	public List<ComponentBase> getSubComponents(String name)
	{
		List<ComponentBase> result = new ArrayList<ComponentBase>();
		for (Component c : components)
		{
			if (c.name.equals(name))
			{
				// Assumes every matching child is a ComponentBase; any other Component type makes
				// this cast fail.
				result.add((ComponentBase) c);
			}
		}
		return result;
	}


	public String getValue(String name)
	{
		Property p = getProperty(name);
		return p == null ? null : p.value;
	}


	public String getText(String name)
	{
		Property p = getProperty(name);
		return p == null ? null : p.getText();
	}


	/**
	 * Replaces the properties of that name by one with the given raw value; null only removes them.
	 */
	public Property setValue(String name, String value)
	{
		// Removing first leaves at most one property of that name.
		removeProperties(name);
		return value == null ? null : addProperty(new Property(name, value));
	}


	public Property setText(String name, String text)
	{
		removeProperties(name);
		return text == null ? null : addProperty(new Property(name, null).setText(text));
	}


	/**
	 * The time zone id of a date-time property: its TZID, "UTC" for a UTC or DATE value, null for a floating time.
	 */
	public static String zoneOf(Property p)
	{
		// A TZID passes through zone, so an unknown one yields the device's zone id; an
		// 8-character value counts as a DATE and reads as UTC.
		return p.getParam("TZID") != null ? zone(p.getParam("TZID")).getId() : p.value.endsWith("Z") || p.value.length() == 8 ? "UTC" : null;
	}


	/**
	 * An unknown TZID (such as a Windows zone name) is read in the device's zone.
	 */
	public static ZoneId zone(String tzid)
	{
		try
		{
			return tzid == null ? ZoneId.systemDefault() : ZoneId.of(tzid);
		}
		catch (RuntimeException e)
		{
			return ZoneId.systemDefault();
		}
	}


	/**
	 * Milliseconds of one DATE or DATE-TIME value: a DATE counts from midnight UTC (the calendar provider's all-day form), a
	 * floating time is read in the device's zone.
	 */
	public static long toMillis(String value, String tzid)
	{
		// An 8-character value is read as a DATE whatever its VALUE parameter says.
		if (value.length() == 8)
		{
			return LocalDate.parse(value, DATE).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		}
		if (value.endsWith("Z"))
		{
			// The first 15 characters leave out the trailing Z, and any TZID is ignored for UTC
			// values.
			return LocalDateTime.parse(value.substring(0, 15), LOCAL).toInstant(ZoneOffset.UTC).toEpochMilli();
		}
		// A null tzid falls back to the device's zone through zone.
		return LocalDateTime.parse(value, LOCAL).atZone(zone(tzid)).toInstant().toEpochMilli();
	}


	public Long getMillis(String name)
	{
		Property p = getProperty(name);
		return p == null ? null : toMillis(p.value, p.getParam("TZID"));
	}


	public boolean isDate(String name)
	{
		Property p = getProperty(name);
		// Unlike toMillis, this also counts a VALUE=DATE parameter.
		return p != null && (p.value.length() == 8 || "DATE".equals(p.getParam("VALUE")));
	}


	/**
	 * Formats a time as DATE (allDay, taken in UTC), as UTC DATE-TIME (zone null or "UTC") or as local time of the zone.
	 */
	public static String format(long millis, String tzid, boolean allDay)
	{
		Instant t = Instant.ofEpochMilli(millis);
		if (allDay)
		{
			// All-day values are taken in UTC, so they round-trip with toMillis, which reads a
			// DATE as midnight UTC.
			return DATE.format(t.atZone(ZoneOffset.UTC));
		}
		if (tzid == null || "UTC".equals(tzid))
		{
			return LOCAL.format(t.atZone(ZoneOffset.UTC)) + "Z";
		}
		return LOCAL.format(t.atZone(zone(tzid)));
	}


	public Property setDateTime(String name, long millis, String tzid, boolean allDay)
	{
		// format never returns null, so setValue always adds the property and p is never null
		// here.
		Property p = setValue(name, format(millis, tzid, allDay));
		if (allDay)
		{
			p.setParam("VALUE", "DATE");
		}
		else if (tzid != null && !"UTC".equals(tzid))
		{
			p.setParam("TZID", tzid);
		}
		return p;
	}


	/**
	 * Milliseconds of an iCalendar DURATION such as "-PT15M", "P1DT2H" or "P2W".
	 */
	public static long durationMillis(String value)
	{
		boolean negative = value.startsWith("-");
		// The sign is stripped before parsing and applied to the result: -PT15M parses PT15M to
		// 900000 and returns -900000.
		String v = value.replaceFirst("^[+-]", "");
		long ms;
		if (v.endsWith("W"))
		{
			// Weeks are counted by hand: P2W gives 2 × 7 × 86400000 = 1209600000.
			ms = Long.parseLong(v.substring(1, v.length() - 1)) * 7 * 86400000L;
		}
		else
		{
			// A value with only days gets T0S appended, so P1D becomes P1DT0S, which is 86400000
			// ms.
			ms = Duration.parse(v.endsWith("D") ? v + "T0S" : v).toMillis();
		}
		return negative ? -ms : ms;
	}


	/**
	 * An iCalendar DURATION such as "PT1H30M", or "P2D" for whole days when days is set.
	 */
	public static String formatDuration(long millis, boolean days)
	{
		long s = Math.abs(millis) / 1000;
		StringBuilder b = new StringBuilder(millis < 0 ? "-P" : "P");
		// Sub-second parts were truncated above. Only whole days take the day form: 172800000 with
		// days gives P2D, while 90061000 gives PT25H1M1S, since hours are not folded into days.
		if (days && s % 86400 == 0)
		{
			return b.append(s / 86400).append('D').toString();
		}
		b.append('T');
		if (s >= 3600)
		{
			b.append(s / 3600).append('H');
		}
		if (s % 3600 >= 60)
		{
			b.append(s % 3600 / 60).append('M');
		}
		// Seconds are written when nonzero or when the whole duration is zero, so zero gives PT0S.
		if (s % 60 != 0 || s == 0)
		{
			b.append(s % 60).append('S');
		}
		return b.toString();
	}
}
