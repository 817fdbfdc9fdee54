/*
 * Tracks whether external storage is mounted and whether it is writable, in two static flags that
 * the whole process shares. Every broadcast this receiver gets, and every activity check,
 * refreshes both flags from Environment. The activity variant also ends the activity with a toast,
 * and reports to Flurry, when storage cannot be written.
 */
package eu.inmite.android.vodafone.mms.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.vodafone.mms.R;

/**
 * ExternalStorageReceiver receives a broadcasts for changes to the SD card,
 * and updates flags so the app can manage read/write permissions accordingly
 */
public class ExternalStorageReceiver extends BroadcastReceiver {
	/**
	 * Static, so these reflect only the latest refresh from any caller.
	 */
	public static boolean mExternalStorageAvailable = false;
	public static boolean mExternalStorageWriteable = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("inmite-vf-mms", "received - media removed");
		updateExternalStorageState();
	}

	public static void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		// A mounted card sets both flags, a read-only mount sets only available, and any other
		// state, such as removed or shared, clears both.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageWriteable = mExternalStorageAvailable = false;
		}
	}

	/** check state and react */
	public static void updateExternalStorageState(Activity activity) {
		updateExternalStorageState();
		handleExternalStorageState(activity, mExternalStorageAvailable, mExternalStorageWriteable);
	}

	private static void handleExternalStorageState(Activity activity, boolean available,
			boolean writeable) {

		// A read-only mount still lands here, because only writability is tested, so the activity
		// is finished even though the card is readable.
		if( ! writeable ) {
			String app_name = activity.getString(R.string.app_name);
			String msg = activity.getString(R.string.msg_no_external_storage, app_name);
			// send info to flurry analytics
			FlurryAgent.onError("err-storage-removed", msg, "" );
			Toast.makeText(activity,msg , Toast.LENGTH_LONG).show();
			// The activity ends right after the toast is queued; the toast is still shown because
			// it is tied to the application's window manager.
			activity.finish();
		}
	}

}
