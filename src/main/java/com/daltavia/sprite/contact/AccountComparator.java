/*
 * AccountComparator orders accounts for AccountRegistry's TreeSet. Accounts whose type appears in
 * the registry's priority map come first, ranked by that number. Other accounts are ordered by
 * whether the name contains '@' or ':', and then by type string. Accounts of one type are ordered
 * by name, so only an account of the same name and type counts as already present.
 */
package com.daltavia.sprite.contact;

import java.util.Comparator;

final class AccountComparator implements Comparator {
    final AccountRegistry owner;

    AccountComparator(AccountRegistry owner) {
        this.owner = owner;
    }

    /**
     * Example: "com.google" (1) against "com.android.exchange" (2) gives a negative result, so the
     * first sorts earlier. A known type against an unknown one puts the known type first. Two
     * unknown types with names "a@b" and "phone" give -1.
     */
    public final int compare(Object o1, Object o2) {
        ContactAccount first;
        ContactAccount second;
        Integer firstPriority;
        Integer secondPriority;
        first = (ContactAccount)o1;
        second = (ContactAccount)o2;
        // A null first argument is always treated as smaller.
        if(first == null)
            return -1;
        if(second == null)
            return 1;
        firstPriority = (Integer)AccountRegistry.accountTypePriorities.get(first.getType());
        secondPriority = (Integer)AccountRegistry.accountTypePriorities.get(second.getType());
        // accounts of a known type come first, ordered by the type's priority, then by name
        if(firstPriority != null || secondPriority != null) {
            if(firstPriority == null)
                return 1;
            if(secondPriority == null)
                return -1;
            if(!firstPriority.equals(secondPriority))
                return firstPriority.compareTo(secondPriority);
            return first.getName().compareTo(second.getName());
        }
        // otherwise names with '@' come first, names with ':' come last, then by type and name
        String firstName = first.getName();
        String secondName = second.getName();
        boolean firstHasAt = firstName.contains("@");
        boolean secondHasAt = secondName.contains("@");
        if(firstHasAt && !secondHasAt)
            return -1;
        if(!firstHasAt && secondHasAt)
            return 1;
        boolean firstHasColon = firstName.contains(":");
        boolean secondHasColon = secondName.contains(":");
        if(firstHasColon && !secondHasColon)
            return 1;
        if(!firstHasColon && secondHasColon)
            return -1;
        else if(!first.getType().equals(second.getType()))
            return first.getType().compareTo(second.getType());
        else
            return firstName.compareTo(secondName);
    }

}
