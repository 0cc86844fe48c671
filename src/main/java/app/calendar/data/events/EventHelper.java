/*
 * Holds the process-wide switches that change how events are read and written. The lists translate
 * by index between provider integer codes and iCalendar keywords. The helpers build sync-adapter
 * URIs, strip mailto addresses and handle the provider's RDATE/EXDATE text. joinDates and
 * splitDates are inverse forms: the first builds the column text from properties, the second
 * rebuilds a property from that text.
 */
package app.calendar.data.events;

import android.net.Uri;
import android.os.Build;

import caldav.ical.ComponentBase;
import org.dmfs.mimedir.Property;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


/**
 * What EventReader and EventWriter share: the switches the CalDAV sync adapter sets, and the mappings between iCalendar values
 * and calendar provider values.
 */
public class EventHelper
{
	/** Attendees and organizer become attendee rows (else they are kept aside as extended properties). */
	public static boolean syncAttendees = false;
	/** Alarms at the start time (0 minutes) are not written as reminders. */
	public static boolean removeZeroAlarms = false;
	/** Local events are sent with DTEND instead of DURATION. */
	public static boolean enforceDtend = false;
	/** A server event without STATUS is stored as confirmed instead of with no status. */
	public static boolean fixEventState = false;
	/** Server events that cannot be stored are logged as warnings with their text. */
	public static boolean reportBrokenEvents = false;
	/** Apple's default alarm (X-APPLE-DEFAULT-ALARM) is written as a reminder. */
	public static boolean addAppleDefaultAlarm = false;
	/** The provider has customAppPackage/customAppUri: an event's first attachment URL is linked there for calendar apps. */
	public static boolean supportsAttachments = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

	/** The package that opens the attachment link. */
	public static final String APP_PACKAGE = "org.dmfs.carddav.lib";
	/** Extended properties of this name hold an iCalendar property without a column of its own, as its content line. */
	public static final String PROPERTY = "ical:property";
	/** VEVENT properties with columns of their own (ORGANIZER and ATTENDEE too while attendees are synced). */
	public static final Set<String> MAPPED = new HashSet<String>(Arrays.asList("UID", "DTSTAMP", "SUMMARY", "DESCRIPTION", "LOCATION", "DTSTART",
		"DTEND", "DURATION", "RRULE", "EXRULE", "RDATE", "EXDATE", "STATUS"));
	/** iCalendar STATUS by provider eventStatus. */
	public static final List<String> STATUS = Arrays.asList("TENTATIVE", "CONFIRMED", "CANCELLED");
	/** PARTSTAT by attendeeStatus. */
	public static final List<String> PARTSTAT = Arrays.asList("", "ACCEPTED", "DECLINED", "NEEDS-ACTION", "TENTATIVE");
	/** ROLE by attendeeType (3, resource, is CUTYPE=RESOURCE). */
	public static final List<String> ROLE = Arrays.asList("NON-PARTICIPANT", "REQ-PARTICIPANT", "OPT-PARTICIPANT");
	/** VALARM ACTION by reminder method. */
	public static final List<String> ACTION = Arrays.asList("", "DISPLAY", "EMAIL", "", "AUDIO");


	public static Uri asSyncAdapter(Uri uri, String accountName, String accountType)
	{
		// Adds account_name, account_type and caller_is_syncadapter=true as query parameters.
		// Every URI the reader and writers use is built this way, so the provider treats their
		// operations as coming from a sync adapter.
		return uri.buildUpon().appendQueryParameter("account_name", accountName).appendQueryParameter("account_type", accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();
	}


	public static String email(String calAddress)
	{
		// Strips a leading mailto:, compared without regard to case. Other values come back
		// unchanged, and null gives null.
		return calAddress == null ? null : calAddress.regionMatches(true, 0, "mailto:", 0, 7) ? calAddress.substring(7) : calAddress;
	}


	/**
	 * The provider form of RDATE/EXDATE properties: "TZID;v1,v2" when all share one TZID, else the values (UTC ones if the
	 * zones differ).
	 */
	public static String joinDates(List<Property> dates)
	{
		// String.valueOf turns a missing TZID into the text null. Values without a zone therefore
		// count as a zone of their own, and mixing them with zoned values forces the UTC
		// conversion below.
		Set<String> zones = new HashSet<String>();
		for (Property p : dates)
		{
			zones.add(String.valueOf(p.getParam("TZID")));
		}
		StringBuilder b = new StringBuilder();
		for (Property p : dates)
		{
			for (String v : p.value.split(","))
			{
				// Within a single zone, values are copied as they are. Otherwise each value is
				// turned into millis in its own zone and formatted in UTC, and 8-character values
				// stay dates. Example: properties with TZID=Z holding v1 and v2,v3 share one zone
				// and give Z;v1,v2,v3.
				b.append(b.length() == 0 ? "" : ",").append(zones.size() == 1 ? v : ComponentBase.format(ComponentBase.toMillis(v, p.getParam("TZID")), null, v.length() == 8));
			}
		}
		String tz = dates.isEmpty() ? null : dates.get(0).getParam("TZID");
		// An empty list, or properties without values, give null. The TZID prefix is added only
		// when the single zone is a real TZID.
		return b.length() == 0 ? null : zones.size() == 1 && tz != null ? tz + ";" + b : b.toString();
	}


	public static Property splitDates(String name, String dates)
	{
		// Example: Z;v1,v2 gives a property with TZID=Z and value v1,v2. Text without a semicolon,
		// or starting with one, gives no TZID.
		int semi = dates.indexOf(';');
		Property p = new Property(name, dates.substring(semi + 1));
		if (semi > 0)
		{
			p.setParam("TZID", dates.substring(0, semi));
		}
		else if (p.value.length() == 8 || p.value.indexOf(',') == 8)
		{
			// Without a TZID, a value of 8 characters, or a list whose first value has 8
			// characters, is marked VALUE=DATE.
			p.setParam("VALUE", "DATE");
		}
		return p;
	}
}
