/*
 * Holds the shared ApplicationApi, created once when this class is first initialized.
 */
package com.daltavia.sprite.helper;

final class ApplicationApiHolder {
	static ApplicationApi instance = new ApplicationApi((byte) 0);
}
