// Stand-in for the market billing library: there is no store here, so it answers unpaid. A purchase is
// reported FAILED and a restore finds nothing owned; no call of its own ever reports PURCHASED.
package com.market.billing.core;

import android.content.Context;
import android.util.Log;

import java.util.Set;

public class Billing {
	public static boolean DEBUG = false;

	public enum PurchaseState { PURCHASED, CANCELED, REFUNDED, FAILED, PENDING }

	/** Gets each state that billing reports for an item. */
	public interface Observer {
		void onPurchaseStateChange(String itemId, PurchaseState state);
	}

	private static final String TAG = "Billing";
	private final Observer observer;

	public Billing(Context context, String publicKey, Set skus, Observer observer) {
		this.observer = observer;
		Log.i(TAG, "setup with " + skus.size() + " products");
	}

	/** Asks to buy an item; the answer code is the ordinal of the state reported. */
	public int requestPurchase(String itemId, String payload) {
		Log.i(TAG, "purchase " + itemId);
		observer.onPurchaseStateChange(itemId, PurchaseState.FAILED);
		return PurchaseState.FAILED.ordinal();
	}

	/** Asks to restore owned items: none are owned, so nothing is reported. */
	public void restoreTransactions() {
		Log.i(TAG, "restore: nothing owned");
	}

	public void consume(String itemId) {
		Log.i(TAG, "consume " + itemId);
	}
}
