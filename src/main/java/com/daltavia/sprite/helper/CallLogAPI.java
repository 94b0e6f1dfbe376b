/*
 * Writes, clears and counts entries in the system call log through a ContentResolver. The single
 * instance comes from getInstance. setResolver must run before any other call, since each method
 * goes straight to the resolver. insertCallLog and clearCallLog are synchronized on the instance,
 * so one cannot run while the other is in progress.
 */
package com.daltavia.sprite.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.daltavia.sprite.contact.CallRecord;
import com.daltavia.sprite.logging.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CallLogAPI {
	ContentResolver resolver;

	private AtomicBoolean busy = new AtomicBoolean();

	private CallLogAPI() {
	}

	CallLogAPI(byte unused) {
		this();
	}

	/**
	 * @category 生成CallLogAPI对象供所有用户使用
	 * @return CallLogAPI对象
	 */
	public final static CallLogAPI getInstance() {
		return CallLogApiHolder.instance;
	}

	/**
	 * @category 设置Content resolver
	 * @param resolver
	 *            当前上下文的resolver
	 */
	public final void setResolver(ContentResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * @category 插入Call Record
	 * @param cr
	 *            通话记录
	 */
	public final synchronized void insertCallLog(CallRecord cr) {
		Logger.logDebugWithModule("CallLogAPI", "Try to restore "
				+ cr.toString());
		// A record whose subscription value is 4 is skipped and nothing is written.
		if (cr.getSubscription() != 4) {
			ContentValues cv = new ContentValues();
			cv.put(Calls.NUMBER, cr.getNumber());
			cv.put(Calls.DATE, Long.valueOf(cr.getDate()));
			cv.put(Calls.DURATION, Long.valueOf(cr.getDuration()));
			// Calls.NEW is filled from getType and Calls.TYPE from getSubscription;
			// CallLogIterator reads these two columns back in the same pairing.
			cv.put(Calls.NEW, Integer.valueOf(cr.getType()));
			cv.put(Calls.TYPE, Integer.valueOf(cr.getSubscription()));
			cv.put(Calls.CACHED_NUMBER_LABEL, cr.getCachedName());
			cv.put(Calls.CACHED_NAME, cr.getNote());
			cv.put(Calls.CACHED_NUMBER_TYPE, Integer.valueOf(cr.getStatus()));
			resolver.insert(Calls.CONTENT_URI, cv);
		}

	}

	/**
	 * @category 清空Call Records
	 */
	public final synchronized boolean clearCallLog() throws SmsException {
		// Of these methods, only this one checks for a missing resolver, and it throws
		// SmsException instead of failing inside delete.
		if (this.resolver == null)
			throw new SmsException("Cr is null");
		this.resolver.delete(Calls.CONTENT_URI, null, null);
		return true;
	}

	/**
	 * @category 获取call log的个数
	 * @return call log的个数
	 */
	public final int getCallLogCount() {
		Cursor c = this.resolver.query(Calls.CONTENT_URI, null, null, null,
				Calls.DATE + " DESC");
		int count = c.getCount();
		c.close();
		return count;
	}
}
