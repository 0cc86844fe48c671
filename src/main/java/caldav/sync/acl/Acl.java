/*
 * Exposes the typed name of the current user's privilege set, whose value is a set, to callers.
 */
package caldav.sync.acl;

import g.a.B.c_2;
import g.a.d.i.q;

import java.util.Set;

/**
 * WebDAV ACL properties.
 */
public final class Acl {

	public static final class Properties {
		public static final q<Set<c_2>> CURRENT_USER_PRIVILEGE_SET = g.a.d.g.e_2.b_2.a;
	}
}
