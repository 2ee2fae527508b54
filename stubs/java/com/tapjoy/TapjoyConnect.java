// Stand-in for the Tapjoy library's connection: connect, notifiers, offer wall and pause only log.
// The points answer is always 0; points are earned only when a caller itself calls earnedTapPoints.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public final class TapjoyConnect {
	private static final String TAG = "Tapjoy";
	private static final TapjoyConnect instance = new TapjoyConnect();

	/** Connects the app. */
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		Log.i(TAG, "connect");
	}

	/** The connection. */
	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	/** Takes the notifier of earned points; earned points are reported only by a caller itself. */
	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
		Log.i(TAG, "earned points notifier set");
	}

	/** Asks for the points total. */
	public void getTapPoints(TapjoyNotifier notifier) {
		Log.i(TAG, "points asked");
		notifier.getUpdatePoints("points", 0);
	}

	/** Shows the offer wall. */
	public void showOffers() {
		Log.i(TAG, "offer wall");
	}

	/** Pauses the session. */
	public void appPause() {
		Log.i(TAG, "pause");
	}
}
