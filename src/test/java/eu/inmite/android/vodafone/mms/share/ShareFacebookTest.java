/*
 * Drives the Facebook share end to end under Robolectric. Each test opens the editor on a fresh
 * picture, picks Facebook in the share dialog and builds the activity the editor starts. The
 * message dialog then uploads, is cancelled, or meets a picture deleted beforehand. Each path is
 * judged by whether the activity finishes, its result code and the last toast.
 */
package eu.inmite.android.vodafone.mms.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.ShareFacebookActivity;

/**
 * Facebook: sign-in through the stand-in and its saved session, the message dialog and the upload.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFacebookTest {

	@Test
	public void sharesPictureWithMessage() throws Exception {
		final ShareFacebookActivity share = SharePreview.startShare(ShareFacebookActivity.class, R.id.btn_share_facebook);
		// The activity is already signed in when setup returns, before any dialog is touched.
		assertTrue(ShareFacebookActivity.isLoggedIn(share));

		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.share_message)).setText("Party time");
		dialog.findViewById(R.id.btn_continue).performClick();
		// the stand-in answers the upload on its own thread
		SharePreview.waitFor(() -> share.isFinishing());
		// Drains what is still queued on the main looper after finishing was seen, so the toast
		// and result code read below are final.
		SharePreview.idle();
		assertEquals(share.getString(R.string.msg_share_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
	}

	@Test
	public void cancelledMessageUploadsNothing() throws Exception {
		ShareFacebookActivity share = SharePreview.startShare(ShareFacebookActivity.class, R.id.btn_share_facebook);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		SharePreview.idle();
		assertTrue(share.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());
		// Cancelling shows no toast at all, neither the success nor the failure text.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void pictureGoneByTheUploadFailsTheShare() throws Exception {
		ShareFacebookActivity share = SharePreview.startShare(ShareFacebookActivity.class, R.id.btn_share_facebook);
		// Removes the file behind the share intent's data before continuing, so the upload has
		// nothing to read. The assert makes sure the delete really happened.
		assertTrue(new File(share.getIntent().getData().getPath()).delete());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue).performClick();
		SharePreview.idle();
		assertTrue(share.isFinishing());
		assertEquals(share.getString(R.string.msg_share_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(share).getResultCode());
	}
}
