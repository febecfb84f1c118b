// A plain stand-in for the ad service, not the real SDK. It holds only the members that
// bridge/InterstitialWrap calls: an ad is loaded as soon as it is asked for, and showing it
// reports it closed at once.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private AdListener mListener = null;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		mLoaded = true;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		if (mListener != null)
			mListener.onAdClosed();
	}
}
