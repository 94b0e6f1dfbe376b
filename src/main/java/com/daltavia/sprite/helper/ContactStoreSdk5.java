/*
 * Contact index backed by two ConcurrentHashMaps that addContact keeps in step. One maps an id,
 * raw contact id and display-name key to the contact; the other maps a display name to the list of
 * contacts with that name. Every method is synchronized on the store. The id-only lookups build
 * probe keys rather than keep a separate id map.
 */
package com.daltavia.sprite.helper;

import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.ContactStore;
import com.daltavia.sprite.contact.ContactIdIndex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @category 磨团信息Sdk5的缓存，使用这个这个os最新版本的cache
 * @see ContactStore
 */
public final class ContactStoreSdk5 extends ContactStore {

	private ConcurrentHashMap contactsByKey = new ConcurrentHashMap();

	/**
	 * The key of this map is the contact's display name
	 */
	private ConcurrentHashMap contactsByDisplayName = new ConcurrentHashMap();

	/**
	 * @category 通过传入的IdIndex找到合适的磨团
	 * @param pattern
	 *            传入的IdIndex匹配器
	 * @return 找到的匹配磨团
	 */
	public final synchronized Contact findContact(ContactIdIndex pattern) {
		return (Contact) this.contactsByKey.get(pattern);
	}

	/**
	 * @category 获取所有磨团的索引
	 * @return 所有磨团的IdIndex
	 */
	public final synchronized Collection getAllKeys() {
		// Returns the map's live key view; its iterators are weakly consistent and do not throw
		// ConcurrentModificationException when the store changes during a walk.
		return ((AbstractMap) this.contactsByKey).keySet();
	}

	/**
	 * @category 将新的磨团加入到系统中
	 * @param contact
	 *            传入的磨团
	 */
	public final synchronized void addContact(final Contact contact) {
		ContactIdIndex idIndex = new ContactIdIndex(contact.getId(),
				contact.getRawContactId(), contact.getDisplayName());

		this.contactsByKey.put(idIndex, contact);

		// The display name must not be null, because ConcurrentHashMap rejects null keys in get
		// and put.
		List contacts = (List) this.contactsByDisplayName
				.get(contact.getDisplayName());
		if (contacts == null) {
			contacts = new ArrayList();
			this.contactsByDisplayName.put(contact.getDisplayName(), contacts);
		}
		contacts.add(contact);
	}

	/**
	 * @category 判断是否拥有该编号的磨团
	 * @param id
	 *            磨团编号
	 * @return true 拥有
	 */
	public final synchronized boolean hasContactId(int id) {
		// The probe carries raw contact id 0 and a null name, so the lookup succeeds only if
		// ContactIdIndex equality and hashing go by the id alone; getContactById relies on the
		// same thing with an empty name.
		return contactsByKey.containsKey(new ContactIdIndex(id, 0, null));
	}

	/**
	 * @category 检查该Cache是否有该组
	 * @param displayName
	 *            磨团组
	 * @return true 有
	 */
	public final synchronized boolean containsDisplayName(String displayName) {
		return this.contactsByDisplayName.containsKey(displayName);
	}

	/**
	 * @category 返回所有同组的磨团
	 * @param displayName
	 *            传入指定的组
	 * @return 所有属于指定组的磨团集合
	 */
	public final synchronized List getByDisplayName(String displayName) {
		return (List) this.contactsByDisplayName.get(displayName);
	}

	/**
	 * @category 清空处理的组
	 */
	public final synchronized void clear() {
		this.contactsByKey.clear();
		this.contactsByDisplayName.clear();
	}

	/**
	 * @category 返回处理到那组的大小
	 * @return 当前处理组的大小
	 */
	public final synchronized int size() {
		return this.contactsByKey.size();
	}

	/**
	 * @category 返回指定编号的磨团
	 * @param id
	 *            磨团编号
	 * @return 该组中的一个磨团
	 */
	public final synchronized Contact getContactById(int id) {
		return (Contact) this.contactsByKey
				.get(new ContactIdIndex(id, ""));
	}

}
