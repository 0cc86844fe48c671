/*
 * A time-range element whose start and end are written as UTC timestamps in basic form.
 */
package caldav.sync.query;

import android.text.format.Time;

import caldav.sync.properties.DavProperties;
import caldav.xml.XmlElement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A CALDAV:time-range from start to end, written in UTC.
 */
public class TimeRangeFilter extends XmlElement {

	public TimeRangeFilter(Time start, Time end) {
		super(DavProperties.CALDAV, "time-range");
		setAttribute("start", utc(start));
		setAttribute("end", utc(end));
	}

	private static String utc(Time time) {
		// The pattern gives digits with a literal T between date and time and a trailing Z, after
		// the time is moved to UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Time turns its fields into an instant in its own zone; the formatter then prints that
		// instant in UTC.
		return format.format(new Date(time.toMillis(false)));
	}
}
