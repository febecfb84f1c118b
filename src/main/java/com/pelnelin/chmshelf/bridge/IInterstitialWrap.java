/*
 * Declares an interstitial ad wrapper: initialise it, check whether it is loaded, and show it in
 * close or minimize mode with a runnable for each mode.
 */
package com.pelnelin.chmshelf.bridge;

import android.app.Activity;

public interface IInterstitialWrap {

	public abstract void init(Activity activity);

	public abstract boolean isLoaded();

	public abstract void showAndClose();

	public abstract void setRunOnClose(Runnable runOnClose);

	public abstract void showAndMinimize();

	public abstract void setRunOnMinimize(Runnable runOnMinimize);
	
}
