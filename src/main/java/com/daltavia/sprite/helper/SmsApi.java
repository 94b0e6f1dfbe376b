package com.daltavia.sprite.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.daltavia.sprite.contact.Sms;
import com.daltavia.sprite.logging.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SmsApi {
	private AtomicBoolean busy = new AtomicBoolean();
	ContentResolver resolver;

	static class SmsApiHolder {
		static SmsApi instance = new SmsApi();
	}

	private SmsApi() {
	}

	SmsApi(byte unused) {
		this();
	}

	public static SmsApi getInstance() {
		return SmsApiHolder.instance;
	}

	public final void setResolver(ContentResolver cr) {
		this.resolver = cr;
	}

	/**
	 * Messages with an empty or null address are skipped silently; a null URI from insert is
	 * logged, not thrown.
	 */
	public final synchronized void insertSms(Sms sms) {
		if (TextUtils.isEmpty(sms.getAddress()))
			return;
		Logger.logDebugWithModule("SmsAPI", "Try to restore sms:"
				+ sms.toString());
		ContentValues cv = new ContentValues();
		cv.put("address", sms.getAddress());
		cv.put("date", sms.getDate());
		cv.put("protocol", sms.getProtocol());
		cv.put("read", sms.getRead());
		cv.put("status", sms.getStatus());
		cv.put("subject", sms.getSubject());
		cv.put("body", sms.getBody());
		cv.put("type", sms.getType());
		cv.put("service_center", sms.getServiceCenter());

		Uri smsUri = Uri.parse("content://sms");
		Uri retUri = resolver.insert(smsUri, cv);
		if (retUri == null) {
			Logger.logErrorWithModule("SmsAPI Restore", "Insert fail");
		}
	}

	public final synchronized boolean deleteAllSms() throws SmsException {
		if (resolver == null) {
			throw new SmsException("Cr is null");
		}

		Uri smsUri = Uri.parse("content://sms");
		resolver.delete(smsUri, null, null);

		return true;
	}

	public final int countSms() {
		Uri smsUri = Uri.parse("content://sms");
		// Counts only rows whose address is non-null and longer than one character, so "" and "5"
		// are left out while "55" counts.
		Cursor cur = resolver.query(smsUri, null,
				"address is not null and  length (address) >1", null,
				"_id asc");

		int count = cur.getCount();
		cur.close();

		return count;
	}
}
