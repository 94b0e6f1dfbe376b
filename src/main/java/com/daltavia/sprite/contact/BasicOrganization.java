/*
 * BasicOrganization holds one employment entry: company, job title, label, primary flag and type. It is
 * not final, and Contact.writeTo writes the Organization subclass in full but writes instances of
 * this class through a summary call.
 */
package com.daltavia.sprite.contact;

public class BasicOrganization {
    private String company;
    /**
     * Set only by the Organization subclass; a plain BasicOrganization leaves it null.
     */
    String department;
    private String jobTitle;
    private String label;
    private int primary;
    private int type;
    /**
     * The empty-string assignments are overwritten by the arguments, so a null argument leaves
     * the field null.
     */
    public BasicOrganization(String company, String jobTitle, String label, int primary, int type) {
        this.company = "";
        this.jobTitle = "";
        this.label = label;
        this.primary = primary;
        this.type = type;
        this.company = company;
        this.jobTitle = jobTitle;
    }
    public final String getCompany() {
        return company;
    }

    public final String getJobTitle() {
        return jobTitle;
    }

    public final String getLabel() {
        return label;
    }

    public final String getDepartment() {
        return department;
    }

    public final int getType() {
        return type;
    }

    public final int getPrimary() {
        return primary;
    }
}
