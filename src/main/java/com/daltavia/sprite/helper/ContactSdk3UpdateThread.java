/*
 * Walks every cached contact key of the owner. For each contact not yet loaded, it runs
 * fillContact with the contact and its id while holding that contact's lock. The owner's lock is
 * not taken, so other work on the owner can proceed during the walk.
 */
package com.daltavia.sprite.helper;

import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.ContactIdIndex;

import java.util.Collection;
import java.util.Iterator;

final class ContactSdk3UpdateThread extends Thread {
	final ContactAPISdk3 owner;

	ContactSdk3UpdateThread(ContactAPISdk3 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		final Collection keys = this.owner.contacts.getAllKeys();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			ContactIdIndex idIndex = (ContactIdIndex) i.next();
			Contact contact = owner.contacts.findContact(idIndex);
			// null once a reinit has cleared the store during the walk
			if (contact != null && !contact.isLoaded())
				synchronized (contact) {
					owner.fillContact(contact, contact.getId());
				}
		}
	}
}
