/*
 * Wraps a Google Mobile Ads InterstitialAd. init creates the ad, attaches a listener and starts
 * loading a request. The close flag decides which runnable runs when the ad is closed. The show
 * methods set that flag, and so do the two setters, so the last call among them picks the mode.
 * Both the close and minimize paths go through the single onAdClosed handler.
 */
package com.pelnelin.chmshelf.bridge;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialWrap implements IInterstitialWrap {
	private Runnable m_runOnClose = null;

	@Override
	public void init(Activity activity){
    	m_Interstitial = new InterstitialAd(activity);
    	try {
    		// Only Error is caught here, so an Exception from the ads library propagates out of
    		// init.
    		m_Interstitial.setAdListener(new AdListener(){
    			@Override
    			public void onAdClosed() {
    				super.onAdClosed();
    				// close is set by the show method used.
    				if (close){
    					// A missing runnable for the chosen mode means closing the ad does nothing
    					// further.
    					if (m_runOnClose!=null) m_runOnClose.run();
    				}else{
    					if (m_closeActionMin!=null) m_closeActionMin.run();
    				}
    			}
            });
    		m_Interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
            AdRequest adRequest = new AdRequest.Builder()
            		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			        .addTestDevice("YOUR_TEST_DEVICE_ID")
			        .build();
            m_Interstitial.loadAd(adRequest);
        }catch (Error e){
            e.printStackTrace();
        }		
	}

	public com.google.android.gms.ads.InterstitialAd
					   m_Interstitial = null;

	@Override
	public boolean isLoaded() {
		// False before init, because the ad object is still null.
		return m_Interstitial!=null && m_Interstitial.isLoaded();
	}

	@Override
	public void showAndClose(){
		close = true;
		m_Interstitial.show();
	}

	boolean close = true;

	@Override
	public void setRunOnClose(Runnable runOnClose){
		close = true;
		m_runOnClose = runOnClose;
	}
	
	@Override
	public void showAndMinimize(){
		close = false;
		m_Interstitial.show();
	}
	
	private Runnable m_closeActionMin = null;
	
	@Override
	public void setRunOnMinimize(Runnable runOnMinimize){
		close = false;
		m_closeActionMin = runOnMinimize;
	}

}
