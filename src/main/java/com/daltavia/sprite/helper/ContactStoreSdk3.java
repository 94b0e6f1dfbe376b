/*
 * In-memory contact index with two maps kept in step by addContact. One maps an
 * id-and-display-name key to the contact; the other maps a display name to the list of contacts
 * that share it. Every method is synchronized on the store.
 */
package com.daltavia.sprite.helper;

import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.ContactStore;
import com.daltavia.sprite.contact.ContactIdIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * @category 磨团Sdk3使用的缓存
 * @see ContactStore
 */
public final class ContactStoreSdk3 extends ContactStore {

	private HashMap contactsByKey = new HashMap();

	/**
	 * The key of this map is the contact's display name
	 */
	private HashMap contactsByDisplayName = new HashMap();

	public final synchronized Contact findContact(ContactIdIndex pattern) {
		return (Contact) this.contactsByKey.get(pattern);
	}

	public final synchronized Collection getAllKeys() {
		// A copy, so a caller can walk it while other threads add contacts or clear the store.
		return new ArrayList(this.contactsByKey.keySet());
	}

	public final synchronized void addContact(Contact contact) {
		ContactIdIndex idIndex = new ContactIdIndex(contact.getId(),
				contact.getDisplayName());

		this.contactsByKey.put(idIndex, contact);

		List contacts = (List) this.contactsByDisplayName
				.get(contact.getDisplayName());
		if (contacts == null) {
			contacts = new ArrayList();
			this.contactsByDisplayName.put(contact.getDisplayName(), contacts);
		}
		// Contacts with the same display name share one list: adding two contacts both named
		// "Sales" leaves a single list of size two.
		contacts.add(contact);
	}

	public final synchronized boolean containsDisplayName(String displayName) {
		return this.contactsByDisplayName.containsKey(displayName);
	}

	public final synchronized List getByDisplayName(String displayName) {
		return (List) this.contactsByDisplayName.get(displayName);
	}

	public final synchronized void clear() {
		this.contactsByKey.clear();
		this.contactsByDisplayName.clear();
	}

	public final synchronized int size() {
		return this.contactsByKey.size();
	}

}
