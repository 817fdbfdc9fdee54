/*
 * Exercises the editor's online scenes against the local content server. The first test stores a
 * generated photo, opens it in the editor, opens the first filter category and loads the scenes.
 * It then checks the two new panel entries and that choosing one swaps the drawable for a
 * downloaded mask. With the proxy moved to a closed port, it checks that a scene whose mask was
 * never fetched leaves the photo shown. The second test checks that a failed update keeps the
 * scenes stored earlier.
 */
package eu.inmite.android.vodafone.mms.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;
import eu.inmite.android.vodafone.mms.filter.Filter;
import eu.inmite.android.vodafone.mms.filter.FilterManager;
import eu.inmite.android.vodafone.mms.network.SceneUpdater;
import eu.inmite.android.vodafone.mms.provider.MMSProvider;
import eu.inmite.android.vodafone.mms.provider.SceneProvider;
import eu.inmite.android.vodafone.mms.view.PhotoImageView;

/**
 * The editor's load-scenes button imports the online scenes, lists them with their
 * buttons, and choosing one lays its downloaded mask over the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineScenesTest extends CarrierServerBase {

	/**
	 * Resetting the static instance and clearing the static scene id list keeps one test's scene
	 * ids from reaching the next test's empty database.
	 */
	@After
	public void forgetOnlineScenes() {
		// the filter manager is process-wide; the next test's database starts empty again
		ReflectionHelpers.setStaticField(FilterManager.class, "filterManager", null);
		ReflectionHelpers.<ArrayList<?>>getStaticField(FilterManager.class, "sceneIds").clear();
	}

	@Test
	public void loadScenesListsThemAndChoosingOneLaysItsMask() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		File file = new File(app.getExternalFilesDir(null), "photo.png");
		Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentValues v = new ContentValues();
		v.put("mms_type", 2);
		v.put("mms_image_uri", Uri.fromFile(file).toString());
		v.put("mms_thumbnail_uri", Uri.fromFile(file).toString());
		Uri row = app.getContentResolver().insert(MMSProvider.Mms.CONTENT_URI, v);
		// The editor receives the provider row URI of the photo as mmsImageUri, not the file URI.
		Intent intent = new Intent(app, MMSPreviewActivity.class).putExtra("mmsType", 2).putExtra("mmsImageUri", row.toString());
		MMSPreviewActivity editor = Robolectric.buildActivity(MMSPreviewActivity.class, intent).setup().get();
		PhotoImageView image = editor.findViewById(R.id.image_preview);
		// Waits for the asynchronously loaded photo before the filter panel is touched.
		waitFor(() -> image.getDrawable() != null);

		((ViewGroup) editor.findViewById(R.id.filter_category_panel)).getChildAt(0).performClick();
		View loadScenes = editor.findViewById(R.id.btn_load_scenes);
		assertEquals(View.VISIBLE, loadScenes.getVisibility());
		ViewGroup panel = editor.findViewById(R.id.filter_panel_content);
		// This count is the baseline: loaded scenes are appended after the built-in entries, so
		// they sit at builtIn and builtIn + 1.
		int builtIn = panel.getChildCount();

		loadScenes.performClick();
		waitFor(() -> loadScenes.getVisibility() == View.GONE);
		assertEquals(View.GONE, loadScenes.getVisibility());
		Cursor c = editor.getContentResolver().query(SceneProvider.Scene.CONTENT_URI, SceneProvider.getColums(), null, null, null);
		assertEquals(2, c.getCount());
		c.close();
		assertEquals(builtIn + 2, panel.getChildCount());
		// The second appended entry is the one chosen, so the first keeps an unfetched mask for
		// the offline part below.
		View bubbles = panel.getChildAt(builtIn + 1);
		assertEquals("Bubbles", ((TextView) bubbles.findViewById(R.id.filter_name)).getText().toString());
		ImageView button = bubbles.findViewById(R.id.filter_image);
		waitFor(() -> button.getDrawable() != null);
		assertNotNull("scene button image", button.getDrawable());

		bubbles.performClick();
		// The mask is a private field of the view, read by reflection; once it is laid, the
		// drawable is cleared, as the assertion below checks.
		waitFor(() -> ReflectionHelpers.getField(image, "mask") != null);
		Filter scene = image.getFilter();
		assertEquals("http://www.carrier.example/public/fotografik/scenes/mask/bubbles.png", scene.filterMaskUrl);
		Bitmap mask = ReflectionHelpers.getField(image, "mask");
		assertNotNull("mask laid over the picture", mask);
		assertSame(null, image.getDrawable());

		// offline, a scene whose mask was never fetched is not laid, and the picture stays
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		panel.getChildAt(builtIn).performClick();
		// Waiting for both the drawable to return and the mask to be empty shows the earlier scene
		// was taken off and the new one was not laid.
		waitFor(() -> image.getDrawable() != null && ReflectionHelpers.getField(image, "mask") == null);
		assertSame(null, ReflectionHelpers.getField(image, "mask"));
		assertNotNull(image.getDrawable());
		assertEquals(View.GONE, editor.findViewById(R.id.scene_apply).getVisibility());
	}

	@Test
	public void storedScenesSurviveAFailedLoad() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		String scenes = "http://www.carrier.example/public/fotografik/scenes/scenes.xml";
		// The first update stores the two scenes through the running server; the second one, on a
		// closed port, has to leave them in the table.
		new SceneUpdater(app).update(scenes);
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		new SceneUpdater(app).update(scenes);
		Cursor c = app.getContentResolver().query(SceneProvider.Scene.CONTENT_URI, SceneProvider.getColums(), null, null, null);
		assertEquals(2, c.getCount());
		c.close();
	}
}
