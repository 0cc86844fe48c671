package org.dmfs.mimedir.vcard;

import android.provider.ContactsContract.CommonDataKinds.Email;

import lib.util.collection.SetUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A {@link TypeMapper} for vCard EMAIL property parameters.
 */
public class EmailTypeMapper implements TypeMapper
{
	/**
	 * Lookups match the whole TYPE set by Set equality, so order does not matter but any extra
	 * parameter misses. For example, {X400, PREF} is not a key.
	 */
	private final static Map<Set<String>, Integer> codesByTypes = new HashMap<Set<String>, Integer>();
	private final static Map<Integer, Set<String>> typesByCode = new HashMap<Integer, Set<String>>();

	private final static Map<String, Integer> codesByName = new HashMap<String, Integer>();
	private final static Map<Integer, String> namesByCode = new HashMap<Integer, String>();

	private final static Set<String> knownTypes;

	static
	{
		codesByTypes.put(SetUtils.setOf("INTERNET"), Email.TYPE_OTHER);
		codesByTypes.put(SetUtils.setOf("INTERNET", "PREF"), Email.TYPE_OTHER);
		codesByTypes.put(SetUtils.setOf("X400"), Email.TYPE_OTHER);
		codesByTypes.put(SetUtils.setOf("PREF"), Email.TYPE_OTHER);

		codesByTypes.put(SetUtils.setOf("HOME"), Email.TYPE_HOME);
		codesByTypes.put(SetUtils.setOf("HOME", "PREF"), Email.TYPE_HOME);
		codesByTypes.put(SetUtils.setOf("HOME", "INTERNET"), Email.TYPE_HOME);
		codesByTypes.put(SetUtils.setOf("HOME", "PREF", "INTERNET"), Email.TYPE_HOME);

		codesByTypes.put(SetUtils.setOf("WORK"), Email.TYPE_WORK);
		codesByTypes.put(SetUtils.setOf("WORK", "PREF"), Email.TYPE_WORK);
		codesByTypes.put(SetUtils.setOf("WORK", "INTERNET"), Email.TYPE_WORK);
		codesByTypes.put(SetUtils.setOf("WORK", "PREF", "INTERNET"), Email.TYPE_WORK);

		codesByTypes.put(SetUtils.setOf("CELL", "INTERNET"), Email.TYPE_MOBILE);

		// No entry for code 4, so typesForValue(4) falls back to the plain INTERNET set.
		typesByCode.put(Email.TYPE_HOME, SetUtils.setOf("HOME", "INTERNET"));
		typesByCode.put(Email.TYPE_OTHER, SetUtils.setOf("INTERNET"));
		typesByCode.put(Email.TYPE_WORK, SetUtils.setOf("WORK", "INTERNET"));

		codesByName.put("MOBILE", Email.TYPE_MOBILE);
		namesByCode.put(Email.TYPE_MOBILE, "mobile");

		/*
		 * set of known type names
		 */
		knownTypes = SetUtils.setOf("INTERNET", "X400", "PREF", "HOME", "WORK");
	}


	/**
	 * Converts the given email code to a label.
	 * 
	 * @param code
	 *            An email code.
	 * @param defaultLabel
	 *            The default label to use if the label itself is unknown.
	 * 
	 * @return The label for the given <code>code</code> or <code>null</code> if the <code>code</code> represents one of the predefined types.
	 */
	public static String typeLabel(int code, String defaultLabel)
	{
		// Codes 1, 2 and 3 give null, 4 gives "mobile", and any other code gives defaultLabel.
		if (typesByCode.containsKey(code))
		{
			// this is a predefined type
			return null;
		}

		String name = namesByCode.get(code);
		return name == null ? defaultLabel : name;
	}


	/**
	 * Unwraps the given email address value if it's a user-defined type that is stored as "_$!<label>!$_".
	 * 
	 * @param value
	 *            The email address that might be stored as "_$!<label>!$_".
	 * @return The unwrapped email address.
	 */
	public static String unwrapValue(String value)
	{
		// A prefix and suffix of 4 characters each are cut off, so "_$!<x>!$_" gives "x". The two
		// markers cannot overlap, so substring never gets an end below its start.
		if (value != null && value.startsWith("_$!<") && value.endsWith(">!$_"))
		{
			// found a wrapped email address
			return value.substring(4, value.length() - 4);
		}
		else
		{
			return value;
		}
	}


	/**
	 * Returns the vCard code for the given field name.
	 * 
	 * @param fieldName
	 *            The name of the field.
	 * @return The email code.
	 */
	public static int codeFromName(String fieldName)
	{
		if (fieldName == null)
		{
			return Email.TYPE_OTHER;
		}
		// The upper-cased lookup lets "mobile", as returned by typeLabel, map back to 4. A null
		// name gives 3, an unknown name gives 0.
		Integer code = codesByName.get(fieldName.toUpperCase(Locale.ENGLISH));
		return code != null ? code : Email.TYPE_CUSTOM;
	}


	@Override
	public Integer valueForTypes(Set<String> types)
	{
		if (types == null)
		{
			return Email.TYPE_OTHER;
		}
		Integer result = codesByTypes.get(types);
		// The retry removes PREF from the caller's own set, so that set must be mutable and stays
		// changed after the call.
		if (result == null && types.contains("PREF"))
		{
			// retry without the supplementary PREF
			types.remove("PREF");
			result = codesByTypes.get(types);
		}
		return result != null ? result : Email.TYPE_OTHER;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see lib.util.mapping.TypeValueMapper#typesForValue(java.lang.Object)
	 */
	@Override
	public Set<String> typesForValue(Integer code)
	{
		Set<String> result = null;
		if (code != null)
		{
			result = typesByCode.get(code);
		}
		if (result == null)
		{
			result = typesByCode.get(Email.TYPE_OTHER); // plain internet address
		}
		return result;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see lib.util.mapping.TypeValueMapper#isKnownType(java.lang.String)
	 */
	@Override
	public boolean isKnownType(String type)
	{
		// type must not be null.
		return knownTypes.contains(type.toUpperCase(Locale.ENGLISH));
	}
}
