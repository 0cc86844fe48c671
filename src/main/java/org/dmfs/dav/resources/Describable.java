package org.dmfs.dav.resources;

/**
 * Implemented by resources that expose a description, which may be null.
 */
public interface Describable
{
    /**
     * Get the description of the resource.
     *
     * @return A String containing the description
     */
    String getDescription();
}
