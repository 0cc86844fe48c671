/*
 * Lets a resource answer, per DAV privilege, whether the current user holds it.
 */
package org.dmfs.dav.resources;

/**
 * A resource that tells which DAV privileges the current user holds on it.
 */
public interface Privileged
{
	/**
	 * DAV: privileges (RFC 3744), named as in DAV with '_' for '-'.
	 */
	enum Privilege
	{
		all, read, write, write_properties, write_content, unlock, read_acl, read_current_user_privilege_set, write_acl, bind, unbind
	}

	boolean supportsPrivilege(Privilege privilege);
}
