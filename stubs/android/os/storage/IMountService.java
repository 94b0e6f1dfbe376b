/*
 * Stand-in for the old platform mount service (android.os.storage.IMountService of Android 2.x,
 * registered as "mount"), which SDK 35 and Robolectric lack. It has the members that MountManager
 * reaches by reflection: Stub.asInterface and the USB mass storage switch. Stub is the service:
 * it keeps the state it is set to. The run class and the tests register one with
 * ShadowServiceManager.addBinderService("mount", IMountService.class, new IMountService.Stub()).
 */
package android.os.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IMountService extends IInterface {
    void setUsbMassStorageEnabled(boolean enable);

    boolean isUsbMassStorageEnabled();

    class Stub extends Binder implements IMountService {
        private static final String DESCRIPTOR = "android.os.storage.IMountService";

        private volatile boolean usbMassStorageEnabled;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder of this process, or null for a binder of another kind.
         */
        public static IMountService asInterface(IBinder binder) {
            return binder == null ? null : (IMountService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void setUsbMassStorageEnabled(boolean enable) {
            usbMassStorageEnabled = enable;
        }

        @Override
        public boolean isUsbMassStorageEnabled() {
            return usbMassStorageEnabled;
        }
    }
}
