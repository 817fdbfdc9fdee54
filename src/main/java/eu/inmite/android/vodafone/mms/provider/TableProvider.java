package eu.inmite.android.vodafone.mms.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Content provider over one table of DatabaseHelper's database: the content URI stands for the
 * table and the content URI with an id appended for that one row. An empty projection means every
 * column. Cursors are told of changes made through the provider.
 */
abstract class TableProvider extends ContentProvider {

	private static final int TABLE = 1;
	private static final int ROW = 2;

	private final Uri contentUri;
	private final String table;
	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private DatabaseHelper dbHelper;

	TableProvider(Uri contentUri, String table) {
		this.contentUri = contentUri;
		this.table = table;
		uriMatcher.addURI(contentUri.getAuthority(), table, TABLE);
		uriMatcher.addURI(contentUri.getAuthority(), table + "/#", ROW);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case TABLE:
			return "vnd.android.cursor.dir/" + table;
		case ROW:
			return "vnd.android.cursor.item/" + table;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		// The builder wraps the selection in parentheses, which the grouped category query of the
		// online gallery relies on.
		Cursor c = qb.query(dbHelper.getReadableDatabase(),
				(projection != null && projection.length == 0) ? null : projection,
				where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * A row breaking a unique column (a scene name stored already) is skipped quietly and null is
	 * returned.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (match(uri) != TABLE) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = dbHelper.getWritableDatabase().insertWithOnConflict(table, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(contentUri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().update(table, values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(table, where(uri, selection),
				whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private int match(Uri uri) {
		int match = uriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	// A single-row URI adds its id to the selection, as the first parameter.
	private String where(Uri uri, String selection) {
		if (match(uri) == TABLE) {
			return selection;
		}
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? and (" + selection + ")";
	}

	private String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (match(uri) == TABLE) {
			return selectionArgs;
		}
		int n = (selectionArgs == null) ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = uri.getLastPathSegment();
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}
}
