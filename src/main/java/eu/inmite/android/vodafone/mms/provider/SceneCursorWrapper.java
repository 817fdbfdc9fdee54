/*
 * Wraps a cursor over the scene table and works out each column's index once, at construction, for
 * later row reads.
 */
package eu.inmite.android.vodafone.mms.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

public class SceneCursorWrapper extends CursorWrapper {

	private Cursor mySceneCursor;

	// next fields used as marker for column number 
	final int iId;
	final int iName;
	final int iCreatedDate;
	final int iSceneImageUri;
	final int iSceneButtonUri;

	private int position = -1;

	public SceneCursorWrapper(Cursor cursor, Context context) {
		super(cursor);
		mySceneCursor = cursor;

		// get column number
		iId = cursor.getColumnIndex("_id");
		// Any column missing from the query's projection leaves its index at -1.
		iName = cursor.getColumnIndex("name");
		iCreatedDate = cursor.getColumnIndex("created_date");
		iSceneImageUri = cursor.getColumnIndex("scene_image_uri");
        iSceneButtonUri = cursor.getColumnIndex("scene_button_uri");
	}

}
