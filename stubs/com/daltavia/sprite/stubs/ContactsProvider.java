/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts", ContactsContract),
 * which Robolectric lacks. Tables raw_contacts, data (mimetype, is_primary, data1..data15) and
 * groups; views contacts (one row per contact_id) and entity (a raw contact joined with its data
 * rows, RawContacts.Entity). Paths: raw_contacts[/#[/entity]], contacts[/#], data[/#], groups[/#].
 * A new raw contact joins the contact of a raw contact with the same display name in another
 * account, else it is a contact of its own. Deleting raw contacts or contacts removes them and
 * their data rows. applyBatch runs in one transaction.
 */
package com.daltavia.sprite.stubs;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;

public class ContactsProvider extends TableProvider {
	private static final String DATA_COLUMNS = "mimetype, is_primary, is_super_primary, data1, data2, data3,"
			+ " data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15";

	public ContactsProvider() {
		String authority = ContactsContract.AUTHORITY;
		path(authority, "raw_contacts", "raw_contacts");
		path(authority, "raw_contacts/#", "raw_contacts");
		path(authority, "raw_contacts/#/entity", "entity");
		path(authority, "contacts", "contacts");
		path(authority, "contacts/#", "contacts");
		path(authority, "data", "data");
		path(authority, "data/#", "data");
		path(authority, "groups", "groups");
		path(authority, "groups/#", "groups");
	}

	@Override
	protected String[] schema() {
		return new String[] {
			"create table raw_contacts (_id integer primary key autoincrement, contact_id integer,"
				+ " account_name text, account_type text, sourceid text, version integer default 1,"
				+ " starred integer default 0, deleted integer default 0, display_name text)",
			"create table data (_id integer primary key autoincrement, raw_contact_id integer not null,"
				+ " mimetype text not null, is_primary integer default 0, is_super_primary integer default 0,"
				+ " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12,"
				+ " data13, data14, data15)",
			"create table groups (_id integer primary key autoincrement, title text, notes text, system_id text,"
				+ " account_name text, account_type text, group_visible integer default 0,"
				+ " deleted integer default 0)",
			"create view contacts as select contact_id as _id, display_name, max(starred) as starred"
				+ " from raw_contacts where deleted = 0 group by contact_id",
			"create view entity as select r._id as _id, r.contact_id as contact_id, r.account_name as account_name,"
				+ " r.account_type as account_type, r.sourceid as sourceid, r.version as version,"
				+ " r.starred as starred, r.deleted as deleted, r.display_name as display_name, d._id as data_id, "
				+ DATA_COLUMNS + " from raw_contacts r left join data d on d.raw_contact_id = r._id"
		};
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri inserted = super.insert(uri, values);
		if ("raw_contacts".equals(table(uri))) {
			// Unlike the phone's provider, whose aggregator matches contacts on more than the
			// name, a new raw contact here joins another contact only on an identical display name
			// in a different account; otherwise its contact_id is its own _id.
			db.execSQL("update raw_contacts set contact_id = coalesce((select o.contact_id from raw_contacts o"
					+ " where o._id <> raw_contacts._id and o.deleted = 0 and o.display_name = raw_contacts.display_name"
					+ " and (o.account_name is not raw_contacts.account_name"
					+ " or o.account_type is not raw_contacts.account_type) order by o._id limit 1), _id)"
					+ " where _id = ?", new Object[] { ContentUris.parseId(inserted) });
		}
		return inserted;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri);
		if (!"contacts".equals(table) && !"raw_contacts".equals(table)) {
			return super.delete(uri, selection, selectionArgs);
		}
		int count;
		if ("contacts".equals(table)) {
			String where = where(uri, selection);
			count = db.delete("raw_contacts", "contact_id in (select _id from contacts"
					+ (TextUtils.isEmpty(where) ? "" : " where " + where) + ")", args(uri, selectionArgs));
		} else {
			count = super.delete(uri, selection, selectionArgs);
		}
		// Rows are removed at once here, while the phone's provider, for a caller that is not a
		// sync adapter, only marks raw contacts deleted = 1 and keeps them and their data rows
		// until a sync adapter removes them.
		db.execSQL("delete from data where raw_contact_id not in (select _id from raw_contacts)");
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}
}
