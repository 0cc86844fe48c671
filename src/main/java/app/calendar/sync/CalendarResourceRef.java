package app.calendar.sync;

import app.calendar.resources.CalendarResource;
import org.dmfs.dav.resources.AbstractCalendarResource;

/**
 * A {@link CalendarResource} that also holds a reference to an {@link AbstractCalendarResource}.
 */
public class CalendarResourceRef extends CalendarResource
{
    private final AbstractCalendarResource resource;
    /**
     * null means no content; the value is set independently of the resource.
     */
    private String value;


    /**
     * The resource is fixed for the lifetime of this object; the value starts as null until
     * setValue is called.
     */
    public CalendarResourceRef(AbstractCalendarResource resource)
    {
        this.resource = resource;
    }


    /**
     * Set the value of this calendar data resource.
     * 
     * @param value
     *            A {@link String} containing the content or <code>null</code> if no content.
     * @return This {@link CalendarResourceRef} instance for convenience.
     */
    public CalendarResourceRef setValue(String value)
    {
        this.value = value;
        return this;
    }


    public String getValue()
    {
        return value;
    }


    public AbstractCalendarResource getResource()
    {
        return resource;
    }

}
