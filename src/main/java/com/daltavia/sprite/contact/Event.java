/*
 * Event holds one dated event of a contact, such as a birthday: start date, int type and label.
 */
package com.daltavia.sprite.contact;

public final class Event {
	private String startDate;
	private int type;
	private String label;

	public Event(String startDate, int type, String label) {
		this.startDate = startDate;
		this.type = type;
		this.label = label;
	}

	public final String getStartDate() {
		return startDate;
	}

	public final int getType() {
		return type;
	}

	public final String getLabel() {
		return label;
	}
}
