/*
 * Names the two properties a subscription collection reports: its source, read as an href URI, and
 * its refresh rate, read as text.
 */
package org.dmfs.webcal;

import caldav.schema.PropertyName;
import caldav.sync.properties.DavProperties;

import java.net.URI;

/**
 * The properties of a subscribed (webcal) calendar collection.
 */
public final class WebCalProperties
{
	public static final PropertyName<URI> SUBSCRIPTION_SOURCE = new PropertyName<>(DavProperties.CALENDARSERVER, "source", PropertyName::href);
	public static final PropertyName<String> SUBSCRIPTION_REFRESH_RATE = new PropertyName<>(DavProperties.ICAL, "refreshrate", PropertyName::text);
}
