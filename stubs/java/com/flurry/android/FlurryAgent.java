// Stand-in for the Flurry analytics library: each call logs what it got; nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void setContinueSessionMillis(long millis) {
		Log.i(TAG, "continue session " + millis);
	}

	/**
	 * Ignores the context and API key; the real library starts an analytics session for that key.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "start session");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "end session");
	}

	public static void logEvent(String eventName) {
		Log.i(TAG, "event " + eventName);
	}

	public static void logEvent(String eventName, boolean timed) {
		Log.i(TAG, "event " + eventName + " timed " + timed);
	}

	public static void logEvent(String eventName, Map parameters) {
		Log.i(TAG, "event " + eventName + " " + parameters);
	}

	public static void endTimedEvent(String eventName) {
		Log.i(TAG, "end timed event " + eventName);
	}
}
