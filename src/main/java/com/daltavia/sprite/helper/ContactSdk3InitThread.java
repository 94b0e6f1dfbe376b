/*
 * Under the owner's lock, exports groups and loads contacts, then sets ready and wakes waiters;
 * startWorkerThread runs after the lock is released.
 */
package com.daltavia.sprite.helper;

final class ContactSdk3InitThread extends Thread {
	final ContactAPISdk3 owner;

	ContactSdk3InitThread(ContactAPISdk3 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		synchronized (this.owner) {
			this.owner.exportGroups();
			this.owner.loadContacts();
			this.owner.ready = true;
			this.owner.notifyAll();
		}
		this.owner.startWorkerThread();
	}

}
