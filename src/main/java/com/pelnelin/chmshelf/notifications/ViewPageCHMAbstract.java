/*
 * Contract for the view of one CHM tab. IControlerView lets the controler drive the WebView:
 * loading content, stopping, TOC selection, sharing, zoom and speech. setOut hands the view the
 * controler's IViewControler.
 */
package com.pelnelin.chmshelf.notifications;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

/**
 * The view of one CHM tab.
 */
public interface ViewPageCHMAbstract extends IInitMVC {
	/** What the CHM controler asks of its view. */
	public static interface IControlerView {
		void resetTTSPOS();

		void speakNext();

		void shareNow();

		void startShare();

		void setSpeach(boolean enable);

		void notifyZoom(int zoom);

		WebView getBrowser();

		void clearSelection();

		void setItemChecked(int position, boolean checked, View v);

		void stopLoading();

		CharSequence getLastUrl();

		void openDrawer();

		Activity getActivityContext();

		void stroreScroll();

		void loadUrl(CharSequence url, String mime, byte[] data, boolean refresh);
	}

	IControlerView getIn();

	void setOut(ControlerPageCHMAbstract.IViewControler out);
}
