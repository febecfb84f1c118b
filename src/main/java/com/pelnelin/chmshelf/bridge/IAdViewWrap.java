/*
 * Declares the operations an ad banner wrapper offers: attach a view, request ads, and follow
 * pause, resume and destroy.
 */
package com.pelnelin.chmshelf.bridge;

import android.view.View;

public interface IAdViewWrap {

	public abstract void setAdView(View ad);
	
	public abstract void loadRequest();
	
	public abstract void loadRequestIfRunning();

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onDestroy();

}
