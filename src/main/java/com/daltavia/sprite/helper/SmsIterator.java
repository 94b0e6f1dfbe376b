/*
 * Walks the SMS content provider one row at a time and turns each row into an Sms. The constructor
 * runs the query once and leaves the cursor on the first row. next reads the current row and then
 * advances. hasNext and next both close the cursor once it has passed the last row. Because
 * iterator returns the same object, one instance gives a single pass.
 */
package com.daltavia.sprite.helper;

import android.database.Cursor;
import android.net.Uri;

import com.daltavia.sprite.contact.Sms;
import com.daltavia.sprite.logging.Logger;

import java.util.Iterator;

public final class SmsIterator implements Iterable, Iterator {
	final SmsApi api;

	private Cursor cursor;

	/**
	 * @category 获取sms的Cursor游标
	 */
	public SmsIterator(SmsApi api) {
		this.api = api;

		// Create request to the Sms database
		Uri messages = Uri.parse("content://sms");
		// Only rows with a non-null address longer than one character are returned, lowest _id
		// first; an address of "12" is kept, "1" is not.
		cursor = this.api.resolver.query(messages, null,
				"address is not null and  length (address) >1", null,
				"_id asc");
		// On an empty result moveToFirst fails and isAfterLast is already true, so the first
		// hasNext returns false.
		cursor.moveToFirst();
	}

	/**
	 * @category 获取Cursor的大小
	 */
	public final int getCount() {
		return cursor.getCount();
	}

	/**
	 * @category 是否还有下一个Sms
	 */
	@Override
	public final boolean hasNext() {
		if (cursor.isAfterLast()) {
			cursor.close();
			return false;
		}

		return true;
	}

	/**
	 * @category 重载Iterator
	 */
	@Override
	public final Iterator iterator() {
		return this;
	}

	/**
	 * @category 使用Cursor解析短信信息，并返回Sms对象
	 */
	@Override
	public final Object next() {
		if (cursor.isAfterLast()) {
			cursor.close();
			throw new IndexOutOfBoundsException("No more sms");
		}

		String address = cursor.getString(cursor.getColumnIndex("address"));
		long date = cursor.getLong(cursor.getColumnIndex("date"));
		int protocol = cursor.getInt(cursor.getColumnIndex("protocol"));
		int read = cursor.getInt(cursor.getColumnIndex("read"));
		int status = cursor.getInt(cursor.getColumnIndex("status"));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		String subject = cursor.getString(cursor.getColumnIndex("subject"));
		String body = cursor.getString(cursor.getColumnIndex("body"));
		String center = cursor.getString(cursor
				.getColumnIndex("service_center"));

		Sms sms = new Sms(address, date, protocol, read, status, type, subject,
				body, center);
		Logger.logDebugWithModule("SmsAPI", "Try to get sms:" + sms.toString());
		cursor.moveToNext();

		return sms;
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException("Don't suppport remove opeartion");
	}
}
