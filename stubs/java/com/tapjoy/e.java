// Stand-in for the Tapjoy library's connection: connect, instance, notifiers, offer wall and pause only log.
// The points answer is always 0; points are earned only when a caller itself calls j.g.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public final class e {
	private static final String TAG = "Tapjoy";
	private static final e instance = new e();

	/** Connects the app. */
	public static void a(Context context, String appId, String secretKey) {
		Log.i(TAG, "connect");
	}

	/** The connection. */
	public static e a() {
		return instance;
	}

	/** Keeps the notifier of earned points. */
	public static void a(j notifier) {
		Log.i(TAG, "earned points notifier set");
	}

	/** Asks for the points total. */
	public static void a(o notifier) {
		Log.i(TAG, "points asked");
		notifier.b("points", 0);
	}

	/** Shows the offer wall. */
	public static void b() {
		Log.i(TAG, "offer wall");
	}

	/** Pauses the session. */
	public static void c() {
		Log.i(TAG, "pause");
	}
}
