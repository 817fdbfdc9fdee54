/*
 * Builds the settings screen from the preferences XML, seeds two boolean defaults, and wires up
 * the custom MMS app choice and the logout entries of four sharing services. Picking an MMS app
 * starts MMSIntentActivity for a result. onActivityResult reads the chosen app from the returned
 * bundle, setMmsApp stores its name, package and intent, and setupMmsAppPreferences copies the
 * stored name and package into the preference summaries. The two request codes differ only in
 * whether the "use custom app" checkbox is also ticked and a Flurry event sent. A Flurry session
 * is opened in onStart and closed in onStop.
 */
package eu.inmite.android.vodafone.mms.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.vodafone.mms.MMSIntentItem;
import eu.inmite.android.vodafone.mms.R;

import java.util.HashMap;

public class MMSPreferencesActivity extends PreferenceActivity {
	/**
	 * Keys in the default shared preferences. The first is also the key of the checkbox
	 * preference, and the name and package keys are also keys of preferences whose summaries show
	 * the stored values.
	 */
	public final static String PREFERENCE_MMS_USEMMSAPP = "use_custom_mmsapp";
	public final static String PREFERENCE_MMS_APPNAME = "mmsapp_name";
	public final static String PREFERENCE_MMS_APPPACKAGE = "mmsapp_package";
	public final static String PREFERENCE_MMS_APPINTENT = "mmsapp_intent";

	/**
	 * Request codes for MMSIntentActivity. Code 2 means the user ticked the checkbox with no app
	 * stored, so a successful pick must also tick the checkbox.
	 */
	private final static int ACTIVITY_PREFERENCES_MMSAPP = 1;
	private final static int ACTIVITY_PREFERENCES_USEMMSAPP = 2;
	
	private MMSPreferencesActivity mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		SharedPreferences pref = 
			PreferenceManager.getDefaultSharedPreferences(this);
		// Writes true only when the key is absent, so an earlier choice, including false, is kept.
		// It runs before the preferences are inflated below, so the views read the stored value.
		if(!pref.contains("platform")){
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("platform", true);
			e.commit();
		}
		
		if(!pref.contains("show_delete_dialog")) {
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("show_delete_dialog", true);
			e.commit();
		}
		
		addPreferencesFromResource(R.xml.preferences);
		
