/*
 * Holds one process-wide instance, built by init from the application context, that reads the
 * contacts provider's maximum display photo size once and computes digests of stored photo files
 * on demand. getInstance throws until init has run, so init must come first, as
 * PhotoSyncInitializer does. Digests are cached per algorithm and photo file id for the instance's
 * life.
 */
package org.dmfs.carddav.photosync;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.DisplayPhoto;

import shared.libs.utils.CertificateParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;


/**
 * What the photo sync knows of the device's contact photos: the size to store them in and the digests of stored photo files.
 */
public final class PhotoCache
{
	/**
	 * The size of a contacts provider that keeps no display photos, only thumbnails.
	 */
	private static final int DEFAULT_SIZE = 96;

	private static PhotoCache instance;

	private final Context context;
	private final int photoSize;
	private final Map<String, String> digests = new HashMap<>();


	private PhotoCache(Context context)
	{
		this.context = context;
		int size = DEFAULT_SIZE;
		try (Cursor c = context.getContentResolver().query(DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI, new String[] { DisplayPhoto.DISPLAY_MAX_DIM },
			null, null, null))
		{
			// A null cursor, an empty result or a size of 0 or less keeps the default of 96.
			if (c != null && c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DisplayPhoto.DISPLAY_MAX_DIM)) > 0)
			{
				size = c.getInt(c.getColumnIndexOrThrow(DisplayPhoto.DISPLAY_MAX_DIM));
			}
		}
		photoSize = size;
	}


	/**
	 * Creates the cache of the application, once per application.
	 */
	public static synchronized void init(Context context)
	{
		// A new instance is built only when none exists or the application context differs, so
		// repeated init calls keep the digest cache.
		if (instance == null || instance.context != context.getApplicationContext())
		{
			instance = new PhotoCache(context.getApplicationContext());
		}
	}


	public static synchronized PhotoCache getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("PhotoCache not initialised");
		}
		return instance;
	}


	/**
	 * The edge length photos are stored with: the contacts provider's display photo size.
	 */
	public int photoSize()
	{
		return photoSize;
	}


	/**
	 * The hex digest of the stored photo file, or null if there is none. Photo files don't change, so digests are kept.
	 */
	public synchronized String digest(String algorithm, long photoFileId)
	{
		// The key includes the algorithm, so digests of one file by different algorithms are kept
		// apart; the method is synchronized, so the map is never changed concurrently.
		String key = algorithm + ":" + photoFileId;
		// Only successful digests are stored; a failed read returns null and is tried again on the
		// next call.
		if (!digests.containsKey(key))
		{
			// The whole file is read into memory before hashing.
			try (InputStream in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(DisplayPhoto.CONTENT_URI, photoFileId)))
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) >= 0; )
				{
					out.write(buffer, 0, n);
				}
				// The digest is computed with the given algorithm name by CertificateParser and
				// stored as hex.
				digests.put(key, CertificateParser.toHex("", CertificateParser.digest(algorithm, out.toByteArray())));
			}
			catch (IOException e)
			{
				return null;
			}
		}
		return digests.get(key);
	}
}
