/*
 * Runs off the caller's thread to make the final stop decision. With stopping set, it asks
 * AppState to quit and calls stopSelf only if no UI callback and no client remain; otherwise it
 * cancels the quit request.
 */
package com.daltavia.sprite.services;

import com.daltavia.sprite.state.AppState;

final class ServiceStopper extends Thread {

	final CoreService service;

	ServiceStopper(CoreService service) {
		this.service = service;
	}

	public final void run() {
		service.stopping = true;
		AppState.getInstance().requestQuit();
		if (service.getCallbackCount() == 0 && service.clientCount.get() == 0) {
			service.stopSelf();
		} else {
			AppState.getInstance().cancelQuit();
		}
		service.stopping = false;
	}
}
