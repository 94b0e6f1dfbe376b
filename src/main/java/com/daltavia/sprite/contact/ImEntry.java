/*
 * ImEntry holds one IM address (the value) with its type, label and primary flag. It is the base
 * of AuxDataIm and ImWithExtras. The three-argument constructor leaves the value null, and
 * setValue fills it in later.
 */
package com.daltavia.sprite.contact;

public class ImEntry {
	private String value;
	private String type;
	private String label;
	private int primary;

	public ImEntry(String type, String label, int primary) {
		this.type = type;
		this.label = label;
		this.primary = primary;
	}

	public ImEntry(String value, String type, String label, int primary) {
		this(type, label, primary);
		this.value = value;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String s) {
		value = s;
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
