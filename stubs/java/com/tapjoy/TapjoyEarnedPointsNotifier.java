// Stand-in for the Tapjoy library's notifier of earned points.
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
	void earnedTapPoints(int amount);
}
