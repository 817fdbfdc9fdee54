/*
 * Shows the about layout, closes on its button, and reports a Flurry analytics session for as long
 * as the screen is started.
 */
package eu.inmite.android.vodafone.mms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.vodafone.mms.R;

/**
 * The about screen, opened from the galleries' menus.
 */
public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_cool);

		findViewById(R.id.btn_about_close).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The session opened here pairs with the end call in onStop, once for each start.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
