/*
 * Binder side of CoreServiceCallback, as AIDL's Stub: the UI extends it, and the service keeps it
 * in its RemoteCallbackList by this binder.
 */
package com.daltavia.sprite.services;

import android.os.Binder;
import android.os.IBinder;

public abstract class CoreServiceCallbackStub extends Binder implements CoreServiceCallback {
	@Override
	public IBinder asBinder() {
		return this;
	}
}
