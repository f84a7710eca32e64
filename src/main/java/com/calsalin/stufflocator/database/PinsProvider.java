/*
 * Serves the pins table as a content provider, reading pins as a whole, by pin id, or by the id of
 * the locator they belong to. Construction sets the static authority and URIs, and onCreate
 * registers the three paths on the static matcher and creates this provider's own database helper.
 * query narrows the table with appendWhere before applying the caller's selection. Inserts,
 * updates and deletes work only on the base pins URI and notify both the given URI and the
 * by-locator URI.
 */
package com.calsalin.stufflocator.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Pins provider
 */
public class PinsProvider extends ContentProvider {
	public static Uri CONTENT_URI = null;
	/**
	 * Base of the by-locator URI; callers append the locator id, as in .../pins_locator/7.
	 */
	public static Uri CONTENT_URI_LOCATOR = null;
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	// paths for "content://.../pins"
	private static String AUTHORITY = null;
	private static final String PINS_BASE_PATH_LOCATOR = "pins_locator";
	private static final String PINS_BASE_PATH = "pins";

	public static final int PINS = 200;
	public static final int PINS_ID = 210;
	public static final int PINS_LOCATOR_ID = 220;

	private DataStoreHelper mDB;

	public PinsProvider() {
		AUTHORITY = "com.calsalin.stufflocator.database.PinsProvider";
		CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
				+ PINS_BASE_PATH);
		                                                
		CONTENT_URI_LOCATOR = Uri.parse("content://" + AUTHORITY + "/"
				+ PINS_BASE_PATH_LOCATOR);
	}

	public PinsProvider(String Authority) {
		AUTHORITY = Authority;
		CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
				+ PINS_BASE_PATH);

		CONTENT_URI_LOCATOR = Uri.parse("content://" + AUTHORITY + "/"
				+ PINS_BASE_PATH_LOCATOR);
	}

	@Override
	public boolean onCreate() {
		sURIMatcher.addURI(AUTHORITY, PINS_BASE_PATH, PINS);
		sURIMatcher.addURI(AUTHORITY, PINS_BASE_PATH + "/#", PINS_ID);
		// Only the numeric form of the by-locator path is registered, so the bare pins_locator URI
		// makes query throw and makes the write methods return null or 0.
		sURIMatcher.addURI(AUTHORITY, PINS_BASE_PATH_LOCATOR + "/#",
				PINS_LOCATOR_ID);

		// Creates a new database helper object. Note that the database itself
		// isn't opened until
		// something tries to open it
		mDB = new DataStoreHelper(getContext());

		// Assumes that any failures will be reported by a thrown exception.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(DataStoreHelper.TABLE_PINS);

		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case PINS_ID:
			// adding the ID to the original query
			queryBuilder.appendWhere(DataStoreHelper.PINS_ID + "="
					+ uri.getLastPathSegment());
			break;
		// For .../pins_locator/7 this adds idlocator=7, which the query builder ANDs with any
		// selection the caller passes.
		case PINS_LOCATOR_ID:
			// adding the locator ID to the original query
			queryBuilder.appendWhere(DataStoreHelper.PINS_LOCATOR + "="
					+ uri.getLastPathSegment());
			break;
		case PINS:
			// Uses the original WHERE statement
			break;
		default:
			// Unknown URIs throw here, while the write methods answer them with null or 0.
			throw new IllegalArgumentException("Unknown URI");
		}

		SQLiteDatabase db = mDB.getReadableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);

		// Make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri _uri;
		String table = DataStoreHelper.TABLE_PINS;
		// Naming _id as the null column lets an empty ContentValues still insert a row, which then
		// gets an autoincremented id.
		String nullColumnHack = DataStoreHelper.PINS_ID;
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();
		
		switch (sURIMatcher.match(uri)) {

		case PINS:
			long id = sqlDB.insert(table, nullColumnHack,
					values);
			// A failed insert gives -1 and falls into default, returning null. On success, both
			// the new row URI and the by-locator URI are notified.
			if (id > 0) {
				_uri = ContentUris.withAppendedId(CONTENT_URI, id);
				getContext().getContentResolver().notifyChange(_uri, null);
				getContext().getContentResolver().notifyChange(CONTENT_URI_LOCATOR, null);
				return _uri;
			}
		default:
			return null;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rowsUpdated = 0;
		String table = DataStoreHelper.TABLE_PINS;
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();

		switch (uriType) {
		case PINS:
			// Only the base URI updates, with the caller's selection; id and by-locator URIs
			// change nothing and return 0.
			rowsUpdated = sqlDB.update(table, values, selection, selectionArgs);
			if (rowsUpdated > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				getContext().getContentResolver().notifyChange(CONTENT_URI_LOCATOR, null);
			}
			break;
		default:
			break;
		}

		return rowsUpdated;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsDeleted = 0;
		String table = DataStoreHelper.TABLE_PINS;
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();

		switch (uriType) {
		case PINS:
			// Deletion uses only the caller's selection; ViewItemActivity passes idlocator=? to
			// remove every pin of one item.
			rowsDeleted = sqlDB.delete(table, selection, selectionArgs);
			if (rowsDeleted > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				getContext().getContentResolver().notifyChange(CONTENT_URI_LOCATOR, null);
			}
			break;
		default:
			break;
		}

		return rowsDeleted;
	}
}
