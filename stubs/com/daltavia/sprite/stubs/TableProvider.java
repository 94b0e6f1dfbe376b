/*
 * Stand-in base for the phone's system content providers that Robolectric lacks (SmsProvider,
 * CallLogProvider, ContactsProvider): one in-memory SQLite database. Each path of the provider's
 * authority names a table or view, "#" in a path being the row id. A caller's projection,
 * selection, selection arguments and sort order go to SQLite as given.
 */
package com.daltavia.sprite.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TableProvider extends ContentProvider {
	protected SQLiteDatabase db;

	private final UriMatcher paths = new UriMatcher(UriMatcher.NO_MATCH);
	private final List<String> tables = new ArrayList<String>();
	private final List<Integer> idSegments = new ArrayList<Integer>();

	/** The statements that create this provider's tables and views. */
	protected abstract String[] schema();

	/** Maps a path of the authority (null for none, "#" for the row id) to a table or view. */
	protected final void path(String authority, String path, String table) {
		paths.addURI(authority, path, tables.size());
		tables.add(table);
		idSegments.add(path == null ? -1 : Arrays.asList(path.split("/")).indexOf("#"));
	}

	private int match(Uri uri) {
		int code = paths.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}

	protected final String table(Uri uri) {
		return tables.get(match(uri));
	}

	private String rowId(Uri uri) {
		int segment = idSegments.get(match(uri));
		return segment < 0 ? null : uri.getPathSegments().get(segment);
	}

	/** The caller's selection, narrowed to the row that the URI names, if any. */
	protected final String where(Uri uri, String selection) {
		if (rowId(uri) == null) {
			return selection;
		}
		return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? and (" + selection + ")";
	}

	/** The caller's selection arguments, after the URI's row id, if any. */
	protected final String[] args(Uri uri, String[] selectionArgs) {
		String id = rowId(uri);
		if (id == null) {
			return selectionArgs;
		}
		List<String> all = new ArrayList<String>();
		all.add(id);
		if (selectionArgs != null) {
			all.addAll(Arrays.asList(selectionArgs));
		}
		return all.toArray(new String[all.size()]);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String sql : schema()) {
			db.execSQL(sql);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
