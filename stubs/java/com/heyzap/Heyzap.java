// Stand-in for the achievements and leaderboards service: it opens no screens and sends nothing, it only
// logs what it is given.
package com.heyzap;

import android.content.Context;
import android.util.Log;

import java.util.List;

public final class Heyzap {
	private static final String TAG = "Heyzap";

	public static void submitAchievements(Context context, List names) {
		Log.i(TAG, "achievements " + names);
	}

	public static void showAchievements(Context context) {
		Log.i(TAG, "achievements screen");
	}

	public static void showDashboard(Context context) {
		Log.i(TAG, "dashboard screen");
	}

	public static void showLeaderboards(Context context) {
		Log.i(TAG, "leaderboards screen");
	}

	public static void showScoreDialog(Context context, int score) {
		Log.i(TAG, "score dialog " + score);
	}
}
