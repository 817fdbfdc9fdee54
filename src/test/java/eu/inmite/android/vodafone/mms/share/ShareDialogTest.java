/*
 * Opens the editor and cancels the share dialog once, then rotates the picture and waits for the
 * rotated bitmap to appear. It then shares to Facebook and decodes the file named by the started
 * intent's data Uri to check its size.
 */
package eu.inmite.android.vodafone.mms.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;

/**
 * The editor's share dialog hands on the picture as it is when shared, also when the dialog is
 * shown again after an edit.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

	@Test
	public void sharesPictureAsEditedNow() throws Exception {
		MMSPreviewActivity preview = SharePreview.share(SharePreview.open(), R.id.btn_cancel_action_dailog);
		preview.findViewById(R.id.rotate_right).performClick();
		final ImageView image = preview.findViewById(R.id.image_preview);
		// Turning right swaps width and height, so a 40x30 picture becomes 30 wide; waitFor
		// repeats the check until the view shows it.
		SharePreview.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 30);

		SharePreview.share(preview, R.id.btn_share_facebook);
		Bitmap shared;
		// The started intent's data is a file Uri, so its path is opened directly.
		try (FileInputStream in = new FileInputStream(shadowOf(preview).getNextStartedActivity().getData().getPath())) {
			shared = BitmapFactory.decodeStream(in);
		}
		// 30x40 is the rotated size, so the shared file reflects the edit made after the dialog
		// was first shown.
		assertEquals(30, shared.getWidth());
		assertEquals(40, shared.getHeight());
	}
}
