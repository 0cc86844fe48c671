/*
 * Exposes typed property names for the display name and the supported report set to callers,
 * grouped under one class.
 */
package caldav.sync.basic;

import g.a.B.c_2;
import g.a.d.i.q;

import java.util.Set;

/**
 * Basic WebDAV properties.
 */
public final class BasicDav {

	public static final class Properties {
		public static final q<String> DISPLAY_NAME = g.a.d.i.r.c_2.a;
		public static final q<Set<c_2>> SUPPORTED_REPORT_SET = g.a.d.f.b_2.a_2.d;
	}
}
