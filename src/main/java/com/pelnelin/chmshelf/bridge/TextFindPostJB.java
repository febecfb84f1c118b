/*
 * Searches a WebView with the asynchronous find API. Results arrive through a find listener and
 * are passed on to the controller, with the match ordinal shifted to start at one.
 */
package com.pelnelin.chmshelf.bridge;

import android.annotation.SuppressLint;
import android.webkit.WebView;

public class TextFindPostJB extends TextFind {

	@SuppressLint("NewApi")
	private final WebView.FindListener m_findListener = new WebView.FindListener() {
		@Override
		public void onFindResultReceived(int activeMatchOrdinal,
				int numberOfMatches, boolean isDoneCounting) {
			// The WebView reports the active match as zero-based, so adding one makes the first
			// match read as 1 of N.
			m_controler.notifyFind(activeMatchOrdinal + 1, numberOfMatches,
					isDoneCounting);
		}
	};

	@SuppressLint("NewApi")
	public void doFindInit(String textToSearchFor) {
		m_foundInitialized = true;
		m_textToFind = textToSearchFor;
		m_wb.setFindListener(m_findListener);
		m_wb.findAllAsync(textToSearchFor);
	}

	public void doFindNext(boolean forward) {
		m_wb.findNext(forward);
	}

	@SuppressLint("NewApi")
	@Override
	public void doCloseSearch() {
		m_wb.clearMatches();
		// Detaching the listener stops late results from reaching the controller after the search
		// closes.
		m_wb.setFindListener(null);
		m_foundInitialized = false;
	}
}
