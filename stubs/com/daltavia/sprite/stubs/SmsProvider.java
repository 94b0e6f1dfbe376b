/*
 * Stand-in for the phone's SMS provider (authority "sms"), which Robolectric lacks:
 * content://sms and content://sms/<id>, one table with the columns that SmsApi and SmsIterator
 * write and read.
 */
package com.daltavia.sprite.stubs;

public class SmsProvider extends TableProvider {
	public static final String AUTHORITY = "sms";

	public SmsProvider() {
		path(AUTHORITY, null, "sms");
		path(AUTHORITY, "#", "sms");
	}

	@Override
	protected String[] schema() {
		return new String[] {
			"create table sms (_id integer primary key autoincrement, address text, date integer,"
				+ " protocol integer, read integer default 0, status integer default -1, type integer,"
				+ " subject text, body text, service_center text)"
		};
	}
}
