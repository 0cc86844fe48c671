/*
 * Drives CollectionSyncer with in-memory fakes for both sides. Server stores each URL as an etag
 * and data joined by a bar, returns fixed new, changed and removed sets, and records the size of
 * each prefetch batch. Local keeps items with an id, URL, etag and dirty and deleted flags. The
 * sync helper builds a fresh syncer with batch size 2 for each call, so tests check the final
 * state of both sides and the recorded batches. The cases cover two-way merging, conflict
 * policies, read-only mode and a per-run item limit.
 */
package common.lib.syncer;

import common.lib.calendarstore.CollectionInfo;
import common.lib.remote.RemoteSource;
import common.lib.syncer.LocalSource.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


@RunWith(RobolectricTestRunner.class)
public class CollectionSyncerTest
{
	/** A server: url -> "etag|data", listed as new or changed from a given point. */
	private static final class Server extends RemoteSource<String>
	{
		final Map<String, String> items = new TreeMap<>();
		final Set<String> listedNew = new HashSet<>(), listedChanged = new HashSet<>(), listedRemoved = new HashSet<>();
		final List<Integer> batches = new ArrayList<>();
		boolean complete;
		/**
		 * Each put takes a fresh etag, starting at e101, so every write gives an item a new etag.
		 */
		int version = 100;

		void put(String url, String data)
		{
			items.put(url, "e" + (++version) + "|" + data);
		}

		@Override public Set<String> newUrls() { return listedNew; }
		@Override public Set<String> changedUrls() { return listedChanged; }
		@Override public Set<String> removedUrls() { return listedRemoved; }
		@Override public boolean isCompleteListing() { return complete; }
		/**
		 * Data must not contain a bar, since the stored string is split on it.
		 */
		@Override public String etag(String url) { return items.containsKey(url) ? items.get(url).split("\\|")[0] : null; }
		@Override public void prefetch(List<String> urls) { batches.add(urls.size()); }
		@Override public String fetch(String url) { return items.containsKey(url) ? items.get(url).split("\\|")[1] : null; }

		@Override
		public String create(CollectionInfo collection, String data)
		{
			// A created item's URL is its data under /c/, so the data "created" lands at
			// /c/created.
			put("/c/" + data, data);
			return "/c/" + data;
		}

		@Override
		public boolean update(CollectionInfo collection, String url, String etag, String data)
		{
			// A null etag updates unconditionally; a mismatched etag refuses the update.
			if (etag != null && !etag.equals(etag(url)))
			{
				return false;
			}
			put(url, data);
			return true;
		}

		@Override public void delete(String url, String etag) { items.remove(url); }
	}

	/** A local collection: id -> item and data. */
	private static final class Local implements LocalSource<String>
	{
		final Map<Long, Item> items = new TreeMap<>();
		final Map<Long, String> data = new HashMap<>();
		long nextId = 1;

		long add(String url, String etag, boolean dirty, boolean deleted, String value)
		{
			long id = nextId++;
			items.put(id, new Item(id, url, etag, dirty, deleted));
			data.put(id, value);
			return id;
		}

		String byUrl(String url)
		{
			for (Item item : items.values())
			{
				if (url.equals(item.url))
				{
					// Renders an item in the server's etag|data form, with |dirty appended for
					// unsynced edits, so tests can compare both sides directly.
					return item.etag + "|" + data.get(item.id) + (item.dirty ? "|dirty" : "");
				}
			}
			return null;
		}

		/**
		 * Returns a copy, so the syncer can remove or replace items while iterating.
		 */
		@Override public Iterable<Item> items() { return new ArrayList<>(items.values()); }
		@Override public String read(Item item) { return data.get(item.id); }
		@Override public void insert(String url, String etag, String value) { add(url, etag, false, false, value); }
		/**
		 * Replacing the item gives it a new id and clears its dirty flag.
		 */
		@Override public void update(Item item, String etag, String value) { items.remove(item.id); data.remove(item.id); add(item.url, etag, false, false, value); }
		@Override public void remove(Item item) { items.remove(item.id); data.remove(item.id); }
		/**
		 * Keeps the id and records the new URL and etag as clean.
		 */
		@Override public void uploaded(Item item, String url, String etag) { items.put(item.id, new Item(item.id, url, etag, false, false)); }
		@Override public boolean commit() { return true; }
	}

	private final Server server = new Server();
	private final Local local = new Local();


	private boolean sync(boolean readOnly, int policy, int limit)
	{
		CollectionSyncer syncer = new CollectionSyncer(server, local, readOnly, false, new CollectionInfo(null));
		syncer.setBatchSize(2);
		// The int selects the RetryPolicy, and limit caps how many items one run handles.
		return syncer.sync(new RetryPolicy(policy), limit);
	}


