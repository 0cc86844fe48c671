/*
 * Adapts one local calendar to LocalSource. items groups the event rows loaded from CalendarStore
 * into one item per resource. read and the write methods go through event readers and writers, and
 * commit flushes the batches. Writers are given store.batch(), and only commit calls
 * commitPendingBatches. uploaded uses the reader kept by the last read call, so read must come
 * before it.
 */
package common.lib.calendarstore;

import android.database.Cursor;
import android.text.format.Time;

import app.calendar.sync.CalendarStore;
import app.calendar.sync.EventReader;
import app.calendar.sync.EventRowHandler;
import common.lib.syncer.LocalSource;

import org.dmfs.mimedir.icalendar.VCalendar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * The events of one local calendar as items of a collection sync: one item per server resource (a master event with its
 * exceptions), by its URL (the resource's sync id), or by row id while it is new. With a time range, only the events that
 * meet it are listed, besides the ones changed or deleted locally.
 */
public final class LocalCollection implements LocalSource<VCalendar>
{
	private final CalendarStore store;
	private final long calendarId;
	private final Time rangeStart;
	private final Time rangeEnd;
	private EventReader reader;


	public LocalCollection(CalendarStore store, long calendarId, Time rangeStart, Time rangeEnd)
	{
		this.store = store;
		this.calendarId = calendarId;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}


	@Override
	public Iterable<Item> items()
	{
		// the rows of one resource: [master id or first id, etag, dirty, deleted]
		Map<String, Object[]> resources = new LinkedHashMap<>();
		// The range is set on the shared store before loading, so it applies to the rows handed to
		// the handler below.
		store.setRange(rangeStart, rangeEnd);
		store.loadCalendarEvents(calendarId, new EventRowHandler()
		{
			@Override
			public void handleEventSyncRow(Cursor c)
			{
				long id = c.getLong(1);
				// Column 0 is used when present. Otherwise a row with column 3 null takes column
				// 2, and a row with column 3 set takes column 3, so rows sharing that value fall
				// under one key.
				String url = c.isNull(0) ? c.isNull(3) ? c.getString(2) : c.getString(3) : c.getString(0);
				boolean master = c.isNull(3);
				// A row without a key is grouped under "#" plus its own id, so it stays a separate
				// item whose url is later null.
				Object[] resource = resources.computeIfAbsent(url != null ? url : "#" + id, k -> new Object[] { id, null, false, false });
				if (master)
				{
					resource[0] = id;
					// Only the master row sets the id and the deleted flag; a resource seen only
					// through other rows keeps the first row's id and false.
					resource[3] = c.getInt(5) != 0;
				}
				// Keeps the first non-null value of column 7 seen across the rows.
				resource[1] = resource[1] != null ? resource[1] : c.getString(7);
				// ORed over all rows: a master with columns 5 and 6 at 0 plus another row with
				// column 6 at 1 gives dirty true and deleted false.
				resource[2] = (Boolean) resource[2] || c.getInt(5) != 0 || c.getInt(6) != 0;
			}


			@Override
			public void handleEvent(Cursor c)
			{
				throw new UnsupportedOperationException("only sync rows are read");
			}
		});
		List<Item> items = new ArrayList<>();
		for (Map.Entry<String, Object[]> e : resources.entrySet())
		{
			Object[] resource = e.getValue();
			items.add(new Item((Long) resource[0], e.getKey().startsWith("#") ? null : e.getKey(), (String) resource[1], (Boolean) resource[2], (Boolean) resource[3]));
		}
		return items;
	}


	@Override
	public VCalendar read(Item item)
	{
		// Each call makes a new reader and replaces the previous one; uploaded then commits
		// through it.
		reader = store.newEventReader(calendarId);
		return reader.read(store, item.id);
	}


	@Override
	public void insert(String url, String etag, VCalendar data)
	{
		// update and remove pass item.id here; insert, which has no item, passes -1.
		store.newEventWriter(-1, store.batch()).write(calendarId, url, etag, data);
	}


	@Override
	public void update(Item item, String etag, VCalendar data)
	{
		store.newEventWriter(item.id, store.batch()).write(calendarId, item.url, etag, data);
	}


	@Override
	public void remove(Item item)
	{
		store.newEventWriter(item.id, store.batch()).delete();
	}


	/**
	 * Records the upload of the item read last.
	 */
	@Override
	public void uploaded(Item item, String url, String etag)
	{
		reader.commit(url, etag);
	}


	@Override
	public boolean commit()
	{
		// Returns the result of commitPendingBatches unchanged.
		return store.commitPendingBatches();
	}
}
