package eu.inmite.android.vodafone.mms;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.inmite.android.vodafone.mms.activity.MyMMSGalleryActivity;
import eu.inmite.android.vodafone.mms.provider.MMSProvider;

/**
 * The start (README): the host's part only. Mounts external storage, puts one picture in the
 * user's gallery, starts the launcher with the
 * JVM's HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort) pointed at the content stand-in, prints
 * what the screen shows and writes the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addPicture();
		ActivityController<MyMMSGalleryActivity> controller = Robolectric.buildActivity(MyMMSGalleryActivity.class).setup();
		MyMMSGalleryActivity activity = controller.get();
		// the campaign check runs off the UI thread; let it answer
		for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen:");
		print(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView());
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to " + png.getAbsolutePath());
	}

	/** The phone's state: one picture of the user's in the gallery, so a new campaign is announced. */
	private static void addPicture() throws Exception {
		Bitmap picture = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(40, 120, 200));
		File file = new File(Environment.getExternalStorageDirectory(), "start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentValues values = new ContentValues();
		values.put("name", "start");
		values.put("created_date", System.currentTimeMillis());
		values.put("mms_type", 2);
		values.put("mms_image_uri", Uri.fromFile(file).toString());
		values.put("mms_thumbnail_uri", Uri.fromFile(file).toString());
		RuntimeEnvironment.getApplication().getContentResolver().insert(MMSProvider.Mms.CONTENT_URI, values);
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
