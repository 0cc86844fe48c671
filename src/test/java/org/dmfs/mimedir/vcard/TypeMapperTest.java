/*
 * Pins down three type mappers with fixed inputs and expected outputs, running under Robolectric.
 * The cases cover sets of type names to integer values and back, labels and names per code, and
 * unwrapping values held between "_$!<" and ">!$_". Several cases check case handling: some
 * lookups ignore case, imServicePrefix does not, and the email lookups must still work under a
 * Turkish default locale.
 */
package org.dmfs.mimedir.vcard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


@RunWith(RobolectricTestRunner.class)
public class TypeMapperTest
{
	private static Set<String> types(String... types)
	{
		return new HashSet<>(Arrays.asList(types));
	}


	@Test
	public void phoneTypes()
	{
		PhoneTypeMapper mapper = new PhoneTypeMapper();
		assertEquals(3, (int) mapper.valueForTypes(types("WORK", "VOICE")));
		assertEquals(types("FAX", "HOME"), mapper.typesForValue(5));
		// An unmapped value gives an empty set, not null.
		assertEquals(types(), mapper.typesForValue(999));
		assertEquals(7, (int) mapper.valueForTypes(types("VIDEO")));
		// A set of only VIDEO and a null set both come out as 7.
		assertEquals(7, (int) mapper.valueForTypes(null));
		// PREF retry: {CAR, PREF} is unknown, {CAR} is 9, and PREF is gone from the caller's set
		Set<String> car = types("CAR", "PREF");
		assertEquals(9, (int) mapper.valueForTypes(car));
		assertEquals(types("CAR"), car);
		// IPHONE among the types makes the label "iPhone". Without it, the type name is returned
		// as given, and a null set gives "Custom".
		assertEquals("iPhone", PhoneTypeMapper.labelForTypes(types("CELL", "VOICE", "IPHONE")));
		assertEquals("VIDEO", PhoneTypeMapper.labelForTypes(types("VIDEO")));
		assertEquals("Custom", PhoneTypeMapper.labelForTypes(null));
		assertEquals(16, PhoneTypeMapper.codeFromName("TTY/TDD"));
		assertEquals("callback", PhoneTypeMapper.nameForCode(8, "x"));
		// Code 8 has a fixed name and code 1 gives null; code 0 falls back to the second argument.
		assertNull(PhoneTypeMapper.nameForCode(1, "x"));
		assertEquals("x", PhoneTypeMapper.nameForCode(0, "x"));
		assertEquals(2, PhoneTypeMapper.extraCode("iphone"));
		assertEquals("+1 555", PhoneTypeMapper.unwrapValue("_$!<+1 555>!$_"));
		// isKnownType ignores case, but IPHONE is not a known type even though it drives
		// labelForTypes.
		assertTrue(mapper.isKnownType("pcs"));
		assertFalse(mapper.isKnownType("IPHONE"));
	}


	@Test
	public void emailTypes()
	{
		EmailTypeMapper mapper = new EmailTypeMapper();
		assertEquals(2, (int) mapper.valueForTypes(types("WORK", "INTERNET")));
		// CELL with INTERNET and PREF gives 4, yet typesForValue(4) gives only INTERNET, so CELL
		// does not survive the round trip.
		assertEquals(4, (int) mapper.valueForTypes(types("CELL", "INTERNET", "PREF")));
		assertEquals(3, (int) mapper.valueForTypes(types("OTHER")));
		assertEquals(types("INTERNET"), mapper.typesForValue(4));
		assertEquals(types("HOME", "INTERNET"), mapper.typesForValue(1));
		assertNull(EmailTypeMapper.typeLabel(1, "x"));
		assertEquals("mobile", EmailTypeMapper.typeLabel(4, "x"));
		assertEquals("x", EmailTypeMapper.typeLabel(9, "x"));
		assertEquals(4, EmailTypeMapper.codeFromName("mobile"));
		// codeFromName maps null to 3 but "other" to 0, while valueForTypes maps OTHER to 3.
		assertEquals(3, EmailTypeMapper.codeFromName(null));
		assertEquals(0, EmailTypeMapper.codeFromName("other"));
		assertEquals("a@b", EmailTypeMapper.unwrapValue("_$!<a@b>!$_"));
		assertTrue(mapper.isKnownType("x400"));
		// the same under a locale whose upper case of "i" is not "I"
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try
		{
			assertEquals(4, EmailTypeMapper.codeFromName("mobile"));
			assertTrue(mapper.isKnownType("internet"));
		}
		finally
		{
			// Restoring the locale in finally keeps a failed assertion from leaving the Turkish
			// locale in place for later tests in the same JVM.
			Locale.setDefault(locale);
		}
	}


	@Test
	public void imTypes()
	{
		ImTypeMapper mapper = new ImTypeMapper();
		assertEquals(2, (int) mapper.valueForTypes(types("BUSINESS")));
		// no PREF retry for IMs
		Set<String> home = types("HOME", "VOICE", "PREF");
		assertEquals(3, (int) mapper.valueForTypes(home));
		assertEquals(3, home.size());
		assertEquals(types("OTHER"), mapper.typesForValue(0));
		// The protocol may come in any of the three arguments: Skype in the second gives 3, YMSGR
		// in the first gives 2, and unlisted names in the third give -1.
		assertEquals(3, ImTypeMapper.imProtocolCode(null, "Skype", null));
		assertEquals(2, ImTypeMapper.imProtocolCode("YMSGR", null, null));
		assertEquals(-1, ImTypeMapper.imProtocolCode(null, null, "x-twitter"));
		assertEquals(-1, ImTypeMapper.imProtocolCode(null, null, "X-Foo"));
		assertEquals("X-AIM", ImTypeMapper.imLabel(0, null));
		// For code -1, the label is "X-" plus the upper-cased name, or "IM" when there is no name.
		assertEquals("X-TWITTER", ImTypeMapper.imLabel(-1, "twitter"));
		assertEquals("IM", ImTypeMapper.imLabel(-1, null));
		assertEquals("IRC", ImTypeMapper.imDisplayName(null, "IRC"));
		assertNull(ImTypeMapper.imDisplayName("X-ICQ", null));
		assertEquals("X-Foo", ImTypeMapper.imDisplayName("X-Foo", null));
		// The hyphen is dropped from "gadu-gadu", and code -2 alone gives "sip".
		assertEquals("gadugadu", ImTypeMapper.imProtocolName(-1, "gadu-gadu"));
		assertEquals("sip", ImTypeMapper.imProtocolName(-2, null));
		assertEquals("xmpp:", ImTypeMapper.imServicePrefix("jabber"));
		// Unlike most lookups here, imServicePrefix is case-sensitive: "Jabber" gets no prefix.
		assertEquals("", ImTypeMapper.imServicePrefix("Jabber"));
		assertTrue(ImTypeMapper.isExtendedIm("x-msn"));
	}
}
