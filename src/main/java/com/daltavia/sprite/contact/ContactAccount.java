/*
 * ContactAccount identifies an account by name and type. Both fields take part in equality and hashing,
 * so the class works as a set element in Contact and AccountRegistry.
 */
package com.daltavia.sprite.contact;

public final class ContactAccount {
    private String name;
    private String type;
    
    public ContactAccount(String accountName) {
        name = accountName;
        // Defaults to "com.google", the type that AccountRegistry ranks first.
        type = "com.google";
    }

    public ContactAccount(String name, String type) {
        this.type = type;
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof ContactAccount))
            return false;
        ContactAccount account = (ContactAccount)obj;
        return name.equals(account.name) && type.equals(account.type);
    }

    public final int hashCode() {
        // Computed as (17 * 37 + type.hashCode()) * 37 + name.hashCode(), which matches equals in
        // using both fields.
        return (17 * 37 + type.hashCode()) * 37 + name.hashCode();
    }

    public final String toString() {
        return "Account [" +name+","+type+"]";
    }

}
