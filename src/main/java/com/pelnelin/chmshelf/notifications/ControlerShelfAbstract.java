/*
 * Defines the three interfaces of the shelf controler and links it to the shelf view and model.
 * IViewControler is what the activity calls, mostly with the index of the tab to act on.
 * IPageShelfControler is what page controlers call back with, for streams, progress, find results,
 * speech state, sharing and the book list. IModelControler only hands over that page-facing side.
 * The constructor stores both outgoing peers first, so they are already set when
 * initMVC_in_Interfaces runs.
 */
package com.pelnelin.chmshelf.notifications;

import android.speech.tts.TextToSpeech;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * The shelf controler: sits between the shelf view (the activity) and the shelf model, and serves
 * the page controlers through IPageShelfControler.
 */
public abstract class ControlerShelfAbstract implements IInitMVC {
	/** What the shelf view asks of the controler. */
	public static interface IViewControler {
		/**
		 * PopupTabsAdapter takes this adapter's count as the number of tabs. Tab 0 is the library
		 * page.
		 */
		PagerAdapter getPageAdapter();

		void loadFile(File file);

		boolean onMenuItemSelected(int itemId);

		void onDestroy();

		void remove(int position);

		void close(int currentPageIdx);

		/**
		 * PopupTabsAdapter reads one of these for each row of the tab drop-down.
		 */
		CharSequence getTitle(int currentPageIdx);

		void openDrawer(int currentPageIdx);

		void refresh(int currentPageIdx);

		boolean prev(int currentPageIdx);

		void next(int currentPageIdx);

		boolean isSecondBackPress();

		void markFirstBackpress();

		ViewPager.OnPageChangeListener getPageChangeListener();

		ListAdapter getSpinnerAdapter();

		char[] getTitleChars(int currentPageIdx);

		void toggleZoomControls(int currentPageIdx);

		void initCleanup();

		int getProgress(int idx);

		int fileSearch(File file);

		void search(int idx);

		void searchNext(int idx, boolean forward, String text);

		void searchClose(int idx);

		void clear();

		void speachClicked(int idx);

		void updateLanguage(Locale loc);

		void requestSpechStatus(int idx);

		void toggleTTSPanel(int currentPageIdx);

		void setLanguage(Locale locale);

		void resetTTSPOS(int currentPageIdx);

		void setRate(int currentPageIdx, float rate);

		void updateRate(float rate);

		void onPause();

		void startShare(int idx);

		void shareNow(int idx);

		void closeTTSClicked(int currentPageIdx);
	}

	/** What the shelf model asks of the controler. */
	public static interface IModelControler {
		IPageShelfControler getPageShelfControler();
	}

	/** What the page controlers ask of the shelf controler. */
	public static interface IPageShelfControler {
		InputStream openInputStream(CharSequence key);

		void notifyProgress(int progress);

		void notifyFind(int activeMatch, int numberOfMatches, boolean isDoneCounting);

		void hideSearch();

		void speak(CharSequence txt);

		void stopSpeach();

		/**
		 * Reports the whole speech state in one call: panel visibility, playback, language and
		 * rate.
		 */
		void notifySpech(boolean ttsVisible, boolean spechPlay, Locale locale, float rate);

		void saveFileList(List<File> books);

		List<File> tryReadBooks();

		File getBookRoot();

		void hideShare();

		boolean share(String url);

		boolean isSharing();

		void notifyPageChanged(int idx);
	}

	/** Text-to-speech completion callback, used by bridge.TTSCompletion. */
	public static interface ISpeakComplete {
		void onUtteranceCompleted(String uttId);

		TextToSpeech getTTS();
	}

	protected ViewShelfAbstract.IControlerView outView;
	protected ModelShelfAbstract.IControlerModel outModel;
	/**
	 * Public because adapters such as PopupTabsAdapter read it straight from the controler.
	 */
	public IViewControler inView;
	public IModelControler inModel;
	/**
	 * Protected, unlike inView and inModel. The model reaches the page-facing side through
	 * IModelControler.getPageShelfControler instead.
	 */
	protected IPageShelfControler inPageControler;

	public ControlerShelfAbstract(ViewShelfAbstract.IControlerView outView, ModelShelfAbstract.IControlerModel outModel) {
		this.outView = outView;
		this.outModel = outModel;
		initMVC_in_Interfaces();
	}
}
