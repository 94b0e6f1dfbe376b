/*
 * Holds the single AccountRegistry, which is created when this class is first initialised.
 */
package com.daltavia.sprite.contact;

final class AccountRegistryHolder {
	static AccountRegistry instance = new AccountRegistry((byte) 0);
}
