package org.dmfs.mimedir.vcard;

import android.os.Build;

import lib.util.collection.SetUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PhoneTypeMapper implements TypeMapper
{

	/**
	 * Fixed once at class load from the device manufacturer. It controls whether code 100 exists
	 * at all.
	 */
	private final static boolean isMotorola = "Motorola".equalsIgnoreCase(Build.MANUFACTURER);

	private final static Map<Set<String>, Integer> codesByTypes = new HashMap<Set<String>, Integer>();
	private final static Map<Integer, Set<String>> typesByCode = new HashMap<Integer, Set<String>>();

	private final static Map<String, Integer> codesByName = new HashMap<String, Integer>();
	private final static Map<Integer, String> namesByCode = new HashMap<Integer, String>();

	private final static Map<String, Integer> extraCodes = new HashMap<String, Integer>();
	private final static Map<Set<String>, String> labelsByTypes = new HashMap<Set<String>, String>();

	private final static Set<String> knownTypes;

	static
	{
		codesByTypes.put(SetUtils.setOf("HOME"), 1);
		codesByTypes.put(SetUtils.setOf("CELL"), 2);
		codesByTypes.put(SetUtils.setOf("CELL", "HOME"), 2);

		codesByTypes.put(SetUtils.setOf("CELL", "PREF"), 2);
		codesByTypes.put(SetUtils.setOf("FAX", "HOME"), 5);
		codesByTypes.put(SetUtils.setOf("CELL", "VOICE"), 2);
		// Code 0 means no native type. The label for these sets comes from labelsByTypes through
		// labelForTypes.
		codesByTypes.put(SetUtils.setOf("CELL", "VOICE", "IPHONE"), 0);
		codesByTypes.put(SetUtils.setOf("HOME", "VOICE"), 1);
		codesByTypes.put(SetUtils.setOf("WORK", "VOICE"), 3);
		codesByTypes.put(SetUtils.setOf("CELL", "VOICE", "PREF"), 2);
		codesByTypes.put(SetUtils.setOf("HOME", "VOICE", "PREF"), 1);
		codesByTypes.put(SetUtils.setOf("WORK", "VOICE", "PREF"), 3);
		codesByTypes.put(SetUtils.setOf("WORK"), 3);
		codesByTypes.put(SetUtils.setOf("CELL", "WORK"), 17);
		codesByTypes.put(SetUtils.setOf("CELL", "WORK", "VOICE"), 17); // the set typesForValue(17) writes
		codesByTypes.put(SetUtils.setOf("PAGER", "WORK"), 18);
		codesByTypes.put(SetUtils.setOf("FAX", "WORK"), 4);
		codesByTypes.put(SetUtils.setOf("PAGER"), 6);
		codesByTypes.put(SetUtils.setOf("PAGER", "HOME"), 6);
		codesByTypes.put(SetUtils.setOf("VOICE"), 7); // OTHER
		codesByTypes.put(SetUtils.setOf("MSG"), 0); // no native support
		codesByTypes.put(SetUtils.setOf("CAR"), 9);
		codesByTypes.put(SetUtils.setOf("CAR", "VOICE"), 9);
		codesByTypes.put(SetUtils.setOf("ISDN"), 11);
		// PREF alone, MAIN, and VOICE with PREF all give 12. Only {PREF} itself leaves 12 once
		// PREF is stripped by the retry.
		codesByTypes.put(SetUtils.setOf("PREF"), 12);
		codesByTypes.put(SetUtils.setOf("MAIN"), 12);
		codesByTypes.put(SetUtils.setOf("VOICE", "PREF"), 12);

		codesByTypes.put(SetUtils.setOf("PREF", "HOME"), 1);
		codesByTypes.put(SetUtils.setOf("PREF", "WORK"), 3);
		codesByTypes.put(SetUtils.setOf("FAX"), 13);
		codesByTypes.put(SetUtils.setOf("BBS"), 0); // not supported
		codesByTypes.put(SetUtils.setOf("MODEM"), 0); // not supported

		/*
		 * labels for extended phone types
		 */
		labelsByTypes.put(SetUtils.setOf("CELL", "VOICE", "IPHONE"), "iPhone");
		labelsByTypes.put(SetUtils.setOf("MSG"), "Msg");
		labelsByTypes.put(SetUtils.setOf("BBS"), "BBS");
		labelsByTypes.put(SetUtils.setOf("MODEM"), "Modem");

		typesByCode.put(1, SetUtils.setOf("HOME", "VOICE"));
		typesByCode.put(2, SetUtils.setOf("CELL", "VOICE"));
		typesByCode.put(3, SetUtils.setOf("WORK", "VOICE"));
		typesByCode.put(4, SetUtils.setOf("FAX", "WORK"));
		typesByCode.put(5, SetUtils.setOf("FAX", "HOME"));
		typesByCode.put(6, SetUtils.setOf("PAGER"));
		// Codes with an empty set have no vCard type and are told apart only by their names in
		// namesByCode.
		typesByCode.put(7, SetUtils.setOf());
		typesByCode.put(8, SetUtils.setOf()); // callback
		typesByCode.put(9, SetUtils.setOf("CAR"));
		// Code 10 writes the same set as 3, so it reads back as 3 unless its name "company" is
		// kept.
		typesByCode.put(10, SetUtils.setOf("WORK", "VOICE"));
		typesByCode.put(11, SetUtils.setOf("ISDN"));
		typesByCode.put(12, SetUtils.setOf("PREF", "VOICE"));
		typesByCode.put(13, SetUtils.setOf("FAX"));
		typesByCode.put(14, SetUtils.setOf());
		typesByCode.put(15, SetUtils.setOf());
		typesByCode.put(16, SetUtils.setOf()); // tty/tdd
		typesByCode.put(17, SetUtils.setOf("CELL", "WORK", "VOICE"));
		typesByCode.put(18, SetUtils.setOf("PAGER", "WORK"));
		typesByCode.put(19, SetUtils.setOf("VOICE")); // assistant
		typesByCode.put(20, SetUtils.setOf("CELL")); // MMS


		// Keys are lower-case because codeFromName lower-cases its input. "TTY/TDD" from
		// namesByCode therefore maps back to 16.
		codesByName.put("callback", 8);
		codesByName.put("company", 10);
		codesByName.put("radio", 14);
		codesByName.put("telex", 15);
		codesByName.put("tty_tdd", 16);
		codesByName.put("tty/tdd", 16);
		codesByName.put("assistant", 19);
		codesByName.put("mms", 20);

		/*
		 * Motorola specific push-to-talk type
		 */
		if (isMotorola)
		{
			// Only on matching devices; elsewhere "ptt" gives 0 and {VOICE, RADIO} gives 7.
			codesByName.put("ptt", 100);
			codesByTypes.put(SetUtils.setOf("VOICE", "RADIO"), 100);
		}

		namesByCode.put(8, "callback");
		namesByCode.put(10, "company");
		namesByCode.put(14, "radio");
		namesByCode.put(15, "telex");
		namesByCode.put(16, "TTY/TDD");
		namesByCode.put(19, "assistant");
		namesByCode.put(20, "mms");

		/*
		 * Motorola specific push-to-talk type
		 */
		if (isMotorola)
		{
			namesByCode.put(100, "PTT");
		}

		extraCodes.put("iphone", 2);

		/*
		 * set of known type names
		 */
		knownTypes = SetUtils.setOf("HOME", "WORK", "PREF", "VOICE", "FAX", "MSG", "CELL", "PAGER", "BBS", "MODEM", "CAR", "ISDN", "VIDEO", "PCS",
			"RADIO");
	}

	/**
	 * Get a label for one of the well-known phone types.
	 * 
	 * @param code
	 *            The phone code.
	 * @param defaultLabel
	 *            The label to use for user-defined labels.
	 * @return The standard label (eg. for code == 8 "callback"), <code>null</code> for codes without a label or defaultLabel if code is 0.
	 */
	public static String nameForCode(int code, String defaultLabel)
	{
		// Any nonzero code without an entry in namesByCode gives null, for example 1 for HOME.
		// Only code 0 uses defaultLabel.
		if (code != 0)
		{
			/*
			 * invalid code or predefined label
			 */
			return namesByCode.get(code);
		}

		/*
		 * other or user-defined
		 */
		return defaultLabel;
	}


	/**
	 * Unwraps the given phone number if it's stored as "_$!<label>!$_".
	 * 
	 * @param value
	 *            The phone number.
	 * @return The phone number itself.
	 */
	public static String unwrapValue(String value)
	{
		if (value == null)
		{
			return null;
		}
		if (value != null && value.startsWith("_$!<") && value.endsWith(">!$_"))
		{
			// found a wrapped phone number
			return value.substring(4, value.length() - 4);
		}
		return value;
	}


	/**
	 * Generate a user-defined phone label string.
	 * 
	 * @param types
	 *            The additional types attached to this phone.
	 * @return A suitable label.
	 */
	public static String labelForTypes(Set<String> types)
	{
		if (types == null)
		{
			return "Custom";
		}
		// A set without a fixed label is joined with commas. For example, {VIDEO} gives "VIDEO". A
		// null set gives "Custom".
		String result = labelsByTypes.get(SetUtils.copyOf(types));
		if (result == null)
		{
			result = SetUtils.join(",", types);
		}
		return result;
	}


	/**
	 * Get a well-known phone code by name.
	 * 
	 * @param name
	 *            The phone label (case sensitive)
	 * @return One of the well-known phone codes (eg. 2 for "iphone") or 0 for unknown labels
	 */
	public static int extraCode(String name)
	{
		// Case-sensitive lookup: "iphone" gives 2, "IPHONE" gives 0.
		Integer code = extraCodes.get(name);
		return code != null ? code : 0;
	}


	/**
	 * Get a number code from a phone label
	 * 
	 * @param name
	 *            The phone label (not case sensitive)
	 * @return A number code or 0 for unknown labels
	 */
	public static int codeFromName(String name)
	{
		Integer result = name != null ? codesByName.get(name.toLowerCase(Locale.ENGLISH)) : null;
		return result == null ? 0 : result;
	}


	@Override
	public Integer valueForTypes(Set<String> types)
	{
		if (types == null)
		{
			/*
			 * don't make assumptions here
			 */
			return 7;
		}
		// The retry removes PREF from the caller's set, so that set must be mutable. For example,
		// {CELL, WORK, PREF} misses, then {CELL, WORK} gives 17.
		Integer result = codesByTypes.get(types);
		if (result == null && types.contains("PREF"))
		{
			// retry without the supplementary PREF
			types.remove("PREF");
			result = codesByTypes.get(types);
		}
		return result != null ? result : 7; // OTHER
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
			result = typesByCode.get(7); // OTHER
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
