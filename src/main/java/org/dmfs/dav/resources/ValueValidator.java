/*
 * Rejects null with a NullPointerException and lets every other value pass unchecked.
 */
package org.dmfs.dav.resources;

/**
 * Checks a value before it is handed out.
 */
public final class ValueValidator
{
	/**
	 * @throws NullPointerException
	 *             if the value is null.
	 */
	public static void validate(Object value)
	{
		if (value == null)
		{
			throw new NullPointerException("value must not be null");
		}
	}
}
