package org.dmfs.mimedir.vcard;

import lib.util.mapping.TypeValueMapper;

/**
 * A mapper that translates between a vCard TYPE parameter value and a more dense representation.
 */
public interface TypeMapper extends TypeValueMapper<Integer>
{
	// extends to hide the generic type
}
