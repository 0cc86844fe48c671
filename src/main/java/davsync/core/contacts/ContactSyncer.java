/*
 * Translates between vCards and the raw contacts and data rows of one address-book account, for a
 * sync engine that calls items, read, insert, update, remove and uploaded, then commit. rows()
 * maps a vCard to data rows and write() maps data rows back to properties. Both check the option
 * switches and the group helper's enabled flag, so each side leaves out the same kinds. Writes
 * collect in batch and go to the provider in one applyBatch, while reads query at once and do not
 * see queued writes.
 */
package davsync.core.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.BaseTypes;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import common.lib.syncer.LocalSource;
import shared.libs.utils.CertificateParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

import org.dmfs.mimedir.Property;
import org.dmfs.mimedir.vcard.EmailTypeMapper;
import org.dmfs.mimedir.vcard.ImTypeMapper;
import org.dmfs.mimedir.vcard.PhoneTypeMapper;
import org.dmfs.mimedir.vcard.TypeMapper;
import org.dmfs.mimedir.vcard.VCard;


/**
 * The local side of a contacts sync: the raw contacts of an address-book account with their data rows. A raw contact's source id
 * is the URL of its vCard, sync1 the ETag, sync2 the UID; sync3 keeps the vCard lines that give no data row (unknown properties,
 * and those whose sync is switched off), which are written back as they came. Writes are queued until {@link #commit()}.
 */
public final class ContactSyncer implements LocalSource<VCard>
{
	/**
	 * Shared type mappers; their instance methods turn sets of TYPE values into provider type
	 * codes and back.
	 */
	private static final PhoneTypeMapper PHONES = new PhoneTypeMapper();
	private static final EmailTypeMapper EMAILS = new EmailTypeMapper();
	private static final ImTypeMapper IMS = new ImTypeMapper();
	/** The relation types by their code in the contacts provider. */
	private static final List<String> RELATIONS = Arrays.asList(null, "assistant", "brother", "child", "domestic_partner", "father", "friend",
		"manager", "mother", "parent", "partner", "referred_by", "relative", "sister", "spouse");
	/** The phonetic names in StructuredName.PHONETIC_GIVEN_NAME, PHONETIC_MIDDLE_NAME, PHONETIC_FAMILY_NAME (data7 to data9). */
	private static final List<String> PHONETIC = Arrays.asList("X-PHONETIC-FIRST-NAME", "X-PHONETIC-MIDDLE-NAME", "X-PHONETIC-LAST-NAME");
	/** N's parts in their order: family, given, middle, prefix, suffix. */
	private static final String[] N = { StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.PREFIX,
		StructuredName.SUFFIX };
	/** ADR's parts in their order: post office box, extended address, street, locality, region, postal code, country. */
	private static final String[] ADR = { StructuredPostal.POBOX, StructuredPostal.NEIGHBORHOOD, StructuredPostal.STREET, StructuredPostal.CITY,
		StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY };

	/**
	 * Supplies the resolver, the account that scopes every URI, and the writable flag stamped on
	 * raw contacts.
	 */
	private final AddressBookProvider provider;
	private final ContactGroupHelper groups;
	/**
	 * Operations queued by read, insert, update, remove and uploaded; insert relies on positions
	 * in this list for its back references.
	 */
	private final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
	/**
	 * Off until setSyncOptions is called. While off, the matching vCard lines are kept in sync3
	 * and the matching data rows are not written out.
	 */
	private boolean syncIm;
	private boolean syncPhoneticNames;
	private boolean syncRelations;


	public ContactSyncer(AddressBookProvider provider, ContactGroupHelper groups)
	{
		this.provider = provider;
		this.groups = groups;
	}


	/**
	 * The account's switches sync_im, sync_phonetic_names and sync_relations (all off by default).
	 */
	public void setSyncOptions(boolean im, boolean phoneticNames, boolean relations)
	{
		syncIm = im;
		syncPhoneticNames = phoneticNames;
		syncRelations = relations;
	}


	private Uri uri(Uri base)
	{
		return AddressBookProvider.asSyncAdapter(base, provider.account);
	}


