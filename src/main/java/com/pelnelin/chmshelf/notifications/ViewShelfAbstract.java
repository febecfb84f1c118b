/*
 * Declares, inside an interface that extends IInitMVC, the IControlerView callbacks: Android
 * handles such as the activity, the fragment and loader managers and the main view; file access
 * through openInputStream, loadFileList, saveFileList and getBookRoot; and notifications for page
 * changes, progress, find results, speech state, toasts, and hiding search and share.
 */
package com.pelnelin.chmshelf.notifications;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public interface ViewShelfAbstract extends IInitMVC {
	public static interface IControlerView {
		FragmentManager getFragmentManager();

		View getMainView();

		int currentPageIdx();

		Activity getActivity();

		Locale getLocale();

		InputStream openInputStream(CharSequence file);

		List<File> loadFileList();

		void saveFileList(List<File> list);

		void finish();

		File getBookRoot();

		void notifyPageChange(int newPage);

		void setGlobalProgress(int pPercent);

		void notifyProgress(int pPercent);

		void setCurrentPage(int page, boolean forced);

		void hideSearch();
		
		void longToast(CharSequence text);

		void hideShare();
		
		LoaderManager getLoaderManager();
		
		void notifyFind(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting);
		
		void notifySpech(boolean ttsVisible, boolean spechPlay, Locale locale, float rate);

		boolean isSharing();
	}
}
