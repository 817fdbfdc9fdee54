/*
 * Drives the Flickr share through its web sign-in. The share activity opens WebViewActivity for a
 * result; the test fires the page's redirect to the callback URL by hand and hands the result back
 * with returnTo. With a verifier the flow goes on to the title and message dialog and a successful
 * upload. A back press or an empty verifier must leave the user signed out and end the share.
 */
package eu.inmite.android.vodafone.mms.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.ShareFlickerActivity;
import eu.inmite.android.vodafone.mms.activity.WebViewActivity;

/**
 * Flickr: request token, the web sign-in in WebViewActivity (the test plays the page's redirect
 * to the callback), access token, title and message, upload through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFlickrTest {

	@Test
	public void sharesPictureAfterWebSignIn() throws Exception {
		final ShareFlickerActivity share = SharePreview.startShare(ShareFlickerActivity.class, R.id.btn_share_flicker);
		WebViewActivity web = SharePreview.signInPage(share);
		WebView page = web.findViewById(R.id.webView);
		// The page loads exactly the URL the share activity passed in the url extra.
		assertEquals(web.getIntent().getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
		// The web client must claim the callback URL instead of loading it, and the page is then
		// expected to be finishing with a result.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				ShareFlickerActivity.CALL_BACK + "?oauth_token=t1&oauth_verifier=v1"));
		// returnTo requires the page to be finishing and feeds its result code and intent into the
		// share activity's pending request.
		SharePreview.returnTo(share, web);
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

		// The title field exists only in the dialog shown after sign-in, so waiting on it covers
		// the asynchronous access-token step.
		SharePreview.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.share_title) != null);
		assertTrue(ShareFlickerActivity.isLoggedIn(share));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.share_title)).setText("Party");
		((EditText) dialog.findViewById(R.id.share_message)).setText("With friends");
		dialog.findViewById(R.id.btn_continue).performClick();
		SharePreview.waitFor(() -> share.isFinishing());
		assertEquals(share.getString(R.string.msg_share_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledSignInIsAskedAgain() throws Exception {
		ShareFlickerActivity share = SharePreview.startShare(ShareFlickerActivity.class, R.id.btn_share_flicker);
		WebViewActivity web = SharePreview.signInPage(share);
		// Backing out of the page without any redirect gives the share activity RESULT_CANCELED.
		web.onBackPressed();
		SharePreview.returnTo(share, web);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
		assertTrue(share.isFinishing());
		assertFalse(ShareFlickerActivity.isLoggedIn(share));

		// the next share signs in again instead of uploading without a token
		ShareFlickerActivity again = Robolectric.buildActivity(ShareFlickerActivity.class, share.getIntent()).setup().get();
		// signInPage waits for a started activity and asserts it is WebViewActivity, so reaching
		// it proves the new share asks for sign-in again.
		assertNotNull(SharePreview.signInPage(again));
	}

	@Test
	public void refusedAccessTokenEndsWithError() throws Exception {
		final ShareFlickerActivity share = SharePreview.startShare(ShareFlickerActivity.class, R.id.btn_share_flicker);
		WebViewActivity web = SharePreview.signInPage(share);
		WebView page = web.findViewById(R.id.webView);
		// a page that returns without a verifier: the stand-in gives no access token
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ShareFlickerActivity.CALL_BACK + "?oauth_token=t1&oauth_verifier=");
		SharePreview.returnTo(share, web);
		SharePreview.waitFor(() -> share.isFinishing());
		// Failure is reported with the sign-in error text, not the generic share failure.
		assertEquals(share.getString(R.string.msg_share_auth_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ShareFlickerActivity.isLoggedIn(share));
	}
}
