/*
 * ContactGroup holds one contact group: id, title, system id, state and an optional owning account
 * name and type. Equality uses the title alone, so groups from different accounts with the same
 * title compare equal.
 */
package com.daltavia.sprite.contact;

public final class ContactGroup {
    private String accountName;
    private String accountType;
    private long id;
    private String title;
    private String systemId;
    private int state;
    public ContactGroup(String accountName, String accountType, int groupState, String title, String systemId, long groupId) {
        // Delegates to the three-argument constructor, which sets state to 1; the next lines then
        // overwrite that state with groupState.
        this(title, systemId, groupId);
        this.accountName = accountName;
        this.accountType = accountType;
        this.state = groupState;
    }

    public ContactGroup(String title, String systemId, long groupId) {
        // Default state for groups built without account details.
        this.state = 1;
        this.title = title;
        this.systemId = systemId;
        id = groupId;
    }

    public final String getTitle() {
        return title;
    }

    public final void setId(long groupId) {
        id = groupId;
    }

    /**
     * Returns the raw title unchanged, the same value as getTitle.
     */
    public final String getDisplayTitle() {
        return title;
    }

    public final String getSystemId() {
        return systemId;
    }

    public final long getId() {
        return id;
    }

    public final String getAccountName() {
        return accountName;
    }

    public final String getAccountType() {
        return accountType;
    }

    public final int getState() {
        return state;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof ContactGroup))
            return false;
        ContactGroup group = (ContactGroup)obj;
        // Only title is compared; id, system id, state and account are ignored.
        return title.equals(group.title);
    }

    public final int hashCode() {
        return title.hashCode();
    }
    public final String toString() {
        // With id 5, account "a", type "t", title "Friends" and no system id, this gives "id: 5
        // [a,t  Friends]".
        String s = "id: " + id + "  [" + accountName + "," + accountType + "  " + title;
        if (systemId != null)
            s = s + " " + systemId;
        s = s + "]";
        return s;
    }

}
