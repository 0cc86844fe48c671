/*
 * Keeps an insertion-ordered map of typed values and writes it to a byte blob and back. A blob
 * holds a format key string, an entry count, and then, for each entry, the key, a one-byte type
 * index into TYPES, and the value. Strings and byte arrays are prefixed with their length. toBlob
 * can gzip the stream, and fromBlob detects gzip by its magic header, so compressed and plain
 * blobs read the same way. A blob is only accepted under the format key it was written with.
 */
package org.dmfs.android.authorityservices.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;


/**
 * A small key/value bag kept per calendar as a blob (cal_sync10). Values are String, Long, Integer, Boolean or byte[].
 */
public class SyncBundle
{
	/**
	 * The position in this array is the type byte on disk: String 0, Long 1, Integer 2, Boolean 3,
	 * byte[] 4. Reordering it changes how stored blobs are read.
	 */
	private static final Class<?>[] TYPES = { String.class, Long.class, Integer.class, Boolean.class, byte[].class };
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();


	public Object get(String key)
	{
		return values.get(key);
	}


	public void put(String key, Object value)
	{
		// Null values are accepted and stored. Any other class outside TYPES is rejected before
		// the map changes.
		if (value != null && type(value) < 0)
		{
			throw new IllegalArgumentException("unsupported value type " + value.getClass());
		}
		values.put(key, value);
	}


	private static int type(Object value)
	{
		for (int i = 0; i < TYPES.length; ++i)
		{
			if (TYPES[i].isInstance(value))
			{
				return i;
			}
		}
		return -1;
	}


	/**
	 * Replaces the content with that of a blob written by {@link #toBlob} with the same format key; null or empty leaves it
	 * empty.
	 */
	public void fromBlob(String formatKey, byte[] blob) throws IOException
	{
		// The map is cleared first, so a blob that fails partway leaves only the entries read
		// before the failure.
		values.clear();
		if (blob == null || blob.length == 0)
		{
			return;
		}
		InputStream raw = new ByteArrayInputStream(blob);
		// 0x1f 0x8b is the gzip magic header. Blobs without it are read directly.
		DataInputStream in = new DataInputStream(blob.length > 1 && blob[0] == (byte) 0x1f && blob[1] == (byte) 0x8b ? new GZIPInputStream(raw) : raw);
		if (!formatKey.equals(in.readUTF()))
		{
			throw new IOException("blob is not of format " + formatKey);
		}
		// The count comes from the blob. Zero or a negative count reads no entries.
		for (int n = in.readInt(); n > 0; --n)
		{
			String key = in.readUTF();
			switch (in.readByte())
			{
				case 0: values.put(key, new String(bytes(in), StandardCharsets.UTF_8)); break;
				case 1: values.put(key, in.readLong()); break;
				case 2: values.put(key, in.readInt()); break;
				case 3: values.put(key, in.readBoolean()); break;
				case 4: values.put(key, bytes(in)); break;
				// An unknown type byte, including the -1 that toBlob writes for null, stores null
				// and reads no value bytes.
				default: values.put(key, null);
			}
		}
	}


	private static byte[] bytes(DataInputStream in) throws IOException
	{
		// The length prefix sets the array size. readFully throws if the blob ends before that
		// many bytes.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}


	public byte[] toBlob(String formatKey, boolean compress) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream target = compress ? new GZIPOutputStream(bytes) : bytes;
		DataOutputStream out = new DataOutputStream(target);
		out.writeUTF(formatKey);
		out.writeInt(values.size());
		for (Map.Entry<String, Object> e : values.entrySet())
		{
			Object v = e.getValue();
			out.writeUTF(e.getKey());
			// Example: put("n", 5L) writes "n", type byte 1, and then an 8-byte long. A null value
			// writes "n" and -1 only.
			out.writeByte(v == null ? -1 : type(v));
			if (v instanceof String || v instanceof byte[])
			{
				byte[] b = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
				out.writeInt(b.length);
				out.write(b);
			}
			else if (v instanceof Long) out.writeLong((Long) v);
			else if (v instanceof Integer) out.writeInt((Integer) v);
			else if (v instanceof Boolean) out.writeBoolean((Boolean) v);
		}
		// Closing finishes the gzip trailer. Reading the bytes before this would give a truncated
		// compressed stream.
		out.close();
		return bytes.toByteArray();
	}
}
