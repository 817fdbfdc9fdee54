/*
 * Keeps one Facebook object and stores its access token and expiry in a private SharedPreferences
 * file. save writes both values and restore reads them back into the same object, so restore only
 * has something to load after an earlier save. clear empties the file.
 */
package eu.inmite.android.lib.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * A Facebook object whose access token and its expiry are kept in the application's
 * SharedPreferences between runs.
 */
public class FacebookSession {

	private static final String PREFERENCES = "facebook-session";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_ACCESS_EXPIRES = "access_expires";

	private final Facebook mFacebook;

	public FacebookSession(String appId) {
		mFacebook = new Facebook(appId);
	}

	public Facebook getFacebook() {
		return mFacebook;
	}

	public void save(Context context) {
		getPreferences(context).edit()
				.putString(KEY_ACCESS_TOKEN, mFacebook.getAccessToken())
				.putLong(KEY_ACCESS_EXPIRES, mFacebook.getAccessExpires())
				.commit();
	}

	public void restore(Context context) {
		SharedPreferences pref = getPreferences(context);
		mFacebook.setAccessToken(pref.getString(KEY_ACCESS_TOKEN, null));
		// With nothing stored, the token is set to null and the expiry to 0.
		mFacebook.setAccessExpires(pref.getLong(KEY_ACCESS_EXPIRES, 0));
	}

	public void clear(Context context) {
		// Only the stored values are removed; the in-memory token stays until restore is called
		// again.
		getPreferences(context).edit().clear().commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
