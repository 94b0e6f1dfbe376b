/*
 * Worker loop that drains the receiver's ready keys: it sleeps on the receiver's condition while
 * idle, then takes each key out of the shared set and finds or creates the ClientSession by the
 * key's integer attachment. It reads up to 8192 bytes and feeds them to that session. After a
 * non-empty read it restores the read interest that TcpReceiver.onKeyReady turned off.
 * End-of-stream or an I/O error closes the channel and removes the session from both server and
 * receiver.
 */
package com.daltavia.sprite.server;

import com.daltavia.sprite.logging.Logger;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

final class ReceiverThread extends Thread {

	final TcpReceiver receiver;

	public ReceiverThread(TcpReceiver receiver) {
		this.receiver = receiver;
		setName("ReceiverThread");
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void run() {
		Logger.logInfoWithModule("TcpServer Receiver",
				"***********TCP RECEIVER THREAD [READY] TO SERVE********************");
		// TcpReceiver.stop sets this flag and signals dataReady, so a waiting thread wakes to
		// recheck it.
		while (receiver.stopped == false) {
			// lock
			receiver.lock.lock();
			try {
				// If all key sets are ready, waiting for
				if (receiver.idle) {
					try {
						receiver.dataReady.await();
					} catch (InterruptedException e) {
						Logger.logInfoWithModule("TcpServer Receiver",
								"Receive thread is interrupted when waiting for data.");
					}
				}

				synchronized (receiver.readyKeys) {
					receiver.idle = true;

					// All the selected key data in the call set of requests
					for (Iterator it = receiver.readyKeys.iterator(); it.hasNext();) {
						SelectionKey sk = (SelectionKey) it.next();
						it.remove();
						receiver.readyKeys.notifyAll();

						// Search the session with a session ID
						int sessionId = ((Integer) sk.attachment()).intValue();
						ClientSession session = (ClientSession) receiver.sessions
								.get(sessionId);
						if (session == null) {
							session = new ClientSession(sessionId, receiver.server);
							session.setSessionListener(receiver.sessionListener);
							receiver.sessions.put(sessionId, session);
						}

						// A fresh buffer for each key; a longer burst stays in the socket and is
						// read at a later readiness.
						ByteBuffer buffer = ByteBuffer.allocate(8192);
						SocketChannel sc = (SocketChannel) sk.channel();
						try {
							int count = sc.read(buffer);
							// A count of -1 means the peer closed its end; the key is cancelled,
							// so the selector stops reporting it.
							if (count == -1) {
								Logger.logDebugWithModule("TcpServer Receiver",
										"[Receiver]--Client " + sessionId
												+ " lose connections");
								sk.cancel();
								sc.close();
								receiver.server.removeSession(sk);
								receiver.removeSession(sessionId);
							} else {
								buffer.flip();
								int len = buffer.remaining();
								if (len != 0) {
									Logger.logDebugWithModule(
											"TcpServer Receiver",
											"[Receiver]--Reciever receive packet [len:"
													+ len + "]");
									// Convert ByteBuffer into byte []
									byte[] data = new byte[len];
									buffer.get(data);
									buffer.clear();

									// To Process
									session.receiveData(data);
									// Interest ops change under the key's monitor, the same one
									// onKeyReady and the server lock for this, then the selector
									// wakes to use the new set.
									synchronized (sk) {
										sk.interestOps(sk.interestOps() | SelectionKey.OP_READ);
									}
									sk.selector().wakeup();
								}
							}
						} catch (IOException e) {
							Logger.logErrorWithModule("TcpServer Receiver",
									"Session[" + sessionId + "]Read packet error. "
											+ e.toString());
							// The connection is gone, as when the peer reset it: close it and drop the session.
							try {
								sc.close();
							} catch (IOException closeError) {
								Logger.logException(closeError);
							}
							receiver.server.removeSession(sk);
							receiver.removeSession(sessionId);
						}
					}
				}
			} finally {
				receiver.lock.unlock();
			}
		}

		// Clearing the field lets a later start create a new thread.
		receiver.thread = null;
		Logger.logInfoWithModule("TcpServer Receiver",
				"*********************TCP RECEIVER THREAD [STOP]**********************");
	}

}
