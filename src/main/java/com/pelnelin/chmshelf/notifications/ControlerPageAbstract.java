/*
 * Declares what a single tab's controler must do when the shelf controler forwards a request to
 * it. This covers navigation, progress and title queries, zoom, find in page, text-to-speech and
 * sharing. Subclasses supply every body.
 */
package com.pelnelin.chmshelf.notifications;

import java.util.Locale;

/**
 * What the shelf controler asks of the controler of one tab.
 */
public abstract class ControlerPageAbstract {
	/** What the shelf asks of a page controler; empty. */
	public static interface IShelfControler {
	}

	/**
	 * This class never assigns it; a subclass has to set it before using it.
	 */
	protected IShelfControler inShelfControler;

	public abstract void openDrawer();

	public abstract void refresh();

	public abstract boolean prev();

	public abstract void next();

	public abstract int getProgress();

	public abstract void notifyProgress();

	public abstract CharSequence getTitle();

	public abstract char[] getTitleChars();

	public abstract void toggleZoomControls();

	public abstract void searchClose();

	public abstract void searchNext(boolean forward, CharSequence text);

	public abstract void speachClicked();

	public abstract void speakNext();

	public abstract void requestSpechStatus();

	public abstract void toggleTTSPanel();

	public abstract void setLanguage(Locale locale);

	public abstract void resetTTSPOS();

	public abstract void setRate(float rate);

	public abstract void startShare();

	public abstract void shareNow();

	public abstract void closeSpeachClicked();
}
