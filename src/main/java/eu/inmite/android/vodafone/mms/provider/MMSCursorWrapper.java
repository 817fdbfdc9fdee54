/*
 * Wraps a cursor over the mms table and looks up each column's index once, at construction, so row
 * reads can use the stored indexes instead of repeated name lookups.
 */
package eu.inmite.android.vodafone.mms.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

public class MMSCursorWrapper extends CursorWrapper {

	private Cursor myMMSCursor;

	// next fields used as marker for column number 
	final int iId;
	final int iName;
	final int iCreatedDate;
	final int iMmsType;
	final int iMmsImageUri;
	final int iMmsThumbnailUri;

	private int position = -1;

	public MMSCursorWrapper(Cursor cursor, Context context) {
		super(cursor);
		myMMSCursor = cursor;

		// get column number
		iId = cursor.getColumnIndex("_id");
		// getColumnIndex returns -1 when the cursor's projection lacks that column, so each stored
		// index may be -1.
		iName = cursor.getColumnIndex("name");
		iCreatedDate = cursor.getColumnIndex("created_date");
		iMmsType = cursor.getColumnIndex("mms_type");
		iMmsImageUri = cursor.getColumnIndex("mms_image_uri");
		iMmsThumbnailUri = cursor.getColumnIndex("mms_thumbnail_uri");
	}

    public String getVodafoneMmsName(int position) {
		return null;
	}

}
