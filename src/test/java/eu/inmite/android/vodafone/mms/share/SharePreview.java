package eu.inmite.android.vodafone.mms.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;
import eu.inmite.android.vodafone.mms.activity.WebViewActivity;
import eu.inmite.android.vodafone.mms.provider.MMSProvider;

/**
 * Opens a 40x30 picture of the user's gallery in the editor as the gallery does, and clicks
 * through the editor's actions and share dialogs.
 */
final class SharePreview {

	private static final String[] PROXY_KEYS = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" };

	private SharePreview() {
	}

	static MMSPreviewActivity open() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		File file = new File(app.getFilesDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentValues values = new ContentValues();
		values.put("name", "Party");
		values.put("mms_type", 2);
		values.put("mms_image_uri", Uri.fromFile(file).toString());
		values.put("mms_thumbnail_uri", Uri.fromFile(file).toString());
		Uri row = app.getContentResolver().insert(MMSProvider.Mms.CONTENT_URI, values);

		Intent intent = new Intent(app, MMSPreviewActivity.class);
		intent.putExtra("mmsType", 2);
		intent.putExtra("mmsImageUri", row.toString());
		final MMSPreviewActivity preview = Robolectric.buildActivity(MMSPreviewActivity.class, intent).setup().get();
		waitFor(() -> preview.findViewById(R.id.image_preview_border).getVisibility() == View.VISIBLE);
		return preview;
	}

	/** Menu, share, then the given button of the share dialog. */
	static MMSPreviewActivity share(MMSPreviewActivity preview, int buttonId) {
		preview.openOptionsMenu();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_share).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		idle();
		return preview;
	}

	/** The share activity started as the editor asks for it (the next started activity). */
	static <T extends Activity> T startShare(Class<T> type, int buttonId) throws Exception {
		Intent request = shadowOf(share(open(), buttonId)).getNextStartedActivity();
		return Robolectric.buildActivity(type, request).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, at most ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Points the JVM's http and https proxies at a closed loopback port, so a request to a
	 * service fails at once and no outside host is tried. Returns the old values for restore.
	 */
	static String[] blockNetwork() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return proxyTo(socket.getLocalPort());
		}
	}

	/** Points the JVM's http and https proxies at the given loopback port; returns the old values. */
	static String[] proxyTo(int port) {
		String[] old = new String[PROXY_KEYS.length];
		for (int i = 0; i < PROXY_KEYS.length; i++) {
			old[i] = System.getProperty(PROXY_KEYS[i]);
			System.setProperty(PROXY_KEYS[i], i % 2 == 0 ? "127.0.0.1" : String.valueOf(port));
		}
		return old;
	}

	static void restoreNetwork(String[] old) {
		for (int i = 0; i < PROXY_KEYS.length; i++) {
			if (old[i] == null) {
				System.clearProperty(PROXY_KEYS[i]);
			} else {
				System.setProperty(PROXY_KEYS[i], old[i]);
			}
		}
	}

	/** The sign-in page the share activity opens once its request token is there. */
	static WebViewActivity signInPage(final Activity share) throws Exception {
		waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
		Intent intent = shadowOf(share).peekNextStartedActivityForResult().intent;
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	static void returnTo(Activity share, WebViewActivity web) {
		assertTrue(web.isFinishing());
		ShadowActivity.IntentForResult request = shadowOf(share).getNextStartedActivityForResult();
		shadowOf(share).receiveResult(request.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
	}
}
