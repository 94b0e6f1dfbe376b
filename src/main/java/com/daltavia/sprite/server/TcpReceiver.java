/*
 * Collects readable selection keys from the selector side and hands them to one ReceiverThread,
 * sharing with it a lock, a condition, the idle flag and the sessions map. onKeyReady adds a key
 * only once, clears its read interest and signals; the thread drains the set and restores the
 * interest. setServer must come before start, which throws otherwise.
 */
package com.daltavia.sprite.server;

import com.daltavia.sprite.logging.Logger;
import java.nio.channels.SelectionKey;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class TcpReceiver implements ReceiverListener {
	TcpServer server;

	Lock lock = new ReentrantLock();

	Condition dataReady = lock.newCondition();

	/** Client sessions keyed by session ID **/
	Map sessions = new ConcurrentHashMap();

	/**
	 * Guarded by the lock and by its own monitor in onKeyReady and in the thread.
	 */
	Set readyKeys = new HashSet();

	/**
	 * Set true once the thread takes the current keys; onKeyReady clears it so the next pass skips
	 * waiting.
	 */
	boolean idle = false;

	boolean stopped = false;

	ReceiverThread thread;

	SessionListener sessionListener;

	public TcpReceiver(SessionListener sessionListener) {
		this.sessionListener = sessionListener;
	}

	/**
	 * Remove session.
	 * 
	 * @param id
	 *            Session ID
	 */
	final void removeSession(int id) {
		// The session's pending keys go first, so the thread does not recreate a ClientSession
		// from a stale key.
		lock.lock();
		Iterator it = readyKeys.iterator();
		while (it.hasNext()) {
			SelectionKey key = (SelectionKey) it.next();
			if (((Integer) key.attachment()).intValue() == id) {
				it.remove();
			}
		}
		lock.unlock();
		sessions.remove(Integer.valueOf(id));
	}

	/**
	 * Start the receiver thread.
	 */
	public final void start() {
		if (server == null) {
			throw new RuntimeException("The receiver hasn't set server.");
		}
		stopped = false;
		if (thread == null) {
			thread = new ReceiverThread(this);
			thread.start();
		}
	}

	@Override
	public final void onSessionLost(int id) {
		removeSession(id);
	}

	/**
	 * Set the receiver's server.
	 * 
	 * @param server
	 *            TCP server
	 */
	public final void setServer(TcpServer server) {
		this.server = server;
	}

	@Override
	public final void onKeyReady(SelectionKey key) {
		lock.lock();
		try {
			synchronized (readyKeys) {
				// a key the receiver has closed meanwhile is not read
				if (!readyKeys.contains(key) && key.isValid()) {
					readyKeys.add(key);
					synchronized (key) {
						key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
					}
					idle = false;
					dataReady.signalAll();
					Logger.logDebugWithModule("TcpServer Receiver",
							"[Receiver]--Session [ "
									+ ((Integer) key.attachment()).intValue()
									+ "] are ready for reading data.");
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stop the receiver thread.
	 */
	public final void stop() {
		stopped = true;
		// Clearing the set and signalling wakes a waiting thread, which then finds stopped set and
		// leaves its loop.
		synchronized (readyKeys) {
			readyKeys.clear();
		}
		if (thread != null) {
			if (thread.isAlive()) {
				lock.lock();
				dataReady.signalAll();
				lock.unlock();
			}
		}
	}
}
