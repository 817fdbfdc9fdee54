/*
 * Runs MMSProvider and SceneProvider through the application's ContentResolver under Robolectric
 * and checks what the callers rely on. Every test inserts its own rows, mostly through picture(),
 * and then reads them back by row uri or by table uri. The tests cover single-row uris, the
 * grouped category query, duplicate scene names and the change notices that open cursors receive.
 */
package eu.inmite.android.vodafone.mms.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import eu.inmite.android.vodafone.mms.provider.MMSProvider;
import eu.inmite.android.vodafone.mms.provider.SceneProvider;

/** The rules of the providers that the galleries, the campaign import and the scene import rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
	private final Uri mms = MMSProvider.Mms.CONTENT_URI;

	/**
	 * Both urls are built from the category, so rows of one category share them. The uri returned
	 * by insert is the row uri that the tests query, update and delete.
	 */
	private Uri picture(int type, String category, long date) {
		ContentValues v = new ContentValues();
		v.put("mms_type", type);
		v.put("category", category);
		v.put("category_date", date);
		v.put("mms_image_uri", "http://x/" + category);
		v.put("mms_thumbnail_uri", "http://x/t/" + category);
		return cr.insert(mms, v);
	}

	/**
	 * Closes the cursor after reading its count, so it has to be the last use of that cursor.
	 */
	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void singleRowUrisQueryUpdateAndDeleteOneRow() {
		Uri a = picture(2, "a", 1);
		Uri b = picture(2, "b", 1);

		// An empty projection still has to give every column, since _id and mms_image_uri are read
		// from it below.
		Cursor c = cr.query(a, new String[] {}, null, null, null);
		assertTrue(c.moveToFirst());
		// The _id read back, appended to the table uri, must rebuild exactly the uri that insert
		// returned.
		assertEquals(a, ContentUris.withAppendedId(mms, c.getLong(c.getColumnIndex("_id"))));
		assertEquals("http://x/a", c.getString(c.getColumnIndex("mms_image_uri")));
		assertEquals(1, count(c));

		ContentValues v = new ContentValues();
		v.put("name", "renamed");
		// An update on a row uri touches only that row: 1 of the 2 rows.
		assertEquals(1, cr.update(b, v, null, null));
		assertEquals(1, count(cr.query(mms, null, "name='renamed'", null, null)));
		// The selection is combined with the row id: b has mms_type 2, so "mms_type=1" matches
		// nothing and 0 rows change.
		assertEquals(0, cr.update(b, v, "mms_type=?", new String[] { "1" }));

		assertEquals(1, cr.delete(a, null, null));
		assertEquals(0, count(cr.query(a, null, null, null, null)));
		assertEquals(1, count(cr.query(mms, null, null, null, null)));
	}

	@Test
	public void groupedCategoryQueryGivesOneRowACategoryNewestFirst() {
		picture(1, "Autumn", 100);
		picture(1, "Winter", 200);
		picture(1, "Winter", 200);
		picture(2, "User", 300);
		// The selection carries its own parentheses, so that what follows mms_type=1 groups by
		// category. Of the four rows, the type 2 row is filtered out and the two Winter rows fold
		// into one, which leaves 2.
		Cursor c = cr.query(mms, new String[] {}, "mms_type=1) group by (category", null,
				"category_date desc, category asc, _id desc");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// category_date desc puts Winter (200) ahead of Autumn (100).
		assertEquals("Winter", c.getString(c.getColumnIndex("category")));
		assertTrue(c.getColumnIndex("mms_thumbnail_uri") >= 0);
		c.moveToNext();
		assertEquals("Autumn", c.getString(c.getColumnIndex("category")));
		c.close();
	}

	@Test
	public void repeatedSceneNameFailsQuietly() {
		ContentValues v = new ContentValues();
		v.put("name", "Bubbles");
		v.put("scene_image_uri", "http://x/mask.png");
		assertTrue(cr.insert(SceneProvider.Scene.CONTENT_URI, v) != null);
		// The second insert of the same name gives null instead of throwing, and the table still
		// holds one row.
		assertNull(cr.insert(SceneProvider.Scene.CONTENT_URI, v));
		assertEquals(1, count(cr.query(SceneProvider.Scene.CONTENT_URI, SceneProvider.getColums(), null, null, null)));
	}

	@Test
	public void changesNotifyTheCursorsOfTheTable() {
		Cursor c = cr.query(mms, new String[] {}, "mms_type=1", null, null);
		// An array, so the anonymous observer can count into it.
		final int[] changes = { 0 };
		// With a null handler, onChange runs during the notifying call itself, so the count can be
		// read right after.
		c.registerContentObserver(new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		Uri row = picture(1, "Winter", 1);
		cr.delete(row, null, null);
		cr.delete(mms, "mms_type=1", null);
		// One notice for each of the three calls above: the insert, the row delete and the
		// selection delete.
		assertEquals(3, changes[0]);
		c.close();
	}
}
