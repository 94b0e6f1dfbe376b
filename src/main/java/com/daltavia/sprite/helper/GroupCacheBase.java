/*
 * Shared base for the SDK-specific group caches, holding the content resolver and a title-keyed
 * map of ContactGroup objects. getInstance hands out the single instance chosen by
 * GroupCacheHolder.
 */
package com.daltavia.sprite.helper;

import android.content.ContentResolver;

import com.daltavia.sprite.contact.ContactGroup;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class GroupCacheBase {
    protected ContentResolver resolver; // Content resolver.

    /**
     * ConcurrentHashMap rejects null keys and values, so every group stored here needs a non-null
     * title.
     */
    protected Map groups = new ConcurrentHashMap();

    public static GroupCacheBase getInstance() {
        return GroupCacheHolder.instance;
    }

    public abstract Collection getAll();

    /**
     * Must run before any subclass query or insert that uses resolver.
     */
    public final void setResolver(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public abstract void syncGroup(ContactGroup group);

    public abstract ContactGroup getDefaultGroup();

    public final void putGroup(ContactGroup group) {
        groups.put(group.getTitle(), group);
    } // end method

    protected GroupCacheBase() {
        super();
    }
}
