package eu.inmite.android.vodafone.mms.editor;

import static eu.inmite.android.vodafone.mms.editor.Editor.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSIntentActivity;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;

/** Sending as MMS and as e-mail, and the rules that pick the app */
@RunWith(RobolectricTestRunner.class)
public class SendingTest {
	/**
	 * A send action that an app may take instead of Intent.ACTION_SEND; such an app is then
	 * reached by this action.
	 */
	private static final String SEND_MSG = "android.intent.action.SEND_MSG";

	/** The first listed package that takes the picture gets it, by SEND_MSG when it takes only that. */
	@Test
	public void mmsGoesToTheFirstListedPackage() throws Exception {
		install("com.example.chat", Intent.ACTION_SEND); // not listed
		install("com.android.messaging", Intent.ACTION_SEND); // listed third
		install("com.google.android.apps.messaging", SEND_MSG); // listed second
		MMSPreviewActivity a = open(2);
		send(a, R.id.btn_send_as_mms);
		// getNextStartedActivity removes the intent it returns, so each call sees the next start.
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(SEND_MSG, sent.getAction());
		assertEquals("com.google.android.apps.messaging", sent.getPackage());
		assertPicture(sent);
	}

	/** With no listed package the user picks the app; it is remembered, and asked for again once it can't start. */
	@Test
	public void mmsAppIsAskedForRememberedAndAskedAgain() throws Exception {
		install("com.example.chat", Intent.ACTION_SEND);
		MMSPreviewActivity a = open(2);
		send(a, R.id.btn_send_as_mms);
		Intent asked = shadowOf(a).getNextStartedActivity();
		// No listed package is installed, so the editor starts the chooser with the no-MMS-app
		// title.
		Intent chosen = choose(asked, a.getString(R.string.l_intent_dialog_nommsapp_title));
		// Hands the chooser's result back to the editor, as the system would. The send then uses
		// ACTION_SEND, the only action com.example.chat takes.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, chosen);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.chat", sent.getPackage());
		assertPicture(sent);

		send(a, R.id.btn_send_as_mms);
		// The second send goes straight to the remembered package, with no chooser.
		assertEquals("com.example.chat", shadowOf(a).getNextStartedActivity().getPackage());

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.chat");
		// With checkActivities on, starting an activity that no installed app resolves fails. That
		// is what sends the editor back to the chooser below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		send(a, R.id.btn_send_as_mms);
		asked = shadowOf(a).getNextStartedActivity();
		assertEquals(MMSIntentActivity.class.getName(), asked.getComponent().getClassName());
		// The chooser asked for again carries the reset title, not the first-time one.
		assertEquals(a.getString(R.string.l_intent_dialog_reset_title), asked.getStringExtra(MMSIntentActivity.MMS_INTENT_TITLE));
	}

	/** E-mail: the user picks the app and the picture goes to it. */
	@Test
	public void emailGoesToTheChosenApp() throws Exception {
		install("com.example.mail", Intent.ACTION_SEND);
		MMSPreviewActivity a = open(2);
		send(a, R.id.btn_send_as_email);
		Intent asked = shadowOf(a).getNextStartedActivity();
		// E-mail always goes through the chooser, here with its general title.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, choose(asked, a.getString(R.string.l_intent_dialog_title)));
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.mail", sent.getPackage());
		assertPicture(sent);
	}

	/** An app whose activity takes a PNG by the action. */
	private static void install(String pkg, String action) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName c = new ComponentName(pkg, pkg + ".Send");
		pm.addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(action);
		// Without CATEGORY_DEFAULT, an implicit intent sent with startActivity would not match the
		// filter.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("image/*");
		pm.addIntentFilterForActivity(c, f);
	}

	private static void send(Activity a, int button) {
		// menu() gives the actions dialog, btn_send opens the send dialog, and the button picks
		// MMS or e-mail.
		press(press(menu(a), R.id.btn_send), button);
	}

	/** Runs MMSIntentActivity as asked, checks its title and taps its first app. */
	private static Intent choose(Intent asked, String title) {
		assertEquals(MMSIntentActivity.class.getName(), asked.getComponent().getClassName());
		MMSIntentActivity c = Robolectric.buildActivity(MMSIntentActivity.class, asked).setup().get();
		assertEquals(title, ((TextView) c.findViewById(R.id.intent_dialog_title)).getText().toString());
		ListView list = c.findViewById(R.id.intent_list);
		// Each test that uses choose installs one app, so the list must hold exactly one entry.
		assertEquals(1, list.getCount());
		shadowOf(list).performItemClick(0);
		// Tapping the entry finishes the chooser with RESULT_OK, and its result intent names the
		// chosen app.
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		return shadowOf(c).getResultIntent();
	}

	private static void assertPicture(Intent sent) {
		assertEquals("image/png", sent.getType());
		// EXTRA_STREAM holds a file uri, which decode reads by its path.
		Bitmap b = decode(sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(W, b.getWidth());
		// Width 320 and the LEFT colour at (10, 10) show that the picture went out unscaled and
		// unfiltered.
		assertEquals(LEFT, b.getPixel(10, 10));
	}
}
