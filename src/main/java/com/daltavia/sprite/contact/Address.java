/*
 * Address is a postal address that holds either one preformatted string or separate parts, plus a
 * type, a label and an int primary flag. The nine-argument constructor fills the parts and leaves
 * formattedAddress empty. The four-argument constructor fills only formattedAddress, type, label
 * and primary. toString reads whichever form was filled, so the constructor chosen decides what
 * text the address prints as.
 */
package com.daltavia.sprite.contact;

public final class Address {

	/**
	 * Starts as the empty string rather than null, so an address built from parts falls through to
	 * the parts branch in toString.
	 */
	private String formattedAddress = "";
	private String poBox;
	private String extendedAddress;
	private String street;
	private String city;
	private String region;
	private String postalCode;
	private String country;
	private String label;
	private String type;
	private int primary;

	public Address(String poBox, String street, String city,
			String region, String postalCode, String country, String type, String label, int primary) {
		
		this.poBox = poBox;
		this.street = street;
		this.city = city;
		this.region = region;
		this.postalCode = postalCode;
		this.country = country;
		this.type = type;
		this.label = label;
		this.primary = primary;
	}
	
	public Address(String address, String type,String label, int primary) {
		formattedAddress = address;
		this.type    = type;
		this.label   = label;
		this.primary = primary;
	}

	public final void setPoBox(String s) {
		poBox = s;
	}

	public final String getPoBox() {
		return poBox;
	}

	public final void setExtendedAddress(String s) {
		extendedAddress = s;
	}

	public final String getExtendedAddress() {
		return extendedAddress;
	}

	public final void setStreet(String s) {
		street = s;
	}

	public final String getStreet() {
		return street;
	}

	public final void setCity(String s) {
		city = s;
	}

	public final String getCity() {
		return city;
	}

	public final void setRegion(String s) {
		region = s;
	}

	public final String getRegion() {
		return region;
	}

	public final void setPostalCode(String s) {
		postalCode = s;
	}

	public final String getPostalCode() {
		return postalCode;
	}
	
	public final void setCountry(String s) {
		country = s;
	}

	public final String getCountry() {
		return country;
	}

	public final String getLabel() {
		return label;
	}

	public final String getType() {
		return type;
	}

	public final int getPrimary() {
		return primary;
	}

	/**
	 * A non-empty formattedAddress wins outright. Otherwise each non-null part is appended in a
	 * fixed order, and country and label never appear. For example, street "1 Main", city "X",
	 * region "Y", postal code "Z" with the rest null gives "1 Main, X Y Z". If every part is null
	 * as well, the result is the empty string.
	 */
	public final String toString() {
		String sAddr = "";
		if (null != formattedAddress && formattedAddress.length() > 0) {
			sAddr = formattedAddress;
		} else {
			if (null != poBox) {
				sAddr += poBox + "\n";
			}
			if (null != extendedAddress) {
				sAddr += extendedAddress + "\n";
			}
			if (null != street) {
				sAddr += street + ", ";
			}
			if (null != city) {
				sAddr += city + " ";
			}
			if (null != region) {
				sAddr += region + " ";
			}
			if (null != postalCode) {
				sAddr += postalCode;
			}
		}
		return sAddr;
	}
}
