/*
 * Contract for the model of one CHM tab. IControlerModel is what its controler calls to read and
 * store per-tab state: table-of-contents parsing and selection, last and base URL, scroll
 * position, zoom, and text-to-speech panel, locale and rate. setOut hands the model the
 * controler's IModelControler for calls the other way. Through IInitMVC and IControlerBridge the
 * model also builds its interfaces and exposes its page controler and progress.
 */
package com.pelnelin.chmshelf.notifications;

import android.database.Cursor;

import java.util.Locale;

/**
 * The model of one CHM tab.
 */
public interface ModelPageCHMAbstract extends IInitMVC, IControlerBridge {
	/** What the CHM controler asks of its model. */
	public static interface IControlerModel {
		CharSequence getURL(CharSequence url, int start, int end);

		void parseToc();

		void parseSubTocItemId(long id);

		int imageStatus(CharSequence pageUrl, StringBuilder group);

		void setProgress(int progress);

		int getProgress();

		CharSequence getTitle();

		void notifyDrawer(boolean open);

		boolean isCurrent();

		boolean isDrawerBusy();

		char[] getTitleChars();

		boolean isParrent(Cursor data);

		long getLevel();

		void setLastSelected(int position, long id);

		boolean hasSelection();

		int getSelectedPos();

		void parseParrentTocItemId(long recId);

		CharSequence getLastUrl();

		void setLastUrl(CharSequence url);

		CharSequence getBaseUrl();

		void toggleZoomControls();

		/**
		 * Stores the offsets that getScrollX and getScrollY later return.
		 */
		void setScrollPos(int x, int y);

		Cursor getLastCursor();

		int getScrollX();

		int getScrollY();

		CharSequence getIndexPage();

		boolean isSpeach();

		void setSpeach(boolean b);

		boolean isSpeachPanel();

		Locale getSpeachLocale();

		float getSpeachRate();

		void setSpeachPanel(boolean show);

		void setLanguage(Locale l);

		void setRate(float r);

		int getZoom();
	}

	ControlerPageCHMAbstract getControler();

	IControlerModel getIn();

	void setOut(ControlerPageCHMAbstract.IModelControler out);
}
