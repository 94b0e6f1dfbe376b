/*
 * Listens to TcpServer session events and keeps CoreService's client count and PC connection flag
 * in step with them. Each added session increments the count and tells the UI a PC is connected.
 * Only the removal that brings the count to zero clears the flag. It then stops the service when
 * no UI callback is registered, or otherwise tells the UI the PC left.
 */
package com.daltavia.sprite.services;

import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.server.SessionEventListener;

import java.nio.channels.SocketChannel;

final class ClientEventHandler implements SessionEventListener {

	final CoreService service;

	ClientEventHandler(CoreService service) {
		this.service = service;
	}

	public final void onSessionRemoved(final int sessionId) {
		Logger.logDebug("Client :" + sessionId + " disconnect to server");
		// 当连接断开时，其Queue需要清空
		service.commandRouter.clearQueue(sessionId);

		// Example: with two sessions open the count is 2, and the first removal leaves 1 and
		// changes nothing else.
		if (service.clientCount.decrementAndGet() == 0) {

			service.pcClientConnected = false; // clear state

			if (service.getCallbackCount() == 0) {// PC端已经断开，并且没有Activity监听
				Logger.logDebugWithModule("CoreService", "Now pc client num is 0 and no callback is registered. So we stop the core service");
				service.notificationManager.cancel(1);
				service.connectEnabled = true;
				service.commandRunning = false;
				service.pcClientConnected = false;
				service.stopServices(); // 停止服务
				service.stopIfIdle();
			} else {
				Logger.logDebugWithModule("CoreService", "Now pc client num is  0 but some callback is registered. So we notify the callbacks");

				service.notifyPcClientState(false);
			}
		}
	}

	public final void onSessionAdded(final int sessionId, SocketChannel client) {
		Logger.logInfoWithModule("CoreService", "Client [" + client.socket().getInetAddress().toString() + "]:" + sessionId + " connect to server");
		service.clientCount.incrementAndGet();
		service.pcClientConnected = true;
		service.notifyPcClientState(true);
	} // end onSessionAdded method
}
