/*
 * Checks the two share activities that pass the editor's picture on to an installed app. install
 * registers an activity with an ACTION_SEND filter for image types, and handOn taps the share
 * button on an editor opened through SharePreview, then builds the share activity from the intent
 * the editor started. handOn expects an ACTION_SEND of image/png whose EXTRA_STREAM is the
 * request's data Uri and points at a non-empty file, with the share activity finishing with
 * RESULT_OK. assertMissing follows the same path with no app registered and expects no start, the
 * service's toast and RESULT_CANCELED.
 */
package eu.inmite.android.vodafone.mms.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;
import eu.inmite.android.vodafone.mms.activity.ShareInstagramActivity;
import eu.inmite.android.vodafone.mms.activity.SharePicasaActivity;

/**
 * Instagram and Picasa: the picture goes to the installed app by ACTION_SEND; without the app a
 * toast says so.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAppsTest {

	@Test
	public void instagramGetsPicture() throws Exception {
		// The intent sent on must name the registered app's package, not just any handler.
		install(new ComponentName("com.instagram.android", "com.instagram.android.ShareHandler"));
		Intent send = handOn(ShareInstagramActivity.class, R.id.btn_share_instagram);
		assertEquals("com.instagram.android", send.getPackage());
	}

	@Test
	public void picasaGetsPicture() throws Exception {
		install(new ComponentName("com.google.android.apps.uploader",
				"com.google.android.apps.uploader.Upload"));
		Intent send = handOn(SharePicasaActivity.class, R.id.btn_share_picasa);
		assertEquals("com.google.android.apps.uploader", send.getPackage());
	}

	@Test
	public void missingAppsAreReported() throws Exception {
		// One editor serves both checks; Picasa's missing app is reported with its error string.
		MMSPreviewActivity preview = SharePreview.open();
		assertMissing(preview, ShareInstagramActivity.class, R.id.btn_share_instagram, R.string.l_share_instagram_not_found);
		assertMissing(preview, SharePicasaActivity.class, R.id.btn_share_picasa, R.string.l_share_picasa_error);
	}

	private static void install(ComponentName app) throws Exception {
		// addActivityIfNotPresent registers the component, and the filter lets it resolve for
		// ACTION_SEND of any image type. CATEGORY_DEFAULT is needed because implicit startActivity
		// intents carry that category.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		pm.addIntentFilterForActivity(app, filter);
	}

	/** Shares from the editor and returns what the share activity sent on. */
	private static Intent handOn(Class<? extends Activity> type, int buttonId) throws Exception {
		// The editor starts the share activity with the picture's file Uri as data; the share
		// activity is built from that request.
		Intent request = shadowOf(SharePreview.share(SharePreview.open(), buttonId)).getNextStartedActivity();
		Activity share = Robolectric.buildActivity(type, request).setup().get();
		Intent send = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The share activity forwards the editor's Uri unchanged, so the file checked below is the
		// editor's own.
		assertEquals(request.getData(), picture);
		assertTrue(new File(picture.getPath()).length() > 0);
		assertTrue(share.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		return send;
	}

	private static void assertMissing(MMSPreviewActivity preview, Class<? extends Activity> type, int buttonId, int message)
			throws Exception {
		Intent request = shadowOf(SharePreview.share(preview, buttonId)).getNextStartedActivity();
		Activity share = Robolectric.buildActivity(type, request).setup().get();
		// Null means nothing was started, since no app matches.
		assertNull(shadowOf(share).getNextStartedActivity());
		assertEquals(share.getString(message), ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());
	}
}
