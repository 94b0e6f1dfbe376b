/*
 * Under the owner's lock, loads the package list once, marks it loaded, then wakes every thread
 * waiting on the owner.
 */
package com.daltavia.sprite.helper;

/**
 * @category 初始化应用列表的线程
 */
final class ApplicationInitThread extends Thread {
	final ApplicationApi owner;

	ApplicationInitThread(ApplicationApi owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		synchronized (this.owner) {
			if (!this.owner.loaded) {
				this.owner.loadPackages();
				this.owner.loaded = true;
				this.owner.notifyAll();
			}
		}
	}

}
