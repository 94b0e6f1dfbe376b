/*
 * Under the owner's lock, loads accounts, contacts and groups, then sets ready and wakes
 * waiters; startUpdateThread runs after the lock is released.
 */
package com.daltavia.sprite.helper;

final class ContactSdk5InitThread extends Thread {

	final ContactAPISdk5 owner;

	ContactSdk5InitThread(ContactAPISdk5 owner) {
		super();
		this.owner = owner;
	}

	/**
	 * @category 初始化线程
	 */
	@Override
	public final void run() {
		synchronized (this.owner) {
			this.owner.loadAccounts();
			this.owner.loadContacts();
			this.owner.loadGroups();
			this.owner.ready = true;
			this.owner.notifyAll();
		}
		ContactAPISdk5.startUpdateThread(owner);
	}
}
