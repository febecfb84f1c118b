/*
 * Searches a WebView with the synchronous findAll, which returns the match count. Because no
 * result callback is used, the current match position is kept here and wrapped locally.
 */
package com.pelnelin.chmshelf.bridge;

import android.webkit.WebView;

import java.lang.reflect.Method;

public class TextFindPreJB extends TextFind {
	private int m_pos = 0;
	private int m_count = 0;

	public void doFindInit(String textToSearchFor) {
		m_foundInitialized = true;
		m_textToFind = textToSearchFor;
		m_count = m_wb.findAll(textToSearchFor);
		m_pos = 0;

		// Looks up the non-public setFindIsUp method by name and calls it with true; any failure
		// is ignored and the search goes on without it.
		try {
			Method[] list = WebView.class.getDeclaredMethods();
			for (Method m : list) {
				if (!m.getName().equals("setFindIsUp"))
					continue;
				m.setAccessible(true);
				m.invoke(m_wb, true);
				break;
			}
		} catch (Exception e) {
		}
		// Starting from 0, this reports position 1 with the wrapped flag false.
		notifyFind(1);
	}

	public void doFindNext(boolean forward) {
		m_wb.findNext(forward);
		// The position is only derived locally; it is never read back from the WebView.
		notifyFind(forward ? 1 : -1);
	}

	/**
	 * Tracks the match position locally and wraps at both ends. With 3 matches, stepping back from
	 * 1 reports 3, and stepping on from 3 reports 1.
	 */
	private void notifyFind(int inc) {
		m_pos += inc;
		if (m_pos <= 0) {
			m_pos = m_count;
			m_controler.notifyFind(m_pos, m_count, true);
		} else if (m_pos > m_count) {
			m_pos = 1;
			m_controler.notifyFind(m_pos, m_count, true);
		} else
			m_controler.notifyFind(m_pos, m_count, false);

	}

	public void doCloseSearch() {
		m_foundInitialized = false;
		m_wb.clearMatches();
	}
}
