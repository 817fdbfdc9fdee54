/*
 * Runs the launcher's campaign check against the local content server that CarrierServerBase sets
 * up. With one user picture stored, starting the launcher imports three campaign pictures, stores
 * the campaign's validity start and shows a dialog whose positive button opens the online gallery.
 * A second launch within the check interval leaves the stored last-check time unchanged.
 */
package eu.inmite.android.vodafone.mms.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import eu.inmite.android.vodafone.mms.activity.MyMMSGalleryActivity;
import eu.inmite.android.vodafone.mms.activity.OnlineMMSGalleryActivity;
import eu.inmite.android.vodafone.mms.provider.MMSProvider;

/** The launcher's campaign check imports the campaign and offers the online gallery. */
@RunWith(RobolectricTestRunner.class)
public class CampaignCheckTest extends CarrierServerBase {

	@Test
	public void newCampaignIsImportedAndItsDialogOpensTheOnlineGallery() throws Exception {
		// A row of type 2 is the user's own picture, and one must exist for the check to announce
		// a new campaign; the file it names is never read here.
		ContentValues v = new ContentValues();
		v.put("mms_type", 2);
		v.put("mms_image_uri", "file:///none.png");
		v.put("mms_thumbnail_uri", "file:///none.png");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MMSProvider.Mms.CONTENT_URI, v);
		MyMMSGalleryActivity activity = Robolectric.buildActivity(MyMMSGalleryActivity.class).setup().get();

		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("new-campaign dialog", dialog);
		// Type 1 rows are the imported campaign pictures; three of them come from the campaign
		// served out of stubs/content.
		Cursor c = activity.getContentResolver().query(MMSProvider.Mms.CONTENT_URI, null, "mms_type=1", null, null);
		assertEquals(3, c.getCount());
		c.close();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("20261201T000000", pref.getString("campaign_validityFrom", null));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(OnlineMMSGalleryActivity.class.getName(), next.getComponent().getClassName());

		// within 5 minutes of the last check the launcher checks no more
		long lastCheck = System.currentTimeMillis() - 60000;
		// Putting the last check one minute back places it inside the interval; any new check
		// would store a newer time and fail the assertion below.
		pref.edit().putLong("campaign_lastCheck", lastCheck).commit();
		Robolectric.buildActivity(MyMMSGalleryActivity.class).setup();
		assertEquals(lastCheck, pref.getLong("campaign_lastCheck", 0));
	}
}
