package eu.inmite.android.vodafone.mms.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import eu.inmite.android.vodafone.mms.R;

/**
 * Hands the picture to the Picasa uploader app.
 */
public class SharePicasaActivity extends Activity {

	private static final String PICASA_PACKAGE = "com.google.android.apps.uploader";

	/**
	 * Call activity to share
	 *
	 * @param activity activity that calls the action
	 * @param image URI fo image to share
	 * @param requestID activity request ID
	 */
	public static void callActivity(Activity activity, Uri image, int requestID) {
		Intent toActivity = new Intent(activity, SharePicasaActivity.class);
		toActivity.setData(image);
		activity.startActivityForResult(toActivity, requestID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareInstagramActivity.handOn(this, PICASA_PACKAGE, R.string.l_share_picasa_error);
	}
}
