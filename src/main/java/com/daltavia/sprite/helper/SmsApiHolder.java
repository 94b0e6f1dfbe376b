/*
 * Holds the shared SmsApi, created once when this class is first initialized.
 */
package com.daltavia.sprite.helper;

final class SmsApiHolder {
	static SmsApi instance = new SmsApi((byte) 0);
}
