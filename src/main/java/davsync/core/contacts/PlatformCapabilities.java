/*
 * A contacts-provider type built on CalendarResource; its constructor takes a flag but stores
 * nothing, so every instance is the same.
 */
package davsync.core.contacts;

import davsync.core.engine.CalendarResource;


/**
 * The contacts provider the sync writes to. Nothing the sync does differs between the platform's providers (the flag is false
 * on Samsung devices), so it only keeps whether work is left for a later run.
 */
public class PlatformCapabilities extends CalendarResource
{
	public PlatformCapabilities(boolean notSamsung)
	{
	}
}
