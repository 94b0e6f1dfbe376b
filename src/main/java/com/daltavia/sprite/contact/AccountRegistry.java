/*
 * AccountRegistry is a process-wide, synchronized, sorted set of ContactAccount objects, reached through
 * getInstance. AccountRegistryHolder creates the instance the first time it is used. The static
 * priority map filled at the bottom of this file is read by AccountComparator to order the set.
 */
package com.daltavia.sprite.contact;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public final class AccountRegistry {
    /**
     * Maps an account type string to its rank; a lower number sorts earlier.
     */
    static Map accountTypePriorities;
    private Comparator comparator;
    /**
     * Duplicates are decided by the comparator, not by equals: only an account of the same name
     * and type compares as 0, so only the first of them added is kept.
     */
    private TreeSet accounts;
 
    private AccountRegistry() {
        comparator = new AccountComparator(this);
        accounts = new TreeSet(comparator);
    }

    /**
     * Package-visible constructor, so the holder class can build the single instance.
     */
    AccountRegistry(byte marker) {
        this();
    }

    public static AccountRegistry getInstance() {
        return AccountRegistryHolder.instance;
    }

    public final synchronized void addAccount(
            ContactAccount account) {
        // Accounts with a null type or name are dropped silently, which keeps the comparator from
        // reading nulls.
        if (account == null || account.getType() == null
                || account.getName() == null)
            return;
        accounts.add(account);
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    public final synchronized ContactAccount getPreferredAccount(
            ContactAccount account) {
        // Returns the argument itself when the set already holds an account that compares equal to
        // it; it holds none with a null name or type, which the comparator can't read. Otherwise it
        // falls back to the highest-ranked stored account, or null when the set is empty.
        if (account == null || account.getType() == null || account.getName() == null
                || !accounts.contains(account))
            if (accounts == null || accounts.size() == 0)
                return null;
            else
                return (ContactAccount) accounts.first();
        else
            return account;
    }

    public final synchronized Collection getAccounts() {
        // Read-only view over the live set, so later adds show through it.
        return Collections.unmodifiableCollection(accounts);
    }

    static  {
        accountTypePriorities = new HashMap();
        accountTypePriorities.put("com.google", Integer.valueOf(1));
        accountTypePriorities.put("com.android.exchange", Integer.valueOf(2));
        accountTypePriorities.put("com.local.contacts", Integer.valueOf(3));
        accountTypePriorities.put("com.card.contacts", Integer.valueOf(4));
    }
}
