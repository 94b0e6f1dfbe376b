/*
 * Binder side of CoreServiceApi, as AIDL's Stub: it attaches itself under the interface's
 * descriptor, and asInterface gives a client bound in the same process that very object.
 */
package com.daltavia.sprite.services;

import android.os.Binder;
import android.os.IBinder;

public abstract class CoreServiceStub extends Binder implements CoreServiceApi {
	static final String DESCRIPTOR = "com.daltavia.sprite.services.CoreServiceApi";

	public CoreServiceStub() {
		attachInterface(this, DESCRIPTOR);
	}

	public static CoreServiceApi asInterface(IBinder obj) {
		return obj == null ? null : (CoreServiceApi) obj.queryLocalInterface(DESCRIPTOR);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}
}
