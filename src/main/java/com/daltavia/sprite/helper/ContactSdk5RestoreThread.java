/*
 * Consumer that applies queued batches of contact operations to the contacts provider, one batch
 * per pass. It shares batchLock, paused, finished and batches with the owner. It waits
 * while paused, polls a batch under the lock and applies it, and calls pause once the queue
 * is drained. When the loop ends, it reloads contacts unless the app is quitting.
 */
package com.daltavia.sprite.helper;

import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.daltavia.sprite.state.AppState;
import com.daltavia.sprite.logging.Logger;

import java.util.ArrayList;

final class ContactSdk5RestoreThread extends Thread {
	final ContactAPISdk5 owner;

	private ContactSdk5RestoreThread(ContactAPISdk5 owner) {
		super();
		this.owner = owner;
	}

	ContactSdk5RestoreThread(ContactAPISdk5 owner, byte unused) {
		this(owner);
	}

	@Override
	public final void run() {
		Logger.logInfoWithModule("ContactAPISdk5","++++++++++++++++RealRestoreThread prepare to restore+++++++");
		AppState.getInstance().beginOperation();
		ArrayList batch;
		while (true) {
			// && binds tighter than ||, so the loop ends when the producer is done and paused, or
			// when the thread is interrupted; Thread.interrupted also clears the interrupt flag.
			if (owner.finished && owner.paused || Thread.interrupted()) {
				break;
			}
			synchronized (owner.batchLock) {
				while (owner.paused) {
					try {
						owner.batchLock.wait();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						// Set again, so the check above ends the loop through endOperation.
						Thread.currentThread().interrupt();
						break;
					}
				}
				batch = (ArrayList) owner.batches.poll();
			}
			if (batch != null) {
				// apply the contact batch
				try {
					Logger.logInfoWithModule("ContactAPISdk5","Now try to apply an batch of" +
							batch.size() + " insert operations");
					owner.resolver.applyBatch("com.android.contacts", batch);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
				System.gc();
			}
			// Also after an empty poll, else a finished queue with nothing left would spin.
			synchronized (owner.batchLock) {
				if (owner.batches.size() == 0) {
					ContactAPISdk5.pause(owner);
				}
			}
		}
		AppState.getInstance().endOperation();
		if (!AppState.getInstance().isQuitRequested()) {
			owner.loadContacts();
		}
		Logger.logInfoWithModule("ContactAPISdk5","++++++++++++++++RealRestoreThread restore end+++++++");

	}
}
