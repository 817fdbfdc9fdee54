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
		handOn(this, INSTAGRAM_PACKAGE, R.string.l_share_instagram_not_found);
	}

	/**
	 * Sends the activity's picture to the app of the given package and finishes; without that
	 * app, toasts notFound.
	 */
	static void handOn(Activity activity, String packageName, int notFound) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/png");
		share.putExtra(Intent.EXTRA_STREAM, activity.getIntent().getData());
		share.setPackage(packageName);

		if (activity.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
			Toast.makeText(activity, notFound, Toast.LENGTH_LONG).show();
			activity.setResult(RESULT_CANCELED);
		} else {
			activity.startActivity(share);
			activity.setResult(RESULT_OK);
		}
		activity.finish();
	}
}
