/*
 * Picks the contact backend by platform level and creates it once by name through reflection: SDK
 * 5 or above loads ContactAPISdk5, anything lower loads ContactAPISdk3.
 */
package com.daltavia.sprite.helper;

import android.os.Build;

final class ContactApiHolder {

	static ContactAPI instance = null;
	static {

		String suffix = Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR
						? "Sdk5" : "Sdk3";

		String fullName = ContactAPI.class.getPackage().getName()
				+ ".ContactAPI" + suffix;

		try {
			Class<? extends ContactAPI> impl = Class.forName(fullName).asSubclass(
					ContactAPI.class);
			instance = impl.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

	}
}
