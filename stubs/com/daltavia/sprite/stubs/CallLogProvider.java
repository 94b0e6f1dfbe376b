/*
 * Stand-in for the phone's call log provider (authority "call_log", CallLog.Calls.CONTENT_URI),
 * which Robolectric lacks: content://call_log/calls and calls/<id>, one table with the columns
 * that CallLogAPI and CallLogIterator write and read.
 */
package com.daltavia.sprite.stubs;

import android.provider.CallLog;

public class CallLogProvider extends TableProvider {

	public CallLogProvider() {
		path(CallLog.AUTHORITY, "calls", "calls");
		path(CallLog.AUTHORITY, "calls/#", "calls");
	}

	@Override
	protected String[] schema() {
		return new String[] {
			"create table calls (_id integer primary key autoincrement, number text, date integer,"
				+ " duration integer, new integer, type integer, numberlabel text, name text,"
				+ " numbertype integer)"
		};
	}
}
