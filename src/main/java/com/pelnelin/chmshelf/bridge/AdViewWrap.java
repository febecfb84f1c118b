package com.pelnelin.chmshelf.bridge;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Drives the adView of fr_chm_browse. FragmentBrowse creates it by class name, so a missing ad
 * service only leaves the fragment without ads.
 */
public class AdViewWrap implements IAdViewWrap {
	private AdView m_adView = null;
	// Set by the first request and cleared by onDestroy.
	private boolean m_running = false;

	@Override
	public void setAdView(View ad) {
		m_adView = (AdView) ad;
	}

	@Override
	public void loadRequest() {
		// Requests from the emulator are marked as test requests.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("YOUR_TEST_DEVICE_ID")
				.build();
		m_adView.loadAd(adRequest);
		m_running = true;
	}

	@Override
	public void loadRequestIfRunning() {
		if (m_running)
			loadRequest();
	}

	@Override
	public void onPause() {
		m_adView.pause();
	}

	@Override
	public void onResume() {
		m_adView.resume();
	}

	@Override
	public void onDestroy() {
		m_running = false;
		m_adView.destroy();
	}

}