	private static String[] id(long id)
	{
		return new String[] { String.valueOf(id) };
	}


	/**
	 * The raw contacts of the address book.
	 */
	public Item[] getEntities()
	{
		List<Item> items = new ArrayList<Item>();
		// Includes rows flagged as deleted, so local deletions still reach the engine.
		try (Cursor c = provider.resolver.query(uri(RawContacts.CONTENT_URI), new String[] { RawContacts._ID, RawContacts.SOURCE_ID,
			RawContacts.SYNC1, RawContacts.DIRTY, RawContacts.DELETED }, null, null, RawContacts._ID))
		{
			while (c.moveToNext())
			{
				items.add(new Item(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3) != 0, c.getInt(4) != 0));
			}
		}
		return items.toArray(new Item[0]);
	}


	@Override
	public Iterable<Item> items()
	{
		return Arrays.asList(getEntities());
	}


	@Override
	public VCard read(Item item)
	{
		String uid;
		String kept;
		try (Cursor c = provider.resolver.query(uri(RawContacts.CONTENT_URI), new String[] { RawContacts.SYNC2, RawContacts.SYNC3 },
			RawContacts._ID + "=?", id(item.id), null))
		{
			// A raw contact that is gone since the listing reads as null.
			if (!c.moveToFirst())
			{
				return null;
			}
			uid = c.getString(0);
			kept = c.getString(1);
		}
		// A contact created locally has no UID yet. A random one is made and queued for sync2, so
		// reads give the same UID only once the batch has been committed.
		if (uid == null)
		{
			uid = UUID.randomUUID().toString();
			batch.add(ContentProviderOperation.newUpdate(uri(RawContacts.CONTENT_URI)).withSelection(RawContacts._ID + "=?", id(item.id))
				.withValue(RawContacts.SYNC2, uid).build());
		}
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// Every column of every data row, in _id order, so write() sees whatever columns each kind
		// uses.
		try (Cursor c = provider.resolver.query(uri(Data.CONTENT_URI), null, Data.RAW_CONTACT_ID + "=?", id(item.id), Data._ID))
		{
			while (c.moveToNext())
			{
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, row);
				rows.add(row);
			}
		}
		VCard card = new VCard();
		// VERSION and UID come first, then the properties from the data rows, then the kept lines
		// in their stored order.
		card.addProperty(new Property("VERSION", "3.0"));
		card.add("UID", uid);
		write(card, rows);
		// Each stored line is parsed back; lines that fail to parse (null) are dropped.
		for (String line : kept == null ? new String[0] : kept.split("\n"))
		{
			Property p = Property.parse(line);
			if (p != null)
			{
				card.addProperty(p);
			}
		}
		return card;
	}


	@Override
	public void insert(String url, String etag, VCard data)
	{
		StringBuilder kept = new StringBuilder();
		List<ContentValues> rows = rows(data, kept);
		// The raw contact's insert lands at this index, so each data row's RAW_CONTACT_ID refers
		// back to the id the batch assigns it.
		int index = batch.size();
		ContentValues raw = raw(url, etag, data, kept);
		// Only inserts set the account; update leaves it as it is.
		raw.put(RawContacts.ACCOUNT_NAME, provider.account.name);
		raw.put(RawContacts.ACCOUNT_TYPE, provider.account.type);
		batch.add(ContentProviderOperation.newInsert(uri(RawContacts.CONTENT_URI)).withValues(raw).build());
		for (ContentValues row : rows)
		{
			batch.add(ContentProviderOperation.newInsert(uri(Data.CONTENT_URI)).withValues(row).withValueBackReference(Data.RAW_CONTACT_ID, index)
				.build());
		}
	}


	/**
	 * Replaces the data rows; group memberships stay while groups are not synced, and so does a photo whose URL did not change.
	 */
	@Override
	public void update(Item item, String etag, VCard data)
	{
		StringBuilder kept = new StringBuilder();
		List<ContentValues> rows = rows(data, kept);
		batch.add(ContentProviderOperation.newUpdate(uri(RawContacts.CONTENT_URI)).withSelection(RawContacts._ID + "=?", id(item.id)).withValues(
			raw(item.url, etag, data, kept)).build());
		StringBuilder where = new StringBuilder(Data.RAW_CONTACT_ID + "=?");
		List<String> args = new ArrayList<String>(Arrays.asList(id(item.id)));
		// While groups are off, rows() makes no memberships, so the existing ones are spared from
		// the delete.
		if (!groups.enabled)
		{
			where.append(" AND " + Data.MIMETYPE + "<>?");
			args.add(GroupMembership.CONTENT_ITEM_TYPE);
		}
		// Reads the stored photo URL. If a new photo row has the same URL, that row is dropped and
		// the stored photo row is spared, which keeps its downloaded image: with URL X on both
		// sides, the new row goes and MIMETYPE<>photo joins the delete.
		try (Cursor c = provider.resolver.query(uri(Data.CONTENT_URI), new String[] { "data_sync2" }, Data.RAW_CONTACT_ID + "=? AND "
			+ Data.MIMETYPE + "=?", new String[] { args.get(0), Photo.CONTENT_ITEM_TYPE }, null))
		{
			String photo = c.moveToFirst() ? c.getString(0) : null;
			if (photo != null && rows.removeIf(row -> photo.equals(row.getAsString("data_sync2"))))
			{
				where.append(" AND " + Data.MIMETYPE + "<>?");
				args.add(Photo.CONTENT_ITEM_TYPE);
			}
		}
		// One delete covers all other data rows of the contact; it is queued before the inserts,
		// so the new rows are not removed.
		batch.add(ContentProviderOperation.newDelete(uri(Data.CONTENT_URI)).withSelection(where.toString(), args.toArray(new String[0])).build());
		for (ContentValues row : rows)
		{
			// The contact already exists, so its known id is used directly instead of a back
			// reference.
			batch.add(ContentProviderOperation.newInsert(uri(Data.CONTENT_URI)).withValues(row).withValue(Data.RAW_CONTACT_ID, item.id).build());
		}
	}


	@Override
	public void remove(Item item)
	{
		// Deleted as the sync adapter, so the row goes away instead of being flagged as deleted.
		batch.add(ContentProviderOperation.newDelete(uri(RawContacts.CONTENT_URI)).withSelection(RawContacts._ID + "=?", id(item.id)).build());
	}


	@Override
	public void uploaded(Item item, String url, String etag)
	{
		// Stores the URL and ETag from the server and clears DIRTY, so the contact is not uploaded
		// again.
		batch.add(ContentProviderOperation.newUpdate(uri(RawContacts.CONTENT_URI)).withSelection(RawContacts._ID + "=?", id(item.id)).withValue(
			RawContacts.SOURCE_ID, url).withValue(RawContacts.SYNC1, etag).withValue(RawContacts.DIRTY, 0).build());
	}


	@Override
	public boolean commit()
	{
		// Returns false when nothing was queued, so callers can tell whether anything was written.
		if (batch.isEmpty())
		{
			return false;
		}
		try
		{
			provider.resolver.applyBatch(ContactsContract.AUTHORITY, batch);
		}
		catch (RemoteException | OperationApplicationException e)
		{
			throw new IllegalStateException("contacts not written", e);
		}
		finally
		{
			// Cleared in every case, so a failed batch is not retried by the next commit.
			batch.clear();
		}
		return true;
	}


	private ContentValues raw(String url, String etag, VCard card, StringBuilder kept)
	{
		Property uid = card.getProperty("UID");
		ContentValues raw = new ContentValues();
		raw.put(RawContacts.SOURCE_ID, url);
		raw.put(RawContacts.SYNC1, etag);
		// Without a UID property, sync2 is null and read() makes a new UID later.
		raw.put(RawContacts.SYNC2, uid == null ? null : uid.getText());
		raw.put(RawContacts.SYNC3, kept.length() == 0 ? null : kept.toString());
		raw.put(RawContacts.DIRTY, 0);
		raw.put(RawContacts.DELETED, 0);
		// Stamped on each contact from the provider flag, matching what finishSync writes for the
		// whole account.
		raw.put(RawContacts.RAW_CONTACT_IS_READ_ONLY, provider.writable ? 0 : 1);
		return raw;
	}


	/**
	 * Builds a data row from a mimetype and arguments that alternate column and value.
	 */
	private static ContentValues row(String mimetype, Object... columnsAndValues)
	{
		ContentValues row = new ContentValues();
		row.put(Data.MIMETYPE, mimetype);
		return put(row, columnsAndValues);
	}


	/**
	 * Puts the values that are not empty.
	 */
	private static ContentValues put(ContentValues row, Object... columnsAndValues)
	{
		// Byte arrays are stored as blobs and other values as their text. Null or empty values are
		// skipped, so the column stays absent: (NUMBER, "") puts nothing.
		for (int i = 0; i < columnsAndValues.length; i += 2)
		{
			Object value = columnsAndValues[i + 1];
			if (value instanceof byte[])
			{
				row.put((String) columnsAndValues[i], (byte[]) value);
			}
			else if (value != null && !"".equals(value))
			{
				row.put((String) columnsAndValues[i], value.toString());
			}
		}
		return row;
	}


	private static List<String> types(Property p)
	{
		List<String> types = p.params.get("TYPE");
		// A property without TYPE gives a fresh empty list.
		return types == null ? new ArrayList<String>() : types;
	}


	private static Set<String> upper(Collection<String> types)
	{
		Set<String> result = new HashSet<String>();
		for (String t : types)
		{
			result.add(t.toUpperCase(Locale.ENGLISH));
		}
		return result;
	}


	/**
	 * Sets type (data2) and label (data3) from the TYPE values: a value with a code of its own (such as "callback") wins; else the
	 * mapper's code of all values, or of the known ones; if only unknown values remain the type is custom (0) with them as label.
	 */
	private static ContentValues typed(ContentValues row, Property p, TypeMapper mapper, ToIntFunction<String> byName, int other)
	{
		List<String> unknown = new ArrayList<String>();
		Set<String> known = new HashSet<String>();
		for (String t : types(p))
		{
			// A type with a code of its own ends the method at once, and no label is set.
			if (byName.applyAsInt(t) != BaseTypes.TYPE_CUSTOM)
			{
				row.put("data2", byName.applyAsInt(t));
				return row;
			}
			if (mapper.isKnownType(t))
			{
				known.add(t.toUpperCase(Locale.ENGLISH));
			}
			else
			{
				unknown.add(t);
			}
		}
		// Traced with TYPE=HOME,x-foo, where HOME is known and x-foo is not: all is {HOME,X-FOO}.
		// If that set maps to other, {HOME} is tried, and only if that also maps to other does the
		// row become custom with the label x-foo.
		Set<String> all = upper(types(p));
		int code = mapper.valueForTypes(all);
		if (code == other && !unknown.isEmpty() && (code = mapper.valueForTypes(known)) == other)
		{
			code = BaseTypes.TYPE_CUSTOM;
			row.put("data3", String.join(",", unknown));
		}
		else if (code == BaseTypes.TYPE_CUSTOM)
		{
			// only phones have types without a native code (such as iPhone)
			row.put("data3", PhoneTypeMapper.labelForTypes(all));
		}
		row.put("data2", code);
		return row;
	}


	private static Property add(VCard card, String name, String text, Collection<String> types, String label)
	{
		Property p = card.add(name, text);
		// The label, if any, follows the mapped types in TYPE; with neither, no TYPE parameter is
		// set.
		List<String> values = new ArrayList<String>(types);
		if (!TextUtils.isEmpty(label))
		{
			values.add(label);
		}
		if (!values.isEmpty())
		{
			p.setParam("TYPE", values.toArray(new String[0]));
		}
		return p;
	}


	/**
	 * The data rows of a vCard; the lines that give no row are appended to kept.
	 */
	private List<ContentValues> rows(VCard card, StringBuilder kept)
	{
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// Filled across the loop by the FN, N and phonetic lines. It is added only if it gained a
		// column besides MIMETYPE, and then as the first row.
		ContentValues name = row(StructuredName.CONTENT_ITEM_TYPE);
		ContentValues org = null;
		for (Property p : card.properties)
		{
			// Drops a group prefix, so item1.TEL is handled as TEL.
			String n = p.name.substring(p.name.lastIndexOf('.') + 1);
			Set<String> types = upper(types(p));
			ContentValues row = null;
			if (n.equals("VERSION") || n.equals("UID") || n.equals("PRODID") || n.equals("REV"))
			{
				// These lines are neither mapped nor kept; read() writes VERSION and UID itself.
				continue;
			}
			else if (n.equals("FN"))
			{
				name.put(StructuredName.DISPLAY_NAME, p.getText());
			}
			else if (n.equals("N"))
			{
				List<String> parts = VCard.split(p.value, ';');
				// Parts beyond the fifth are ignored and missing ones stay absent. "Doe;John;;Dr."
				// sets the family, given and prefix parts, and put skips the empty middle part.
				for (int i = 0; i < N.length && i < parts.size(); ++i)
				{
					put(name, N[i], parts.get(i));
				}
			}
			else if (PHONETIC.contains(n) && syncPhoneticNames)
			{
				// Positions 0 to 2 in PHONETIC give the columns data7 to data9.
				name.put("data" + (7 + PHONETIC.indexOf(n)), p.getText());
			}
			else if (n.equals("TEL"))
			{
				row = typed(row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, p.getText()), p, PHONES, PhoneTypeMapper::codeFromName, Phone.TYPE_OTHER);
			}
			else if (n.equals("EMAIL"))
			{
				row = typed(row(Email.CONTENT_ITEM_TYPE, Email.ADDRESS, p.getText()), p, EMAILS, EmailTypeMapper::codeFromName, Email.TYPE_OTHER);
			}
			else if ((n.equals("IMPP") || ImTypeMapper.isExtendedIm(n)) && syncIm)
			{
				row = im(n, p);
				// The IM type comes from the upper-cased TYPE values; im() sets the handle and the
				// protocol.
				row.put(Im.TYPE, IMS.valueForTypes(types));
			}
			else if (n.equals("ADR"))
			{
				List<String> parts = VCard.split(p.value, ';');
				// HOME wins over WORK when both are given; neither gives other.
				row = row(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE, types.contains("HOME") ? StructuredPostal.TYPE_HOME : types.contains("WORK") ? StructuredPostal.TYPE_WORK : StructuredPostal.TYPE_OTHER);
				for (int i = 0; i < ADR.length && i < parts.size(); ++i)
				{
					put(row, ADR[i], parts.get(i));
				}
				// Fallback for the formatted address: the parts that are present, in the order
				// street, PO box, postcode, city, region, country, one per line. A LABEL parameter
				// takes precedence.
				List<String> lines = new ArrayList<String>();
				for (String column : new String[] { StructuredPostal.STREET, StructuredPostal.POBOX, StructuredPostal.POSTCODE, StructuredPostal.CITY,
					StructuredPostal.REGION, StructuredPostal.COUNTRY })
				{
					if (row.getAsString(column) != null)
					{
						lines.add(row.getAsString(column));
					}
				}
				row.put(StructuredPostal.FORMATTED_ADDRESS, p.getParam("LABEL") != null ? p.getParam("LABEL") : String.join("\n", lines));
			}
			else if (n.equals("ORG") || n.equals("TITLE"))
			{
				// ORG and TITLE share one work organization row, created by whichever comes first.
				if (org == null)
				{
					rows.add(org = row(Organization.CONTENT_ITEM_TYPE, Organization.TYPE, Organization.TYPE_WORK));
				}
				List<String> parts = VCard.split(p.value, ';');
				put(org, n.equals("ORG") ? Organization.COMPANY : Organization.TITLE, n.equals("ORG") ? parts.get(0) : p.getText());
				// A later ORG without a second part leaves the department as it was, since put
				// skips null.
				put(org, Organization.DEPARTMENT, n.equals("ORG") && parts.size() > 1 ? parts.get(1) : null);
			}
			else if (n.equals("NOTE"))
			{
				row = row(Note.CONTENT_ITEM_TYPE, Note.NOTE, p.getText());
			}
			else if (n.equals("URL"))
			{
				row = row(Website.CONTENT_ITEM_TYPE, Website.URL, p.getText(), Website.TYPE, types.contains("HOME") ? Website.TYPE_HOME : types
					.contains("WORK") ? Website.TYPE_WORK : Website.TYPE_OTHER);
			}
			else if (n.equals("BDAY"))
			{
				// Eight digits get dashes, so 19800102 becomes 1980-01-02; other forms are stored
				// as they are.
				String date = p.value.matches("\\d{8}") ? p.value.replaceFirst("(\\d{4})(\\d\\d)(\\d\\d)", "$1-$2-$3") : p.value;
				row = row(Event.CONTENT_ITEM_TYPE, Event.START_DATE, date, Event.TYPE, Event.TYPE_BIRTHDAY);
			}
			else if ((n.equals("X-ABRELATEDNAMES") || n.equals("RELATED")) && syncRelations)
			{
				String type = types(p).isEmpty() ? null : types(p).get(0);
				// The code is the lower-cased type's index in RELATIONS, and an unknown or missing
				// type gives -1. Both are stored as 0 with the type as label, while TYPE=Mother
				// gives code 8 and no label.
				int code = type == null ? -1 : RELATIONS.indexOf(type.toLowerCase(Locale.ENGLISH));
				row = row(Relation.CONTENT_ITEM_TYPE, Relation.NAME, p.getText(), Relation.TYPE, Math.max(code, 0), Relation.LABEL, code > 0 ? null
					: type);
			}
			else if (n.equals("CATEGORIES") && groups.enabled)
			{
				// Each non-blank category becomes a membership; groupId may create the group at
				// once, outside the batch.
				for (String title : VCard.split(p.value, ','))
				{
					if (!title.trim().isEmpty())
					{
						rows.add(row(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, groups.groupId(title.trim())));
					}
				}
			}
			else if (n.equals("PHOTO") && (row = photo(p)) != null)
			{
				// a URL is downloaded by the photo sync; an inline photo gets its digest there
				row.put("data_sync3", 1);
			}
			else
			{
				// Unmapped lines, kinds whose switch is off, and a PHOTO that cannot be decoded
				// are all kept in serialised form, one per line.
				kept.append(p).append('\n');
			}
			if (row != null)
			{
				rows.add(row);
			}
		}
		if (name.size() > 1)
		{
			rows.add(0, name);
		}
		return rows;
	}


	private static ContentValues im(String n, Property p)
	{
		String handle = p.getText();
		String custom = null;
		int protocol;
		if (n.equals("IMPP"))
		{
			int colon = handle.indexOf(':');
			// A scheme counts only if it starts with a letter and holds only scheme characters.
			// "xmpp:a@b" gives the scheme xmpp and the handle a@b, while "a@b" keeps the whole
			// text as the handle.
			String scheme = colon > 0 && handle.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*") ? handle.substring(0, colon) : null;
			handle = handle.substring(scheme == null ? 0 : colon + 1);
			String service = p.getParam("X-SERVICE-TYPE");
			protocol = ImTypeMapper.imProtocolCode(scheme, service, null);
			// Codes below PROTOCOL_CUSTOM get a name from imProtocolName and are stored as custom.
			// PROTOCOL_CUSTOM itself is named from the service type or, failing that, the scheme,
			// and higher codes store no name.
			custom = protocol < Im.PROTOCOL_CUSTOM ? ImTypeMapper.imProtocolName(protocol, null) : protocol == Im.PROTOCOL_CUSTOM ? ImTypeMapper.imDisplayName(null, service != null
				? service : scheme) : null;
		}
		else
		{
			protocol = ImTypeMapper.imProtocolCode(null, null, n);
			custom = protocol == Im.PROTOCOL_CUSTOM ? ImTypeMapper.imDisplayName(n, null) : null;
		}
		// Math.max raises any code below PROTOCOL_CUSTOM to it, so the provider only gets custom
		// or higher codes.
		return row(Im.CONTENT_ITEM_TYPE, Im.DATA, handle, Im.PROTOCOL, Math.max(protocol, Im.PROTOCOL_CUSTOM), Im.CUSTOM_PROTOCOL, custom);
	}


	private static ContentValues photo(Property p)
	{
		String value = p.value.trim();
		// A value starting with http, in any case, is stored as a URL in data_sync2; anything else
		// is read as base64.
		if (value.regionMatches(true, 0, "http", 0, 4))
		{
			return row(Photo.CONTENT_ITEM_TYPE, "data_sync2", value);
		}
		try
		{
			// A data: URI is cut after its first comma, and the MIME decoder tolerates line breaks
			// in the text.
			return row(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, Base64.getMimeDecoder().decode(value.substring(value.startsWith("data:") ? value
				.indexOf(',') + 1 : 0)));
		}
		catch (IllegalArgumentException e)
		{
			// Bad base64 gives null, so rows() keeps the PHOTO line unchanged.
			return null;
		}
	}


	private static int code(ContentValues row, String column, int fallback)
	{
		// A missing column gives the fallback instead of null.
		Integer code = row.getAsInteger(column);
		return code == null ? fallback : code;
	}


	/**
	 * Adds the properties of the data rows to a vCard.
	 */
	private void write(VCard card, List<ContentValues> rows)
	{
		List<String> categories = new ArrayList<String>();
		ContentValues name = new ContentValues();
		for (ContentValues row : rows)
		{
			// Only the last name row counts; with none, the empty values give an empty FN and N
			// parts that are all absent.
			if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE)))
			{
				name = row;
			}
		}
		List<String> n = new ArrayList<String>();
		for (String column : N)
		{
			n.add(name.getAsString(column));
		}
		String fn = name.getAsString(StructuredName.DISPLAY_NAME);
		// Without a display name, FN is the given name followed by the family name. John and Doe
		// give "John Doe", and when only one is present, trim leaves just that one.
		card.add("FN", fn != null ? fn : String.join(" ", TextUtils.isEmpty(n.get(1)) ? "" : n.get(1), TextUtils.isEmpty(n.get(0)) ? "" : n.get(0))
			.trim());
		card.addProperty(new Property("N", VCard.join(';', n)));
		// Phonetic names are read from data7 to data9 only while the switch is on.
		for (int i = 0; i < PHONETIC.size() && syncPhoneticNames; ++i)
		{
			if (name.getAsString("data" + (7 + i)) != null)
			{
				card.add(PHONETIC.get(i), name.getAsString("data" + (7 + i)));
			}
		}
		for (ContentValues row : rows)
		{
			String mimetype = row.getAsString(Data.MIMETYPE);
			String data1 = row.getAsString("data1");
			if (Phone.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				int code = code(row, Phone.TYPE, Phone.TYPE_OTHER);
				// The types come from the code, and the extra TYPE label comes from nameForCode
				// with the row's LABEL.
				add(card, "TEL", data1, PHONES.typesForValue(code), PhoneTypeMapper.nameForCode(code, row.getAsString(Phone.LABEL)));
			}
			else if (Email.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				int code = code(row, Email.TYPE, Email.TYPE_OTHER);
				add(card, "EMAIL", data1, EMAILS.typesForValue(code), EmailTypeMapper.typeLabel(code, row.getAsString(Email.LABEL)));
			}
			else if (Im.CONTENT_ITEM_TYPE.equals(mimetype) && syncIm)
			{
				int protocol = code(row, Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
				String custom = row.getAsString(Im.CUSTOM_PROTOCOL);
				String label = ImTypeMapper.imLabel(protocol, custom);
				Set<String> types = IMS.typesForValue(code(row, Im.TYPE, Im.TYPE_OTHER));
				// Labels treated as extended IM become their own property name. Others become
				// IMPP, with a service prefix and X-SERVICE-TYPE when a service name exists.
				if (ImTypeMapper.isExtendedIm(label))
				{
					add(card, label, data1, types, null);
				}
				else
				{
					String service = ImTypeMapper.imProtocolName(protocol, custom);
					Property p = add(card, "IMPP", (service == null ? "" : ImTypeMapper.imServicePrefix(service)) + data1, types, null);
					if (service != null)
					{
						p.setParam("X-SERVICE-TYPE", service);
					}
				}
			}
			else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				List<String> parts = new ArrayList<String>();
				for (String column : ADR)
				{
					parts.add(row.getAsString(column));
				}
				int type = code(row, StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER);
				Property p = new Property("ADR", VCard.join(';', parts));
				// TYPE is set only for home or work addresses; others get no TYPE.
				card.addProperty(type == StructuredPostal.TYPE_HOME || type == StructuredPostal.TYPE_WORK ? p.setParam("TYPE", type == StructuredPostal.TYPE_HOME ? "HOME" : "WORK") : p);
			}
			else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				String department = row.getAsString(Organization.DEPARTMENT);
				if (data1 != null || department != null)
				{
					// ORG holds the company, plus the department as a second part when one is
					// present.
					card.addProperty(new Property("ORG", VCard.join(';', department == null ? Arrays.asList(data1) : Arrays.asList(data1, department))));
				}
				if (row.getAsString(Organization.TITLE) != null)
				{
					card.add("TITLE", row.getAsString(Organization.TITLE));
				}
			}
			else if (Note.CONTENT_ITEM_TYPE.equals(mimetype) && data1 != null)
			{
				card.add("NOTE", data1);
			}
			else if (Website.CONTENT_ITEM_TYPE.equals(mimetype) && data1 != null)
			{
				int type = code(row, Website.TYPE, Website.TYPE_OTHER);
				add(card, "URL", data1, type == Website.TYPE_HOME ? Arrays.asList("HOME") : type == Website.TYPE_WORK ? Arrays.asList("WORK")
					: new ArrayList<String>(), null);
			}
			else if (Event.CONTENT_ITEM_TYPE.equals(mimetype) && code(row, Event.TYPE, Event.TYPE_CUSTOM) == Event.TYPE_BIRTHDAY)
			{
				card.addProperty(new Property("BDAY", data1));
			}
			else if (Relation.CONTENT_ITEM_TYPE.equals(mimetype) && syncRelations)
			{
				int type = code(row, Relation.TYPE, Relation.TYPE_CUSTOM);
				// Types 1 to 14 are written as their name in RELATIONS; 0, or anything out of
				// range, writes the stored label instead.
				add(card, "X-ABRELATEDNAMES", data1, new ArrayList<String>(), type > 0 && type < RELATIONS.size() ? RELATIONS.get(type) : row
					.getAsString(Relation.LABEL));
			}
			else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype) && groups.enabled && data1 != null && groups.title(Long.parseLong(data1)) != null)
			{
				// A membership whose group is not among the cached titles, such as a group deleted
				// before the sync, gives no category.
				categories.add(groups.title(Long.parseLong(data1)));
			}
			else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype))
			{
				String url = row.getAsString("data_sync2");
				byte[] photo = row.getAsByteArray(Photo.PHOTO);
				String digest = row.getAsString("data_sync1");
				// The URL form is written while the stored image still matches the URL: no image
				// yet, no digest, or a digest equal (case ignored) to the one computed from the
				// image. Otherwise the image is embedded as base64 JPEG.
				if (url != null && url.startsWith("http") && (photo == null || TextUtils.isEmpty(digest) || digest.equalsIgnoreCase(CertificateParser
					.toHex("", CertificateParser.digest("MD5", photo)))))
				{
					// the photo is still the one of the URL
					card.addProperty(new Property("PHOTO", url).setParam("VALUE", "uri"));
				}
				else if (photo != null)
				{
					card.addProperty(new Property("PHOTO", Base64.getEncoder().encodeToString(photo)).setParam("ENCODING", "b").setParam("TYPE", "JPEG"));
				}
			}
		}
		// All categories go into one CATEGORIES line, after the other properties.
		if (!categories.isEmpty())
		{
			card.addProperty(new Property("CATEGORIES", VCard.join(',', categories)));
		}
	}
}
