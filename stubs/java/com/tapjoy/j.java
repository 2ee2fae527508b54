// Stand-in for the Tapjoy library's notifier of earned points.
package com.tapjoy;

public interface j {
	void g(int pointsEarned);
}
