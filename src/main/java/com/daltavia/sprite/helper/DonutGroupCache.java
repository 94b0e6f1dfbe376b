/*
 * Group cache for the older Contacts.Groups provider, keyed by group title in the inherited groups
 * map. When a title is not cached yet, syncGroup fills the cache from the provider table. If the
 * title is not found there either, it inserts a new provider group. In both cases it then stores
 * the caller's group object with the resolved id.
 */
package com.daltavia.sprite.helper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.daltavia.sprite.contact.ContactGroup;
import com.daltavia.sprite.logging.Logger;

import java.util.Collection;
import java.util.Collections;

/**
 * @category Donut机器的磨团组缓存
 * @see GroupCacheBase
 */
public final class DonutGroupCache extends GroupCacheBase {

	/**
	 * @category 获得所有的磨团组
	 * @return CONSTANT时的组，这个Collection无法改变
	 */
	@Override
	public final Collection getAll() {
		return Collections.unmodifiableCollection(this.groups.values());
	}

	/**
	 * @category [Donut机种]同步组，如果组不存在就新建
	 * @param group
	 *            传入需要处理的组
	 */
	@Override
	public final void syncGroup(ContactGroup group) {
		ContentValues values;
		String name;
		String notes;
		String email;
		long id;

		String title = group.getTitle();
		boolean titleFound = this.groups.containsKey(title);
		if (!titleFound) {
			Cursor c = this.resolver.query(Contacts.Groups.CONTENT_URI, null,
					null, null, null);
			while (c.moveToNext()) {
				name = c.getString(c.getColumnIndex("name"));
				notes = c.getString(c.getColumnIndex("notes"));
				id = c.getLong(c.getColumnIndex("_id"));
				if (name.equals(title))
					titleFound = true;
				ContactGroup googlegroup = null;
				if (this.groups.containsKey(name))
					continue;
				int accountIndex = c.getColumnIndex("_sync_account");
				// An account value containing '@' gives a group tied to that account and the type
				// "com.google"; any other value, or no _sync_account column, gives a plain group.
				if (accountIndex != -1) {
					email = c.getString(accountIndex);
					if (email != null && email.contains("@")) {
						googlegroup = new ContactGroup(email, "com.google",
								1, name, notes, id);
						this.groups.put(name, googlegroup);
					} else {
						googlegroup = new ContactGroup(name, notes, id);
						this.groups.put(name, googlegroup);
					}
				} else {
					this.groups.put(name, new ContactGroup(name, notes, id));
				}
			}
			c.close();
		}

		if (!titleFound) {
			Logger.logDebugWithModule("DonutGroupCache","Add group: " + group.getTitle());
			values = new ContentValues();
			values.put(Contacts.Groups.NAME, group.getTitle());
			values.put(Contacts.Groups.NOTES, group.getSystemId());
			Uri uri = this.resolver.insert(Contacts.Groups.CONTENT_URI, values);
			// The new id is the last path segment of the returned URI, read by
			// ContentUris.parseId.
			id = ContentUris.parseId(uri);
			group.setId(id);
		} else {
			id = ((ContactGroup) this.groups.get(group.getTitle())).getId();
			group.setId(id);
		}

		// The caller's object replaces any cached entry under the same title, so later lookups
		// return it with the id just set.
		this.groups.put(group.getTitle(), group);
	}

	/**
	 * @category 获取Donut机种的默认磨团组
	 * @return Donut机种默认的磨团组（这里没有）
	 */
	@Override
	public final ContactGroup getDefaultGroup() {
		return null;
	}
}
