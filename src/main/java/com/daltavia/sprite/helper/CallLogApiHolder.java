/*
 * Holds the shared CallLogAPI, created once when this class is first initialized.
 */
package com.daltavia.sprite.helper;

final class CallLogApiHolder {
	static CallLogAPI instance = new CallLogAPI((byte) 0);
}
