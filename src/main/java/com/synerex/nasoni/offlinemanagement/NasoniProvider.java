/*
 * Serves one SQLite table, nasoni, kept in nasonimdc.db, through two URI forms: the collection
 * (code 1) and a single row whose numeric id is the last path segment (code 2). For code 2,
 * delete, update and query add "_id=<id>" and AND it with any caller selection. Each successful
 * write notifies observers of the request URI, and query registers its cursor on that URI so
 * loaders can reload. dbHelper is created in onCreate and shared by every other method.
 */
package com.synerex.nasoni.offlinemanagement;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class NasoniProvider extends ContentProvider {

	/**
	 * Appending "/<id>" to this gives the single-row form that URI_MATCHER maps to 2.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ "com.synerex.provider.nasoni" + "/nasoni");

	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// In "nasoni/#" the "#" matches only a numeric segment, so "nasoni/abc" yields NO_MATCH
		// and the unsupported-URI exceptions.
		URI_MATCHER.addURI("com.synerex.provider.nasoni", "nasoni", 1);
		URI_MATCHER.addURI("com.synerex.provider.nasoni", "nasoni/#", 2);
	}

	DatabaseHelper dbHelper;

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int result = 0;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			result = db.delete(TABLE_NAME, where, whereArgs);
			break;
		case 2:
			// Segment 0 is "nasoni" and segment 1 is the id. For ".../nasoni/5" with where "status
			// = 0", the clause becomes "_id=5 AND (status = 0)".
			result = db.delete(TABLE_NAME, "_id="
					+ uri.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
					whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Observers are notified even when zero rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	@Override
	public String getType(Uri uri) {
		// The dir type is for the collection URI and the item type for a single row.
		String constant = "vnd.mdc.nasoni";

		switch (URI_MATCHER.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/" + constant;
		case 2:
			return "vnd.android.cursor.item/" + constant;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Only an exact match passes, so ".../nasoni/5" falls through to the SQLException.
		if (uri.compareTo(CONTENT_URI) == 0) {
			long id = db.insert(TABLE_NAME, null, values);
			// db.insert returns -1 on failure, and autoincrement ids start at 1, so any positive
			// id means a new row.
			if (id > 0) {
				Uri requestUri = ContentUris.withAppendedId(uri, id);
				getContext().getContentResolver().notifyChange(requestUri, null);
				return requestUri;
			}
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		dbHelper = new DatabaseHelper(context, "nasonimdc.db", null, DATABASE_VERSION);

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_NAME);

		// SQLiteQueryBuilder ANDs this clause with the caller's selection.
		if (URI_MATCHER.match(uri) == 2) {
			queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
		}

		// When the caller gives no sort order, the collection is ordered by _id and a single-row
		// query gets no ORDER BY.
		if (TextUtils.isEmpty(sortOrder)) {
			if (uri.compareTo(CONTENT_URI) == 0) {
				sortOrder = "_id";
			} else {
				sortOrder = null;
			}
		}

		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int result = 0;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			result = db.update(TABLE_NAME, values, where, whereArgs);
			break;
		case 2:
			result = db.update(TABLE_NAME, values,
					"_id=" + uri.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
					whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	// Database
	
	// the name for the nasoni table
	private static final String TABLE_NAME = "nasoni";
	
	// Version of the database, to know 
	// if the current version is a new version
	private static final int DATABASE_VERSION = 1;

	// Helper class that manages database creation and version management.
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory,
				int version) {
			super(context, name, cursorFactory, version);
		}

		// Called when no database exists in disk and the helper class needs
		// to create a new one.
		
		@Override
		public void onCreate(SQLiteDatabase db) {
		
			// Column order matters to callers that read by index with a null projection: latitude
			// is 1, status 5, creation_date 6 and storing_date 7.
			String sql = "create table " +
					TABLE_NAME + " (_id integer primary key autoincrement, "
					+ "latitude FLOAT,"
					+ "longitude FLOAT, "
					+ "name TEXT,"
					+ "notes TEXT,"
					+ "status INTEGER,"
					+ "creation_date INTEGER,"
					+ "storing_date INTEGER"
					+ ");";
			
			db.execSQL(sql);
		}

		// Called when there is a database version mismatch meaning that
		// the version of the database on disk needs to be upgraded to
		// the current version.
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Log the version upgrade.
			Log.w("MdcNasoniProvider",
					"Upgrading database from version " +
							oldVersion + " to "
							+ newVersion + ", which will destroy all old data");

			// Drop the old table and create a new one.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			
			// Create a new one.
			onCreate(db);
		}
	}
}
