/*
 * Exercises the settings screen reached from either gallery's options menu, with one messaging app
 * registered for ACTION_SEND of image/png for the app picker to offer. openFromMenu, click and
 * answerPicker follow the steps a user takes: open a gallery, choose Preferences, tap a preference
 * row, then answer the picker activity the screen starts for a result. Stored choices live in the
 * default shared preferences, which the tests read directly, and each sharing service keeps its
 * session in its own preference file, which the logout test fills before the screen opens. setUp
 * writes the campaign check time before any gallery starts.
 */
package eu.inmite.android.vodafone.mms.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import eu.inmite.android.lib.facebook.FacebookSession;
import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSIntentActivity;
import eu.inmite.android.vodafone.mms.activity.MMSPreferencesActivity;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;
import eu.inmite.android.vodafone.mms.activity.MyMMSGalleryActivity;
import eu.inmite.android.vodafone.mms.activity.OnlineMMSGalleryActivity;
import eu.inmite.android.vodafone.mms.activity.ShareFacebookActivity;
import eu.inmite.android.vodafone.mms.activity.ShareFlickerActivity;
import eu.inmite.android.vodafone.mms.activity.ShareFoursquareActivity;
import eu.inmite.android.vodafone.mms.activity.ShareTwitpicActivity;
import eu.inmite.android.vodafone.mms.provider.MMSProvider;

