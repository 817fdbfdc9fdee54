/*
 * Starts CropImage with the extras MyMMSGalleryActivity passes: crop, outputX and outputY for the
 * aspect, scale, sourceUri, output and outputFormat. Each test writes its source picture to
 * external storage, works the activity's buttons or its crop view, and decodes what save wrote to
 * the output file. touch() turns picture coordinates into view coordinates through the view's
 * image matrix, so drags can be given in picture pixels. decode and picture come from
 * MyMMSGalleryActivityTest.
 */
package eu.inmite.android.vodafone.mms.gallery;

import static eu.inmite.android.vodafone.mms.gallery.MyMMSGalleryActivityTest.decode;
import static eu.inmite.android.vodafone.mms.gallery.MyMMSGalleryActivityTest.picture;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.CropImage;

/**
 * The crop's rules, through the activity as MyMMSGalleryActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

	/**
	 * The output file that save must write and that discard must leave unwritten.
	 */
	private final File out = new File(Environment.getExternalStorageDirectory(), "out");

	/** a 300x200 picture, red left of x=150 and blue right of it */
	private static File halves() throws Exception {
		Bitmap bm = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(bm).drawRect(0, 0, 150, 200, red);
		File f = new File(Environment.getExternalStorageDirectory(), "halves.png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	/**
	 * setup() runs the activity through create, start and resume, so an unreadable source has
	 * already finished the activity when this returns.
	 */
	private CropImage crop(File source, int x, int y, boolean scale, String format) {
		Intent intent = new Intent().putExtra("crop", "true").putExtra("outputX", x).putExtra("outputY", y)
				.putExtra("scale", scale).putExtra("sourceUri", Uri.fromFile(source))
				.putExtra("output", Uri.fromFile(out)).putExtra("outputFormat", format);
		return Robolectric.buildActivity(CropImage.class, intent).setup().get();
	}

	private Bitmap save(CropImage activity) throws Exception {
		activity.findViewById(R.id.save).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result's data must be the output uri passed in.
		assertEquals(Uri.fromFile(out), shadowOf(activity).getResultIntent().getData());
		return decode(Uri.fromFile(out).toString());
	}

	@Test
	public void savesTheCentredCropOfTheOutputAspectUnscaledInTheOutputFormat() throws Exception {
		// outputX 200 and outputY 100 ask for 2:1. The largest centred 2:1 box in 300x200 is
		// 300x150, and with scale false the saved size is that box, not 200x100.
		Bitmap bm = save(crop(halves(), 200, 100, false, "JPEG"));
		// 2:1 in 300x200: the full width, 150 high
		assertEquals(300, bm.getWidth());
		assertEquals(150, bm.getHeight());
		try (FileInputStream in = new FileInputStream(out)) {
			// A JPEG file starts with the bytes FF D8, so the outputFormat extra was honoured.
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
	}

	@Test
	public void rotateTurnsThePictureAQuarterClockwise() throws Exception {
		// outputX and outputY of 1 ask for a square. After the turn the picture is 200x300 with
		// red in rows 0 to 149, and the centred square spans rows 50 to 249. Crop row 10 is
		// picture row 60 (red), and crop row 190 is picture row 240 (blue).
		CropImage activity = crop(halves(), 1, 1, false, "PNG");
		activity.findViewById(R.id.rotate_right).performClick();
		Bitmap bm = save(activity);
		// now 200x300 with the red half on top: the square is its middle
		assertEquals(200, bm.getWidth());
		assertEquals(200, bm.getHeight());
		assertEquals(Color.RED, bm.getPixel(100, 10));
		assertEquals(Color.BLUE, bm.getPixel(100, 190));
	}

	private static void touch(View view, int action, float x, float y) {
		// picture pixels to the view's
		float[] p = { x, y };
		((CropImage.CropView) view).getImageMatrix().mapPoints(p);
		// The image matrix maps into the view's content area, so the padding is added to reach
		// view coordinates.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
				p[0] + view.getPaddingLeft(), p[1] + view.getPaddingTop(), 0);
		view.dispatchTouchEvent(e);
		// Returns the event to MotionEvent's pool once it has been dispatched.
		e.recycle();
	}

	@Test
	public void touchResizesTheCropKeepingItsAspectAndMovesIt() throws Exception {
		CropImage activity = crop(halves(), 640, 640, false, "PNG");
		View image = activity.findViewById(R.id.image);
		// the square starts at 50,0 - 250,200: its bottom right corner dragged to 150,100
		touch(image, MotionEvent.ACTION_DOWN, 250, 200);
		touch(image, MotionEvent.ACTION_MOVE, 150, 100);
		touch(image, MotionEvent.ACTION_UP, 150, 100);
		// then moved right by 120, past the picture's edge
		touch(image, MotionEvent.ACTION_DOWN, 100, 50);
		touch(image, MotionEvent.ACTION_MOVE, 220, 50);
		touch(image, MotionEvent.ACTION_UP, 220, 50);
		Bitmap bm = save(activity);
		// The resized square of 100x100 keeps its size through the move.
		assertEquals(100, bm.getWidth());
		assertEquals(100, bm.getHeight());
		// Its left column is blue, so after the move the crop starts at or right of x 150.
		assertEquals(Color.BLUE, bm.getPixel(0, 50));
	}

	@Test
	public void discardOrAnUnreadablePictureCancels() throws Exception {
		// A 40x40 red picture with scale on; the test discards it without saving.
		CropImage activity = crop(picture("p.png", 40, 40, Color.RED), 640, 640, true, "PNG");
		activity.findViewById(R.id.discard).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// Discard writes nothing to the output file.
		assertFalse(out.exists());

		// A file that was never written: the picture can't be read, so the activity cancels during
		// setup.
		CropImage unreadable = crop(new File(Environment.getExternalStorageDirectory(), "none.png"), 640, 640, true, "PNG");
		assertTrue(unreadable.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).getResultCode());
	}
}
