/*
 * Builds the SQLite schema for the mms and scene tables. onCreate creates both tables at the
 * current version, and onUpgrade applies the missing column and table steps to older databases, so
 * both paths end with the same schema.
 */
package eu.inmite.android.vodafone.mms.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	static final String DATABASE_NAME = "vodafonemms.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. A new migration
	 * step must be added there and to the matching create statement.
	 */
	static final int DATABASE_VERSION = 6;
	static final String MMS_TABLE_NAME = "mms";
	static final String SCENE_TABLE_NAME = "scene";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createDB(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("inmite-vf-mms", "Upgrading database from version " + oldVersion + " to "
				+ newVersion + " so we can deliver much better things to you.");

		// The steps add up. A database at version 3 runs all three blocks (category, scene table,
		// category_date), while one at version 5 runs only the last.
		if(oldVersion > 0 && oldVersion < 4) {
			db.execSQL("alter table " +MMS_TABLE_NAME+ " add column category text");
		}

		if(oldVersion > 0 && oldVersion < 5) {
			// The same statement as a fresh install, so upgraded and new databases get an
			// identical scene table.
			db.execSQL(getSQLscene());
		}

		if(oldVersion > 0 && oldVersion < 6) {
			db.execSQL("alter table " +MMS_TABLE_NAME+ " add column category_date integer");
		}

	}

	private void createDB(SQLiteDatabase db) {
		Log.i("inmite-vf-mms", "Creating database version " + DATABASE_VERSION );
		db.execSQL(getSQLmms());
		db.execSQL(getSQLscene());
	}

	/**
	 * The column list must match what onUpgrade adds, category and category_date included, or
	 * migrated and fresh databases would differ.
	 */
	private static String getSQLmms() {
		StringBuilder sqlMMS = new StringBuilder();
		sqlMMS.append("create table ");
		sqlMMS.append(MMS_TABLE_NAME);
		sqlMMS.append(" (");
		sqlMMS.append("_id");
		sqlMMS.append(" integer primary key autoincrement,");
		sqlMMS.append("category");
		sqlMMS.append(" text,");
		sqlMMS.append("category_date");
		sqlMMS.append(" integer,");
        sqlMMS.append("name");
		sqlMMS.append(" text,");
		sqlMMS.append("created_date");
		sqlMMS.append(" integer,");
		sqlMMS.append("mms_type");
		sqlMMS.append(" integer,");
		sqlMMS.append("mms_image_uri");
		sqlMMS.append(" text,");
		sqlMMS.append("mms_thumbnail_uri");
		sqlMMS.append(" text");
		sqlMMS.append(");");

		return sqlMMS.toString();
	}

	private static String getSQLscene() {
		StringBuilder sqlScene = new StringBuilder();
		sqlScene.append("create table ");
		sqlScene.append(SCENE_TABLE_NAME);
        sqlScene.append(" (");
        sqlScene.append("_id");
        sqlScene.append(" integer primary key autoincrement,");
        sqlScene.append("name");
        // Inserting a second scene with an existing or null name fails the constraint.
        sqlScene.append(" text unique not null,");
        sqlScene.append("created_date");
        sqlScene.append(" integer,");
        sqlScene.append("scene_image_uri");
        sqlScene.append(" text,");
        sqlScene.append("scene_button_uri");
        sqlScene.append(" text");
        sqlScene.append(");");

		return sqlScene.toString();
	}

}