/**
 * The settings' jobs, each from the gallery's Preferences menu item: choosing the MMS app, using
 * it for the editor's send as MMS, and logging out of the sharing services.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class MMSPreferencesActivityTest {

	/**
	 * The messenger's package: shown as the mmsapp_package summary, and the package the editor's
	 * send-as-MMS intent must target.
	 */
	private static final String PKG = "org.example.messenger";
	private Context context;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context = RuntimeEnvironment.getApplication();
		// The label "Messenger" and PKG set here are the values the tests later expect in the
		// mmsapp_name and mmsapp_package summaries.
		ResolveInfo ri = new ResolveInfo();
		ri.nonLocalizedLabel = "Messenger";
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = PKG;
		ri.activityInfo.name = PKG + ".Send";
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = PKG;
		// Registered only for type image/png, the type the editor's send intent is expected to
		// use.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/png"), ri);
		// the campaign check has just run, so the galleries don't go online
		prefs().edit().putLong("campaign_lastCheck", System.currentTimeMillis()).commit();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Picks Preferences (item 2) in the gallery's options menu and starts what it asks for. */
	private static MMSPreferencesActivity openFromMenu(Class<? extends Activity> gallery) {
		// The started intent is checked to name the settings activity before the screen is built
		// from it, so a wrong menu entry fails early.
		Activity g = Robolectric.buildActivity(gallery).setup().get();
		assertTrue(shadowOf(g).clickMenuItem(2));
		Intent next = shadowOf(g).getNextStartedActivity();
		assertEquals(MMSPreferencesActivity.class.getName(), next.getComponent().getClassName());
		MMSPreferencesActivity p = Robolectric.buildActivity(MMSPreferencesActivity.class, next).setup().get();
		// Idling the main looper lets work posted during setup finish before the caller inspects
		// any preference.
		ShadowLooper.idleMainLooper();
		return p;
	}

	/** Taps the row of the preference with this key in the screen's list. */
	private static void click(MMSPreferencesActivity p, String key) {
		// Rows are matched by object identity with findPreference, so only preferences present in
		// the list adapter can be tapped; an unknown key fails the test.
		ListView list = p.getListView();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) == p.findPreference(key)) {
				list.performItemClick(null, i, a.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Runs the picker the settings asked for, picking its first app (or cancelling it). */
	private static void answerPicker(MMSPreferencesActivity p, boolean pick) {
		// Takes the activity the screen started for a result, requires it to be the app picker,
		// and builds that picker from the same intent.
		IntentForResult req = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(MMSIntentActivity.class.getName(), req.intent.getComponent().getClassName());
		MMSIntentActivity picker = Robolectric.buildActivity(MMSIntentActivity.class, req.intent).setup().get();
		if (pick) {
			ListView list = picker.findViewById(R.id.intent_list);
			// Row 0 is the first app the picker lists.
			list.performItemClick(null, 0, 0);
		} else {
			// Finishing without setting a result leaves RESULT_CANCELED and a null result intent,
			// which is what the screen then receives.
			picker.finish();
		}
		// The result is delivered against the original request intent, so the screen handles it as
		// the answer to its own request.
		shadowOf(p).receiveResult(req.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void chosenAppShowsAsSummaries() {
		MMSPreferencesActivity p = openFromMenu(MyMMSGalleryActivity.class);
		click(p, "set_mmsapp");
		answerPicker(p, true);

		assertEquals("Messenger", p.findPreference("mmsapp_name").getSummary());
		assertEquals(PKG, p.findPreference("mmsapp_package").getSummary());
		// choosing alone does not turn the custom app on
		assertFalse(((CheckBoxPreference) p.findPreference("use_custom_mmsapp")).isChecked());
		// and a reopened screen shows the stored choice
		p = openFromMenu(MyMMSGalleryActivity.class);
		assertEquals("Messenger", p.findPreference("mmsapp_name").getSummary());
	}

	@Test
	public void customAppNeedsAChoiceAndThenTakesTheEditorsMms() throws Exception {
		MMSPreferencesActivity p = openFromMenu(MyMMSGalleryActivity.class);
		CheckBoxPreference use = (CheckBoxPreference) p.findPreference("use_custom_mmsapp");
		// With no app chosen yet, tapping the box opens the picker instead of ticking it; only the
		// picked result ticks it.
		click(p, "use_custom_mmsapp");
		assertFalse(use.isChecked());
		answerPicker(p, true);
		assertTrue(use.isChecked());
		assertEquals("Messenger", p.findPreference("mmsapp_name").getSummary());

		// the editor's send as MMS goes to the chosen app, not to the first listed one
		File png = new File(context.getCacheDir(), "p.png");
		// An 8x8 PNG in the cache directory serves as both picture and thumbnail of the type-2 row
		// the editor opens.
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentValues v = new ContentValues();
		v.put("name", "pic");
		v.put("created_date", 1L);
		v.put("mms_type", 2);
		v.put("mms_image_uri", Uri.fromFile(png).toString());
		v.put("mms_thumbnail_uri", Uri.fromFile(png).toString());
		Uri row = context.getContentResolver().insert(MMSProvider.Mms.CONTENT_URI, v);
		Intent open = new Intent(context, MMSPreviewActivity.class)
				.putExtra(MMSPreviewActivity.MMS_TYPE, 2).putExtra(MMSPreviewActivity.MMS_IMAGE_URI, row.toString());
		MMSPreviewActivity editor = Robolectric.buildActivity(MMSPreviewActivity.class, open).setup().get();
		ImageView image = editor.findViewById(R.id.image_preview);
		// The picture arrives in the view asynchronously, so this polls up to 500 times at 20 ms,
		// about ten seconds, and runs posted work on each pass.
		for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// The test calls onCreateOptionsMenu with null and then uses the latest dialog: send leads
		// to a second dialog, and its send-as-MMS button starts the intent.
		editor.onCreateOptionsMenu(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_send).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_send_as_mms).performClick();
		Intent sent = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The intent is pinned to PKG, the chosen app, rather than left open to any handler.
		assertEquals(PKG, sent.getPackage());
	}

	@Test
	public void customAppRules() {
		// a cancelled picker leaves it off and stores nothing
		MMSPreferencesActivity p = openFromMenu(MyMMSGalleryActivity.class);
		// A cancelled picker leaves the box unticked and writes neither the flag nor a package.
		click(p, "use_custom_mmsapp");
		answerPicker(p, false);
		assertFalse(((CheckBoxPreference) p.findPreference("use_custom_mmsapp")).isChecked());
		assertFalse(prefs().getBoolean("use_custom_mmsapp", false));
		assertNull(prefs().getString("mmsapp_package", null));

		// with an app chosen it turns on at once, without the picker
		click(p, "set_mmsapp");
		answerPicker(p, true);
		click(p, "use_custom_mmsapp");
		assertTrue(prefs().getBoolean("use_custom_mmsapp", false));
		// Drains every remaining for-result start and checks that none is the picker, since the
		// box turned on directly.
		for (IntentForResult r; (r = shadowOf(p).getNextStartedActivityForResult()) != null;) {
			assertFalse(MMSIntentActivity.class.getName().equals(r.intent.getComponent().getClassName()));
		}
	}

	/**
	 * Keys of the four logout rows, tapped in this order, one for each service.
	 */
	private static final String[] LOGOUTS = { "facebook_clear", "twitter_clear", "foursquare_clear", "flickr_clear" };

	@Test
	public void logoutEntriesEndTheirSessions() {
		// Seeds a stored session for each of the four services; the Facebook token expires an
		// hour, 3600000 ms, from now.
		FacebookSession fb = new FacebookSession("YOUR_FACEBOOK_APP_ID");
		fb.getFacebook().setAccessToken("fb-token");
		fb.getFacebook().setAccessExpires(System.currentTimeMillis() + 3600000L);
		fb.save(context);
		context.getSharedPreferences(ShareTwitpicActivity.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString(ShareTwitpicActivity.PREF_OAUTH_TOKEN, "t").putString(ShareTwitpicActivity.PREF_OAUTH_TOKEN_SECRET, "s").commit();
		context.getSharedPreferences("foursquare-session", Context.MODE_PRIVATE).edit().putString("access-token", "f").commit();
		context.getSharedPreferences(ShareFlickerActivity.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString(ShareFlickerActivity.PREF_OAUTH_TOKEN, "t").putString(ShareFlickerActivity.PREF_OAUTH_TOKEN_SECRET, "s").commit();

		// The online gallery gets one type-1 row with a category before it starts; its image Uris
		// point at files that do not exist.
		ContentValues campaign = new ContentValues();
		campaign.put("mms_type", 1);
		campaign.put("category", "Winter");
		campaign.put("mms_image_uri", "file:///nonexistent/i.png");
		campaign.put("mms_thumbnail_uri", "file:///nonexistent/t.png");
		context.getContentResolver().insert(MMSProvider.Mms.CONTENT_URI, campaign);
		MMSPreferencesActivity p = openFromMenu(OnlineMMSGalleryActivity.class);
		// Each logout row starts enabled, and after a tap and posted work it becomes disabled.
		for (String key : LOGOUTS) {
			assertTrue(key, p.findPreference(key).isEnabled());
			click(p, key);
			ShadowLooper.idleMainLooper();
			assertFalse(key, p.findPreference(key).isEnabled());
		}
		// Every service reports itself logged out once its row has been tapped.
		assertFalse(ShareFacebookActivity.isLoggedIn(context));
		assertFalse(ShareTwitpicActivity.isLoggedIn(context));
		assertFalse(ShareFoursquareActivity.isLoggedIn(context));
		assertFalse(ShareFlickerActivity.isLoggedIn(context));

		// logged out everywhere, a new screen offers none of them
		p = openFromMenu(MyMMSGalleryActivity.class);
		for (String key : LOGOUTS) {
			assertFalse(key, p.findPreference(key).isEnabled());
		}
	}
}
