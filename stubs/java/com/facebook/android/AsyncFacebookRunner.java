// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: answers graph requests locally while the session is valid.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	/**
	 * Answers on a background thread with a response naming what was received: the graph path,
	 * the method, the message and the byte count of "source".
	 */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				if (!facebook.isSessionValid()) {
					listener.onFacebookError(new FacebookError("No valid session for " + graphPath), state);
					return;
				}
				try {
					JSONObject response = new JSONObject();
					response.put("path", graphPath);
					response.put("method", httpMethod);
					response.put("message", parameters.getString("message"));
					byte[] source = parameters.getByteArray("source");
					response.put("source_bytes", source == null ? 0 : source.length);
					listener.onComplete(response.toString(), state);
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()), state);
				}
			}
		}.start();
	}

	/**
	 * Drops the session's token and tells the listener.
	 */
	public void logout(Context context, RequestListener listener) {
		facebook.setAccessToken(null);
		facebook.setAccessExpires(0);
		listener.onComplete("true", null);
	}
}
