/*
 * Under the owner's lock, rebuilds the in-memory contacts: it clears ready and the store, reloads
 * groups and contacts, then sets ready and wakes waiters. startWorkerThread runs after the lock is
 * released.
 */
package com.daltavia.sprite.helper;

import com.daltavia.sprite.logging.Logger;

final class ContactSdk3ReinitThread extends Thread {

	final ContactAPISdk3 owner;

	ContactSdk3ReinitThread(ContactAPISdk3 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {

		synchronized (this.owner) {
			Logger.logDebugWithModule("ContactAPISdk3","Now try to reinit the contact in memory");

			owner.ready = false;
			owner.contacts.clear();
			owner.exportGroups();
			owner.loadContacts();
			owner.ready = true;
			owner.notifyAll();

		}
		this.owner.startWorkerThread();

	}

}
