/*
 * Drives the launcher gallery activity under Robolectric, using real provider rows and PNG files
 * written to the emulated external storage. Each test seeds rows through the content provider with
 * row(), starts a fresh activity with start(), and then acts on its views, dialogs or menu. It
 * checks the grid, the intents started, the toasts, and the rows and files left behind. Results of
 * started activities are fed back with receiveResult, so the pick, capture, crop and preview steps
 * are checked in the order the activity issues them. setUp sets the storage state, the static
 * gallery mode and the stored campaign check time before each test.
 */
package eu.inmite.android.vodafone.mms.gallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.About;
import eu.inmite.android.vodafone.mms.activity.CropImage;
import eu.inmite.android.vodafone.mms.activity.MMSPreferencesActivity;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;
import eu.inmite.android.vodafone.mms.activity.MyMMSGalleryActivity;
import eu.inmite.android.vodafone.mms.activity.OnlineMMSGalleryActivity;
import eu.inmite.android.vodafone.mms.provider.MMSProvider;

/**
 * The jobs of the launcher, the user's gallery, on pictures made for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMMSGalleryActivityTest {

	/**
	 * The Robolectric application, set again in setUp for each test and used for resources, the
	 * content resolver and the package manager.
	 */
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Mounted storage is the default for every test; closesWithoutWritableStorage switches it
		// to read-only before it starts the activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// currentGalleryMode is a static field, so it is reset here; otherwise a value left by an
		// earlier test in the same JVM would carry over.
		MyMMSGalleryActivity.currentGalleryMode = MyMMSGalleryActivity.GALLERY_MODE_SELECT;
		// the campaign check has just run, so none goes online
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong("campaign_lastCheck", System.currentTimeMillis()).commit();
	}

	/**
	 * A single-color ARGB_8888 bitmap, so any pixel read back, such as (0, 0), tells which picture
	 * was decoded.
	 */
	static Bitmap bitmap(int w, int h, int color) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		return bm;
	}

	/**
	 * Writes a single-color PNG of the given size to the root of the emulated external storage and
	 * returns the file, overwriting any file of that name. PNG is lossless, so size and color
	 * decode back exactly; the quality 100 has no effect on PNG.
	 */
	static File picture(String name, int w, int h, int color) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap(w, h, color).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** a row of the user's gallery with its picture and thumbnail files */
	private Uri row(String name, int type) throws Exception {
		// The picture is 64x48 green and the thumbnail 16x16 blue, so a decoded pixel shows
		// whether a grid cell loaded the thumbnail. Type 2 is what the gallery tests use for the
		// user's own pictures; type 1 rows stay out of this grid.
		ContentValues values = new ContentValues();
		values.put("name", "");
		values.put("mms_type", type);
		values.put("mms_image_uri", Uri.fromFile(picture(name + ".png", 64, 48, Color.GREEN)).toString());
		values.put("mms_thumbnail_uri", Uri.fromFile(picture(name + "_t.png", 16, 16, Color.BLUE)).toString());
		// Returns the Uri the provider gives the new row; query and column later read that row
		// back through it.
		return context.getContentResolver().insert(MMSProvider.Mms.CONTENT_URI, values);
	}

	/**
	 * setup() runs create, start, post-create, resume and visible, so the grid and panels are laid
	 * out before the test inspects them; each call builds a new activity.
	 */
	private static MyMMSGalleryActivity start() {
		return Robolectric.buildActivity(MyMMSGalleryActivity.class).setup().get();
	}

	private static Cursor query(Uri uri) {
		// Queries with an empty projection and no selection: on a row Uri the tests expect that
		// row alone, and on CONTENT_URI every row.
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {}, null, null, null);
	}

	private static String column(Uri row, String name) {
		// Fails the test when the row is gone; an integer column such as mms_type comes back as a
		// string, for example "2".
		Cursor c = query(row);
		assertTrue(c.moveToFirst());
		String s = c.getString(c.getColumnIndex(name));
		c.close();
		return s;
	}

	/** the picture of a file Uri */
	static Bitmap decode(String uri) throws Exception {
		// Only file Uris work here, because the path is opened directly as a file; decodeStream
		// gives null for data that is not an image.
		try (FileInputStream in = new FileInputStream(Uri.parse(uri).getPath())) {
			return BitmapFactory.decodeStream(in);
		}
	}

	/**
	 * With no rows, the empty view shows and delete is disabled. After two type-2 rows and one
	 * type-1 row, a new activity lists only the two user pictures.
	 */
	@Test
	public void gridListsUserPicturesOrTheEmptyView() throws Exception {
		MyMMSGalleryActivity empty = start();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.mms_gridview_empty).getVisibility());
		assertFalse(empty.findViewById(R.id.mms_galery_delete).isEnabled());

		row("a", 2);
		row("b", 2);
		row("online", 1);
		MyMMSGalleryActivity activity = start();
		GridView grid = activity.findViewById(R.id.mms_gridview);
		// 2, not 3: the type-1 row is not part of this gallery's grid.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.mms_gridview_empty).getVisibility());
		assertTrue(activity.findViewById(R.id.mms_galery_delete).isEnabled());
		// A blue pixel at (0, 0) proves the cell shows the 16x16 thumbnail file, not the green
		// full picture.
		ImageView thumb = grid.getChildAt(0).findViewById(R.id.item_image_iv);
		assertEquals(Color.BLUE, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void closesWithoutWritableStorage() {
		// Read-only storage counts as unusable: the activity finishes during creation and shows a
		// toast with the message formatted with the app name.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		MyMMSGalleryActivity activity = start();
		assertTrue(activity.isFinishing());
		assertEquals(context.getString(R.string.msg_no_external_storage, context.getString(R.string.app_name)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addFromPhoneGalleryCropsAndOpensTheEditor() throws Exception {
		// A 300x200 red source picture, whose width is later found in the stored copy and whose
		// size the crop changes to 640x640.
		File pic = picture("pic.png", 300, 200, Color.RED);
		MyMMSGalleryActivity activity = start();
		// The add button opens a dialog whose own add button starts a chooser that wraps an
		// ACTION_GET_CONTENT intent for any image type.
		activity.findViewById(R.id.pick_from_gallery).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_mms_galery).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// Returning the picked file makes the activity insert exactly one type-2 row, whose image
		// is a full 300-pixel-wide copy in the external files directory.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		Cursor c = query(MMSProvider.Mms.CONTENT_URI);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The row Uri is rebuilt from the only row's _id, because the insert happened inside the
		// activity.
		Uri row = Uri.withAppendedPath(MMSProvider.Mms.CONTENT_URI, c.getString(c.getColumnIndex("_id")));
		c.close();
		assertEquals("2", column(row, "mms_type"));
		String image = column(row, "mms_image_uri");
		String thumbnail = column(row, "mms_thumbnail_uri");
		assertEquals(300, decode(image).getWidth());
		// the copy lies in the app's files directory on the card
		assertEquals(context.getExternalFilesDir(null), new File(Uri.parse(image).getPath()).getParentFile());
		// The thumbnail width before cropping is kept so the test can show afterwards that the
		// crop result rewrote the thumbnail.
		int thumbBefore = decode(thumbnail).getWidth();

		// the crop, started as the app starts it
		Intent cropIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), cropIntent.getComponent().getClassName());
		assertEquals(Uri.fromFile(pic), cropIntent.getParcelableExtra("sourceUri"));
		assertEquals(image, cropIntent.getParcelableExtra("output").toString());
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		// Saving turns the 300x200 source into a 640x640 picture written to the copy's path, with
		// RESULT_OK.
		crop.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Bitmap cropped = decode(image);
		assertEquals(640, cropped.getWidth());
		assertEquals(640, cropped.getHeight());

		// Handing the crop's code and intent back makes the activity regenerate the thumbnail and
		// open the editor on the row Uri with type 2.
		shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		assertNotEquals(thumbBefore, decode(thumbnail).getWidth());
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(MMSPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(row.toString(), preview.getStringExtra("mmsImageUri"));
		assertEquals(2, preview.getIntExtra("mmsType", 0));
	}

	@Test
	public void cameraButtonOnlyWithACameraApp() throws Exception {
		// No activity answers ACTION_IMAGE_CAPTURE by default, so the camera button starts hidden.
		assertEquals(View.GONE, start().findViewById(R.id.pick_from_camera).getVisibility());

		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// Registering one resolver for the capture intent is enough for a newly started activity
		// to show the button.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		MyMMSGalleryActivity activity = start();
		View button = activity.findViewById(R.id.pick_from_camera);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent capture = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The activity passes its own output Uri in EXTRA_OUTPUT; the test later checks that the
		// crop reads from this same Uri.
		final Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(photo);

		// the camera writes its photo into the MediaStore row
		try (OutputStream out = context.getContentResolver().openOutputStream(photo)) {
			// A 200x100 JPEG, so the stored copy's width of 200 can be checked after capture.
			bitmap(200, 100, Color.YELLOW).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result has no data intent, so the photo can be found only through the Uri the
		// activity put in EXTRA_OUTPUT.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(photo, crop.getParcelableExtra("sourceUri"));
		Cursor c = query(MMSProvider.Mms.CONTENT_URI);
		assertTrue(c.moveToFirst());
		// The provider row's image is a copy that decodes 200 wide, the size of the captured
		// photo.
		assertEquals(200, decode(c.getString(c.getColumnIndex("mms_image_uri"))).getWidth());
		c.close();
	}

	@Test
	public void deleteModeMarksAndDeletesPictures() throws Exception {
		// Rows a and b sit at grid positions 0 and 1; their file Uris are read first, so the test
		// can check the files are removed after the delete.
		Uri a = row("a", 2);
		Uri b = row("b", 2);
		String aImage = column(a, "mms_image_uri");
		String aThumb = column(a, "mms_thumbnail_uri");
		MyMMSGalleryActivity activity = start();
		GridView grid = activity.findViewById(R.id.mms_gridview);
		View first = grid.getChildAt(0);
		View second = grid.getChildAt(1);

		// A long press on the first cell, sent straight to the listener, enters delete mode with
		// that cell already marked and the delete panel shown.
		grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, grid.getItemIdAtPosition(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_bottom_delete).getVisibility());
		Button doDelete = activity.findViewById(R.id.btn_do_delete);
		assertTrue(doDelete.isEnabled());
		// Tapping the second cell twice marks it and then unmarks it, so only a is deleted.
		grid.performItemClick(second, 1, grid.getItemIdAtPosition(1));
		grid.performItemClick(second, 1, grid.getItemIdAtPosition(1));
		doDelete.performClick();

		// The toast counts deleted pictures: 1 here.
		assertEquals(context.getString(R.string.msg_mms_deleted, 1), ShadowToast.getTextOfLatestToast());
		assertEquals(0, query(a).getCount());
		assertEquals(1, query(b).getCount());
		// Deleting a row also removes both its picture file and its thumbnail file from storage.
		assertFalse(new File(Uri.parse(aImage).getPath()).exists());
		assertFalse(new File(Uri.parse(aThumb).getPath()).exists());
		// After the delete the select panel is back, and delete stays enabled because one picture
		// remains.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_bottom_select).getVisibility());
		assertTrue(activity.findViewById(R.id.mms_galery_delete).isEnabled());
		// Queued main-looper work runs before the adapter is counted, so a refresh posted after
		// the delete is included.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void cancelLeavesDeleteMode() throws Exception {
		Uri a = row("a", 2);
		MyMMSGalleryActivity activity = start();
		GridView grid = activity.findViewById(R.id.mms_gridview);
		// Here delete mode is entered with the delete button instead of a long press; a tap then
		// marks the only cell and enables the final delete.
		activity.findViewById(R.id.mms_galery_delete).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_bottom_delete).getVisibility());
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		assertTrue(activity.findViewById(R.id.btn_do_delete).isEnabled());

		// Cancel returns to the select panel, hides the mark as INVISIBLE rather than GONE, and
		// removes no row.
		activity.findViewById(R.id.btn_cancel).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_bottom_select).getVisibility());
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.item_delete_image).getVisibility());
		assertEquals(1, query(a).getCount());
		// a tap now opens the picture
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		assertEquals(MMSPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tapOpensThePicture() throws Exception {
		row("a", 2);
		Uri b = row("b", 2);
		MyMMSGalleryActivity activity = start();
		GridView grid = activity.findViewById(R.id.mms_gridview);
		// Position 1 opens b, so the grid keeps a before b and passes the tapped row's Uri to the
		// editor.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(MMSPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(b.toString(), preview.getStringExtra("mmsImageUri"));
	}

	private static Intent choose(Activity activity, int title) {
		// Builds the options menu on a RoboMenu and selects the item whose title equals the given
		// string, the way the options panel would. It returns the next started intent and fails
		// when no title matches.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		String t = activity.getString(title);
		for (int i = 0; i < menu.size(); i++) {
			if (t.equals(menu.getItem(i).getTitle().toString())) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		throw new AssertionError("no menu item " + t);
	}

	private static boolean shows(View view, String text) {
		// Depth-first search of the view tree for a TextView with exactly this text. The loop
		// condition doubles as the ViewGroup check, so a leaf that is not a matching TextView
		// gives false.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void menuOpensAboutAndPreferences() throws Exception {
		// The menu item titles are looked up by string, so a changed title text fails the match
		// with "no menu item".
		MyMMSGalleryActivity activity = start();
		Intent about = choose(activity, R.string.menu_about);
		assertEquals(About.class.getName(), about.getComponent().getClassName());
		assertEquals(MMSPreferencesActivity.class.getName(),
				choose(activity, R.string.menu_preferences).getComponent().getClassName());

		About screen = Robolectric.buildActivity(About.class, about).setup().get();
		assertTrue(shows(screen.getWindow().getDecorView(), screen.getString(R.string.l_about_text)));
		assertTrue(shows(screen.getWindow().getDecorView(), screen.getString(R.string.l_about_copyright)));
		screen.findViewById(R.id.btn_about_close).performClick();
		assertTrue(screen.isFinishing());

		// The online gallery is given one type-1 row before it starts; its menu must also lead to
		// About.
		row("online", 1);
		OnlineMMSGalleryActivity online = Robolectric.buildActivity(OnlineMMSGalleryActivity.class).setup().get();
		assertEquals(About.class.getName(), choose(online, R.string.menu_about).getComponent().getClassName());
	}
}
