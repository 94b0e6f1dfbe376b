/*
 * Reads and writes the phone's contacts through the legacy android.provider.Contacts tables, using
 * the resolver and ready flag inherited from ContactAPI. loadContacts builds a ContactStoreSdk3 of
 * people with only their basic columns. Phones, emails, addresses, IMs, organizations and group
 * memberships are fetched later by fillContact, when findContact or queueContact first needs a
 * contact. queueContact, getAllContacts and getContactCount block on this object until ready is
 * true and they are notified. Writing goes through queueContact, which creates a person and then
 * inserts each kind of detail keyed by the new person id.
 */
package com.daltavia.sprite.helper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Contacts;

import com.daltavia.sprite.contact.ContactAccount;
import com.daltavia.sprite.contact.Address;
import com.daltavia.sprite.contact.AuxDataIm;
import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.ContactGroup;
import com.daltavia.sprite.contact.ContactIdIndex;
import com.daltavia.sprite.contact.Email;
import com.daltavia.sprite.contact.ImEntry;
import com.daltavia.sprite.contact.ImWithExtras;
import com.daltavia.sprite.contact.BasicOrganization;
import com.daltavia.sprite.contact.Phone;
import com.daltavia.sprite.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContactAPISdk3 extends ContactAPI {

	private AtomicBoolean inited = new AtomicBoolean();

	/**
	 * Replaced as a whole by each loadContacts call; null until the first load.
	 */
	ContactStoreSdk3 contacts = null;

	@SuppressWarnings("deprecation")
	private List loadEmails(int id) {
		List emails = new ArrayList();
		String where = "person = ? AND kind = ?";
		String[] whereParameters = new String[] { id + "",
				String.valueOf(Contacts.KIND_EMAIL) };

		Cursor emailCur = resolver.query(Contacts.ContactMethods.CONTENT_URI,
				null, where, whereParameters, null);
		while (emailCur.moveToNext()) {
			String address = emailCur.getString(emailCur
					.getColumnIndex("data"));
			String type = emailCur.getString(emailCur
					.getColumnIndex("type"));
			String customLabel = emailCur.getString(emailCur
					.getColumnIndex("label"));
			int isPrimary = emailCur.getInt(emailCur
					.getColumnIndex("isprimary"));
			Email email = new Email(address, type, customLabel, isPrimary);
			emails.add(email);
		}
		emailCur.close();
		return emails;
	}

	@SuppressWarnings("deprecation")
	private void savePhones(int id, List phones) {
		if (phones == null) {
			return;
		}

		Iterator iter = phones.iterator();

		while (iter.hasNext()) {
			Phone phone = (Phone) iter.next();
			ContentValues cv = new ContentValues();
			cv.put("person", id);
			cv.put("number", phone.getNumber());
			cv.put("label", phone.getLabel());
			cv.put("type", phone.getType());
			cv.put("isprimary", phone.getPriority());
			resolver.insert(Contacts.Phones.CONTENT_URI, cv);
		}

	}

	@SuppressWarnings("deprecation")
	void fillContact(Contact c, int id) {
		// add phone
		List phones = new ArrayList();
		String where = "person = ?";
		String[] whereParameters = new String[] { id + "" };
		Cursor phonesCur = resolver.query(Contacts.Phones.CONTENT_URI, null,
				where, whereParameters, null);

		while (phonesCur.moveToNext()) {
			String number = phonesCur.getString(phonesCur
					.getColumnIndex("number"));
			int type = phonesCur.getInt(phonesCur
					.getColumnIndex("type"));
			String customLabel = phonesCur.getString(phonesCur
					.getColumnIndex("label"));
			int isPrimary = phonesCur.getInt(phonesCur
					.getColumnIndex("isprimary"));
			Phone p = new Phone(number, type, customLabel, isPrimary);
			phones.add(p);
		}
		phonesCur.close();
		c.setPhones(phones);

		// add emails
		List emails = loadEmails(id);
		c.setEmails(emails);

		// add address
		List addresses = loadAddresses(id);
		c.setAddresses(addresses);

		// add IM
		List ims = new ArrayList();
		where = "person = ? AND kind = ?";
		whereParameters = new String[] { id + "",
				String.valueOf(Contacts.KIND_IM) };
		Cursor imCur = resolver.query(Contacts.ContactMethods.CONTENT_URI, null,
				where, whereParameters, null);

		while (imCur.moveToNext()) {
			String address = imCur.getString(imCur
					.getColumnIndex("data"));
			String type = String.valueOf(imCur.getInt(imCur
					.getColumnIndex("type")));
			String label = imCur.getString(imCur
					.getColumnIndex("label"));
			int isPrimary = imCur.getInt(imCur
					.getColumnIndex("isprimary"));
			String auxdata = imCur.getString(imCur
					.getColumnIndex("aux_data"));
			// IM rows with an empty data value are dropped.
			if (address.length() > 0) {
				AuxDataIm im = new AuxDataIm(address, type, label, isPrimary,
						auxdata);
				ims.add(im);
			}

		}
		imCur.close();
		c.setIms(ims);

		// add organizations
		List organizations = loadOrganizations(id);
		c.setOrganizations(organizations);

		// add group
		List groups = new ArrayList();
		where = "person = ? ";
		whereParameters = new String[] { id + "" };
		// Each membership row gives a group id. That id is looked up in Groups with a second
		// cursor to get the name, notes and sync account.
		Cursor groupCur = resolver.query(Contacts.GroupMembership.CONTENT_URI,
				null, where, whereParameters, null);
		while (groupCur.moveToNext()) {
			int groupId = groupCur.getInt(groupCur
					.getColumnIndex("group_id"));
			where = "_id = ? ";
			whereParameters = new String[] { groupId + "" };
			Cursor c2 = resolver.query(Contacts.Groups.CONTENT_URI, null, where,
					whereParameters, null);

			if (c2.moveToFirst()) {
				String name = c2.getString(c2
						.getColumnIndex("name"));
				String notes = c2.getString(c2
						.getColumnIndex("notes"));

				int index = c2.getColumnIndex("_sync_account");
				if (index != -1) {
					String account = c2.getString(index);
					// A sync account containing "@" makes this an account group under
					// "com.google"; otherwise the plain name and notes form the group.
					if (account != null && account.contains("@")) {

						groups.add(new ContactGroup(account, "com.google", 1,
								name, notes, groupId));
						// Closed here because continue skips the close below.
						c2.close();
						continue;

					}
				}
				groups.add(new ContactGroup(name, notes, groupId));
			}
			c2.close();

		}
		groupCur.close();

		c.setGroups(groups);
		c.markLoaded();
	}

	@SuppressWarnings("deprecation")
	private List loadAddresses(int id) {
		List addresses = new ArrayList();
		String where = "person = ? AND kind = ?";
		String[] whereParameters = new String[] { id + "",
				String.valueOf(Contacts.KIND_POSTAL) };

		Cursor addrCur = resolver.query(Contacts.ContactMethods.CONTENT_URI,
				null, where, whereParameters, null);

		while (addrCur.moveToNext()) {
			String address = addrCur.getString(addrCur
					.getColumnIndex("data"));
			String type = String.valueOf(addrCur.getInt(addrCur
					.getColumnIndex("type")));
			String customLabel = addrCur.getString(addrCur
					.getColumnIndex("label"));
			int isPrimary = addrCur.getInt(addrCur
					.getColumnIndex("isprimary"));
			Address addr = new Address(address, type, customLabel, isPrimary);
			addresses.add(addr);
		}
		addrCur.close();
		return addresses;
	}

	@SuppressWarnings("deprecation")
	private void saveEmails(int id, List emails) {
		if (emails == null) {
			return;
		}
		Iterator iter = emails.iterator();

		while (iter.hasNext()) {
			Email email = (Email) iter.next();
			ContentValues cv = new ContentValues();
			cv.put("person", id);
			cv.put("type", email.getType());
			cv.put("data", email.getAddress());
			cv.put("label", email.getLabel());
			cv.put("isprimary", email.getPrimary());
			cv.put("kind", Contacts.KIND_EMAIL);
			resolver.insert(Contacts.ContactMethods.CONTENT_URI, cv);

		}
	}

	@SuppressWarnings("deprecation")
	private List loadOrganizations(int id) {
		List organizations = new ArrayList();
		String where = "person = ?";
		String[] whereParameters = new String[] { id + "" };

		Cursor orgCur = resolver.query(Contacts.Organizations.CONTENT_URI, null,
				where, whereParameters, null);
		while (orgCur.moveToNext()) {
			String companyName = orgCur.getString(orgCur
					.getColumnIndex("company"));
			String title = orgCur.getString(orgCur
					.getColumnIndex("title"));
			String customLabel = orgCur.getString(orgCur
					.getColumnIndex("label"));
			int isPrimary = orgCur.getInt(orgCur
					.getColumnIndex("isprimary"));
			// The type is parsed from text, so a null or non-numeric value throws
			// NumberFormatException out of the load.
			int type = Integer.parseInt(orgCur.getString(orgCur
					.getColumnIndex("type")));
			BasicOrganization org = new BasicOrganization(companyName, title,
					customLabel, isPrimary, type);
			organizations.add(org);
		}
		orgCur.close();
		return organizations;
	}

	@SuppressWarnings("deprecation")
	private void saveAddresses(int id, List addresses) {
		if (addresses == null) {
			return;
		}
		Iterator iter = addresses.iterator();

		while (iter.hasNext()) {
			Address address = (Address) iter.next();

			ContentValues cv = new ContentValues();
			cv.put("person", id);
			cv.put("type", address.getType());
			// The address is written in its toString form, which loadAddresses reads back as a
			// single data string.
			cv.put("data", address.toString());
			cv.put("label", address.getLabel());
			cv.put("isprimary", address.getPrimary());
			cv.put("kind", Contacts.KIND_POSTAL);
			resolver.insert(Contacts.ContactMethods.CONTENT_URI, cv);

		}
	}

	void startWorkerThread() {
		new ContactSdk3UpdateThread(this).start();
	}

	@SuppressWarnings("deprecation")
	private void saveIms(int id, List imEntries) {
		if (imEntries == null) {
			return;
		}
		Iterator iter = imEntries.iterator();

		while (iter.hasNext()) {
			ImEntry im = (ImEntry) iter.next();

			ContentValues cv = new ContentValues();
			cv.put("person", id);
			cv.put("type", im.getType());
			cv.put("data", im.getValue());
			cv.put("isprimary", im.getPrimary());
			if (im instanceof AuxDataIm) {
				AuxDataIm aim = (AuxDataIm) im;
				cv.put("aux_data", aim.getAuxData());
				cv.put("label", im.getLabel());
			} else if (im instanceof ImWithExtras) {
				ImWithExtras extrasIm = (ImWithExtras) im;
				String label = extrasIm.getLabel();
				int type = Integer.parseInt(extrasIm.getProtocol());
				// entries with protocol 8 are not written
				if (type == 8) {
					continue;
				}

				cv.put("aux_data",
						Contacts.ContactMethods.encodePredefinedImProtocol(Integer
								.parseInt(extrasIm.getProtocol())));
				cv.put("label", label);
			}
			cv.put("kind", Contacts.KIND_IM);
			resolver.insert(Contacts.ContactMethods.CONTENT_URI, cv);

		}

	}

	@SuppressWarnings("deprecation")
	private void saveOrganizations(int id, List organizations) {
		if (organizations == null) {
			return;
		}
		Iterator iter = organizations.iterator();

		while (iter.hasNext()) {
			BasicOrganization org = (BasicOrganization) iter.next();

			ContentValues cv = new ContentValues();
			cv.put("person", id);
			cv.put("company", org.getCompany());
			cv.put("title", org.getJobTitle());
			cv.put("isprimary", org.getPrimary());
			cv.put("label", org.getLabel());
			cv.put("type", org.getType());

			resolver.insert(Contacts.Organizations.CONTENT_URI, cv);

		}

	}

	@SuppressWarnings("deprecation")
	final synchronized void loadContacts() {
		contacts = new ContactStoreSdk3();

		Cursor p = null;
		try {
			p = resolver.query(Contacts.People.CONTENT_URI, null, null, null, null);

			Logger.logDebugWithModule("ContactAPISdk3",
					"Contact num: " + p.getCount());
			if (p != null) {
				while (p.moveToNext()) {
					Contact contact = new Contact();
					contact.setId(p.getInt(p.getColumnIndex("_id")));
					contact.setDisplayName(p.getString(p.getColumnIndex("display_name")));
					contact.setStarred(p.getInt(p.getColumnIndex("starred")));

					int index = p.getColumnIndex("_sync_account");
					if (index != -1) {
						String account = p.getString(index);
						if (account != null && account.contains("@")) {
							contact.addAccount(new ContactAccount(account));
						}

					}

					List notes = new ArrayList();
					notes.add(p.getString(p.getColumnIndex("notes")));
					contact.setNotes(notes);

					Logger.logDebugWithModule("ContactAPISdk3",
							"Add contact:" + contact.toString());
					contacts.addContact(contact);

				}
			}

		} finally {
			if (p != null) {
				p.close();
			}
		}
	}

	@SuppressWarnings("deprecation")
	final synchronized void exportGroups() {
		GroupCacheHolder.instance.setResolver(resolver);
		Cursor groupCur = resolver.query(Contacts.Groups.CONTENT_URI, null, null, null,
				null);
		while (groupCur.moveToNext()) {

			int id = groupCur.getInt(groupCur.getColumnIndex("_id"));
			String name = groupCur.getString(groupCur.getColumnIndex("name"));
			String notes = groupCur.getString(groupCur.getColumnIndex("notes"));

			int index = groupCur.getColumnIndex("_sync_account");
			if (index != -1) {
				String account = groupCur.getString(index);
				if (account != null && account.contains("@")) {
					ContactGroup cg = new ContactGroup(account,
							"com.google", 1, name, notes, id);

					GroupCacheHolder.instance.putGroup(cg);

					continue;
				}
			}

			ContactGroup cg = new ContactGroup(name, notes, id);

			GroupCacheHolder.instance.putGroup(cg);

		}
		groupCur.close();

	}

	@Override
	public final Contact findContact(ContactIdIndex key) {
		Contact c = contacts.findContact(key);
		if (!c.isLoaded()) {
			synchronized (c) {
				fillContact(c, c.getId());
			}
		}
		return c;

	}

	@SuppressWarnings("deprecation")
	@Override
	public final synchronized void queueContact(Contact c)
			throws InterruptedException {
		while (!ready) {
			wait();
		}

		if (contacts.containsDisplayName(c.getDisplayName())) {
			Iterator iter = contacts.getByDisplayName(c.getDisplayName()).iterator();
			List phoneList = null;
			List importPhoneList = null;
			while (iter.hasNext()) {
				Contact otherContact = (Contact) iter.next();
				if (!otherContact.isLoaded()) {
					synchronized (otherContact) {
						fillContact(otherContact, otherContact.getId());
					}
				}
				phoneList = otherContact.getPhones();
				importPhoneList = c.getPhones();
				if (phoneList == null && importPhoneList == null) {
					Logger.logDebugWithModule("ContactAPISdk3",
							"Contact already in the phone" + c.toString());
					return;
				}
				if (phoneList == null || importPhoneList == null) {
					continue;
				}

				if (importPhoneList.equals(phoneList)) {
					Logger.logDebugWithModule("ContactAPISdk3",
							"Contact already in the phone" + c.toString());
					return;
				}

			}

		}
		Logger.logDebugWithModule("ContactAPISdk3",
				"Try to add contact: " + c.toString());
		// Only the first note is stored. The person is created in the My Contacts group, and its
		// id is parsed from the returned URI.
		ContentValues cv = new ContentValues();
		cv.put("name", c.getDisplayName());
		if (c.getNotes() != null && c.getNotes().get(0) != null) {
			cv.put("notes", (String) c.getNotes().get(0));
		}

		cv.put("starred", c.getStarred());
		int id = (int) ContentUris.parseId(Contacts.People.createPersonInMyContactsGroup(
				resolver, cv));

		// Details are inserted after the person exists because each row needs the new id.
		saveAddresses(id, c.getAddresses());
		saveEmails(id, c.getEmails());
		saveIms(id, c.getIms());
		saveOrganizations(id, c.getOrganizations());
		savePhones(id, c.getPhones());

		GroupCacheBase g;
		g = GroupCacheHolder.instance;
		// Without groups the method ends here, after all details are already saved.
		if (c.getGroups() == null) {
			return;
		}
		Iterator iter = c.getGroups().iterator();

		while (iter.hasNext()) {
			ContactGroup group = (ContactGroup) iter.next();
			// syncGroup runs before the membership insert. The values are cleared so the name,
			// notes and starred from the person insert don't go into membership rows.
			g.syncGroup(group);
			cv.clear();
			cv.put("person", id);
			cv.put("group_id", group.getId());
			resolver.insert(Contacts.GroupMembership.CONTENT_URI, cv);
		}

	}

	@Override
	public final void clear() {
		// Returns at once; the work happens on the new thread.
		new ContactSdk3InitThread(this).start();
	}

	@Override
	public final synchronized Collection getAllContacts()
			throws InterruptedException {
		// Returns the store's keys rather than Contact objects.
		while (!ready) {
			wait();
		}
		return contacts.getAllKeys();

	}

	@Override
	public final synchronized void stop() {
	}

	@Override
	public final synchronized void start() {
		new ContactSdk3ReinitThread(this).start();
	}

	@SuppressWarnings("deprecation")
	@Override
	public final synchronized boolean deleteAllContacts() {
		// Removes every People row with no selection, leaves the cached store untouched, and
		// returns true in every case.
		resolver.delete(Contacts.People.CONTENT_URI, null, null);
		return true;
	}

	@Override
	public final synchronized int getContactCount() throws InterruptedException {
		while (!ready) {
			wait();
		}
		if (contacts == null) {
			throw new IllegalStateException(
					"Contact collection hasn't been inited");
		}
		return contacts.size();

	}

}
