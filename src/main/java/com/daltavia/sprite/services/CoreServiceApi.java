/*
 * The binder interface that CoreService hands to its UI clients, in the form AIDL gives: the UI
 * reads the service's flags, registers its callback, disables connecting and reports a PC start.
 * ServiceBinder implements it inside the service's process.
 */
package com.daltavia.sprite.services;

import android.os.IInterface;
import android.os.RemoteException;

public interface CoreServiceApi extends IInterface {
	boolean isEnableConnect() throws RemoteException;

	boolean isCommandRunning() throws RemoteException;

	boolean isPcClientConnected() throws RemoteException;

	void registerCallback(CoreServiceCallback callback) throws RemoteException;

	void unregisterCallback(CoreServiceCallback callback) throws RemoteException;

	void connectClient(String pcExtra) throws RemoteException;

	void disableConnect() throws RemoteException;
}
