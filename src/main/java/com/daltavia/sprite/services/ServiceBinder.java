/*
 * Binder handed to UI clients by CoreService.onBind. It registers and unregisters
 * CoreServiceCallback objects in the service's list and exposes the service's volatile flags. It
 * also lets the UI turn the TCP listeners on and off, and records a PC client's start mode and
 * version string in AppState. Unregistering the last callback does one of two things: it posts the
 * ongoing notification when a PC session is active, or else it stops the listeners and asks
 * ServiceStopper to stop the service.
 */
package com.daltavia.sprite.services;

import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.state.AppState;
import com.daltavia.sprite.state.StartMode;

final class ServiceBinder extends CoreServiceStub {
	final CoreService service;

	ServiceBinder(CoreService service) {
		this.service = service;

	}

	// 注册回调
	public final void registerCallback(CoreServiceCallback coreServiceCallback) {
		if (coreServiceCallback != null) {
			Logger.logInfoWithModule("CoreService", "Some activity now register core service callback");
			synchronized (service.callbacks) {
				// A UI is now attached, so the ongoing notification under id 1 is removed. Null
				// callbacks are ignored.
				service.callbacks.register(coreServiceCallback);
				// 取消通知记录
				service.notificationManager.cancel(1);
			}
		}
	}

	// 取消注册
	public final void unregisterCallback(CoreServiceCallback coreServiceCallback) {
		Logger.logInfoWithModule("CoreService", "Some Activity try to unregister callback");
		if (coreServiceCallback != null) {
			synchronized (service.callbacks) {
				service.callbacks.unregister(coreServiceCallback);
			}
			// Counted after the lock is released, since getCallbackCount takes the same lock
			// itself.
			int callbackCount = service.getCallbackCount();
			Logger.logInfoWithModule("CoreService", "Some activity now unregister core service callback -------------Then callbacklist size is " + callbackCount);
			// With no UI left, a live PC session keeps the service running with notification id 1
			// shown. Otherwise the client count is reset and the service heads toward stopping.
			if (callbackCount <= 0) {
				// 本地设定了接受 TCP 连接并且处理有关数据，则只要考虑PC客户端状态
				// 否则需要同时考虑 USB 连接状况和 PC 状况
				if (service.connectEnabled && service.pcClientConnected) {
					service.notificationManager.notify(1, service.notification);
				} else {
					service.clientCount.set(0);
					service.stopServices();
					service.stopIfIdle();
				}
			}
		}
	}

	public final boolean isEnableConnect() {
		Logger.logInfoWithModule("CoreService", "Core service isEnableConnect: " + service.connectEnabled);
		return service.connectEnabled;
	}

	public final boolean isPcClientConnected() {
		Logger.logInfoWithModule("CoreService", "Core service isPcClientConnect: " + service.pcClientConnected);
		return service.pcClientConnected;
	}

	public final boolean isCommandRunning() {
		Logger.logInfoWithModule("CoreService", "Core service isCommandRunning: " + service.commandRunning);
		return service.commandRunning;
	}

	public final void disableConnect() {
		// The flag is cleared first, so startServices refuses to start until enableConnect sets it
		// again.
		service.connectEnabled = false;
		service.stopServices();
		Logger.logInfoWithModule("CoreService", "Disable Service is called");

	}

	public final void enableConnect() {
		// Must be set before startServices, which checks it.
		service.connectEnabled = true;
		service.startServices();
		Logger.logInfoWithModule("CoreService", "Ennable Service is called");
	}

	public final void connectClient(String pcVersion) {
		// The version string passed in is stored with setPcVersion.
		AppState.getInstance().setStartMode(StartMode.START_PC);
		AppState.getInstance().setPcVersion(pcVersion);
		Logger.logInfoWithModule("CoreService", "Client [ version : " + AppState.getInstance().getPcVersion() + " ]  connect to Sprite Assitant.");
	}
}
