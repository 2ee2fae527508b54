// Stand-in for the AdMob banner: a plain view of the ad's size in one solid colour; no ads are fetched,
// loadAd and destroy only log.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private static final String TAG = "AdView";
	private final AdSize adSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
		setBackgroundColor(Color.rgb(40, 90, 160));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(adSize.getWidth(), adSize.getHeight());
	}

	public void loadAd(AdRequest request) {
		Log.i(TAG, "loadAd " + adSize.getWidth() + "x" + adSize.getHeight());
	}

	public void destroy() {
		Log.i(TAG, "destroy");
	}
}
