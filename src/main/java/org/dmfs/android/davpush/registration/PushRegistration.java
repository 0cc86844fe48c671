/*
 * Stores one SharedPreferences file per account and authority, holding the collections' push
 * topics and the last subscription sent. The constructor loads the stored topics and registration.
 * addTopic and subscribe set what the next register call uses. register posts a push-register XML
 * document to the push URL only if the subscription text changed or less than half the lease
 * remains. commit writes topics and registration back. leaseSeconds starts at 0 until subscribe
 * sets it.
 */
package org.dmfs.android.davpush.registration;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import app.core.logging.Logger;
import caldav.sync.DavClient;
import caldav.sync.requests.PostRequest;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.dmfs.android.davpush.a.g_2;
import org.dmfs.android.davpush.standin.PushMessaging;
import org.dmfs.caldav.syncadapter.PushAuthenticator;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;


/**
 * The push registration of an account's collections of one authority: the push topics of its collections, and this device's subscription
 * to them at the server's push subscribe URL. {@link #commit()} keeps both, so that later runs and incoming pushes find them.
 */
public final class PushRegistration
{
	private static final String TAG = "org.dmfs.android.davpush.PushRegistration";
	/**
	 * The same value as DavPush.NAMESPACE. Both must agree for the server to read the request.
	 */
	private static final String NAMESPACE = "https://bitfire.at/webdav-push";
	/**
	 * Each topic is stored under this prefix plus the topic, with its collection id as the value.
	 */
	private static final String TOPIC = "topic:";
	private static final String REGISTRATION = "registration";
	private static final String EXPIRES = "expires";

	private final Account account;
	private final SharedPreferences prefs;
	/**
	 * The topics, each with the id of its local collection ("" if none).
	 */
	private final Map<String, String> topics = new TreeMap<>();
	private int leaseSeconds;
	/**
	 * What the last successful registration sent (push URL, token, topics, transports), and when its lease ends.
	 */
	private String registration;
	private long expires;


	public PushRegistration(Context context, Account account, String authority)
	{
		this.account = account;
		// Uri.encode escapes the slashes, so each account and authority pair gets its own
		// preferences file name.
		prefs = context.getSharedPreferences("davpush_" + Uri.encode(account.type + "/" + account.name + "/" + authority), Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
		{
			if (entry.getKey().startsWith(TOPIC))
			{
				// The cast assumes every "topic:" entry holds a String, which is what commit
				// writes.
				topics.put(entry.getKey().substring(TOPIC.length()), (String) entry.getValue());
			}
		}
		registration = prefs.getString(REGISTRATION, null);
		expires = prefs.getLong(EXPIRES, 0);
	}


	/**
	 * Sets the lease, in seconds, that subscriptions ask for.
	 */
	public void subscribe(int leaseSeconds)
	{
		this.leaseSeconds = leaseSeconds;
	}


	/**
	 * The push token of this device, null if it has none.
	 */
	public String getToken(Account account)
	{
		// The account argument is ignored, so every account gets the same device token.
		return PushMessaging.getToken();
	}


	/**
	 * Adds a push topic and the local collection it belongs to (may be null).
	 */
	public void addTopic(String topic, String collectionId)
	{
		// A null collection is stored as "", because commit writes the value as a string. Adding a
		// topic again replaces its collection id.
		topics.put(topic, collectionId == null ? "" : collectionId);
	}


	/**
	 * Subscribes this device to all topics with the given transports at the push URL. Nothing is sent without a token or topics, or while the
	 * same subscription has more than half of its lease left. Failures are logged; the next run tries again.
	 */
	public void register(Map<URI, g_2> transports, URI pushUri, KeyStore keyStore, HostnameVerifier verifier, PushAuthenticator authenticator)
	{
		String token = getToken(account);
		if (token == null || topics.isEmpty())
		{
			Logger.info(TAG, "no push token or topics, not registering");
			return;
		}
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<P:push-register xmlns:D=\"DAV:\" xmlns:P=\"")
			.append(NAMESPACE).append("\"><P:subscription>");
		element(body, "token", token);
		element(body, "lease", Integer.toString(leaseSeconds));
		// TreeMap keys come in sorted order, so the same topics always give the same body text.
		// That keeps the comparison with the stored registration stable.
		for (String topic : topics.keySet())
		{
			element(body, "topic", topic);
		}
		// Transports are sorted by URI for the same reason. A null map counts as no transports.
		for (Map.Entry<URI, g_2> transport : new TreeMap<>(transports != null ? transports : Map.<URI, g_2>of()).entrySet())
		{
			body.append("<P:transport>");
			element(body, "D:href", transport.getKey().toASCIIString());
			if (transport.getValue() != null)
			{
				// Adds one element whose name and text come from the transport value.
				element(body, transport.getValue().a(), transport.getValue().b());
			}
			body.append("</P:transport>");
		}
		// The push URL is part of the compared text, so moving to another URL forces a new
		// registration.
		String subscription = pushUri + "\n" + body.append("</P:subscription></P:push-register>");
		long now = System.currentTimeMillis();
		// leaseSeconds * 500L is half the lease in milliseconds. With a lease of 86400 s the
		// threshold is 43,200,000 ms: 50,000,000 ms left skips the request, and 40,000,000 ms left
		// sends it again.
		if (subscription.equals(registration) && expires - now > leaseSeconds * 500L)
		{
			Logger.debug(TAG, "still registered at " + pushUri);
			return;
		}

		DavClient client = new DavClient(pushUri.toString());
		try
		{
			client.setKeyStore(keyStore);
			if (verifier != null)
			{
				client.setHostnameVerifier(verifier);
			}
			authenticator.authenticate(client);
			client.enableWriting();
			PostRequest post = new PostRequest(pushUri);
			post.setEntity(new StringEntity(body.toString(), ContentType.create("application/xml", StandardCharsets.UTF_8)));
			// registration and expires change only on success, so a failed request leaves the old
			// state and the next run retries.
			if (client.execute(post))
			{
				registration = subscription;
				// The lease is counted from when the request started, not when the response
				// arrived.
				expires = now + leaseSeconds * 1000L;
				Logger.info(TAG, "registered " + topics.size() + " topics at " + pushUri);
			}
			else
			{
				Logger.warn(TAG, "push registration at " + pushUri + " failed: " + post.getStatusCode() + " " + post.getResponseMessage());
			}
		}
		catch (Exception e)
		{
			Logger.warn(TAG, "push registration at " + pushUri + " failed", e);
		}
		finally
		{
			// The client is closed on every path, including failures and exceptions.
			client.close();
		}
	}


	/**
	 * Keeps the topics and the registration for the next run.
	 */
	public void commit()
	{
		SharedPreferences.Editor editor = prefs.edit();
		// commit only adds or overwrites topic keys. Topics stored earlier stay in the file.
		for (Map.Entry<String, String> topic : topics.entrySet())
		{
			editor.putString(TOPIC + topic.getKey(), topic.getValue());
		}
		// apply writes asynchronously. A null registration removes the key, as putString with null
		// does in SharedPreferences.
		editor.putString(REGISTRATION, registration).putLong(EXPIRES, expires).apply();
	}


	private static void element(StringBuilder body, String name, String text)
	{
		// Names that already carry a prefix, such as "D:href", are kept. All others get the "P:"
		// prefix.
		String tag = name.contains(":") ? name : "P:" + name;
		// Text is HTML-escaped so it cannot break the XML. Null text gives an empty element.
		body.append('<').append(tag).append('>').append(TextUtils.htmlEncode(text == null ? "" : text)).append("</").append(tag).append('>');
	}
}
