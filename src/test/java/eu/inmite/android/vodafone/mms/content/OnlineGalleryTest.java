/*
 * Drives the online gallery against the local content server. The first test walks from the
 * category list into one category's thumbnail grid, goes back, reloads through both the button and
 * the menu, and opens a picture in the editor, which stores it as a user file. The other two point
 * the proxy at a dead port and check that a failed reload shows the connection error, including
 * when the activity is recreated while the check is still running. The row and click helpers wait
 * for list children because the adapters fill asynchronously.
 */
package eu.inmite.android.vodafone.mms.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;
import eu.inmite.android.vodafone.mms.activity.OnlineMMSGalleryActivity;
import eu.inmite.android.vodafone.mms.network.CampaignChecker;
import eu.inmite.android.vodafone.mms.provider.MMSProvider;

/**
 * The online gallery fetches the campaign by itself, lists its categories, opens one with
 * its thumbnails, goes back, reloads, and opens a picture in the editor, which saves it as the
 * user's. A reload that can't reach the server says so, also on the screen that a turn brings.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGalleryTest extends CarrierServerBase {

	/**
	 * Kept in a field rather than a local so the lambdas given to waitFor can read it even after
	 * the third test reassigns it to the recreated activity.
	 */
	private OnlineMMSGalleryActivity activity;

	/**
	 * Waits until a child exists at that index; the child index matches the adapter position only
	 * while the list is scrolled to its top.
	 */
	private View row(AbsListView list, int position) throws Exception {
		waitFor(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	private void click(AbsListView list, int position) throws Exception {
		// Goes through performItemClick with the adapter's id so the item click listener receives
		// the same arguments as a real tap.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	@Test
	public void categoriesPicturesBackReloadAndEditor() throws Exception {
		activity = Robolectric.buildActivity(OnlineMMSGalleryActivity.class).setup().get();
		Button reload = activity.findViewById(R.id.btn_reoad);
		AbsListView list = activity.findViewById(R.id.mms_listview);
		AbsListView grid = activity.findViewById(R.id.mms_gridview);
		// Reload stays disabled while the automatic first check runs, so an enabled button
		// together with two categories means the check is done and the list is filled.
		waitFor(() -> reload.isEnabled() && list.getAdapter().getCount() == 2);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Winter", ((TextView) row(list, 0).findViewById(R.id.item_title)).getText().toString());
		assertEquals("Autumn", ((TextView) row(list, 1).findViewById(R.id.item_title)).getText().toString());

		click(list, 0);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
		ImageView thumb = row(grid, 1).findViewById(R.id.item_image_iv);
		waitFor(() -> thumb.getDrawable() != null);
		assertNotNull("thumbnail loaded", thumb.getDrawable());

		activity.onBackPressed();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());

		// the reload button and the menu's reload check again; the campaign is known already
		reload.performClick();
		// The button's check finishes before the menu path starts, and each reload shows one
		// toast, which gives two toasts in all, the last saying nothing new arrived.
		waitFor(() -> reload.isEnabled());
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(activity.getString(R.string.menu_reload), menu.getItem(1).getTitle().toString());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(1));
		assertTrue(!reload.isEnabled());
		waitFor(() -> reload.isEnabled());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.msg_update_nonews), ShadowToast.getTextOfLatestToast());

		click(list, 1);
		click(grid, 0);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(MMSPreviewActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("http://www.carrier.example/public/fotografik/campaign/img/leaf.png", edit.getStringExtra("mmsImageUri"));
		assertTrue(activity.isFinishing());

		MMSPreviewActivity editor = Robolectric.buildActivity(MMSPreviewActivity.class, edit).setup().get();
		Cursor c = editor.getContentResolver().query(MMSProvider.Mms.CONTENT_URI, null, "mms_type=2", null, null);
		// The editor stores the picture asynchronously, so the same cursor is requeried on each
		// poll until one user row appears.
		waitFor(() -> c.requery() && c.getCount() == 1);
		assertTrue(c.moveToFirst());
		assertTrue(new File(Uri.parse(c.getString(c.getColumnIndex("mms_image_uri"))).getPath()).isFile());
		c.close();
		assertTrue(!editor.isFinishing());
	}

	/** A campaign picture stored before, so the gallery starts no check by itself. */
	private static void storeCampaignPicture() {
		ContentValues v = new ContentValues();
		v.put("mms_type", 1);
		v.put("category", "Winter");
		v.put("mms_image_uri", "http://www.carrier.example/public/fotografik/campaign/img/star.png");
		v.put("mms_thumbnail_uri", "http://www.carrier.example/public/fotografik/campaign/thumb/star.png");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MMSProvider.Mms.CONTENT_URI, v);
	}

	@Test
	public void failedReloadReportsTheConnectionError() throws Exception {
		storeCampaignPicture();
		activity = Robolectric.buildActivity(OnlineMMSGalleryActivity.class).setup().get();
		// Set only after setup: with a campaign picture already stored the gallery starts no check
		// of its own, so only the reload meets port 1, where nothing listens.
		System.setProperty("http.proxyPort", "1"); // nothing listens there
		Button reload = activity.findViewById(R.id.btn_reoad);
		reload.performClick();
		waitFor(() -> reload.isEnabled());
		assertEquals(activity.getString(R.string.l_connection_error),
				((TextView) activity.findViewById(R.id.info_connection_error)).getText().toString());
		assertEquals(activity.getString(R.string.msg_update_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkRunningThroughATurnReportsToTheNewScreen() throws Exception {
		storeCampaignPicture();
		ActivityController<OnlineMMSGalleryActivity> controller = Robolectric.buildActivity(OnlineMMSGalleryActivity.class).setup();
		System.setProperty("http.proxyPort", "1"); // nothing listens there
		// Recreating inside the block means the check's result can only arrive after the old
		// activity is gone, which proves the new screen is the one that receives it.
		synchronized (CampaignChecker.class) { // the check waits for the lock until the screen has turned
			controller.get().findViewById(R.id.btn_reoad).performClick();
			controller.recreate();
		}
		activity = controller.get();
		TextView info = activity.findViewById(R.id.info_connection_error);
		waitFor(() -> activity.getString(R.string.l_connection_error).equals(info.getText().toString()));
		assertEquals(activity.getString(R.string.l_connection_error), info.getText().toString());
	}
}
