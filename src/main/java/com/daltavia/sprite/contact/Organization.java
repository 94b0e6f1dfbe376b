/*
 * Organization is the full employment entry: the BasicOrganization fields plus department, job
 * description, ticker symbol, phonetic name and office location. Contact.writeTo writes it in
 * full through writeOrganization.
 */
package com.daltavia.sprite.contact;

public final class Organization extends BasicOrganization {
	private String jobDescription;
	private String symbol;
	private String phoneticName;
	private String officeLocation;

	public Organization(String company, String title, String label, int primary, int type, String department,
			String jobDescription, String symbol, String phoneticName, String officeLocation) {
		super(company, title, label, primary, type);
		this.department = department;
		this.jobDescription = jobDescription;
		this.symbol = symbol;
		this.phoneticName = phoneticName;
		this.officeLocation = officeLocation;
	}

	public final String getJobDescription() {
		return jobDescription;
	}

	public final String getSymbol() {
		return symbol;
	}

	public final String getPhoneticName() {
		return phoneticName;
	}

	public final String getOfficeLocation() {
		return officeLocation;
	}
}
