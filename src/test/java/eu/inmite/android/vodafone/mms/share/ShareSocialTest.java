/*
 * Runs the Twitter and Foursquare shares against a local SocialServer started for each test from
 * stubs/social, with the JVM's HTTP and HTTPS proxies pointed at its port. The tests read what
 * reached the server from its collections: request tokens, uploads, statuses, check-ins and
 * photos. They compare these with the picture file and the typed message. Twitter is covered
 * through web sign-in, the character counter, upload and status, and a saved token that fails.
 * Foursquare is covered through browser sign-in, the venue list near a last known location, the
 * venue icon and a confirmed check-in with photo.
 */
package eu.inmite.android.vodafone.mms.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.ShareFlickerActivity;
import eu.inmite.android.vodafone.mms.activity.ShareFoursquareActivity;
import eu.inmite.android.vodafone.mms.activity.ShareTwitpicActivity;
import eu.inmite.android.vodafone.mms.activity.WebViewActivity;
import social.SocialServer;

/**
 * Twitter (sign-in, message, Twitpic upload, status) and Foursquare (sign-in, venues near the
 * location, check-in, photo) against the services' stand-in, which the JVM's proxies point at.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareSocialTest {

	private SocialServer server;
	/**
	 * Old proxy property values returned by proxyTo, put back after each test.
	 */
	private String[] proxies;

	@Before
	public void startServer() throws Exception {
		// Port 0 is passed, and the actual port is read back with getPort to set up the proxies.
		server = SocialServer.start(0, new File("stubs/social"));
		proxies = SharePreview.proxyTo(server.getPort());
	}

	@After
	public void stopServer() throws Exception {
		SharePreview.restoreNetwork(proxies);
		server.stop();
	}

	@Test
	public void twitterPostsTheMessageWithTheTwitpicLink() throws Exception {
		final ShareTwitpicActivity share = SharePreview.startShare(ShareTwitpicActivity.class, R.id.btn_share_twitter);
		WebViewActivity web = SharePreview.signInPage(share);
		String token = Uri.parse(web.getIntent().getStringExtra("url")).getQueryParameter("oauth_token");
		// The token in the sign-in URL must be one the server handed out, which shows the request
		// token was fetched from it.
		assertTrue(server.requestTokens.containsKey(token));
		WebView page = web.findViewById(R.id.webView);
		// Plays the page's redirect to the callback with that token and verifier v1.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ShareFlickerActivity.CALL_BACK + "?oauth_token=" + token + "&oauth_verifier=v1");
		SharePreview.returnTo(share, web);

		SharePreview.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.share_message) != null);
		assertTrue(ShareTwitpicActivity.isLoggedIn(share));
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView left = dialog.findViewById(R.id.characterLeft);
		assertEquals("116 characters left", left.getText().toString());
		((EditText) dialog.findViewById(R.id.share_message)).setText("Party time");
		// "Party time" has 10 characters, so the counter drops from 116 to 106 as the text is set.
		assertEquals("106 characters left", left.getText().toString());
		dialog.findViewById(R.id.btn_continue).performClick();
		SharePreview.waitFor(() -> share.isFinishing());
		assertEquals(share.getString(R.string.msg_share_ok), ShadowToast.getTextOfLatestToast());

		assertEquals(1, server.uploads.size());
		String upload = server.uploads.keySet().iterator().next();
		// The uploaded bytes must equal, byte for byte, the picture file the share intent points
		// at.
		assertArrayEquals(Files.readAllBytes(new File(share.getIntent().getData().getPath()).toPath()), server.uploads.get(upload));
		// The single status is the message, a space, and the Twitpic link built from the upload's
		// key.
		assertEquals(Arrays.asList("Party time https://twitpic.com/" + upload), server.statuses);
	}

	@Test
	public void twitterTokenTheServiceRefusesFailsTheShare() throws Exception {
		// Saves a token and secret before the share starts, so the activity goes straight to the
		// message dialog without a sign-in page. The share must then fail with nothing uploaded or
		// posted.
		RuntimeEnvironment.getApplication().getSharedPreferences(ShareTwitpicActivity.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString(ShareTwitpicActivity.PREF_OAUTH_TOKEN, "token")
				.putString(ShareTwitpicActivity.PREF_OAUTH_TOKEN_SECRET, "secret").commit();
		final ShareTwitpicActivity share = SharePreview.startShare(ShareTwitpicActivity.class, R.id.btn_share_twitter);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue).performClick();
		SharePreview.waitFor(() -> share.isFinishing());
		assertEquals(share.getString(R.string.msg_share_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(server.uploads.isEmpty());
		assertTrue(server.statuses.isEmpty());
	}

	@Test
	public void foursquareChecksInAtANearbyVenueWithThePhoto() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(50.0870);
		here.setLongitude(14.4210);
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		// A 20 m GPS fix stamped with the current time becomes the passive provider's last known
		// location, the position the venues are expected to be near.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);

		Intent request = shadowOf(SharePreview.share(SharePreview.open(), R.id.btn_share_foursquare)).getNextStartedActivity();
		ActivityController<ShareFoursquareActivity> controller = Robolectric.buildActivity(ShareFoursquareActivity.class, request).setup();
		final ShareFoursquareActivity share = controller.get();
		SharePreview.waitFor(() -> share.isFinishing());
		// The first instance only sends the browser to the authorize page. It is then taken
		// through pause, stop and destroy, as when the browser takes over.
		assertEquals("https://foursquare.com/oauth2/authorize", shadowOf(share).getNextStartedActivity().getData().buildUpon().clearQuery().build().toString());
		controller.pause().stop().destroy();

		// the browser's sign-in page redirects to the app's callback with a code
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("vfmms://foursquare?code=c1"));
		final ShareFoursquareActivity returned = Robolectric.buildActivity(ShareFoursquareActivity.class, callback).setup().get();
		// The venue list appears only after the code exchange and venue lookup, so the test waits
		// for it.
		SharePreview.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.share_venues_list) != null);
		assertTrue(ShareFoursquareActivity.isLoggedIn(returned));
		ViewGroup list = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.share_venues_list);
		List<String> rows = new ArrayList<String>();
		// Starts at 1 because child 0 is the Nearby group header, checked below.
		for (int i = 1; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.share_venue_name)).getText() + " "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.share_venue_distance)).getText());
		}
		assertEquals("Nearby", ((TextView) list.getChildAt(0).findViewById(R.id.share_venue_group)).getText().toString());
		// Each row reads as name, space, distance, in the order the list shows them.
		assertEquals(Arrays.asList("Old Town Square 60m", "Lokal 487m", "Cafe Louvre 596m"), rows);
		final ImageView icon = list.getChildAt(2).findViewById(R.id.share_venue_icon);
		// The icon loads later, so the wait lasts until a bitmap 32 pixels wide is set.
		SharePreview.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 32);
		Bitmap food = BitmapFactory.decodeFile("stubs/social/img/categories/food.png");
		// The centre pixel (16,16) of the shown icon must match the same pixel of the food
		// category image in stubs/social.
		assertEquals(food.getPixel(16, 16), ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(16, 16));

		// Child 2 is the Lokal row. Its button opens a confirmation dialog whose positive button
		// makes the check-in.
		list.getChildAt(2).findViewById(R.id.share_venue_btn).performClick();
		SharePreview.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SharePreview.waitFor(() -> returned.isFinishing());
		assertEquals(app.getString(R.string.msg_share_ok), ShadowToast.getTextOfLatestToast());
		// Exactly one check-in reaches the server. It must name venue 4b1a7e02 and carry the
		// request's picture file as its photo.
		assertEquals(1, server.checkins.size());
		String checkin = server.checkins.keySet().iterator().next();
		assertEquals("4b1a7e02", server.checkins.get(checkin));
		assertArrayEquals(Files.readAllBytes(new File(request.getData().getPath()).toPath()), server.photos.get(checkin));
	}
}
