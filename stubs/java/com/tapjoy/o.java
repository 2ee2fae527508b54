// Stand-in for the Tapjoy library's notifier of a points answer.
package com.tapjoy;

public interface o {
	void b(String currencyName, int pointTotal);

	void p(String error);
}
