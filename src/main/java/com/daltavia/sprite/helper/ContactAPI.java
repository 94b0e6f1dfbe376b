/*
 * Base for the contact backends, with one instance shared by the whole program. getInstance
 * returns the subclass that ContactApiHolder picked by platform level. init must be called with a
 * Context before the backend uses resolver or context. The abstract methods cover starting and
 * stopping background loading; listing, searching and clearing contacts; and queueing contacts for
 * restore, along with counting and deleting all contacts. The subclasses' loader threads set the
 * ready flag under the instance lock before they notify waiters.
 */
package com.daltavia.sprite.helper;

import android.content.ContentResolver;
import android.content.Context;

import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.ContactIdIndex;

import java.util.Collection;

/**
 * @category 磨团API
 */
public abstract class ContactAPI {
	protected boolean ready = false;

	protected Context context;
	protected ContentResolver resolver;

	/*****************************************************************************
	 * 本磨团API的构造函数
	 ******************************************************************************/
	protected ContactAPI() {
	}

	/*****************************************************************************
	 * 利用InstanceHold呼叫磨团API
	 * 
	 * @return 磨团API 的 实体
	 ******************************************************************************/
	public static ContactAPI getInstance() {
		return ContactApiHolder.instance;
	}

	/*****************************************************************************
	 * 初始化磨团API
	 * 
	 * @param context
	 *            上下文连接
	 ******************************************************************************/
	public final synchronized void init(Context context) {
		// Synchronized, so the resolver and context are both in place before any other
		// synchronized method of the instance sees them.
		resolver = context.getContentResolver();
		this.context = context;
	}

	/**
	 * @category 开始异步初始化
	 */
	public abstract void start();

	/**
	 * @category 停止异步初始化
	 */
	public abstract void stop();

	/**
	 * @category 获取所有磨团
	 * @return 一个Collection中所装着所有磨团
	 */
	public abstract Collection getAllContacts() throws InterruptedException;

	/**
	 * @category 清空当前磨团
	 */
	public abstract void clear();

	/**
	 * @category 将磨团队列完成
	 * @param contact
	 *            磨团完成
	 */
	public abstract void queueContact(Contact contact)
			throws InterruptedException;

	/**
	 * @category 获取磨团总数
	 * @return 磨团的个数
	 */
	public abstract int getContactCount() throws InterruptedException;

	/**
	 * @category 删除所有磨团
	 * @return true
	 */
	public abstract boolean deleteAllContacts() throws InterruptedException;

	/**
	 * @category 获取磨团
	 * @return 匹配器返回的磨团
	 */
	public abstract Contact findContact(ContactIdIndex pattern);
}
