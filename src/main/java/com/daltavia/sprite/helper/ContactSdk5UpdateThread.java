/*
 * Walks every cached contact key of the owner. For each contact not yet loaded, it calls
 * loadData with that contact's raw contact id while holding the contact's own lock. The keys come
 * from a ConcurrentHashMap view, so additions during the walk do not throw
 * ConcurrentModificationException.
 */
package com.daltavia.sprite.helper;

import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.ContactIdIndex;

import java.util.Collection;
import java.util.Iterator;

final class ContactSdk5UpdateThread extends Thread {
	final ContactAPISdk5 owner;

	ContactSdk5UpdateThread(ContactAPISdk5 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		final Collection keys = this.owner.contactStore.getAllKeys();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			ContactIdIndex idIndex = (ContactIdIndex) i.next();
			Contact contact = owner.contactStore.findContact(idIndex);
			// null once a reinit has cleared the store during the walk
			if (contact != null && !contact.isLoaded())
				synchronized (contact) {
					if (!contact.isLoaded())
						owner.loadData(contact, contact.getRawContactId());
				}
		}
	}
}
