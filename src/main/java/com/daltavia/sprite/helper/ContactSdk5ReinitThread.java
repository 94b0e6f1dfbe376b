/*
 * Under the owner's lock, clears ready and the contact store, loads groups again, then sets
 * ready and wakes waiters; startUpdateThread runs once the lock is released.
 */
package com.daltavia.sprite.helper;

import com.daltavia.sprite.logging.Logger;

final class ContactSdk5ReinitThread extends Thread {

	final ContactAPISdk5 owner;

	ContactSdk5ReinitThread(ContactAPISdk5 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {

		synchronized (this.owner) {
			Logger.logDebugWithModule("ContactAPISdk5","Now try to reinit the contact in memory");

			owner.ready = false;
			owner.contactStore.clear();
			owner.loadGroups();
			owner.ready = true;
			owner.notifyAll();

		}
		ContactAPISdk5.startUpdateThread(this.owner);

	}

}
