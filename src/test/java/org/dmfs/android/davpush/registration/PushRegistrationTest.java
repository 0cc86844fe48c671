package org.dmfs.android.davpush.registration;

import android.accounts.Account;
import android.app.Application;

import caldav.sync.CalDavSyncClient;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.dmfs.android.authenticator.Password;
import org.dmfs.android.davpush.a.g_2;
import org.dmfs.android.davpush.standin.PushDavServer;
import org.dmfs.android.davpush.standin.PushMessaging;
import org.dmfs.android.davpush.subscription.PushSubscriber;
import org.dmfs.caldav.syncadapter.PushAuthenticator;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Account account = new Account("user", "org.dmfs.carddav.account");
	private PushDavServer server;


	@Before
	public void setUp() throws Exception
	{
		server = new PushDavServer("user", "secret");
		PushMessaging.setToken("device-token");
	}


	@After
	public void tearDown()
	{
		server.close();
		PushMessaging.setToken(null);
	}


	/** A run as the adapter makes it: lease, the topics given, registration at the server's subscribe URL, commit. */
	private PushRegistration run(String... topics)
	{
		PushRegistration registration = new PushRegistration(app, account, "com.android.calendar");
		// The lease is in seconds: 7 × 24 × 3600 = 604800, the value registerSendsTheSubscription
		// expects to reach the server.
		registration.subscribe(7 * 24 * 3600);
		for (String topic : topics)
		{
			// Every topic gets the same value, "1".
			registration.addTopic(topic, "1");
		}
		// A single transport, keyed by the server's transport URI and built from "fcm" and
		// "sender-42"; the server records it as one string.
		registration.register(Collections.singletonMap(URI.create(PushDavServer.TRANSPORT), new g_2("fcm", "sender-42")),
			URI.create(server.url(PushDavServer.SUBSCRIBE)), null, null, new PushAuthenticator(null, new Password("user", "secret")));
		registration.commit();
		return registration;
	}


	@Test
	public void loadCalendarResourceGivesThePushProperties()
	{
		CalDavSyncClient client = new CalDavSyncClient(server.url(PushDavServer.COLLECTION));
		client.setCredentials(new UsernamePasswordCredentials("user", "secret"), false);
		// The subscriber is built from the token that a fresh registration reports for this
		// account.
		client.setPushSubscriber(new PushSubscriber(new PushRegistration(app, account, "com.android.calendar").getToken(account)));
		client.setDavPushEnabled(true);

		CalDavCalendarResource resource = (CalDavCalendarResource) client.loadCalendarResource();

		assertEquals(PushDavServer.TOPIC, resource.getPushTopic());
		assertEquals(URI.create(server.url(PushDavServer.SUBSCRIBE)), resource.getPushSubscribeUrl());
		g_2 transport = resource.getPushTransports().get(URI.create(PushDavServer.TRANSPORT));
		// The transport found under the transport URI must hold the same two strings that run
		// passes when registering.
		assertEquals("fcm sender-42", transport.a() + " " + transport.b());
	}


	@Test
	public void registerSendsTheSubscription()
	{
		run(PushDavServer.TOPIC);

		assertEquals(1, server.subscriptions.size());
		PushDavServer.Subscription subscription = server.subscriptions.get(0);
		assertEquals("604800", subscription.lease);
		assertEquals("device-token", subscription.token);
		assertEquals(Collections.singletonList(PushDavServer.TOPIC), subscription.topics);
		assertEquals(Collections.singletonList(PushDavServer.TRANSPORT + " fcm sender-42"), subscription.transports);
		// The authorization must be the HTTP Basic header for the Password that run gives to
		// PushAuthenticator.
		assertEquals("Basic dXNlcjpzZWNyZXQ=", subscription.authorization);
	}


	@Test
	public void withoutTokenNothingIsSent()
	{
		// Overrides the token from setUp, so run has no device token to register.
		PushMessaging.setToken(null);
		run(PushDavServer.TOPIC);

		assertTrue(server.subscriptions.isEmpty());
	}


	@Test
	public void commitKeepsTopicsAndRegistrationForTheNextRun()
	{
		run("a");
		// the same subscription is still leased: nothing to send
		run();
		// Still one subscription, because the second run added no topic.
		assertEquals(1, server.subscriptions.size());
		// a new topic renews the subscription, with the topic of the first run
		run("b");
		assertEquals(2, server.subscriptions.size());
		// The renewal carries a, kept from the first run's commit, together with the new b.
		assertEquals(Arrays.asList("a", "b"), server.subscriptions.get(1).topics);
	}
}
