/*
 * Read-only calendar resource for a subscribed feed, built either by WebCalClient from the feed
 * itself or by fromResponse from a subscription collection in a PROPFIND response. Name and colour
 * can change; URI, sync state and the fromFeed flag are fixed. It offers no reports, session or
 * push topic and only VEVENT components, and it travels as a Parcel, which drops the Context.
 */
package org.dmfs.webcal;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import caldav.sync.properties.DavProperties;
import caldav.sync.properties.DavResource;
import caldav.sync.properties.TextProperty;
import g.a.B.c_2;

import org.dmfs.carddav.lib.R;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.OwnedResource;

import java.net.URI;

/**
 * A subscribed (webcal) calendar: an iCalendar feed, read-only. Its URI is the feed's http(s) URL.
 */
public class WebCalResource extends AbstractCalendarResource
{
	private final Uri uri;
	private String displayName;
	private Integer color;
	private final String syncState;
	private final boolean fromFeed;
	private Context context;


	/**
	 * @param fromFeed
	 *            whether name and colour come from the feed itself (then the local calendar keeps its own)
	 */
	public WebCalResource(Context context, URI source, String displayName, Integer color, String syncState, boolean fromFeed)
	{
		String url = source.toString();
		// Same scheme rewrite as the client: "webcal" is replaced by "http", and "webcals" thereby
		// becomes "https".
		this.uri = Uri.parse(url.startsWith("webcal") ? "http" + url.substring(6) : url);
		this.displayName = displayName;
		this.color = color;
		this.syncState = syncState;
		this.fromFeed = fromFeed;
		this.context = context;
	}


	/**
	 * The subscription collection (CS:subscribed) of a PROPFIND response, with its CS:source.
	 *
	 * @throws IllegalArgumentException
	 *             if the response has no source
	 */
	public static WebCalResource fromResponse(Context context, DavResource response)
	{
		TextProperty source = (TextProperty) response.a("source", DavProperties.CALENDARSERVER);
		if (source == null || source.e())
		{
			throw new IllegalArgumentException("subscription without source at " + response.getUri());
		}
		TextProperty name = (TextProperty) response.a("displayname", DavProperties.DAV);
		TextProperty color = (TextProperty) response.a("calendar-color", DavProperties.ICAL);
		return new WebCalResource(context, response.getUri().resolve(source.d()), name == null || name.e() ? null : name.d(),
			color == null ? null : parseColor(color.d()), null, false);
	}


	/**
	 * "#RRGGBB" or "#RRGGBBAA" as an opaque colour; null if it isn't one.
	 */
	public static Integer parseColor(String value)
	{
		// Surrounding whitespace and one leading '#' are removed; a missing value becomes "" and
		// so null below.
		String hex = value == null ? "" : value.trim().replaceFirst("^#", "");
		try
		{
			// Only the first six hex digits count and alpha is forced to ff: "#1a2b3c80" gives
			// 0xff1a2b3c, while "#abc" is too short and gives null.
			return hex.length() < 6 ? null : (int) Long.parseLong(hex.substring(0, 6), 16) | 0xff000000;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}


	/**
	 * A feed's own name and colour are defaults only: the user's choices for the local calendar stay.
	 */
	public boolean keepsLocalProperties()
	{
		return fromFeed;
	}


	/**
	 * Gives the resource a Context again (e.g. after it came through a Parcel); it names unnamed subscriptions.
	 */
	public void attachContext(Context context)
	{
		this.context = context;
	}


	@Override
	public Uri getUri()
	{
		return uri;
	}


	@Override
	public String getDisplayName()
	{
		if (displayName != null)
		{
			return displayName;
		}
		// Fallback order: own name, the app's default string if a Context is attached, else the
		// feed's host; a resource read from a Parcel shows the host until attachContext is called.
		return context != null ? context.getString(R.string.webcal_default_name) : uri.getHost();
	}


	@Override
	public void setDisplayName(String name)
	{
		displayName = name;
	}


	@Override
	public Integer getColor()
	{
		return color;
	}


	@Override
	public void setColor(int color)
	{
		this.color = color;
	}


	/**
	 * The feed's ETag, or a digest of its content if it has none.
	 */
	@Override
	public String getSyncState()
	{
		return syncState;
	}


	@Override
	public boolean supportsReport(c_2 reportName)
	{
		return false;
	}


	@Override
	public boolean supportsComponent(ComponentType component)
	{
		return component == ComponentType.VEVENT;
	}


	@Override
	public boolean onlySupportsComponent(ComponentType component)
	{
		return component == ComponentType.VEVENT;
	}


	@Override
	public g.a.b.m getSession()
	{
		return null;
	}


	@Override
	public String getPushTopic()
	{
		return null;
	}


	@Override
	public g.a.t.e_2<OwnedResource> getResource()
	{
		return new g.a.t.d_2<OwnedResource>(null);
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Field order here must match the reads in createFromParcel; the colour goes as a
		// Serializable so that null survives, and the Context is not written.
		dest.writeString(uri.toString());
		dest.writeString(displayName);
		dest.writeSerializable(color);
		dest.writeString(syncState);
		dest.writeInt(fromFeed ? 1 : 0);
	}


	public static final Creator<WebCalResource> CREATOR = new Creator<WebCalResource>()
	{
		@Override
		public WebCalResource createFromParcel(Parcel source)
		{
			// Java evaluates arguments left to right, so the reads follow the write order exactly.
			return new WebCalResource(null, URI.create(source.readString()), source.readString(), (Integer) source.readSerializable(),
				source.readString(), source.readInt() != 0);
		}


		@Override
		public WebCalResource[] newArray(int size)
		{
			return new WebCalResource[size];
		}
	};
}
