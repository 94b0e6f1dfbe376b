/*
 * Registers the stand-ins for the phone's system providers (SmsProvider, CallLogProvider,
 * ContactsProvider) with Robolectric under the phone's authorities, so that the app's
 * ContentResolver reaches them. The run class and the tests call register() once Robolectric's
 * environment is up, before the app's code touches a resolver.
 */
package com.daltavia.sprite.stubs;

import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public final class PhoneProviders {

	private PhoneProviders() {
	}

	public static void register() {
		Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}
}
