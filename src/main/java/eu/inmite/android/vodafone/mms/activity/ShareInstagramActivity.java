package eu.inmite.android.vodafone.mms.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import eu.inmite.android.vodafone.mms.R;

/**
 * Hands the picture to the Instagram app.
 */
public class ShareInstagramActivity extends Activity {

	private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

	/**
	 * Call activity to share
	 *
	 * @param activity activity that calls the action
	 * @param image URI fo image to share
	 * @param requestID activity request ID
	 */
	public static void callActivity(Activity activity, Uri image, int requestID) {
		Intent toActivity = new Intent(activity, ShareInstagramActivity.class);
		toActivity.setData(image);
		activity.startActivityForResult(toActivity, requestID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/png");
		share.putExtra(Intent.EXTRA_STREAM, getIntent().getData());
		share.setPackage(INSTAGRAM_PACKAGE);

		if (getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
			Toast.makeText(this, R.string.l_share_instagram_not_found, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
		} else {
			startActivity(share);
			setResult(RESULT_OK);
		}
		finish();
	}
}
