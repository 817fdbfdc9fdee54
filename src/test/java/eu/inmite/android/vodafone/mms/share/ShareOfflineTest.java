/*
 * Runs the Twitter and Foursquare shares with the JVM's HTTP and HTTPS proxy properties pointed at
 * a closed loopback port. It checks that sign-ins needing the service end the share with the auth
 * error toast. Foursquare's browser sign-in is played by two activity instances: one that starts
 * the browser and is destroyed, and one built from the callback intent. A last test swaps in a
 * location manager shadow that rejects GPS and checks the location provider still takes a network
 * fix.
 */
package eu.inmite.android.vodafone.mms.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.ShareFoursquareActivity;
import eu.inmite.android.vodafone.mms.activity.ShareTwitpicActivity;
import eu.inmite.android.vodafone.mms.tools.AutoBestLocationProvider;

/**
 * Twitter and Foursquare without a connection: the sign-in that needs the service fails and says
 * so. Requests go to a closed loopback proxy. And a phone without GPS is still located.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareOfflineTest {

	/**
	 * Old values of the four proxy properties, saved by blockNetwork and put back after each test
	 * so the closed proxy does not leak into later tests in the JVM.
	 */
	private String[] proxies;

	@Before
	public void blockNetwork() throws Exception {
		proxies = SharePreview.blockNetwork();
	}

	@After
	public void restoreNetwork() {
		SharePreview.restoreNetwork(proxies);
	}

	@Test
	public void twitterWithoutServerReportsFailedSignIn() throws Exception {
		final ShareTwitpicActivity share = SharePreview.startShare(ShareTwitpicActivity.class, R.id.btn_share_twitter);
		SharePreview.waitFor(() -> share.isFinishing());
		assertEquals(share.getString(R.string.msg_share_auth_error), ShadowToast.getTextOfLatestToast());
		// Failing before any page is shown, the share starts no other activity.
		assertNull(shadowOf(share).getNextStartedActivity());
	}

	@Test
	public void foursquareOpensBrowserSignInAndReportsFailedTokenExchange() throws Exception {
		Intent request = shadowOf(SharePreview.share(SharePreview.open(), R.id.btn_share_foursquare)).getNextStartedActivity();
		// The controller is kept so the first instance can later be paused, stopped and destroyed,
		// as when the browser takes over.
		ActivityController<ShareFoursquareActivity> controller = Robolectric.buildActivity(ShareFoursquareActivity.class, request).setup();
		final ShareFoursquareActivity share = controller.get();
		SharePreview.waitFor(() -> share.isFinishing());
		// The first instance finishes after starting a VIEW intent for the authorize page, which
		// assertSignInPage checks.
		assertSignInPage(shadowOf(share).getNextStartedActivity());
		// leaving for the browser keeps the picture for the callback
		controller.pause().stop().destroy();

		// The callback matches the redirect_uri the sign-in page carries, with code c1 as the
		// browser would return it.
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("vfmms://foursquare?code=c1"));
		callback.addCategory(Intent.CATEGORY_BROWSABLE);
		// The manifest must route a browsable VIEW of this URI back to the Foursquare share
		// activity.
		assertEquals(ShareFoursquareActivity.class.getName(),
				share.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		final ShareFoursquareActivity returned = Robolectric.buildActivity(ShareFoursquareActivity.class, callback).setup().get();
		SharePreview.waitFor(() -> returned.isFinishing());
		// The code exchange cannot reach the service, so the new instance ends with the sign-in
		// error and stays signed out.
		assertEquals(share.getString(R.string.msg_share_auth_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ShareFoursquareActivity.isLoggedIn(returned));
		// and it offers the sign-in again
		assertSignInPage(shadowOf(returned).getNextStartedActivity());
	}

	/** Foursquare's venues are looked up where the network locates a phone that has no GPS */
	@Test
	@Config(shadows = NoGpsShadow.class)
	public void locationComesFromTheNetworkWithoutGps() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		AutoBestLocationProvider provider = new AutoBestLocationProvider(app);
		Location cell = new Location(LocationManager.NETWORK_PROVIDER);
		cell.setLatitude(50.0870);
		cell.setLongitude(14.4210);
		// Only a network fix is fed in, since requests for GPS updates throw under NoGpsShadow.
		lm.simulateLocation(cell);
		SharePreview.idle();
		// After the looper ran, the provider must report the network latitude to within 1e-6.
		assertEquals(50.0870, provider.getLocation().getLatitude(), 1e-6);
	}

	private static void assertSignInPage(Intent browser) {
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		Uri page = browser.getData();
		// Comparing with the query cleared checks the endpoint apart from its parameters.
		assertEquals("https://foursquare.com/oauth2/authorize", page.buildUpon().clearQuery().build().toString());
		assertEquals("vfmms://foursquare", page.getQueryParameter("redirect_uri"));
		// response_type code asks for an OAuth 2 authorization code, which comes back on the
		// callback as the code parameter.
		assertEquals("code", page.getQueryParameter("response_type"));
	}

	/** A phone without GPS: the platform refuses updates from that provider. */
	@Implements(LocationManager.class)
	public static class NoGpsShadow extends ShadowLocationManager {
		@Implementation
		@Override
		protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
			// Any GPS request throws IllegalArgumentException, as on a device lacking that
			// provider. Other providers go on to the normal shadow.
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				throw new IllegalArgumentException("provider doesn't exist: " + provider);
			}
			super.requestLocationUpdates(provider, minTime, minDistance, listener);
		}
	}
}
