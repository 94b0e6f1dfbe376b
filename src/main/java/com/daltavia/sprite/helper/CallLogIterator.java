/*
 * Turns call-log rows into CallRecord objects, newest first, using the resolver held by a
 * CallLogAPI. The constructor queries a fixed column list and moves to the first row. next reads
 * that row and advances, and hasNext or next close the cursor once the end is passed. The resolver
 * must already be set on the api. Since iterator returns this, each instance gives a single pass.
 */
package com.daltavia.sprite.helper;

import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.daltavia.sprite.contact.CallRecord;

import java.util.Iterator;

public final class CallLogIterator implements Iterable, Iterator {
	final CallLogAPI api;
	private Cursor cursor;

	/**
	 * @category iterator初始化
	 * @param api
	 *            使用当前callloglog的api
	 */
	public CallLogIterator(CallLogAPI api) {
		this.api = api;
		String[] projection = new String[] { Calls.NUMBER, Calls.DATE,
				Calls.DURATION, Calls.NEW, Calls.TYPE,
				Calls.CACHED_NUMBER_LABEL, Calls.CACHED_NUMBER_TYPE,
				Calls.CACHED_NAME };
		this.cursor = this.api.resolver.query(Calls.CONTENT_URI, projection,
				null, null, Calls.DATE + " DESC");
		this.cursor.moveToFirst();

	}

	/**
	 * @category 获取call log的个数
	 * @return call log的个数
	 */
	public final int getCount() {
		return this.cursor.getCount();
	}

	@Override
	public final boolean hasNext() {
		// An empty log leaves the cursor after the last row from the start, so the first call
		// returns false.
		if (this.cursor.isAfterLast()) {
			this.cursor.close();
			return false;
		}
		return true;
	}

	@Override
	public final Iterator iterator() {
		return this;
	}

	@Override
	public final Object next() {
		if (this.cursor.isAfterLast()) {
			this.cursor.close();
			throw new IndexOutOfBoundsException("No more BottleCalllog");
		}
		String number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
		long date = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
		long duration = cursor.getLong(cursor.getColumnIndex(Calls.DURATION));
		int calltype = cursor.getInt(cursor.getColumnIndex(Calls.NEW));
		int subscription = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
		String cachename = cursor.getString(cursor
				.getColumnIndex(Calls.CACHED_NUMBER_LABEL));
		String note = cursor.getString(cursor.getColumnIndex(Calls.CACHED_NAME));
		int status = cursor.getInt(cursor
				.getColumnIndex(Calls.CACHED_NUMBER_TYPE));

		CallRecord cr = new CallRecord(number, date, duration, calltype,
				status, cachename, subscription, note);
		cursor.moveToNext();

		return cr;
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException(
				"Don't suppport remove opeartion");
	}
}