        Preference useMmsApp = findPreference("use_custom_mmsapp");
        useMmsApp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	
		public boolean onPreferenceChange(Preference preference,
						Object newValue) {
			// Unticking is always accepted with no event. Returning false when no package is
			// stored rejects the tick, so the box stays clear until onActivityResult with code 2
			// ticks it through setMmsApp.
			boolean bVal = ((Boolean)newValue).booleanValue();
			if (bVal) {
				String mmsappPackageVal = PreferenceManager.getDefaultSharedPreferences(MMSPreferencesActivity.this)
					.getString(PREFERENCE_MMS_APPPACKAGE, null);
				if (mmsappPackageVal == null) {
					Intent intent = new Intent(MMSPreferencesActivity.this, MMSIntentActivity.class);
					startActivityForResult(intent, ACTIVITY_PREFERENCES_USEMMSAPP);
					return false;
				} else {
					// A package is already stored, so the tick is accepted at once and reported.
					reportFlurryCustomMmsApp(mmsappPackageVal);
				}
			}
			return true;
		}
	});
        
        Preference setMmsApp = findPreference("set_mmsapp");
        setMmsApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(MMSPreferencesActivity.this, MMSIntentActivity.class);
				startActivityForResult(intent, ACTIVITY_PREFERENCES_MMSAPP);
				return true;
			}
		});
        
        final Preference facebookClear = findPreference("facebook_clear");
        // Each logout entry is clickable only if the service was logged in when the screen was
        // created. After one logout it disables itself, so it can't run twice on this screen.
        if(ShareFacebookActivity.isLoggedIn(mContext)){
        	facebookClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					ShareFacebookActivity.callLogout(mContext);
					facebookClear.setEnabled(false);
					FlurryAgent.onEvent("facebook-logout");
					return true;
				}
			});
        } else {
        	facebookClear.setEnabled(false);
        }
        
        final Preference twitterClear = findPreference("twitter_clear");
        if(ShareTwitpicActivity.isLoggedIn(mContext)){
            twitterClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    				public boolean onPreferenceClick(Preference preference) {
    					ShareTwitpicActivity.callLogout(mContext);
			    		Toast.makeText(mContext, R.string.msg_share_logout_done, Toast.LENGTH_LONG).show();
			    		twitterClear.setEnabled(false);
                        FlurryAgent.onEvent("twitter-logout");
                        return true;
    				}
    			});
        }else{
    			twitterClear.setEnabled(false);
        }
        
        final Preference foursquareClear = findPreference("foursquare_clear");
        if(ShareFoursquareActivity.isLoggedIn(mContext)){
        	foursquareClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					ShareFoursquareActivity.callLogout(mContext);
		    		Toast.makeText(mContext, R.string.msg_share_logout_done, Toast.LENGTH_LONG).show();
		    		foursquareClear.setEnabled(false);
                    FlurryAgent.onEvent("foursquare-logout");
                    return true;
				}
			});
        }else{
        	foursquareClear.setEnabled(false);
        }
        
        final Preference flickrClear = findPreference("flickr_clear");
        if(ShareFlickerActivity.isLoggedIn(mContext)){
        	flickrClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					ShareFlickerActivity.callLogout(mContext);
		    		Toast.makeText(mContext, R.string.msg_share_logout_done, Toast.LENGTH_LONG).show();
		    		flickrClear.setEnabled(false);
                    FlurryAgent.onEvent("flickr-logout");
                    return true;
				}
			});
        }else {
        	flickrClear.setEnabled(false);
        }

		// Shows any previously stored app. Passing false leaves the checkbox as it was persisted.
		setupMmsAppPreferences(false);
	}

	/**
	 * Sends one Flurry event carrying the chosen package name as its only parameter.
	 */
	private void reportFlurryCustomMmsApp(String pkgName) {
		final HashMap<String, String> flurryEventParams = new HashMap<String, String>();
		flurryEventParams.put("package", pkgName);
		FlurryAgent.onEvent("custom-mms-app-set", flurryEventParams);
	}

	/**
	 * flurry onStart
	 */
	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		final HashMap<String, String> flurryEventParams = new HashMap<String, String>();
		flurryEventParams.put("name", "preferences");
		FlurryAgent.onEvent("new-screen", flurryEventParams);
		FlurryAgent.onPageView();
	}

	/**
	 * flurry onStop
	 */
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * All three fields go in one commit. The summaries and checkbox are refreshed only when the
	 * commit reports success, so a failed write leaves the screen unchanged.
	 */
	private void setMmsApp(MMSIntentItem app, boolean setUseMmsApp) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(PREFERENCE_MMS_APPNAME, app.applicationName);
		editor.putString(PREFERENCE_MMS_APPPACKAGE, app.pkgName);
		editor.putString(PREFERENCE_MMS_APPINTENT, app.intentName);
		if (setUseMmsApp) {
			editor.putBoolean(PREFERENCE_MMS_USEMMSAPP, true);
		}
		boolean written = editor.commit();
		if (written) {
			setupMmsAppPreferences(setUseMmsApp);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes share one path, and any result other than RESULT_OK leaves the stored choice
		// untouched. For example, tapping "set_mmsapp" gives code 1, which stores the app only.
		// Ticking the box with nothing stored gives code 2, which stores the app, ticks the box
		// and reports the event.
		switch (requestCode) {
			case ACTIVITY_PREFERENCES_MMSAPP:
			case ACTIVITY_PREFERENCES_USEMMSAPP: {
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					Bundle appBundle = extras.getBundle(MMSIntentItem.MMSINTENT_BUNDLE);
					MMSIntentItem app = new MMSIntentItem();
					app.applicationName = appBundle.getString(MMSIntentItem.MMSINTENT_BUNDLE_APPNAME);
					app.pkgName = appBundle.getString(MMSIntentItem.MMSINTENT_BUNDLE_PKGNAME);
					app.intentName = appBundle.getString(MMSIntentItem.MMSINTENT_BUNDLE_INTENTNAME);
					
					setMmsApp(app, requestCode == ACTIVITY_PREFERENCES_USEMMSAPP);

					if (requestCode == ACTIVITY_PREFERENCES_USEMMSAPP) {
						reportFlurryCustomMmsApp(app.pkgName);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * A summary is replaced only when a value is stored, so with nothing stored the XML summary
	 * stays. setChecked also persists the ticked value under the checkbox key.
	 */
	private void setupMmsAppPreferences(boolean setUseMmsApp) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        Preference mmsappName = findPreference(PREFERENCE_MMS_APPNAME);
        String mmsappNameVal = pref.getString(PREFERENCE_MMS_APPNAME, null);
        if (mmsappNameVal != null) {
        	mmsappName.setSummary(mmsappNameVal);
        }
        Preference mmsappPackage = findPreference(PREFERENCE_MMS_APPPACKAGE);
        String mmsappPackageVal = pref.getString(PREFERENCE_MMS_APPPACKAGE, null);
        if (mmsappPackageVal != null) {
           	mmsappPackage.setSummary(mmsappPackageVal);
        }

        if (setUseMmsApp) {
            CheckBoxPreference checkbox = (CheckBoxPreference) findPreference(PREFERENCE_MMS_USEMMSAPP);
        	checkbox.setChecked(true);
        }
	}
}
