/*
 * Callback interface through which CoreService tells its UI clients of USB, PC connection and
 * command state changes, in the form AIDL gives.
 */
package com.daltavia.sprite.services;

import android.os.IInterface;
import android.os.RemoteException;

public interface CoreServiceCallback extends IInterface {
	void onUsbStateChanged(boolean usbPlugged) throws RemoteException;

	void onPcClientStateChanged(boolean pcConnected) throws RemoteException;

	void onCommandStateChanged(boolean running) throws RemoteException;
}
