package org.dmfs.mimedir.vcard;

import android.provider.ContactsContract.CommonDataKinds.Im;
import android.text.TextUtils;

import lib.util.collection.SetUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ImTypeMapper implements TypeMapper
{
	/* Extended IM codes */

	// X- name to code mapping
	private final static Map<String, Integer> codesByXName = new HashMap<String, Integer>();
	// code to X- name mapping
	private final static Map<Integer, String> xNamesByCode = new HashMap<Integer, String>();

	private final static Map<Integer, String> unusedXNamesByCode = new HashMap<Integer, String>();

	// X- name to display name mapping
	private final static Map<String, String> displayNames = new HashMap<String, String>();
	// X- name aliases
	private final static Map<String, String> xNameAliases = new HashMap<String, String>();

	private final static Map<String, Integer> protocolCodes = new HashMap<String, Integer>();
	private final static Map<Integer, String> protocolNames = new HashMap<Integer, String>();

	// protocol name to code mapping
	private final static Map<String, Integer> codesByProtocolName = new HashMap<String, Integer>();
	// code to protocol name mapping
	private final static Map<Integer, String> protocolNamesByCode = new HashMap<Integer, String>();

	// protocol IDs to display names
	private final static Map<String, String> protocolLabels = new HashMap<String, String>();
	// protocol name aliases
	private final static Map<String, String> protocolAliases = new HashMap<String, String>();

	// map protocol IDs to service IDs
	private final static Map<String, String> serviceNames = new HashMap<String, String>();

	/**
	 * Service name to legacy code mapping.
	 */
	private final static Map<String, Integer> protocolCodesByService = new HashMap<String, Integer>();

	// standard extended type bindings for IM accounts
	private final static Map<Set<String>, Integer> typeCodesBySet = new HashMap<Set<String>, Integer>();
	// extended type codes
	private final static Map<Integer, Set<String>> typesByCode = new HashMap<Integer, Set<String>>();

	private final static Set<String> knownTypes;

	static
	{
		typeCodesBySet.put(SetUtils.setOf("HOME"), Im.TYPE_HOME);
		typeCodesBySet.put(SetUtils.setOf("HOME", "PREF"), Im.TYPE_HOME);
		typeCodesBySet.put(SetUtils.setOf("WORK"), Im.TYPE_WORK);
		typeCodesBySet.put(SetUtils.setOf("WORK", "PREF"), Im.TYPE_WORK);
		typeCodesBySet.put(SetUtils.setOf("BUSINESS"), Im.TYPE_WORK);
		typeCodesBySet.put(SetUtils.setOf("BUSINESS", "PREF"), Im.TYPE_WORK);
		typeCodesBySet.put(SetUtils.setOf("OTHER"), Im.TYPE_OTHER);
		typeCodesBySet.put(SetUtils.setOf("OTHER", "PREF"), Im.TYPE_OTHER);
		typesByCode.put(Im.TYPE_HOME, SetUtils.setOf("HOME"));
		typesByCode.put(Im.TYPE_OTHER, SetUtils.setOf("OTHER"));
		// Codes 0 and 3 both read back as OTHER. valueForTypes never returns 0; unmatched and null
		// sets give 3.
		typesByCode.put(Im.TYPE_CUSTOM, SetUtils.setOf("OTHER"));
		typesByCode.put(Im.TYPE_WORK, SetUtils.setOf("WORK"));

		knownTypes = SetUtils.setOf("HOME", "WORK", "OTHER", "BUSINESS");

		// -1 marks X- names without a well-known code. isExtendedIm still counts them as extended.
		codesByXName.put("X-AIM", Im.PROTOCOL_AIM);
		codesByXName.put("X-GADUGADU", Im.PROTOCOL_CUSTOM);
		codesByXName.put("X-GROUPWISE", Im.PROTOCOL_CUSTOM);
		codesByXName.put("X-ICQ", Im.PROTOCOL_ICQ);
		codesByXName.put("X-JABBER", Im.PROTOCOL_JABBER);
		codesByXName.put("X-MSN", Im.PROTOCOL_MSN);
		codesByXName.put("X-SKYPE", Im.PROTOCOL_SKYPE);
		codesByXName.put("X-SKYPE-USERNAME", Im.PROTOCOL_SKYPE);
		codesByXName.put("X-TWITTER", Im.PROTOCOL_CUSTOM);
		codesByXName.put("X-YAHOO", Im.PROTOCOL_YAHOO);
		codesByXName.put("X-QQ", Im.PROTOCOL_QQ);

		xNamesByCode.put(Im.PROTOCOL_AIM, "X-AIM");
		// The null values for -1 and 8 make containsKey true with no label, so imLabel falls
		// through to the given xName.
		xNamesByCode.put(Im.PROTOCOL_CUSTOM, null); // no known preferred X-... label
		xNamesByCode.put(Im.PROTOCOL_ICQ, "X-ICQ");
		xNamesByCode.put(Im.PROTOCOL_JABBER, "X-JABBER");
		xNamesByCode.put(Im.PROTOCOL_MSN, "X-MSN");
		xNamesByCode.put(Im.PROTOCOL_NETMEETING, null); // no X-... label for this code
		xNamesByCode.put(Im.PROTOCOL_QQ, "X-QQ");
		xNamesByCode.put(Im.PROTOCOL_SKYPE, "X-SKYPE");
		xNamesByCode.put(Im.PROTOCOL_YAHOO, "X-YAHOO");

		displayNames.put("X-TWITTER", "Twitter");
		displayNames.put("X-GADUGADU", "Gadu-Gadu");
		displayNames.put("X-GROUPWISE", "Groupwise");

		xNameAliases.put("TWITTER", "X-TWITTER");
		xNameAliases.put("GADUGADU", "X-GADUGADU");
		xNameAliases.put("GADU-GADU", "X-GADUGADU");
		xNameAliases.put("GROUPWISE", "X-GROUPWISE");

		codesByProtocolName.put("aim", Im.PROTOCOL_AIM);
		codesByProtocolName.put("icq", Im.PROTOCOL_ICQ);
		codesByProtocolName.put("gadugadu", Im.PROTOCOL_CUSTOM);
		codesByProtocolName.put("facebook", Im.PROTOCOL_CUSTOM);
		codesByProtocolName.put("jabber", Im.PROTOCOL_JABBER);
		codesByProtocolName.put("msn", Im.PROTOCOL_MSN);
		codesByProtocolName.put("skype", Im.PROTOCOL_SKYPE);
		codesByProtocolName.put("yahoo", Im.PROTOCOL_YAHOO);
		codesByProtocolName.put("qq", Im.PROTOCOL_QQ);
		codesByProtocolName.put("irc", Im.PROTOCOL_CUSTOM);
		codesByProtocolName.put("googletalk", Im.PROTOCOL_GOOGLE_TALK);
		codesByProtocolName.put("sip", -2);

		protocolNamesByCode.put(Im.PROTOCOL_AIM, "aim");
		// -1 has no name, so imProtocolName falls back to the given protocolName. Code 8 has a
		// name here but no X- label.
		protocolNamesByCode.put(Im.PROTOCOL_CUSTOM, null); // no well-known protocol name
		protocolNamesByCode.put(Im.PROTOCOL_GOOGLE_TALK, "googletalk");
		protocolNamesByCode.put(Im.PROTOCOL_ICQ, "icq");
		protocolNamesByCode.put(Im.PROTOCOL_JABBER, "jabber");
		protocolNamesByCode.put(Im.PROTOCOL_MSN, "msn");
		protocolNamesByCode.put(Im.PROTOCOL_NETMEETING, "netmeeting");
		protocolNamesByCode.put(Im.PROTOCOL_QQ, "qq");
		protocolNamesByCode.put(Im.PROTOCOL_SKYPE, "skype");
		protocolNamesByCode.put(Im.PROTOCOL_YAHOO, "yahoo");
		protocolNamesByCode.put(-2, "sip");

		protocolLabels.put("facebook", "Facebook");
		protocolLabels.put("gadugadu", "Gadu-Gadu");
		protocolLabels.put("irc", "IRC");
		protocolLabels.put("xmpp", "XMPP");

		protocolAliases.put("GADUGADU", "gadugadu");
		protocolAliases.put("GADU-GADU", "gadugadu");
		protocolAliases.put("FACEBOOK", "facebook");
		protocolAliases.put("IRC", "irc");

		// Keys are lower-case protocol names, and imServicePrefix does no case folding. For
		// example, "jabber" gives "xmpp:" but "Jabber" gives "".
		serviceNames.put("aim", "aim");
		serviceNames.put("icq", "icq");
		serviceNames.put("gadugadu", "x-apple");
		serviceNames.put("facebook", "xmpp");
		serviceNames.put("jabber", "xmpp");
		serviceNames.put("msn", "msn");
		serviceNames.put("skype", "skype");
		serviceNames.put("yahoo", "ymsgr");
		serviceNames.put("qq", "x-apple");
		serviceNames.put("googletalk", "xmpp");
		serviceNames.put("irc", "irc");
		serviceNames.put("netmeeting", "netmeeting");
		serviceNames.put("sip", "sip");

		protocolCodesByService.put("aim", Im.PROTOCOL_AIM);
		protocolCodesByService.put("icq", Im.PROTOCOL_ICQ);
		protocolCodesByService.put("irc", Im.PROTOCOL_CUSTOM);
		protocolCodesByService.put("msn", Im.PROTOCOL_MSN);
		protocolCodesByService.put("netmeeting", Im.PROTOCOL_NETMEETING);
		protocolCodesByService.put("sip", -2);
		protocolCodesByService.put("skype", Im.PROTOCOL_SKYPE);
		protocolCodesByService.put("xmpp", Im.PROTOCOL_CUSTOM);
		protocolCodesByService.put("ymsgr", Im.PROTOCOL_YAHOO);
	}


	/**
	 * Get the well-known code for a X-service type (an IM/FB/IRC/Twitter/etc... account).
	 * 
	 * @param service
	 *            The legacy service type.
	 * @param protocolName
	 *            The protocol name string (eg. "facebook")
	 * @param xName
	 *            The user-defined X- type (eg. "X-FACEBOOK").
	 * @return An integer code (or -1 if this isn't one of the codes we know about)
	 */
	public final static int imProtocolCode(String service, String protocolName, String xName)
	{
		// Lookup order: protocolName exactly, then lower-cased; then service; then xName. The
		// first hit wins. For example, (null, "Skype", null) gives 3, ("YMSGR", null, null) gives
		// 2, and (null, null, "x-twitter") gives -1.
		int protocolCode = Im.PROTOCOL_CUSTOM;

		if (!TextUtils.isEmpty(protocolName))
		{
			if (codesByProtocolName.containsKey(protocolName))
			{
				return codesByProtocolName.get(protocolName).intValue();
			}
			protocolName = protocolName.toLowerCase(Locale.ENGLISH);
			if (codesByProtocolName.containsKey(protocolName))
			{
				return codesByProtocolName.get(protocolName).intValue();
			}
		}
		// fall back to the service mapping
		if (!protocolCodesByService.containsKey(service))
		{
			// The service is lower-cased only after the exact lookup fails. A null service simply
			// misses, because HashMap accepts a null key in containsKey.
			if (service != null)
			{
				service = service.toLowerCase(Locale.ENGLISH);
			}
			if (protocolCodesByService.containsKey(service))
			{
				return protocolCodesByService.get(service).intValue();
			}
			// xName is tried exactly first, then upper-cased. An unknown or null xName leaves -1.
			if (codesByXName.containsKey(xName))
			{
				protocolCode = codesByXName.get(xName).intValue();
			}
			else if (xName != null)
			{
				xName = xName.toUpperCase(Locale.ENGLISH);
				if (!codesByXName.containsKey(xName))
				{
					// X- types with a known display name get code 0
					if (!displayNames.containsKey(xName))
					{
						protocolCode = Im.PROTOCOL_CUSTOM;
					}
					else
					{
						protocolCode = 0;
					}
				}
				else
				{
					protocolCode = codesByXName.get(xName);
				}
			}
		}
		else
		{
			protocolCode = protocolCodesByService.get(service);
		}

		return protocolCode;
	}


	/**
	 * Get a legacy label for the given X-service type (an IM/FB/Twitter/etc... account).
	 * 
	 * @param protocolCode
	 *            The integer protocol code.
	 * @param xName
	 *            The user-defined X- type (eg. "X-FACEBOOK").
	 * @return one of the well-known legacy labels (eg. "X-AIM" for 0);
	 */
	public final static String imLabel(int protocolCode, String xName)
	{
		// check the well-known codes first
		if (xNamesByCode.containsKey(protocolCode))
		{
			// Codes mapped to null (-1, 8) and unknown codes fall through to the xName handling.
			String label = xNamesByCode.get(protocolCode);
			if (label != null)
			{
				return label;
			}
		}

		if (xName == null)
		{
			// With no usable code and no xName the generic label "IM" is used.
			return "IM";
		}

		String label = xNameAliases.get(xName);
		if (label != null)
		{
			return label;
		}

		// try upper-case only on fallback case
		String upperXName = xName.toUpperCase(Locale.ENGLISH);
		label = xNameAliases.get(upperXName);
		if (label != null)
		{
			return label;
		}

		// remove unsafe characters
		return xName.replaceAll("[\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]", "");
	}


	/**
	 * Get a display name for the given X-service type (an IM/FB/Twitter/etc... account).
	 * 
	 * @param xName
	 *            The user-defined X- type (eg. "X-FACEBOOK").
	 * @param protocolName
	 *            A protocol name (eg. "facebook")
	 * @return One of the well-known display names, <code>protocolName</code> if no <code>xName</code> is given, <code>null</code> for known X- types
	 *         without display name or <code>xName</code> otherwise.
	 */
	public final static String imDisplayName(String xName, String protocolName)
	{
		// A protocolName takes precedence over xName. For example, (null, "IRC") gives "IRC"
		// through the lower-case lookup, and (null, "foo") returns "foo" unchanged.
		if (protocolName != null)
		{
			String displayName = protocolLabels.get(protocolName);
			if (displayName != null)
			{
				return displayName;
			}

			displayName = protocolLabels.get(protocolName.toLowerCase(Locale.ENGLISH));
			if (displayName != null)
			{
				return displayName;
			}
			if (xName == null)
			{
				return protocolName;
			}
		}

		String label = displayNames.get(xName);
		if (label != null || xName == null)
		{
			return label;
		}

		// try upper-case only on fallback case
		String upperXName = xName.toUpperCase(Locale.ENGLISH);
		label = displayNames.get(upperXName);
		if (label != null)
		{
			return label;
		}

		// label is null here. A known X- name without a display name, such as "X-ICQ", gives null;
		// an unknown one, such as "X-Foo", is returned as given.
		return codesByXName.containsKey(upperXName) ? label : xName;
	}


	/**
	 * Return the standardized well-known protocol name for the given protocol code
	 * 
	 * @param protocolCode
	 *            The integer protocol code.
	 * @param protocolName
	 *            The non-standard protocol name.
	 * @return One of the well-known protocol names, or the sanitized non-standard protocol name if there isn't any. Returns null if there is no well-known
	 *         name and protocolName is null.
	 */
	public final static String imProtocolName(int protocolCode, String protocolName)
	{
		// Code -2 gives "sip" and 8 gives "netmeeting". Codes mapped to null or unknown fall back
		// to the given protocolName.
		if (protocolNamesByCode.containsKey(protocolCode))
		{
			String label = protocolNamesByCode.get(protocolCode);
			if (label != null)
			{
				return label;
			}
		}

		if (protocolName == null)
		{
			return null;
		}

		String label = protocolAliases.get(protocolName);
		if (label != null)
		{
			return label;
		}

		// try upper-case only on fallback case
		String upperProtocolName = protocolName.toUpperCase(Locale.ENGLISH);
		// Alias keys are upper-case, so "gadu-gadu" and "GADU-GADU" both give "gadugadu".
		label = protocolAliases.get(upperProtocolName);
		if (label != null)
		{
			return label;
		}

		// remove unsafe characters
		return protocolName.replaceAll("[\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]", "");
	}


	public final static String imServicePrefix(String protocolName)
	{
		if (serviceNames.containsKey(protocolName))
		{
			return serviceNames.get(protocolName) + ":";
		}

		return "";
	}


	public final static boolean isExtendedIm(String xName)
	{
		// xName must not be null. The check ignores case, so "x-msn" counts as extended.
		xName = xName.toUpperCase(Locale.ENGLISH);
		return codesByXName.containsKey(xName) && xName.startsWith("X-");
	}


	@Override
	public Integer valueForTypes(Set<String> types)
	{
		if (types == null)
		{
			return Im.TYPE_OTHER;
		}
		// Unlike the email and phone mappers, there is no PREF retry. For example, {HOME, VOICE}
		// gives 3, and the caller's set is never modified.
		Integer result = typeCodesBySet.get(types);
		if (result == null)
		{
			return Im.TYPE_OTHER;
		}
		return result;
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
			result = typesByCode.get(Im.TYPE_OTHER);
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
		return knownTypes.contains(type.toUpperCase(Locale.ENGLISH));
	}
}
