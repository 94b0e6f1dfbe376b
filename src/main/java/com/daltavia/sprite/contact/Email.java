/*
 * Email holds one email address with its type, label and primary flag. The three-argument
 * constructor leaves the address null, and setAddress fills it in later.
 */
package com.daltavia.sprite.contact;

public final class Email {
	private String address;
	private String type;
	private String label;
	private int primary;

	public Email(String type, String label, int primary) {
		this.type = type;
		this.label = label;
		this.primary = primary;
	}

	public Email(String address, String type, String label, int primary) {
		this(type, label, primary);
		this.address = address;
	}

	public final String getAddress() {
		return address;
	}

	public final void setAddress(String s) {
		address = s;
	}

	public final String getType() {
		return type;
	}

	public final String getLabel() {
		return label;
	}

	public final int getPrimary() {
		return primary;
	}
}
