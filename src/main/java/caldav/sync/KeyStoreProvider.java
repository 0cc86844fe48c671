/*
 * Keeps the server certificates the user accepted in a key store of the platform's default type,
 * read from and written to one file in the app's files directory. The constructor loads the file,
 * addCertificate changes only the in-memory store, and save must be called afterwards to write it
 * back; until then nothing added is persisted.
 */
package caldav.sync;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import shared.libs.utils.CertificateParser;


/**
 * The app's trust store: the server certificates the user accepted, kept in the app's files.
 */
public final class KeyStoreProvider
{
	/**
	 * The same password is used both to load and to store, so a file written by save can be read
	 * back by the constructor.
	 */
	private static final char[] PASSWORD = "truststore".toCharArray();

	public final KeyStore keyStore;
	private final File file;


	/**
	 * Loads the trust store (empty if none was saved yet).
	 */
	public KeyStoreProvider(Context context) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		file = new File(context.getFilesDir(), "truststore");
		keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				keyStore.load(in, PASSWORD);
			}
		}
		else
		{
			// Loading from a null stream starts an empty store; a KeyStore cannot be used until
			// load has been called once.
			keyStore.load(null, PASSWORD);
		}
	}


	/**
	 * Trusts the certificate, under its SHA-256 fingerprint.
	 */
	public void addCertificate(X509Certificate certificate) throws KeyStoreException, CertificateException
	{
		// The alias comes from the SHA-256 digest of the encoded certificate, so adding the same
		// certificate again replaces its entry instead of adding a second one.
		keyStore.setCertificateEntry(CertificateParser.toHex("", CertificateParser.digest("SHA-256", certificate.getEncoded())), certificate);
	}


	public void save() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		// FileOutputStream truncates the file, so each save rewrites the whole store.
		try (OutputStream out = new FileOutputStream(file))
		{
			keyStore.store(out, PASSWORD);
		}
	}
}
