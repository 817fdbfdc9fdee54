package eu.inmite.android.vodafone.mms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.os.Environment;

import eu.inmite.android.vodafone.mms.receiver.ExternalStorageReceiver;

/**
 * The manifest registers the receiver, so the media broadcasts keep the app's storage flags up to
 * date.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalStorageReceiverTest {

	@Test
	public void mediaBroadcastsUpdateTheStorageFlags() {
		// Robolectric registers the manifest's receivers by their actions alone, so the broadcasts
		// go without the card's file: data that the platform adds.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
		ShadowLooper.idleMainLooper();
		assertTrue(ExternalStorageReceiver.mExternalStorageWriteable);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED));
		ShadowLooper.idleMainLooper();
		assertFalse(ExternalStorageReceiver.mExternalStorageWriteable);
		assertFalse(ExternalStorageReceiver.mExternalStorageAvailable);
	}
}
