/*
 * Name holds the structured name of a contact: display, given, family and middle names.
 */
package com.daltavia.sprite.contact;

public final class Name {
	private String displayName;
	private String givenName;
	private String familyName;
	private String middleNames;

	public Name(String displayName, String givenName, String familyName, String middleNames) {
		this.displayName = displayName;
		this.givenName = givenName;
		this.familyName = familyName;
		this.middleNames = middleNames;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final String getGivenName() {
		return givenName;
	}

	public final String getFamilyName() {
		return familyName;
	}

	public final String getMiddleNames() {
		return middleNames;
	}
}
