/*
 * Stateless string and byte helpers: parse turns stored certificate text into an X509Certificate,
 * toHex and digest together build content fingerprints, and the rest undo escaping and quoting.
 */
package shared.libs.utils;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;


/**
 * Static helpers: stored certificates, digests and the string forms the sync code meets (hex, escaped and quoted values).
 */
public final class CertificateParser
{
	/**
	 * Parses a certificate stored as PEM or as plain Base64 of its DER form.
	 */
	public static X509Certificate parse(String stored) throws CertificateException
	{
		// The PEM armour lines and all whitespace, line breaks included, are stripped, so both
		// stored forms reduce to one Base64 string.
		String base64 = stored.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
		byte[] der;
		try
		{
			// Malformed Base64 throws IllegalArgumentException, reported here as a
			// CertificateException like other bad input.
			der = Base64.getDecoder().decode(base64);
		}
		catch (IllegalArgumentException e)
		{
			throw new CertificateException("invalid certificate encoding", e);
		}
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}


	public static String toHex(String separator, byte[] data)
	{
		StringBuilder result = new StringBuilder(data.length * (2 + separator.length()));
		for (byte b : data)
		{
			if (result.length() > 0)
			{
				result.append(separator);
			}
			// Each byte gives two lowercase digits, high nibble first; the & 0xf discards sign
			// bits, so bytes 0x0a, 0xff with ":" give "0a:ff".
			result.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return result.toString();
	}


	public static byte[] digest(String algorithm, byte[] data)
	{
		try
		{
			return MessageDigest.getInstance(algorithm).digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException("unknown digest " + algorithm, e);
		}
	}


	/**
	 * Removes the escape string before each escaped character ("http\:" becomes "http:", "\\" becomes "\").
	 */
	public static String unescape(String value, String escape)
	{
		StringBuilder result = new StringBuilder(value.length());
		int pos = 0;
		int next;
		// The loop stops at an escape with nothing after it, so such a trailing escape is kept;
		// each escaped character is copied and skipped, so two backslashes with escape "\" yield
		// one and are not read again as an escape.
		while ((next = value.indexOf(escape, pos)) >= 0 && next + escape.length() < value.length())
		{
			result.append(value, pos, next);
			result.append(value.charAt(next + escape.length()));
			pos = next + escape.length() + 1;
		}
		return result.append(value.substring(pos)).toString();
	}


	/**
	 * Strips one pair of surrounding double quotes; null stays null.
	 */
	public static String unquote(String value)
	{
		// A lone quote is left alone, since the opening and closing quote must be two distinct
		// characters.
		if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
		{
			return value.substring(1, value.length() - 1);
		}
		return value;
	}


	public static String join(String separator, Iterable<String> items)
	{
		return String.join(separator, items);
	}
}
