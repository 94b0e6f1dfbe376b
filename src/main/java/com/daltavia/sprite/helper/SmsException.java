/*
 * Checked exception that SmsApi throws when no resolver has been set.
 */
package com.daltavia.sprite.helper;

public final class SmsException extends Exception {

	public SmsException(String string) {
		super(string, null);
	}

}
