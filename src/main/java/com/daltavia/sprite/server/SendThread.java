package com.daltavia.sprite.server;

import com.daltavia.sprite.logging.Logger;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

final class SendThread extends Thread {

	final TcpServer server;

	public SendThread(TcpServer server) {
		this.server = server;
		setName("SendThread");
	}

	/**
	 * Wake up sending thread.
	 */
	public final void wakeUp() {
		server.lock.lock();
		server.sendReady.signalAll();
		server.lock.unlock();
	}

	@Override
	public final void run() {
		Logger.logInfoWithModule("TcpServer",
				"***************TCP SERVER SEND THREAD [START] TO SERVE*****************************");
		while (!server.stopped) {
			server.lock.lock();
			try {
				//Waiting for sending the data to client; stop signals under this lock. A key queued
				//before this wait was signalled while no one waited, so it is sent without waiting.
				if (!server.stopped && server.pendingKeys.isEmpty()) {
					server.sendReady.await();
				}

				while (!server.pendingKeys.isEmpty()) {
					SelectionKey key = (SelectionKey) server.pendingKeys.poll();
					if (key != null)
						if (key.isValid()) {
							int sessionId = ((Integer) key.attachment())
									.intValue();
							SendQueue queue = (SendQueue) server.sessionQueues
									.get(sessionId);
							SocketChannel sc = (SocketChannel) key.channel();

							if (queue != null) {
								// Try to take out session ID corresponding to
								// the data packet
								ByteBuffer buffer = (ByteBuffer) queue.sendQueue
										.poll();
								while (buffer != null) {
									try {
										Logger.logInfoWithModule(
												"TcpServer",
												"[Tcp server send thread] try to send bytes : "
														+ buffer.remaining());
										boolean needRemove = false;
										while (buffer.hasRemaining()) {
											int count = sc.write(buffer);
											Logger.logInfoWithModule(
													"TcpServer",
													"[Tcp server send thread] real send bytes : "
															+ count);
											sc.socket().getOutputStream()
													.flush();
											if (count == -1) {
												Logger.logDebugWithModule(
														"TcpServer",
														"[TCPSERVER]Client "
																+ sessionId
																+ " lose connections");
												key.cancel();
												server.removeSession(key);
												server.receiverListener
														.onSessionLost(sessionId);
												needRemove = true;
												break;
											}
										}
										if (needRemove) {
											break;
										}
									} catch (IOException e) {
										Logger.logErrorWithModule("TcpServer",
												"Session " + sessionId
														+ " send data error: "
														+ e.toString());
										// The client is gone, as when it reset the connection: its later
										// buffers are dropped with the session.
										server.removeSession(key);
										break;
									}

									buffer = (ByteBuffer) queue.sendQueue
											.poll();

								}
								// Empty the data queue, canceled the selection
								// was interested in operation, unless the receiver closed the key
								if (key.isValid()) {
									synchronized (key) {
										key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
										// a buffer queued after the last poll keeps the key wanted for writing
										if (!queue.sendQueue.isEmpty()) {
											key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
										}
									}
									key.selector().wakeup();
								}
							}

						} else {
							server.removeSession(key);
							int sessionId = ((Integer) key.attachment())
									.intValue();
							server.receiverListener.onSessionLost(sessionId);
						}
				}

			} catch (InterruptedException e) {
				Logger.logErrorWithModule("TcpServer", Thread.currentThread()
						.getName() + ":" + e.toString());
			} finally {
				server.lock.unlock();
			}
		}
		Logger.logInfoWithModule(
				"TcpServer",
				"***********************TCP SERVER SEND THREAD [STOP] SERVE******************************");
		server.sendThread = null;
	}

}
