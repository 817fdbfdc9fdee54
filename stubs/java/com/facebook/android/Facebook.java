// Stand-in for the Facebook Android SDK's Facebook session (no SDK jar with this API is served): signs in locally with a generated token.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Facebook {

	/** How long a token from authorize stays valid. */
	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String appId;
	private volatile String accessToken;
	/** Expiry time in milliseconds, 0 for a token that does not expire. */
	private volatile long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/**
	 * Signs in at once: the session gets a new token for the permissions asked and the listener
	 * hears of it.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		setAccessToken(appId + "|" + new BigInteger(130, RANDOM).toString(32));
		setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME);
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME / 1000));
		listener.onComplete(values);
	}

	/**
	 * Sign-in finishes within authorize, so no result of another activity is awaited.
	 */
	public void authorizeCallback(int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
