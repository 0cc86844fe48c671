package org.dmfs.mimedir.vcard;

import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;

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
		codesByTypes.put(SetUtils.setOf("HOME"), Phone.TYPE_HOME);
		codesByTypes.put(SetUtils.setOf("CELL"), Phone.TYPE_MOBILE);
		codesByTypes.put(SetUtils.setOf("CELL", "HOME"), Phone.TYPE_MOBILE);

		codesByTypes.put(SetUtils.setOf("CELL", "PREF"), Phone.TYPE_MOBILE);
		codesByTypes.put(SetUtils.setOf("FAX", "HOME"), Phone.TYPE_FAX_HOME);
		codesByTypes.put(SetUtils.setOf("CELL", "VOICE"), Phone.TYPE_MOBILE);
		// Code 0 means no native type. The label for these sets comes from labelsByTypes through
		// labelForTypes.
		codesByTypes.put(SetUtils.setOf("CELL", "VOICE", "IPHONE"), Phone.TYPE_CUSTOM);
		codesByTypes.put(SetUtils.setOf("HOME", "VOICE"), Phone.TYPE_HOME);
		codesByTypes.put(SetUtils.setOf("WORK", "VOICE"), Phone.TYPE_WORK);
		codesByTypes.put(SetUtils.setOf("CELL", "VOICE", "PREF"), Phone.TYPE_MOBILE);
		codesByTypes.put(SetUtils.setOf("HOME", "VOICE", "PREF"), Phone.TYPE_HOME);
		codesByTypes.put(SetUtils.setOf("WORK", "VOICE", "PREF"), Phone.TYPE_WORK);
		codesByTypes.put(SetUtils.setOf("WORK"), Phone.TYPE_WORK);
		codesByTypes.put(SetUtils.setOf("CELL", "WORK"), Phone.TYPE_WORK_MOBILE);
		codesByTypes.put(SetUtils.setOf("CELL", "WORK", "VOICE"), Phone.TYPE_WORK_MOBILE); // the set typesForValue(17) writes
		codesByTypes.put(SetUtils.setOf("PAGER", "WORK"), Phone.TYPE_WORK_PAGER);
		codesByTypes.put(SetUtils.setOf("FAX", "WORK"), Phone.TYPE_FAX_WORK);
		codesByTypes.put(SetUtils.setOf("PAGER"), Phone.TYPE_PAGER);
		codesByTypes.put(SetUtils.setOf("PAGER", "HOME"), Phone.TYPE_PAGER);
		codesByTypes.put(SetUtils.setOf("VOICE"), Phone.TYPE_OTHER); // OTHER
		codesByTypes.put(SetUtils.setOf("MSG"), Phone.TYPE_CUSTOM); // no native support
		codesByTypes.put(SetUtils.setOf("CAR"), Phone.TYPE_CAR);
		codesByTypes.put(SetUtils.setOf("CAR", "VOICE"), Phone.TYPE_CAR);
		codesByTypes.put(SetUtils.setOf("ISDN"), Phone.TYPE_ISDN);
		// PREF alone, MAIN, and VOICE with PREF all give 12. Only {PREF} itself leaves 12 once
		// PREF is stripped by the retry.
		codesByTypes.put(SetUtils.setOf("PREF"), Phone.TYPE_MAIN);
		codesByTypes.put(SetUtils.setOf("MAIN"), Phone.TYPE_MAIN);
		codesByTypes.put(SetUtils.setOf("VOICE", "PREF"), Phone.TYPE_MAIN);

		codesByTypes.put(SetUtils.setOf("PREF", "HOME"), Phone.TYPE_HOME);
		codesByTypes.put(SetUtils.setOf("PREF", "WORK"), Phone.TYPE_WORK);
		codesByTypes.put(SetUtils.setOf("FAX"), Phone.TYPE_OTHER_FAX);
		codesByTypes.put(SetUtils.setOf("BBS"), Phone.TYPE_CUSTOM); // not supported
		codesByTypes.put(SetUtils.setOf("MODEM"), Phone.TYPE_CUSTOM); // not supported

		/*
		 * labels for extended phone types
		 */
		labelsByTypes.put(SetUtils.setOf("CELL", "VOICE", "IPHONE"), "iPhone");
		labelsByTypes.put(SetUtils.setOf("MSG"), "Msg");
		labelsByTypes.put(SetUtils.setOf("BBS"), "BBS");
		labelsByTypes.put(SetUtils.setOf("MODEM"), "Modem");

		typesByCode.put(Phone.TYPE_HOME, SetUtils.setOf("HOME", "VOICE"));
		typesByCode.put(Phone.TYPE_MOBILE, SetUtils.setOf("CELL", "VOICE"));
		typesByCode.put(Phone.TYPE_WORK, SetUtils.setOf("WORK", "VOICE"));
		typesByCode.put(Phone.TYPE_FAX_WORK, SetUtils.setOf("FAX", "WORK"));
		typesByCode.put(Phone.TYPE_FAX_HOME, SetUtils.setOf("FAX", "HOME"));
		typesByCode.put(Phone.TYPE_PAGER, SetUtils.setOf("PAGER"));
		// Codes with an empty set have no vCard type and are told apart only by their names in
		// namesByCode.
		typesByCode.put(Phone.TYPE_OTHER, SetUtils.setOf());
		typesByCode.put(Phone.TYPE_CALLBACK, SetUtils.setOf()); // callback
		typesByCode.put(Phone.TYPE_CAR, SetUtils.setOf("CAR"));
		// Code 10 writes the same set as 3, so it reads back as 3 unless its name "company" is
		// kept.
		typesByCode.put(Phone.TYPE_COMPANY_MAIN, SetUtils.setOf("WORK", "VOICE"));
		typesByCode.put(Phone.TYPE_ISDN, SetUtils.setOf("ISDN"));
		typesByCode.put(Phone.TYPE_MAIN, SetUtils.setOf("PREF", "VOICE"));
		typesByCode.put(Phone.TYPE_OTHER_FAX, SetUtils.setOf("FAX"));
		typesByCode.put(Phone.TYPE_RADIO, SetUtils.setOf());
		typesByCode.put(Phone.TYPE_TELEX, SetUtils.setOf());
		typesByCode.put(Phone.TYPE_TTY_TDD, SetUtils.setOf()); // tty/tdd
		typesByCode.put(Phone.TYPE_WORK_MOBILE, SetUtils.setOf("CELL", "WORK", "VOICE"));
		typesByCode.put(Phone.TYPE_WORK_PAGER, SetUtils.setOf("PAGER", "WORK"));
		typesByCode.put(Phone.TYPE_ASSISTANT, SetUtils.setOf("VOICE")); // assistant
		typesByCode.put(Phone.TYPE_MMS, SetUtils.setOf("CELL")); // MMS


		// Keys are lower-case because codeFromName lower-cases its input. "TTY/TDD" from
		// namesByCode therefore maps back to 16.
		codesByName.put("callback", Phone.TYPE_CALLBACK);
		codesByName.put("company", Phone.TYPE_COMPANY_MAIN);
		codesByName.put("radio", Phone.TYPE_RADIO);
		codesByName.put("telex", Phone.TYPE_TELEX);
		codesByName.put("tty_tdd", Phone.TYPE_TTY_TDD);
		codesByName.put("tty/tdd", Phone.TYPE_TTY_TDD);
		codesByName.put("assistant", Phone.TYPE_ASSISTANT);
		codesByName.put("mms", Phone.TYPE_MMS);

		/*
		 * Motorola specific push-to-talk type
		 */
		if (isMotorola)
		{
			// Only on matching devices; elsewhere "ptt" gives 0 and {VOICE, RADIO} gives 7.
			codesByName.put("ptt", 100);
			codesByTypes.put(SetUtils.setOf("VOICE", "RADIO"), 100);
		}

		namesByCode.put(Phone.TYPE_CALLBACK, "callback");
		namesByCode.put(Phone.TYPE_COMPANY_MAIN, "company");
		namesByCode.put(Phone.TYPE_RADIO, "radio");
		namesByCode.put(Phone.TYPE_TELEX, "telex");
		namesByCode.put(Phone.TYPE_TTY_TDD, "TTY/TDD");
		namesByCode.put(Phone.TYPE_ASSISTANT, "assistant");
		namesByCode.put(Phone.TYPE_MMS, "mms");

		/*
		 * Motorola specific push-to-talk type
		 */
		if (isMotorola)
		{
			namesByCode.put(100, "PTT");
		}

		extraCodes.put("iphone", Phone.TYPE_MOBILE);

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
		if (code != Phone.TYPE_CUSTOM)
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
		return code != null ? code : Phone.TYPE_CUSTOM;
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
		return result == null ? Phone.TYPE_CUSTOM : result;
	}


	@Override
	public Integer valueForTypes(Set<String> types)
	{
		if (types == null)
		{
			/*
			 * don't make assumptions here
			 */
			return Phone.TYPE_OTHER;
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
		return result != null ? result : Phone.TYPE_OTHER; // OTHER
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
			result = typesByCode.get(Phone.TYPE_OTHER); // OTHER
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
