/*
 * Serves the category table as a content provider, with one extra read-only URI that lists each
 * category with its count of locators. Either constructor sets the static authority and content
 * URIs. onCreate then registers the paths on the shared static matcher and builds the database
 * helper, and each query, insert, update or delete dispatches on the matched code. Writes go only
 * through the base category URI and notify both that URI and the list URI, so cursors on the
 * counted list refresh when categories change.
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
 * Category provider
 */
public class CategoryProvider extends ContentProvider {
	/**
	 * Static and null until a constructor runs; each new instance overwrites it with the URI built
	 * from its own authority.
	 */
	public static Uri CONTENT_URI = null;
	public static Uri CONTENT_URI_LIST = null;
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	// paths for "content://.../category"
	private static String AUTHORITY = null;
	private static final String CATEGORY_BASE_PATH = "category";
	private static final String CATEGORY_BASE_PATH_LIST = "category_list";

	/**
	 * Matcher codes for the base path, the base path plus a numeric id, and the counted list.
	 */
	public static final int CATEGORY = 300;
	public static final int CATEGORY_ID = 310;
	public static final int CATEGORY_LIST = 320;

	private DataStoreHelper mDB;

	public CategoryProvider() {
		AUTHORITY = "com.calsalin.stufflocator.database.CategoryProvider";
		CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
				+ CATEGORY_BASE_PATH);
		CONTENT_URI_LIST = Uri.parse("content://" + AUTHORITY + "/"
				+ CATEGORY_BASE_PATH_LIST);
	}

	public CategoryProvider(String Authority) {
		AUTHORITY = Authority;
		CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
				+ CATEGORY_BASE_PATH);
		CONTENT_URI_LIST = Uri.parse("content://" + AUTHORITY + "/"
				+ CATEGORY_BASE_PATH_LIST);
	}

	@Override
	public boolean onCreate() {

		// Registration uses AUTHORITY as the constructor set it, so a constructor must run before
		// this; the # pattern matches only a numeric last segment.
		sURIMatcher.addURI(AUTHORITY, CATEGORY_BASE_PATH, CATEGORY);
		sURIMatcher.addURI(AUTHORITY, CATEGORY_BASE_PATH + "/#", CATEGORY_ID);
		sURIMatcher.addURI(AUTHORITY, CATEGORY_BASE_PATH_LIST, CATEGORY_LIST);

		// Creates a new helper object. Note that the database itself isn't
		// opened until
		// something tries to access it, and it's only created if it doesn't
		// already exist.
		mDB = new DataStoreHelper(getContext());

		// Assumes that any failures will be reported by a thrown exception.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(DataStoreHelper.TABLE_CATEGORY);

		// Check if it is special query
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		// The counted list is built as raw SQL: a correlated subquery counts the locator rows
		// whose idcategory equals the category id, and rows come back sorted by name. Projection,
		// selectionArgs and sortOrder are not used on this path, so selection is placed into the
		// WHERE clause as the whole condition.
		case CATEGORY_LIST:
			// Categories with the number of locators in each
			SQLiteDatabase sqlDB = mDB.getReadableDatabase();
			Cursor queryResult = sqlDB.rawQuery("SELECT " + DataStoreHelper.TABLE_CATEGORY + "." + DataStoreHelper.CATEGORY_ID + " as _id, " + DataStoreHelper.TABLE_CATEGORY + "." + DataStoreHelper.CATEGORY_NAME + " as name, (SELECT COUNT(*) FROM " + DataStoreHelper.TABLE_LOCATOR
							+ " WHERE " + DataStoreHelper.LOCATOR_IDCATEGORY + "=" + DataStoreHelper.TABLE_CATEGORY + "." + DataStoreHelper.CATEGORY_ID + ") AS counter FROM " + DataStoreHelper.TABLE_CATEGORY + " WHERE " + selection
							+ " ORDER BY " + DataStoreHelper.TABLE_CATEGORY + "." + DataStoreHelper.CATEGORY_NAME, null);
			// Make sure that potential listeners are getting notified
			queryResult.setNotificationUri(getContext().getContentResolver(),uri);
			return queryResult;
		// Falls through to CATEGORY so the id condition is ANDed with any selection the caller
		// gives; for .../category/5 the query gets _id=5.
		case CATEGORY_ID:
			// adding the ID to the original query
			queryBuilder.appendWhere(DataStoreHelper.CATEGORY_ID + "="
					+ uri.getLastPathSegment());
		case CATEGORY:
			// Uses the original WHERE statement
			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
		
		SQLiteDatabase db = mDB.getReadableDatabase();
		// The projection and sort order come straight from the caller; no grouping or having
		// clause is applied.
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
		String table = DataStoreHelper.TABLE_CATEGORY;
		// When values is empty, SQLite inserts a NULL name instead of rejecting a row with no
		// columns.
		String nullColumnHack = DataStoreHelper.CATEGORY_NAME;
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();
		
		switch (sURIMatcher.match(uri)) {

		case CATEGORY:
			long id = sqlDB.insert(table, nullColumnHack, values);
			// A failed insert returns -1, skips this branch and falls into default, so the caller
			// gets null. A successful insert returns the new row URI, such as .../category/12.
			if (id > 0) {
				_uri = ContentUris.withAppendedId(CONTENT_URI, id);
				getContext().getContentResolver().notifyChange(_uri, null);
				getContext().getContentResolver().notifyChange(CONTENT_URI_LIST, null);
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
		String table = DataStoreHelper.TABLE_CATEGORY;
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();

		// Only the base URI updates, using the caller's selection; an id or list URI changes
		// nothing and returns 0.
		switch (uriType) {
		case CATEGORY:
			rowsUpdated = sqlDB.update(table, values, selection, selectionArgs);
			if (rowsUpdated > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				getContext().getContentResolver().notifyChange(CONTENT_URI_LIST, null);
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
		String table = DataStoreHelper.TABLE_CATEGORY;
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();

		switch (uriType) {
		case CATEGORY:
			rowsDeleted = sqlDB.delete(table, selection, selectionArgs);
			// Notifications go out only when rows were actually removed, to the given URI and to
			// the counted list.
			if (rowsDeleted > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				getContext().getContentResolver().notifyChange(CONTENT_URI_LIST, null);
			}
			break;
		default:
			break;
		}

		return rowsDeleted;
	}
}
