package org.dmfs.dav.resources;

import app.calendar.sync.SyncState;
import g.a.B.c_2;
import g.a.t.e_2;

import org.dmfs.android.servicediscovery.AbstractResource;

/**
 * Base type for calendar collections. Push support, session, owner and colour are optional and may
 * be null.
 */
public abstract class AbstractCalendarResource extends AbstractResource implements Describable
{
    public abstract void setDisplayName(String name);

    public abstract boolean supportsReport(c_2 reportName);

    public abstract boolean supportsComponent(ComponentType component);

    /**
     * True only when exactly one component type is known and it is the given one.
     */
    public abstract boolean onlySupportsComponent(ComponentType component);

    public abstract void setColor(int color);

    /**
     * Return the session this calendar was created with. The session may be <code>null</code>.
     *
     * @return the session or <code>null</code>
     */
    public abstract g.a.b.m getSession();

    /**
     * Return the push-topic under which push-notifications are sent. If this value is <code>null</code> push is not supported by this resource.
     *
     * @return the push-topic or <code>null</code>
     */
    public abstract String getPushTopic();

    /**
     * What the calendar supports, as kept with the local calendar: the components it takes.
     */
    public SyncState getCapabilities()
    {
        StringBuilder components = new StringBuilder();
        for (ComponentType type : ComponentType.values())
        {
            if (supportsComponent(type))
            {
                components.append(components.length() == 0 ? "" : ",").append(type);
            }
        }
        return new SyncState(components.toString());
    }

    /**
     * valueOf maps received component names to these constants. Parsing retries in upper case, so
     * "vevent" still maps to VEVENT.
     */
    public static enum ComponentType
    {
        VAVAILABILITY,
        VEVENT,
        VTODO,
        VTIMEZONE,
        VJOURNAL,
        VFREEBUSY,
        VPOLL;
    }

    public abstract e_2<OwnedResource> getResource();

    public abstract Integer getColor();

    /**
     * The collection's sync-token, or its ctag if it has none; null if neither is known.
     */
    public abstract String getSyncState();
}
