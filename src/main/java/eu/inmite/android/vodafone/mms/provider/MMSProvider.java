/*
 * Binds TableProvider to the mms table under its own authority, so the table URI and the row URIs
 * built from it both address that table.
 */
package eu.inmite.android.vodafone.mms.provider;

import android.net.Uri;

/**
 * The pictures of the galleries: DatabaseHelper's mms table.
 */
public class MMSProvider extends TableProvider {

	private static final String AUTHORITY = "eu.inmite.android.vodafone.mms.provider.MMSProvider";

	public static final class Mms {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DatabaseHelper.MMS_TABLE_NAME);
	}

	public MMSProvider() {
		super(Mms.CONTENT_URI, DatabaseHelper.MMS_TABLE_NAME);
	}
}
