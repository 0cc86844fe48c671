/*
 * Holds a fixed palette of eight ARGB calendar colours as a public constant; the private
 * constructor keeps the class from being instantiated.
 */
package org.dmfs.caldav.authenticator;

/**
 * The account set-up screen's constants (the screen itself is not part of this build).
 */
public final class AuthenticatorActivity
{
	/**
	 * The colours (ARGB) given to new calendars that have none of their own.
	 */
	public static final int[] COLORS = { 0xff2196f3, 0xff4caf50, 0xfff44336, 0xffff9800, 0xff9c27b0, 0xff009688, 0xff795548, 0xff607d8b };


	private AuthenticatorActivity()
	{
	}
}
