/*
 * Caches contact groups by title for devices at the ECLAIR SDK level or later, as chosen in
 * GroupCacheHolder, and mirrors them into the system ContactsContract.Groups table. syncGroup
 * finds a group's row id in three steps: it checks the in-memory map, then queries the provider
 * for a non-deleted group with the same title, and finally inserts a new row. In every case the
 * caller's group ends up cached under its title with that id. getDefaultGroup picks from the
 * cached groups with GroupPriorityComparator, which reads the static table below.
 */
package com.daltavia.sprite.helper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.daltavia.sprite.contact.ContactAccount;
import com.daltavia.sprite.contact.AccountRegistry;
import com.daltavia.sprite.contact.ContactGroup;
import com.daltavia.sprite.logging.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Android 2.0 以上的机器
 * 
 */
public final class SystemGroupCache extends GroupCacheBase {

    /**
     * Title-to-rank table read by GroupPriorityComparator. A lower number sorts first, so the
     * title mapped to 1 beats the one mapped to 2, and any title missing here sorts after both.
     */
    static Map priorityByName = new HashMap();

    static {
        priorityByName.put("地址簿", 1);
        priorityByName.put("SimContacts", 2);
    }

    @Override
    public final Collection getAll() {
        // This is a read-only view over the live map, so later syncGroup or putGroup calls show
        // through it.
        return Collections.unmodifiableCollection(groups.values());
    }

    @Override
    public final void syncGroup(ContactGroup group) {
        boolean isExist = false;
        String title = group.getTitle();

        Logger.logDebugWithModule("EclairGroupCache", "Start to judge whether the group exist[Eclair] [" + title + "]");

        if (groups.containsKey(title)) {
            isExist = true;
        }

        // Not cached yet: look the group up in the system contacts
        if (!isExist) {
            // Needs setResolver to have run first. A row found here is cached under the title read
            // back from the provider, and isExist then sends control to the else branch, which
            // reads the row id from the map.
            Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI, null, ContactsContract.Groups.DELETED
                    + " <> 1 and " + ContactsContract.Groups.TITLE + " = ?", new String[] { title }, null);
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
                String systemId = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.NOTES));
                String accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME));
                String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE));
                int isVisible = cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups.GROUP_VISIBLE));
                long groupId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
                ContactGroup exist = new ContactGroup(accountName, accountType, isVisible, title, systemId, groupId);
                isExist = true;
                this.groups.put(title, exist);
            }

            cursor.close();
        }

        if (!isExist) {
            // The new row takes the display title, stores the system id in NOTES and is marked
            // visible. When no preferred account is returned, empty strings are stored in both
            // account columns.
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Groups.TITLE, group.getDisplayTitle());
            values.put(ContactsContract.Groups.NOTES, group.getSystemId());
            values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);

            String accountName = "";
            String accountType = "";

            ContactAccount account = new ContactAccount(group.getAccountName(), group.getAccountType());
            account = AccountRegistry.getInstance().getPreferredAccount(account);

            if (account != null) {
                accountName = account.getName();
                accountType = account.getType();
            }
            values.put(ContactsContract.Groups.ACCOUNT_NAME, accountName);
            values.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType);

            Uri url = resolver.insert(ContactsContract.Groups.CONTENT_URI, values);
            Logger.logDebugWithModule("EclairGroupCache", "----Add group To System: " + group.getDisplayTitle()
                    + " " + group.getSystemId());
            // The row id is the last path segment of the URI returned by insert.
            group.setId(ContentUris.parseId(url));
        } else {
            // Looked up by getTitle, the same key used by the cache check and by the provider
            // lookup above.
            ContactGroup systemGroup = (ContactGroup) groups.get(group.getTitle());
            group.setId(systemGroup.getId());
        }

        // Put into hash cache.
        groups.put(group.getTitle(), group);
    }

    @Override
    public final ContactGroup getDefaultGroup() {
        // Only groups whose state is 1 are candidates. They are sorted and the first is returned,
        // or null when none qualifies. Because every candidate has state 1, the comparator decides
        // by the priority table, then by a non-null account name, then by title.
        ContactGroup retGroup = null;
        List list = new LinkedList();
        Set<Map.Entry<String, ContactGroup>> entrys = groups.entrySet();
        for (Map.Entry<String, ContactGroup> entry : entrys) {
            ContactGroup value = entry.getValue();
            if (value.getState() == 1) {
                list.add(value);
            }

        }

        if (list.size() != 0) {
            Collections.sort(list, groupComparator);
            retGroup = (ContactGroup) list.get(0);
        }

        return retGroup;
    }

    /**
     * Built with this instance as owner so that compare can reach priorityByName.
     */
    private Comparator groupComparator = new GroupPriorityComparator(this);
}
