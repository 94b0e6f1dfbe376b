/*
 * Organization2 holds one employment entry: company, job title, department, type and rank. It is
 * not final, and Contact.writeTo writes the Organization subclass in full but writes instances of
 * this class through a summary call.
 */
package com.daltavia.sprite.contact;

public class Organization2 {
    private String company;
    private String department;
    private String jobTitle;
    private int rank;
    private int type;
    /**
     * Parameter order is company, jobTitle, department, unlike the field order. The empty-string
     * assignments are overwritten by the arguments, so a null argument leaves the field null.
     */
    public Organization2(String company, String jobTitle, String department, int type, int rank) {
        this.company = "";
        this.jobTitle = "";
        this.department = department;
        this.type = type;
        this.rank = rank;
        this.company = company;
        this.jobTitle = jobTitle;
    }
    public final String getCompany() {
        return company;
    }

    public final String getJobTitle() {
        return jobTitle;
    }

    public final String getDepartment() {
        return department;
    }

    public final int getType() {
        return type;
    }

    public final int getRank() {
        return rank;
    }
}
