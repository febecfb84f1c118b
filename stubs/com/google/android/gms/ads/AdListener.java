// A plain stand-in for the ad service, not the real SDK. It holds only the members that
// bridge/InterstitialWrap calls.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
