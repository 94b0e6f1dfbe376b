/*
 * Relation holds the name of a related person, such as a spouse or a friend, with its int type
 * and label.
 */
package com.daltavia.sprite.contact;

public final class Relation {
	private String name;
	private int type;
	private String label;

	public Relation(String name, int type, String label) {
		this.name = name;
		this.type = type;
		this.label = label;
	}

	public final String getName() {
		return name;
	}

	public final int getType() {
		return type;
	}

	public final String getLabel() {
		return label;
	}
}
