package eu.inmite.android.vodafone.mms.editor;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;
import eu.inmite.android.vodafone.mms.filter.FilterCategoryEnum;
import eu.inmite.android.vodafone.mms.provider.MMSProvider;

/**
 * Opens the editor as the galleries do on a picture made for the run (320x240, left half LEFT,
 * right half RIGHT), and works its views. AsyncTasks run on the calling thread.
 */
final class Editor {
	static final int W = 320, H = 240;
	static final int LEFT = Color.GREEN, RIGHT = Color.BLUE;

	/** mmsType 2: a row of the user's gallery (MyMMSGalleryActivity); 1: a campaign picture url. */
	static MMSPreviewActivity open(int mmsType) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Bitmap bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		bm.eraseColor(RIGHT);
		Canvas c = new Canvas(bm);
		c.clipRect(0, 0, W / 2, H);
		c.drawColor(LEFT);
		File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "picture.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri uri = Uri.fromFile(f);
		if (mmsType == 2) {
			ContentValues v = new ContentValues();
			v.put("name", "Party");
			v.put("mms_type", 2);
			v.put("mms_image_uri", uri.toString());
			uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MMSProvider.Mms.CONTENT_URI, v);
		}
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MMSPreviewActivity.class);
		i.putExtra("mmsType", mmsType);
		i.putExtra("mmsImageUri", uri.toString());
		MMSPreviewActivity a = Robolectric.buildActivity(MMSPreviewActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	static Bitmap shown(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.image_preview)).getDrawable()).getBitmap();
	}

	static Bitmap decode(Uri file) {
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** Opens the category and taps its filter at the given position. */
	static void pick(Activity a, FilterCategoryEnum category, int filter) {
		((ViewGroup) a.findViewById(R.id.filter_category_panel)).getChildAt(category.ordinal()).performClick();
		((ViewGroup) a.findViewById(R.id.filter_panel_content)).getChildAt(filter).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The menu key; gives the dialog it shows. */
	static Dialog menu(Activity a) {
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	/** Taps a dialog button; gives the dialog shown last. */
	static Dialog press(Dialog d, int id) {
		d.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	/** One touch event with a pointer for each x, y pair. */
	static void touch(View v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Pixels of the bitmap whose colour passes the test. */
	static int count(Bitmap b, java.util.function.IntPredicate colour) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int n = 0;
		for (int p : px) {
			if (colour.test(p)) n++;
		}
		return n;
	}
}
