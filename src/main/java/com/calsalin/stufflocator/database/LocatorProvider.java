/*
 * Serves the locator table through a content URI: the bare path addresses all rows and a trailing
 * number addresses one row by id. The constructor fixes the authority and the public CONTENT_URI,
 * and onCreate, which must run after it, registers both paths on the shared matcher and opens the
 * database helper. Queries may read either path, but insert, update and delete act only on the
 * bare path. Each successful write notifies the row's URI and the category list.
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
 * Locator provider
 */
public class LocatorProvider extends ContentProvider {
	/**
	 * Static and rebuilt by every constructor, so it holds the URI of the most recently
	 * constructed provider.
	 */
	public static Uri CONTENT_URI = null;
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	// paths for "content://.../locator"
	private static String AUTHORITY = null;
	private static final String LOCATOR_BASE_PATH = "locator";

	public static final int LOCATOR = 100;
	public static final int LOCATOR_ID = 110;

	private DataStoreHelper mDB;

	public LocatorProvider() {
		this("com.calsalin.stufflocator.database.LocatorProvider");
	}

	public LocatorProvider(String Authority) {
		AUTHORITY = Authority;
		CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
				+ LOCATOR_BASE_PATH);
	}

	@Override
	public boolean onCreate() {
		sURIMatcher.addURI(AUTHORITY, LOCATOR_BASE_PATH, LOCATOR);
		// "#" matches only a numeric segment, so locator/7 maps to LOCATOR_ID while locator/abc
		// matches nothing and query throws.
		sURIMatcher.addURI(AUTHORITY, LOCATOR_BASE_PATH + "/#", LOCATOR_ID);

		mDB = new DataStoreHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(DataStoreHelper.TABLE_LOCATOR);

		switch (sURIMatcher.match(uri)) {
		// As in CategoryProvider, the id condition is added and the caller's selection applies too.
		case LOCATOR_ID:
			queryBuilder.appendWhere(DataStoreHelper.LOCATOR_ID + "="
					+ uri.getLastPathSegment());
		case LOCATOR:
			break;
		default:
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

	/**
	 * The category list counts the locators of each category, so every change to locators is
	 * announced on it too.
	 */
	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(CategoryProvider.CONTENT_URI_LIST, null);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();

		switch (sURIMatcher.match(uri)) {
		case LOCATOR:
			// With empty values, the name column is inserted as NULL so that a row can still be
			// created.
			long id = sqlDB.insert(DataStoreHelper.TABLE_LOCATOR,
					DataStoreHelper.LOCATOR_NAME, values);
			// SQLiteDatabase.insert returns -1 on failure; control then falls through to default
			// and the caller gets null without any notification.
			if (id > 0) {
				Uri _uri = ContentUris.withAppendedId(CONTENT_URI, id);
				notifyChange(_uri);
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
		// A URI such as locator/7 does not match here, so it changes nothing and returns 0 without
		// notifying.
		if (sURIMatcher.match(uri) == LOCATOR) {
			rowsUpdated = mDB.getWritableDatabase().update(
					DataStoreHelper.TABLE_LOCATOR, values, selection, selectionArgs);
			if (rowsUpdated > 0)
				notifyChange(uri);
		}
		return rowsUpdated;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsDeleted = 0;
		if (sURIMatcher.match(uri) == LOCATOR) {
			rowsDeleted = mDB.getWritableDatabase().delete(
					DataStoreHelper.TABLE_LOCATOR, selection, selectionArgs);
			if (rowsDeleted > 0)
				notifyChange(uri);
		}
		return rowsDeleted;
	}
}
