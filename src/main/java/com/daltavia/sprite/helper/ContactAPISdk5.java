/*
 * Bridges an in-memory contact model and the Android ContactsContract provider. It reads raw
 * contacts, groups and accounts into a ContactStoreSdk5, and fills each contact's detail rows
 * lazily when it is first looked up. Contacts being restored are turned into
 * ContentProviderOperation lists and handed, in batches of 30 contacts, to writer threads through
 * the shared `batches` queue. The threads wait on `batchLock`. Methods that read the store block
 * on the inherited `ready` flag until another part of the program sets it and notifies this
 * object. `queueContact` must run after `stop()` has started the restore thread, and `start()`
 * flushes the last partial batch and marks the queue finished.
 */
package com.daltavia.sprite.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.daltavia.sprite.contact.ContactAccount;
import com.daltavia.sprite.contact.AccountRegistry;
import com.daltavia.sprite.contact.Address;
import com.daltavia.sprite.contact.AuxDataIm;
import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.ContactGroup;
import com.daltavia.sprite.contact.ContactIdIndex;
import com.daltavia.sprite.contact.Email;
import com.daltavia.sprite.contact.Event;
import com.daltavia.sprite.contact.ImEntry;
import com.daltavia.sprite.contact.ImWithExtras;
import com.daltavia.sprite.contact.Name;
import com.daltavia.sprite.contact.Nickname;
import com.daltavia.sprite.contact.Organization;
import com.daltavia.sprite.contact.BasicOrganization;
import com.daltavia.sprite.contact.Phone;
import com.daltavia.sprite.contact.Relation;
import com.daltavia.sprite.contact.Website;
import com.daltavia.sprite.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContactAPISdk5 extends ContactAPI
{
	/**
	 * Index of loaded contacts, rebuilt from scratch by every `loadContacts` call;
	 * `getContactCount` throws while it is still null.
	 */
	ContactStoreSdk5 contactStore;
	/**
	 * Thread started by `stop()`; it is given this object so it can read `batches`, `finished` and
	 * `paused`.
	 */
	private ContactSdk5RestoreThread restoreThread;
	/**
	 * Pending provider operations for contacts not yet moved into a batch. Back-reference offsets
	 * are indexes into this list, so it must only be cleared after its contents have been copied
	 * into `batches`.
	 */
	private ArrayList operations = new ArrayList();
	/**
	 * Number of contacts whose operations are in `operations`; it counts contacts, not operations,
	 * and reaches 30 before a batch is cut.
	 */
	private int pendingContactCount = 0;
	/**
	 * 批量数据形成队列
	 */
	LinkedList batches = new LinkedList();
	/**
	 * Set by the first `stop()` call; a later `stop()` starts a new restore thread once the last
	 * one has ended.
	 */
	private boolean started = false;
	/**
	 * Set by `start()` under `batchLock` to say no more batches will be queued; volatile so
	 * another thread can read it without taking the lock.
	 */
	volatile boolean finished = false;
	/**
	 * False whenever a batch has just been queued or the queue is finished; `pause` sets it
	 * back to true.
	 */
	boolean paused = true;
	/**
	 * Monitor that guards `batches`, `paused` and `finished`; every change to them is followed
	 * by `notifyAll` so a waiting writer thread wakes up.
	 */
	Object batchLock = new Object();
	private AtomicBoolean restoring = new AtomicBoolean();
	
	/**
	 * 根据Contact id查询Contact的信息
	 */
	final void loadData(Contact contact, int id)
	{
		// The "entity" sub-path of a raw contact returns one row per data item joined with the raw
		// contact, so a single query yields all of its phones, emails, names and other details.
		Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), "entity");
		Cursor cursor = resolver.query(uri, null, null, null, null); 		
		// The MIME type column tells which data kind each row holds, and therefore which columns
		// of that row are meaningful; it is looked up once, outside the loop.
		int mimeTypeId = cursor.getColumnIndex(Data.MIMETYPE);

		try
		{
			while (cursor.moveToNext())
			{
				String mimeType = cursor.getString(mimeTypeId);
				if(CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					String number = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
					int type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.TYPE));
					String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.LABEL));
					int isPrimary = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.IS_PRIMARY));
					contact.addPhone(new Phone(number, type, label, isPrimary));
				}
				else if(CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					String address = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.ADDRESS));
					String type = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.TYPE));
					String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.LABEL));
					int isPrimary = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Email.IS_PRIMARY));
					contact.addEmail(new Email(address, type, label, isPrimary));
				}
				else if(Note.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					String note = cursor.getString(cursor.getColumnIndex(Note.NOTE));
					// Empty notes are dropped, so a note row with "" or null adds nothing to the
					// contact.
					if (note != null && note.length() > 0)
					{
						contact.addNote(note);
					}
				}
				else if(CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					String start = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Event.START_DATE));
					int type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Event.TYPE));
					String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Event.LABEL));
					contact.addEvent(new Event(start, type, label));
				}
				else if(Im.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					String im = cursor.getString(cursor.getColumnIndex(Im.DATA));
					String type = cursor.getString(cursor.getColumnIndex(Im.TYPE));
					String label = cursor.getString(cursor.getColumnIndex(Im.LABEL));
					int isPrimary = cursor.getInt(cursor.getColumnIndex(Im.IS_PRIMARY));
					String protocol = cursor.getString(cursor.getColumnIndex(Im.PROTOCOL));
					String customProtocol = cursor.getString(cursor.getColumnIndex(Im.CUSTOM_PROTOCOL));
					// IM rows without an address are skipped, even if protocol or label are set.
					if (im != null && im.length() > 0)
					{
						contact.addIm(new ImWithExtras(im, type, label, isPrimary, protocol, customProtocol));
					}
				}
				else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					String nickName = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Nickname.NAME));
					int type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Nickname.TYPE));
					String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Nickname.LABEL));
					contact.addNickname(new Nickname(nickName, type, label));
				}
				else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					String company = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.COMPANY));
					String title = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.TITLE));
					String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.LABEL));
					int isPrimary = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Organization.IS_PRIMARY));
					int type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Organization.TYPE));
					String department = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.DEPARTMENT));
					String jobDesc = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.JOB_DESCRIPTION));
					String symbol = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.SYMBOL));
					String phoneticName = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.PHONETIC_NAME));
					String officeLocation = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.OFFICE_LOCATION));
					// An organization is kept only when it has a company name; a row holding only
					// a title or department is ignored.
					if (company != null && company.length() > 0)
					{
						contact.addOrganization(new Organization(company, title, label, isPrimary, type, department, jobDesc
								, symbol, phoneticName, officeLocation));
					}
				}
				else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					String url = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Website.DATA));
					int type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Website.TYPE));
					String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Website.LABEL));
					contact.addWebsite(new Website(url, label, type));
				}
				else if (CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					String name = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Relation.NAME));
					int type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Relation.TYPE));
					String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Relation.LABEL));
					contact.addRelation(new Relation(name, type, label));
				}
				else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					String displayName = cursor.getString(cursor.getColumnIndex(StructuredName.DISPLAY_NAME));
					String givenName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
					String familyName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
					String middleName = cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME));
					// If the raw contact has more than one structured-name row, each call replaces
					// the previous name, so the last row read wins.
					contact.setName(new Name(displayName, givenName, familyName, middleName));
				}
				else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					String poBox = cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX));
					String street = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
					String city = cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
					String region = cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION));
					String postCode = cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));
					String country = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));
					String type = cursor.getString(cursor.getColumnIndex(StructuredPostal.TYPE));
					String label = cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL));
					int isPrimary = cursor.getInt(cursor.getColumnIndex(StructuredPostal.IS_PRIMARY));
					contact.addAddress(new Address(poBox, street, city, region, postCode, country, type, label, isPrimary));
				}
				else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType))
				{
					int groupId = cursor.getInt(cursor.getColumnIndex(GroupMembership.GROUP_ROW_ID));
					// A second query resolves the group row id to its title and account, and skips
					// groups that are flagged as deleted. If nothing matches, the membership is
					// silently ignored.
					Cursor groupCursor = resolver.query(Groups.CONTENT_URI, null, Groups._ID + " = ?" + " and " + Groups.DELETED + "<>1"
					, new String[] {groupId + ""},null);
					if (groupCursor.moveToFirst())
					{
						String title = groupCursor.getString(groupCursor.getColumnIndex(Groups.TITLE));
						String notes = groupCursor.getString(groupCursor.getColumnIndex(Groups.NOTES));
						String accountName = groupCursor.getString(groupCursor.getColumnIndex(Groups.ACCOUNT_NAME));
						String accountType = groupCursor.getString(groupCursor.getColumnIndex(Groups.ACCOUNT_TYPE));
						int groupVisible = groupCursor.getInt(groupCursor.getColumnIndex(Groups.GROUP_VISIBLE));
						ContactGroup contactGroup = null;
						// Groups with both account name and type get the account-bound
						// constructor; a group missing either value falls back to the local
						// title/notes/id form.
						if (accountName != null && accountType != null)
						{
							contactGroup = new ContactGroup(accountName, accountType, groupVisible, title, notes, groupId);
						}
						else
						{
							contactGroup = new ContactGroup(title, notes, groupId);
						}
						contact.addGroup(contactGroup);
					}
					groupCursor.close();
				}
			}
		}
		finally
		{
			cursor.close();
		}

		// The contact is marked loaded only after the cursor is fully read. `findContact` and
		// `queueContact` use this flag to skip calling `loadData` again.
		contact.markLoaded();
		Logger.logDebugWithModule("ContactAPISdk5", "Set data for contact " + contact.toString());
	}

	/**
	 * Like the other insert helpers, this adds one Data insert per item and returns early on a
	 * null or empty list. Each row's RAW_CONTACT_ID is a back-reference to the result at index
	 * `offset` of the same batch. For example, with 12 operations already queued, the raw contact
	 * insert sits at index 12 and every phone row gets the id produced by that insert.
	 */
	private static void insertPhones(ArrayList operations, int offset, List phones)
	{
		if (phones == null || phones.size() == 0)
		{
			return;
		}

		for (Iterator it = phones.iterator(); it.hasNext();)
		{
			Phone phone = (Phone)it.next();
			operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, offset)
					.withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Phone.NUMBER, phone.getNumber())
					.withValue(CommonDataKinds.Phone.LABEL, phone.getLabel())
					.withValue(CommonDataKinds.Phone.TYPE, phone.getType())
					.withValue(CommonDataKinds.Phone.IS_PRIMARY, phone.getPriority())
					.build());
		}
	}

	private static void insertEmails(ArrayList operations, int offset, List emails)
	{
		if (emails == null || emails.size() == 0)
		{
			return;
		}

		for (Iterator it = emails.iterator(); it.hasNext();)
		{
			Email email = (Email)it.next();
			operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, offset)
					.withValue(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Email.ADDRESS, email.getAddress())
					.withValue(CommonDataKinds.Email.LABEL, email.getLabel())
					.withValue(CommonDataKinds.Email.TYPE, email.getType())
					.withValue(CommonDataKinds.Email.IS_PRIMARY, email.getPrimary())
					.build());
		}
	}

	private static void insertAddresses(ArrayList operations, int offset, List addresses)
	{
		if (addresses == null || addresses.size() == 0)
		{
			return;
		}

		for (Iterator it = addresses.iterator(); it.hasNext();)
		{
			Address address = (Address)it.next();
			operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, offset)
					.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(StructuredPostal.POBOX, address.getPoBox())
					.withValue(StructuredPostal.STREET, address.getStreet())
					.withValue(StructuredPostal.REGION, address.getRegion())
					.withValue(StructuredPostal.CITY, address.getCity())
					.withValue(StructuredPostal.POSTCODE, address.getPostalCode())
					.withValue(StructuredPostal.COUNTRY, address.getCountry())
					.withValue(StructuredPostal.LABEL, address.getLabel())
					.withValue(StructuredPostal.TYPE, address.getType())
					.withValue(StructuredPostal.IS_PRIMARY, address.getPrimary())
					.build());
		}
	}

	private static void insertIms(ArrayList operations, int offset, List ims)
	{
		if (ims == null || ims.size() == 0)
		{
			return;
		}

		for (Iterator it = ims.iterator(); it.hasNext();)
		{
			ImEntry im = (ImEntry)it.next();
			// Builds the fields common to every IM entry first; the subtype checks below add
			// protocol columns only where the entry carries them.
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, offset)
					.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
					.withValue(Im.DATA, im.getValue())
					.withValue(Im.LABEL, im.getLabel())
					.withValue(Im.TYPE, im.getType())
					.withValue(Im.IS_PRIMARY, im.getPrimary());

			if (im instanceof AuxDataIm)
			{
				AuxDataIm aim = (AuxDataIm)im;
				if (aim.getAuxData() != null && aim.getAuxData().length() != 0)
				{
					// A protocol that cannot be parsed stays 0. The entry's label is still written
					// as the custom protocol below.
					int protocol = 0;

					// `decodeImProtocol` turns the legacy encoded string into a protocol value. If
					// the result is not a plain number, `parseInt` throws and the catch leaves
					// `protocol` at 0.
					try
					{
						// 旧版联系人接口的协议编码转换为数字协议
						protocol = Integer.parseInt(Contacts.ContactMethods.decodeImProtocol(aim.getAuxData()).toString());
					}
					catch (NumberFormatException e)
					{
						Logger.logDebugWithModule("ContactAPISdk5", "No number format auxdata");
					}

					builder = builder.withValue(Im.PROTOCOL, protocol).withValue(Im.CUSTOM_PROTOCOL, aim.getLabel());
				}
			}
			else if (im instanceof ImWithExtras)
			{
				ImWithExtras aim = (ImWithExtras)im;
				builder = builder.withValue(Im.PROTOCOL, aim.getProtocol()).withValue(Im.CUSTOM_PROTOCOL, aim.getCustomProtocol());
			}

			operations.add(builder.build());
		}
	}

	private static void insertOrganizations(ArrayList operations, int offset, List orgList)
	{
		if (orgList == null || orgList.size() == 0)
		{
			return;
		}

		for (Iterator it = orgList.iterator(); it.hasNext();)
		{
			BasicOrganization org = (BasicOrganization)it.next();
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, offset)
					.withValue(Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Organization.COMPANY, org.getCompany())
					.withValue(CommonDataKinds.Organization.TITLE, org.getJobTitle())
					.withValue(CommonDataKinds.Organization.LABEL, org.getLabel())
					.withValue(CommonDataKinds.Organization.TYPE, org.getType())
					.withValue(CommonDataKinds.Organization.IS_PRIMARY, org.getPrimary());
			// Only the richer Organization subtype carries department, job description, symbol,
			// phonetic name and office location; a plain BasicOrganization writes just company, title,
			// label, type and primary flag.
			if (org instanceof Organization)
			{
				Organization detail = (Organization)org;
				builder = builder.withValue(CommonDataKinds.Organization.DEPARTMENT, detail.getDepartment())
						.withValue(CommonDataKinds.Organization.JOB_DESCRIPTION, detail.getJobDescription())
						.withValue(CommonDataKinds.Organization.SYMBOL, detail.getSymbol())
						.withValue(CommonDataKinds.Organization.PHONETIC_NAME, detail.getPhoneticName())
						.withValue(CommonDataKinds.Organization.OFFICE_LOCATION, detail.getOfficeLocation());
			}

			operations.add(builder.build());
		}
	}

	private static void insertNotes(ArrayList operations, int offset, List notes)
	{
		if (notes == null || notes.size() == 0)
		{
			return;
		}

		for (Iterator it = notes.iterator(); it.hasNext();)
		{
			String note = (String)it.next();
			operations.add(
					ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, offset)
						.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
						.withValue(Note.NOTE, note)
						.build());
		}
	}

	private static void insertNicknames(ArrayList operations, int offset, List nicks)
	{
		if (nicks == null || nicks.size() == 0)
		{
			return;
		}

		for (Iterator it = nicks.iterator(); it.hasNext();)
		{
			Nickname nick = (Nickname)it.next();
			operations.add(
					ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, offset)
						.withValue(Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
						.withValue(CommonDataKinds.Nickname.NAME, nick.getName())
						.withValue(CommonDataKinds.Nickname.LABEL, nick.getLabel())
						.withValue(CommonDataKinds.Nickname.TYPE, nick.getType())
						.build());
		}
	}

	private static void insertEvents(ArrayList operations, int offset, List eventList)
	{
		if (eventList == null || eventList.size() == 0 )
		{
			return;
		}
		for (Iterator it = eventList.iterator(); it.hasNext();)
		{
			Event event = (Event)it.next();
			operations.add(
					ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, offset)
						.withValue(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
						.withValue(CommonDataKinds.Event.START_DATE, event.getStartDate())
						.withValue(CommonDataKinds.Event.LABEL, event.getLabel())
						.withValue(CommonDataKinds.Event.TYPE, event.getType())
						.build());
		}
	}

	/**
	 * Rebuilds the contact index from every non-deleted raw contact, newest raw id first. Each
	 * kept row becomes a Contact with its aggregate id, raw id, starred flag and display name;
	 * detail rows are left for `loadData`.
	 */
	final synchronized void loadContacts()
	{
		contactStore = new ContactStoreSdk5();
		String selection = RawContacts.DELETED + "<>1";

		// On API level 7 the raw-contact query skips the DISPLAY_NAME_PRIMARY filter, and the name
		// is fetched per row from the aggregated contact further down.
		if (Build.VERSION.SDK_INT != 7)
		{
			selection += (" and " + RawContacts.DISPLAY_NAME_PRIMARY + " is not null");
		}

		// Rows sort by raw id descending, so when several raw contacts share one aggregate id, the
		// newest one creates the Contact and the older ones only add their accounts to it.
		Cursor cursor = resolver.query(RawContacts.CONTENT_URI, null, selection, null, RawContacts._ID + " desc");
		if (cursor == null)
		{
			return;
		}

		int accountNameId = cursor.getColumnIndex(RawContacts.ACCOUNT_NAME);
		int accountTypeId = cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
		int rawContactId = cursor.getColumnIndex(RawContacts._ID);
		int starredId = cursor.getColumnIndex(RawContacts.STARRED);
		int containerId = cursor.getColumnIndex(RawContacts.CONTACT_ID);

		try
		{
			while (cursor.moveToNext())
			{
				Contact contact = new Contact();
				String accountName = cursor.getString(accountNameId);
				String accountType = cursor.getString(accountTypeId);
				int container = cursor.getInt(containerId);
				int raw = cursor.getInt(rawContactId);
				int starred = cursor.getInt(starredId);
				// Opens a separate one-row query on the aggregated contact for each raw contact,
				// closing it in `finally` even if reading the name fails.
				if (Build.VERSION.SDK_INT == 7)
				{
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, container);
					Cursor c = null;
					try
					{
						c = resolver.query(uri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null,null, null);
						if (c.moveToFirst())
						{
							contact.setDisplayName(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
						}
					}
					finally
					{
						if (c != null)
						{
							c.close();
						}
					}
				}
				else
				{
					String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					contact.setDisplayName(displayName);
				}

				// Merging applies only to rows that have both account name and type. For example,
				// raw ids 9 and 7 in two accounts under aggregate id 4 give one Contact holding
				// both accounts. A row with no account is always stored as its own Contact.
				if (accountName != null && accountType != null)
				{
					ContactAccount account = new ContactAccount(accountName, accountType);
					if (contactStore.hasContactId(container))
					{
						contactStore.getContactById(container).addAccount(account);
						continue;
					}
					else
					{
						contact.addAccount(account);
					}
				}

				contact.setId(container);
				contact.setRawContactId(raw);
				contact.setStarred(starred);
				Logger.logDebugWithModule("ContactAPISdk5", contact.toString());
				contactStore.addContact(contact);
			}
		}
		finally
		{
			cursor.close();
		}
	}

	private static void insertWebsites(ArrayList operations, int offset, List webList)
	{
		if (webList == null || webList.size() == 0)
		{
			return;
		}

		for (Iterator it = webList.iterator(); it.hasNext();)
		{
			Website web = (Website)it.next();
			operations.add(
					ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, offset)
						.withValue(Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE)
						.withValue(CommonDataKinds.Website.DATA, web.getUrl())
						.withValue(CommonDataKinds.Website.LABEL, web.getLabel())
						.withValue(CommonDataKinds.Website.TYPE, web.getType())
						.build());
		}
	}

	/**
	 * 加载帐户信息
	 */
	final synchronized void loadAccounts()
	{
		// Registers every account on the device with the shared AccountRegistry; `queueContact`
		// later asks that registry for the account to write into.
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccounts();
		for (int i = 0; i < accounts.length; i++)
		{
			Account account = accounts[i];
			AccountRegistry reg = AccountRegistry.getInstance();
			reg.addAccount(new ContactAccount(account.name, account.type));
			Logger.logDebugWithModule("ContactAPISdk5", "Find Account : " + account.name + " " + account.type);
		}
	}

	private static void insertRelations(ArrayList operations, int offset, List relList)
	{
		if (relList == null || relList.size() == 0)
		{
			return;
		}

		for (Iterator it = relList.iterator(); it.hasNext();)
		{
			Relation rel = (Relation)it.next();
			operations.add(
					ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, offset)
						.withValue(Data.MIMETYPE, CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
						.withValue(CommonDataKinds.Relation.NAME, rel.getName())
						.withValue(CommonDataKinds.Relation.LABEL, rel.getLabel())
						.withValue(CommonDataKinds.Relation.TYPE, rel.getType())
						.build());
		}
	}

	/**
	 * 加载分组信息
	 */
	final synchronized void loadGroups()
	{
		// Reads every non-deleted group into GroupCacheHolder, which `insertGroupMemberships` uses
		// later to find ids and the default group.
		String selection = Groups.DELETED + "<>1";
		Cursor cursor = resolver.query(Groups.CONTENT_URI, null, selection, null, null);
		// The cache is initialised before the null-cursor check, so it is set up even when the
		// query returns nothing.
		GroupCacheHolder.instance.setResolver(resolver);
		if (cursor == null)
		{
			return;
		}

		while (cursor.moveToNext())
		{
		    String title = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
		    String notes = cursor.getString(cursor.getColumnIndex(Groups.NOTES));
		    long id = cursor.getInt(cursor.getColumnIndex(Groups._ID));
		    String accountName = cursor.getString(cursor.getColumnIndex(Groups.ACCOUNT_NAME));
		    String accountType = cursor.getString(cursor.getColumnIndex(Groups.ACCOUNT_TYPE));
		    int groupVisible = cursor.getInt(cursor.getColumnIndex(Groups.GROUP_VISIBLE));
		    
		    // Groups without a title are not cached at all.
		    if(title != null)
		    {
		    	ContactGroup group = null;
		    	if (accountName != null && accountType != null)
		    	{
		    		group = new ContactGroup(accountName, accountType, groupVisible, title, notes, id);
		    	}
		    	else
		    	{
		    		group = new ContactGroup(title, notes, id);
		    	}
		    	
		    	GroupCacheHolder.instance.putGroup(group);
		    	Logger.logDebugWithModule("ContactAPISdk5", "Find group : " + group.toString());
		    }
		}
		cursor.close();
	}
	
	/**
	 * Adds group-membership rows for the raw contact at `offset`. A contact with no groups is put
	 * into the cache's default group, and no row is added if there is no default group.
	 */
	private static void insertGroupMemberships(ArrayList operations, int offset, List groupList)
	{
		if (groupList == null || groupList.size() == 0)
		{
			// 没有分组时加入默认分组
			ContactGroup group = GroupCacheHolder.instance.getDefaultGroup();
			if(group != null)
			{
				operations.add(
						ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(
								Data.RAW_CONTACT_ID, offset).withValue(Data.MIMETYPE,
								GroupMembership.CONTENT_ITEM_TYPE).withValue(GroupMembership.GROUP_ROW_ID,
								group.getId()).build());
			}
		}
		else
		{
			for (Iterator iterator = groupList.iterator(); iterator.hasNext();)
			{
				ContactGroup group = (ContactGroup)iterator.next();
				
				// Groups with an empty title are skipped. For the others, `syncGroup` runs
				// before `getId` is read, so the row uses whatever id the cache sets on the group.
				if(TextUtils.isEmpty(group.getTitle()) == false){
					GroupCacheHolder.instance.syncGroup(group);
					operations.add(
							ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(
									Data.RAW_CONTACT_ID, offset).withValue(Data.MIMETYPE,
									GroupMembership.CONTENT_ITEM_TYPE).withValue(GroupMembership.GROUP_ROW_ID,
									group.getId()).build());
				}
			}
		}
	}

	
	/**
	 * Looks up a contact by index and fills in its details on first access. `loadData` runs while
	 * holding the contact's own monitor, the same lock `queueContact` takes before loading.
	 */
	@Override
	public final Contact findContact(ContactIdIndex id)
	{
		Contact contact = contactStore.findContact(id);
		if (!contact.isLoaded())
		{
			synchronized (contact)
			{
				// another thread may have loaded it while this one waited for the lock
				if (!contact.isLoaded())
					loadData(contact, contact.getRawContactId());
			}
		}

		return contact;
	}

	/* (non-Javadoc)
	 * @see com.daltavia.sprite.helper.ContactAPI#queueContact(com.daltavia.sprite.contact.Contact)
	 */
	@Override
	public final synchronized void queueContact(Contact contact) throws InterruptedException
	{
	    // Blocks until the inherited `ready` flag is set; `wait()` releases this object's monitor,
	    // so the thread that sets the flag can enter and notify.
	    while (!ready)
	    {
	    	wait();
	    }
	    	    
		// 同名且电话相同的联系人视为已存在
		if (contactStore.containsDisplayName(contact.getDisplayName()))
		{
			// A queued contact counts as already present when a stored contact with the same
			// display name has an equal phone list, or when both have none. For example, "Ann"
			// with [555] matches a stored "Ann" with [555] and is skipped, while "Ann" with no
			// phones does not match a stored "Ann" with [555].
			List contacts = contactStore.getByDisplayName(contact.getDisplayName());
			for (Iterator it = contacts.iterator(); it.hasNext();)
			{
				Contact c = (Contact)it.next();
				// Stored contacts may not have been loaded yet, so their phones are read from the
				// provider before comparing.
				if (!c.isLoaded())
				{
					synchronized (c)
					{
						if (!c.isLoaded())
							loadData(c, c.getRawContactId());
					}
				}

				List phoneList = c.getPhones();
				List importPhoneList = contact.getPhones();
				if (phoneList == null && importPhoneList == null)
				{
					Logger.logDebugWithModule("ContactAPISdk5", "Contact already in the phone" + contact.toString());
					return;
				}

				if (phoneList != null && importPhoneList != null)
				{
					if (importPhoneList.equals(phoneList))
					{
						Logger.logDebugWithModule("ContactAPISdk5", "Contact already in the phone" + contact.toString());
						return;
					}
				}
			}
		}

		Set accounts = contact.getAccounts();
		Logger.logDebugWithModule("ContactAPISdk5", "Try to add contact " + contact.toString());
		// Index of the first raw-contact insert for this contact; every data row below
		// back-references this position in the same operation list.
		int offset = operations.size();

		// With no account set on the contact, one raw contact is written to the registry's
		// preferred account. If there is none, null name and type are stored.
		if (accounts == null)
		{
			AccountRegistry reg = AccountRegistry.getInstance();
			ContactAccount account = reg.getPreferredAccount(null);
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE,
					account == null ? null : account.getType())
					.withValue(RawContacts.ACCOUNT_NAME,
					account == null ? null : account.getName())
					.withValue(ContactsContract.Contacts.DISPLAY_NAME, contact.getDisplayName())
					.withValue(RawContacts.STARRED, contact.getStarred())
					.withValue(RawContacts.VERSION, 2);
			
			if (Build.VERSION.SDK_INT != 7)
			{
				builder = builder.withValue(RawContacts.DISPLAY_NAME_PRIMARY, contact.getDisplayName());
			}
			
			operations.add(builder.build());
		}
		else
		{
			// One raw contact is inserted per account, each in the account the registry prefers
			// for it and stamped with the current time as SOURCE_ID. All data rows still
			// back-reference `offset`, which is the first of these inserts.
			for (Iterator iterator = accounts.iterator(); iterator.hasNext();)
			{
				ContactAccount account = (ContactAccount)iterator.next();
				AccountRegistry reg = AccountRegistry.getInstance();
				ContactAccount preferred = reg.getPreferredAccount(account);
				String accountName = preferred == null ? null : preferred.getName();
				String accountType = preferred == null ? null : preferred.getType();
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
						.withValue(RawContacts.ACCOUNT_TYPE, accountType)
						.withValue(RawContacts.ACCOUNT_NAME, accountName)
						.withValue(RawContacts.STARRED, contact.getStarred())
						.withValue(RawContacts.VERSION, 2)
						.withValue(RawContacts.SOURCE_ID, System.currentTimeMillis());
				
				if (Build.VERSION.SDK_INT != 7)
				{
					builder = builder.withValue(RawContacts.DISPLAY_NAME_PRIMARY, contact.getDisplayName());
				}
				
				operations.add(builder.build());
			}
		}

		// The local alias shadows the field so the helper calls below all append to the same
		// pending list.
		ArrayList operations = this.operations;
		insertAddresses(operations, offset, contact.getAddresses());
		insertEmails(operations, offset, contact.getEmails());
		insertIms(operations, offset, contact.getIms());
		insertOrganizations(operations, offset, contact.getOrganizations());
		insertPhones(operations, offset, contact.getPhones());
		insertNotes(operations, offset, contact.getNotes());
		insertWebsites(operations, offset, contact.getWebsites());
		insertRelations(operations, offset, contact.getRelations());
		insertEvents(operations, offset, contact.getEvents());
		insertNicknames(operations, offset, contact.getNicknames());
		Name name = contact.getName();
		// A structured-name row is always written. Without a Name object, the whole display name
		// goes into the given-name column.
		if (name != null)
		{
			operations.add(
					ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, offset)
						.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
						.withValue(StructuredName.DISPLAY_NAME, name.getDisplayName())
						.withValue(StructuredName.FAMILY_NAME, name.getFamilyName())
						.withValue(StructuredName.GIVEN_NAME, name.getGivenName())
						.withValue(StructuredName.MIDDLE_NAME, name.getMiddleNames())
						.build());
		}
		else
		{
			operations.add(
					ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, offset)
						.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
						.withValue(StructuredName.GIVEN_NAME, contact.getDisplayName())
						.build());
		}
		
		List groupList = contact.getGroups();
		insertGroupMemberships(operations, offset, groupList);
		
		// 每30个联系人形成一批交给写入线程
		pendingContactCount++;
		// After 30 queued contacts, a copy of the pending operations becomes one batch. For
		// example, 65 contacts give batches at the 30th and 60th, and `start()` flushes the last
		// 5.
		if (pendingContactCount >= 30)
		{
			Logger.logDebugWithModule("ContactAPISdk5", "-------------------------------------Add an batch");
			synchronized (batchLock)
			{
				// A copy is queued because `operations` is cleared right after and keeps being
				// reused for the next contacts.
				batches.offer(new ArrayList(this.operations));
				paused = false;
				batchLock.notifyAll();
			}

			// Clearing happens outside `batchLock` but still under this object's monitor, which
			// `queueContact` holds for its whole run.
			this.operations.clear();
			pendingContactCount = 0;
		}
	}

	/* (non-Javadoc)
	 * @see com.daltavia.sprite.helper.ContactAPI#clear()
	 */
	@Override
	public final void clear()
	{
		// Starts a ContactSdk5InitThread with this object and returns at once, without waiting for
		// it.
		new ContactSdk5InitThread(this).start();
	}

	/* (non-Javadoc)
	 * @see com.daltavia.sprite.helper.ContactAPI#getAllContacts()
	 */
	@Override
	public final synchronized Collection getAllContacts() throws InterruptedException
	{	
	    // Waits for the same `ready` flag as `queueContact`, then returns the store's collection
	    // of all contacts.
	    while (!ready)
	    {
	    	wait();
	    }
	    
		return contactStore.getAllKeys();
	}

	/* (non-Javadoc)
	 * @see com.daltavia.sprite.helper.ContactAPI#stop()
	 */
	@Override
	public final synchronized void stop()
	{
		// When no restore thread runs, it resets the pending list, the batch queue and both flags,
		// and then starts a restore thread that reads from this object. A call while one runs
		// returns without doing anything.
		if (!started || !restoreThread.isAlive())
		{
			operations.clear();
			batches.clear();
			finished = false;
			started = true;
			paused = true;
		    restoreThread = new ContactSdk5RestoreThread(this, (byte)0);
			restoreThread.start();
			return;
		}
		return;
	}

	/* (non-Javadoc)
	 * @see com.daltavia.sprite.helper.ContactAPI#start()
	 */
	@Override
	public final void start()
	{
		// Runs under `batchLock` rather than this object's monitor. Any operations left over
		// (fewer than 30 contacts' worth) become a final batch before the queue is marked
		// finished.
		synchronized (batchLock)
		{
			if (operations.size() != 0)
			{
				batches.offer(new ArrayList(operations));
				Logger.logDebugWithModule("ContactAPISdk5", "-------------------------------------Add an batch");
				operations.clear();
				pendingContactCount = 0;
			}

			// `finished` and `paused` are set together under the lock, and `notifyAll` wakes a
			// writer waiting on `batchLock` so it can drain the remaining batches.
			paused = false;
			finished = true;
			batchLock.notifyAll();
		}
	}

	/* (non-Javadoc)
	 * @see com.daltavia.sprite.helper.ContactAPI#deleteAllContacts()
	 */
	@Override
	public final synchronized boolean deleteAllContacts() throws InterruptedException
	{
	    // After `ready` is set, this empties the in-memory store and deletes every raw contact,
	    // aggregated contact and data row the resolver will remove. It always returns true.
	    while (!ready)
	    {
	    	wait();
	    }
	    
		contactStore.clear();
		resolver.delete(RawContacts.CONTENT_URI, null, null);
		resolver.delete(ContactsContract.Contacts.CONTENT_URI, null, null);
		resolver.delete(Data.CONTENT_URI, null, null);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.daltavia.sprite.helper.ContactAPI#getContactCount()
	 */
	@Override
	public final synchronized int getContactCount() throws InterruptedException
	{
	    // Once `ready` is set, returns the number of contacts in the store. It throws
	    // IllegalStateException if `loadContacts` has never built the store.
	    while (!ready)
	    {
	    	wait();
	    }
	    
		if (contactStore == null)
		{
			throw new IllegalStateException("Contact collection hasn't been inited");
		}
		
		return contactStore.size();
	}

	public final void startReinit()
	{
		// Starts a ContactSdk5ReinitThread with this object and returns without waiting.
		new ContactSdk5ReinitThread(this).start();
	}

	/**
	 * Static entry point that sets `paused` back to true on the given instance.
	 */
	static void pause(ContactAPISdk5 api)
	{
		api.paused = true;
	}

	/**
	 * Static entry point that starts a ContactSdk5UpdateThread for the given instance.
	 */
	static void startUpdateThread(ContactAPISdk5 api)
	{
		new ContactSdk5UpdateThread(api).start();
	}

}