	@Test
	public void twoWay()
	{
		server.put("/c/kept", "kept");
		server.put("/c/changed", "changed2");
		server.put("/c/new", "new");
		server.put("/c/edited", "edited");
		// kept matches the server etag, changed holds a stale etag, edited is dirty over the
		// current etag, deleted is marked deleted, gone is listed as removed, and the last item
		// has no URL yet.
		local.add("/c/kept", server.etag("/c/kept"), false, false, "kept");
		local.add("/c/changed", "old", false, false, "changed1");
		local.add("/c/edited", server.etag("/c/edited"), true, false, "edited locally");
		local.add("/c/deleted", "e1", false, true, "deleted");
		local.add("/c/gone", "e2", false, false, "gone");
		local.add(null, null, true, false, "created");
		server.listedNew.add("/c/new");
		// kept is listed as changed, but its etag already matches, so it is not prefetched.
		server.listedChanged.addAll(List.of("/c/changed", "/c/kept"));
		server.listedRemoved.add("/c/gone");

		assertTrue(sync(false, 1, 100));
		assertEquals(server.etag("/c/changed") + "|changed2", local.byUrl("/c/changed"));
		assertEquals(server.etag("/c/new") + "|new", local.byUrl("/c/new"));
		// edited was dirty over an unchanged server etag, so the local version was uploaded and
		// its new etag stored.
		assertEquals("edited locally", server.fetch("/c/edited"));
		assertEquals(server.etag("/c/edited") + "|edited locally", local.byUrl("/c/edited"));
		assertEquals(server.etag("/c/created") + "|created", local.byUrl("/c/created"));
		assertEquals(null, local.byUrl("/c/gone"));
		assertEquals(null, local.byUrl("/c/deleted"));
		// only /c/changed and /c/new came down
		assertEquals(List.of(2), server.batches);
	}


	@Test
	public void conflictFollowsThePolicy()
	{
		for (int policy : new int[] { RetryPolicy.SERVER_WINS, RetryPolicy.CLIENT_WINS })
		{
			// Both fakes are reset between rounds, but listedChanged still holds /c/both from the
			// previous round.
			server.items.clear();
			local.items.clear();
			server.put("/c/both", "server");
			server.listedChanged.add("/c/both");
			// The local etag e1 differs from the server's and the item is dirty, which makes a
			// conflict.
			local.add("/c/both", "e1", true, false, "client");
			assertTrue(sync(false, policy, 100));
			String winner = policy == RetryPolicy.SERVER_WINS ? "server" : "client";
			assertEquals(winner, server.fetch("/c/both"));
			assertEquals(server.etag("/c/both") + "|" + winner, local.byUrl("/c/both"));
		}
	}


	@Test
	public void readOnlyTakesTheServersVersions()
	{
		server.put("/c/a", "server a");
		server.put("/c/b", "server b");
		// A complete listing lets the syncer drop local items the server no longer has, such as
		// /c/x.
		server.complete = true;
		server.listedChanged.addAll(server.items.keySet());
		local.add("/c/a", server.etag("/c/a"), true, false, "local a");
		local.add("/c/b", server.etag("/c/b"), false, true, "b");
		local.add("/c/x", "e9", false, false, "not on the server any more");
		local.add(null, null, true, false, "new");

		// In read-only mode, local edits, deletions and new items are discarded, and the server's
		// items stay as they were.
		assertTrue(sync(true, 2, 100));
		assertEquals(Map.of("/c/a", server.items.get("/c/a"), "/c/b", server.items.get("/c/b")), server.items);
		assertEquals(server.etag("/c/a") + "|server a", local.byUrl("/c/a"));
		assertEquals(server.etag("/c/b") + "|server b", local.byUrl("/c/b"));
		// Only /c/a and /c/b remain; /c/x and the unsent new item are gone.
		assertEquals(2, local.items.size());
	}


	@Test
	public void limitLeavesWorkForTheNextRun()
	{
		for (int i = 0; i < 5; ++i)
		{
			server.put("/c/" + i, "item" + i);
			server.listedNew.add("/c/" + i);
		}
		CollectionInfo info = new CollectionInfo(null);
		CollectionSyncer syncer = new CollectionSyncer(server, local, false, false, info);
		syncer.setBatchSize(2);
		// With limit 3 and five new items, the run returns false and marks pending work in the
		// CollectionInfo. Prefetch ran in batches of 2 and 1.
		assertFalse(syncer.sync(new RetryPolicy(1), 3));
		assertTrue(info.hasPendingWork());
		assertEquals(List.of(2, 1), server.batches);
		assertEquals(3, local.items.size());

		// The next run picks up the remaining two items in one batch of 2.
		assertTrue(sync(false, 1, 100));
		assertEquals(5, local.items.size());
		assertEquals(List.of(2, 1, 2), server.batches);
	}
}
