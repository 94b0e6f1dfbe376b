/*
 * Switches the SD card between the phone and the PC through the platform's mount service, a hidden
 * API reached by reflection: ServiceManager.getService("mount"), IMountService.Stub.asInterface,
 * then setUsbMassStorageEnabled. setPartitionReadOnly turns USB mass storage off (the card is
 * mounted on the phone again), setPartitionWritable turns it on (the card goes to the PC). Each
 * returns whether the service then reports the state asked for. No mount service of that kind
 * gives a RemoteException; a platform without these classes or methods gives the reflection
 * exceptions.
 */
package com.daltavia.sprite.logging;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;

public final class MountManager {
    private MountManager() {
    }

    public static boolean setPartitionReadOnly(Context context) throws RemoteException,
            ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        return setUsbMassStorage(false);
    }

    public static boolean setPartitionWritable(Context context) throws RemoteException,
            ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        return setUsbMassStorage(true);
    }

    private static boolean setUsbMassStorage(boolean enable) throws RemoteException,
            ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "mount");
        Class<?> mountService = Class.forName("android.os.storage.IMountService");
        Object service = Class.forName("android.os.storage.IMountService$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
        if (service == null) {
            throw new RemoteException();
        }
        mountService.getMethod("setUsbMassStorageEnabled", boolean.class).invoke(service, enable);
        return enable == (Boolean) mountService.getMethod("isUsbMassStorageEnabled").invoke(service);
    }
}
