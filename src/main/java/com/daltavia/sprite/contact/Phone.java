/*
 * Phone holds one phone number with its type, label and priority. Equality and hashing use only
 * the number, so entries with the same number but a different type collapse in sets.
 */
package com.daltavia.sprite.contact;

public final class Phone {
    private int priority;
    private String number;
    private String label;
    private int type;

    public Phone(String number, int type, String label, int priority) {
        this.number = number;
        this.type = type;
        this.label = label;
        this.priority = priority;
    }

    /**
     * Leaves number null. equals and hashCode read it, so call setNumber before putting this phone
     * into a hash-based collection.
     */
    public Phone(int type, String label, int priority) {
        this.type = type;
        this.label = label;
        this.priority = priority;
    }

    public final String getNumber() {
        return number;
    }

    public final void setNumber(String s) {
        number = s;
    }

    public final int getType() {
        return type;
    }

    public final String getLabel() {
        return label;
    }

    public final int getPriority() {
        return priority;
    }
  
    public final boolean equals(Object obj) {
        if(obj instanceof Phone)
            return ((Phone)obj).number.equals(number);
        else
            return false;
    }

    public final int hashCode() {
        // Equals 17 * 37 + number.hashCode(), matching equals.
        return 17 * 37 + number.hashCode();
    }

    public final String toString() {
        return "Phone[" + number+","+type+"]";
    }
}
