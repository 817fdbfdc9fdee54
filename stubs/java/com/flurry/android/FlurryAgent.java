// Stand-in for the Flurry analytics agent (served only as an AAR with a later API): logs what the app reports.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "inmite-vf-mms";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "FlurryAgent: session started by " + context.getClass().getSimpleName() + " with key " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "FlurryAgent: session ended by " + context.getClass().getSimpleName());
	}

	public static void onEvent(String eventId) {
		Log.d(TAG, "FlurryAgent: event " + eventId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "FlurryAgent: event " + eventId + " " + parameters);
	}

	public static void onPageView() {
		Log.d(TAG, "FlurryAgent: page view");
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.d(TAG, "FlurryAgent: error " + errorId + ": " + message + " (" + errorClass + ")");
	}
}
