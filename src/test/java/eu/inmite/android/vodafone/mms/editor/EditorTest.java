package eu.inmite.android.vodafone.mms.editor;

import static eu.inmite.android.vodafone.mms.editor.Editor.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;
import eu.inmite.android.vodafone.mms.filter.FilterCategoryEnum;
import eu.inmite.android.vodafone.mms.filter.FilterManager;
import eu.inmite.android.vodafone.mms.provider.MMSProvider;
import eu.inmite.android.vodafone.mms.view.PhotoImageView;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/** A category lists its filters; a filter previews, close drops the preview, apply keeps it */
	@Test
	public void filterPreviewsClosesAndApplies() throws Exception {
		MMSPreviewActivity a = open(2);
		View categories = a.findViewById(R.id.filter_category_panel_scroll);
		ViewGroup filters = a.findViewById(R.id.filter_panel_content);
		pick(a, FilterCategoryEnum.COLOR, 9);
		assertEquals(View.INVISIBLE, categories.getVisibility());
		assertEquals(FilterManager.getInstance().getFilterCount(FilterCategoryEnum.COLOR), filters.getChildCount());
		assertEquals(a.getString(R.string.filter_grayscale),
				((TextView) filters.getChildAt(9).findViewById(R.id.filter_name)).getText().toString());
		assertEquals(Color.rgb(150, 150, 150), shown(a).getPixel(10, 10)); // green's luma
		assertEquals(Color.rgb(28, 28, 28), shown(a).getPixel(W - 10, 10)); // blue's
		click(a, R.id.btn_filter_close);
		assertEquals(View.VISIBLE, categories.getVisibility());
		assertEquals(LEFT, shown(a).getPixel(10, 10));

		pick(a, FilterCategoryEnum.FRAME, 13); // white frame, landscape: 551x413 window in 640x480
		// the John (2) and Hefe (5) frames each carry their own name
		assertEquals(a.getString(R.string.filter_frame_john),
				((TextView) filters.getChildAt(2).findViewById(R.id.filter_name)).getText().toString());
		assertEquals(a.getString(R.string.filter_frame_hefe),
				((TextView) filters.getChildAt(5).findViewById(R.id.filter_name)).getText().toString());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inScaled = false;
		Bitmap frame = BitmapFactory.decodeResource(a.getResources(), R.drawable.frame_bily_l, o);
		click(a, R.id.filter_apply);
		click(a, R.id.btn_filter_close);
		Bitmap b = shown(a);
		assertEquals(640, b.getWidth());
		assertEquals(480, b.getHeight());
		assertEquals(frame.getPixel(5, 5), b.getPixel(5, 5));
		assertEquals(LEFT, b.getPixel(200, 240));
		assertEquals(RIGHT, b.getPixel(440, 240));
	}

	/** A quarter turn clockwise; a polaroid frame is laid again around the turned picture */
	@Test
	public void rotatesAQuarterTurn() throws Exception {
		MMSPreviewActivity a = open(2);
		click(a, R.id.rotate_right);
		Bitmap b = shown(a);
		assertEquals(H, b.getWidth());
		assertEquals(W, b.getHeight());
		assertEquals(LEFT, b.getPixel(H / 2, 10));
		assertEquals(RIGHT, b.getPixel(H / 2, W - 10));

		pick(a, FilterCategoryEnum.FRAME, 6);
		click(a, R.id.rotate_right);
		b = shown(a);
		assertEquals(600, b.getWidth());
		assertEquals(660, b.getHeight());
		assertEquals(RIGHT, b.getPixel(100, 300)); // turned twice: the right side now on the left
		assertEquals(LEFT, b.getPixel(500, 300));
	}

	/** A scene's mask over the picture: one finger moves it, two turn and zoom it; apply draws it in */
	@Test
	public void sceneMovesTurnsZoomsAndIsDrawnIn() throws Exception {
		MMSPreviewActivity a = open(2);
		pick(a, FilterCategoryEnum.SCENE, 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.scene_apply).getVisibility());
		PhotoImageView iv = a.findViewById(R.id.image_preview);
		touch(iv, MotionEvent.ACTION_DOWN, 100, 100);
		touch(iv, MotionEvent.ACTION_MOVE, 100, 100);
		touch(iv, MotionEvent.ACTION_MOVE, 130, 110);
		touch(iv, MotionEvent.ACTION_UP, 130, 110);
		float[] p = { 0, 0 };
		iv.getCurrentMatrix().mapPoints(p);
		assertArrayEquals(new float[] { 30, 10 }, p, 0.01f);
		// a quarter turn, then twice the distance, about the middle (150, 100)
		touch(iv, MotionEvent.ACTION_DOWN, 50, 100);
		touch(iv, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		touch(iv, MotionEvent.ACTION_MOVE, 150, 0, 150, 200);
		touch(iv, MotionEvent.ACTION_MOVE, 150, -100, 150, 300);
		touch(iv, MotionEvent.ACTION_UP, 150, 300);
		click(a, R.id.scene_apply);
		Bitmap b = shown(a);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inScaled = false;
		Bitmap mask = BitmapFactory.decodeResource(a.getResources(), R.drawable.scene_zajici1_640, o);
		assertEquals(mask.getWidth(), b.getWidth());
		assertEquals(mask.getPixel(20, 620), b.getPixel(20, 620));
		// the picture's points (80, 120) and (240, 120), moved, turned and zoomed
		assertEquals(LEFT, b.getPixel(90, 20));
		assertEquals(RIGHT, b.getPixel(90, 340));
		assertEquals(View.GONE, a.findViewById(R.id.scene_apply).getVisibility());
	}

	/** A text style asks for the text, which shows in its box, moves, resizes, edits on a long press and is drawn in */
	@Test
	public void textShowsMovesResizesEditsAndIsDrawnIn() throws Exception {
		MMSPreviewActivity a = open(2);
		pick(a, FilterCategoryEnum.TEXT, 5); // black on a white box, size fitted to the box
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.text)).setText(" Hi ");
		press(d, R.id.btn_text_apply);
		PhotoImageView iv = a.findViewById(R.id.image_preview);
		assertEquals("Hi", iv.getText());
		Bitmap screen = render(iv);
		assertTrue(count(screen, EditorTest::dark) > 0);
		assertTrue(count(screen, c -> c == Color.WHITE) > 0);

		float k = iv.getWidth() / (float) W; // view pixels to picture pixels
		Rect r = iv.getTextPosition();
		drag(iv, r.centerX() * k, r.centerY() * k, 40, 30);
		Rect moved = iv.getTextPosition();
		assertEquals(r.left + 40 / k, moved.left, 2);
		assertEquals(r.top + 30 / k, moved.top, 2);
		assertEquals(r.width(), moved.width());
		drag(iv, moved.right * k, moved.bottom * k, 20, 20); // the corner handle
		assertEquals(moved.width() + 20 / k, iv.getTextPosition().width(), 2);
		assertEquals(moved.left, iv.getTextPosition().left);

		touch(iv, MotionEvent.ACTION_DOWN, moved.centerX() * k, moved.centerY() * k);
		Thread.sleep(600);
		touch(iv, MotionEvent.ACTION_UP, moved.centerX() * k, moved.centerY() * k);
		ShadowLooper.idleMainLooper();
		assertTrue(d.isShowing()); // (Robolectric's showDialog prepares a dialog only the first time)
		((EditText) d.findViewById(R.id.text)).setText("Hello");
		press(d, R.id.btn_text_apply);
		assertEquals("Hello", iv.getText());

		render(iv);
		click(a, R.id.text_apply);
		Bitmap b = shown(a);
		assertEquals(W, b.getWidth());
		assertTrue(count(b, EditorTest::dark) > 0);
		assertTrue(count(b, c -> c == Color.WHITE) > 0);
		assertEquals(View.GONE, a.findViewById(R.id.text_apply).getVisibility());
	}

	/** A bubble's pointer, once dragged, goes along when its box is moved */
	@Test
	public void bubblePointerFollowsItsBox() throws Exception {
		MMSPreviewActivity a = open(2);
		pick(a, FilterCategoryEnum.TEXT, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.text)).setText("Hi");
		press(d, R.id.btn_text_apply);
		PhotoImageView iv = a.findViewById(R.id.image_preview);
		render(iv);
		float k = iv.getWidth() / (float) W;
		PointF p = iv.getPointerPosition();
		drag(iv, p.x * k, p.y * k, -10, 10);
		p = iv.getPointerPosition();
		Rect r = iv.getTextPosition();
		drag(iv, r.centerX() * k, r.centerY() * k, 40, 30);
		assertEquals(p.x + 40 / k, iv.getPointerPosition().x, 2);
		assertEquals(p.y + 30 / k, iv.getPointerPosition().y, 2);
	}

	/** The menu key's actions dialog saves as a new picture, over this one and into the phone's gallery */
	@Test
	public void savesAsNewOverThisOneAndToTheGallery() throws Exception {
		MMSPreviewActivity a = open(2);
		assertNull(ShadowDialog.getLatestDialog()); // the menu key opens the actions, not the start
		pick(a, FilterCategoryEnum.COLOR, 5); // negative: green turns magenta
		Dialog actions = menu(a);
		press(press(actions, R.id.btn_save_picture), R.id.btn_save_new_mms);
		assertEquals(a.getString(R.string.msg_mms_saved), ShadowToast.getTextOfLatestToast());
		ContentResolver cr = a.getContentResolver();
		Cursor c = cr.query(MMSProvider.Mms.CONTENT_URI, null, null, null, "_id");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		Uri old = Uri.parse(c.getString(c.getColumnIndex("mms_image_uri")));
		c.moveToLast();
		assertEquals("Party", c.getString(c.getColumnIndex("name")));
		assertEquals(2, c.getInt(c.getColumnIndex("mms_type")));
		assertEquals(Color.MAGENTA, decode(Uri.parse(c.getString(c.getColumnIndex("mms_image_uri")))).getPixel(10, 10));
		c.close();

		menu(a);
		Dialog save = press(actions, R.id.btn_save_picture);
		assertFalse(actions.isShowing());
		press(save, R.id.btn_save_old_mms);
		assertFalse(save.isShowing());
		c = cr.query(MMSProvider.Mms.CONTENT_URI, null, null, null, "_id");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(Color.MAGENTA, decode(Uri.parse(c.getString(c.getColumnIndex("mms_image_uri")))).getPixel(10, 10));
		assertFalse(new File(old.getPath()).exists());
		c.close();

		menu(a);
		press(press(actions, R.id.btn_save_picture), R.id.btn_save_phone_gallery);
		assertEquals(a.getString(R.string.msg_mms_saved_to_gallery), ShadowToast.getTextOfLatestToast());
		List<InsertStatement> inserts = shadowOf(cr).getInsertStatements();
		InsertStatement gallery = inserts.get(inserts.size() - 1);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getUri());
		assertEquals("Party_Alien", gallery.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
	}

	/**
	 * The host's part: Robolectric 4.18.1's own WallpaperManager shadow names a class of SDK 36,
	 * so WallpaperManager can't load on SDK 35 (NoClassDefFoundError: WallpaperDescription). This
	 * one keeps the bitmap set.
	 */
	@Implements(WallpaperManager.class)
	public static class WallpaperShadow {
		static Bitmap wallpaper;

		@Implementation
		protected int setBitmap(Bitmap bitmap, Rect crop, boolean backup, int which) {
			wallpaper = bitmap;
			return 1;
		}
	}

	/** The picture as it is edited becomes the wallpaper */
	@Test
	@Config(shadows = WallpaperShadow.class)
	public void setsTheWallpaper() throws Exception {
		WallpaperShadow.wallpaper = null;
		MMSPreviewActivity a = open(2);
		pick(a, FilterCategoryEnum.COLOR, 5);
		Dialog actions = menu(a);
		press(actions, R.id.btn_set_as_wallpaper);
		assertEquals(a.getString(R.string.msg_wallpaper_set), ShadowToast.getTextOfLatestToast());
		assertFalse(actions.isShowing());
		assertTrue(WallpaperShadow.wallpaper.sameAs(shown(a)));
	}

	private static void drag(View v, float x, float y, float dx, float dy) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_MOVE, x, y);
		touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	private static boolean dark(int c) {
		return Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60;
	}

	/** The view as the screen draws it. */
	private static Bitmap render(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
}
