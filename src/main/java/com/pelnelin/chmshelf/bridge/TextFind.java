/*
 * Base for in-page text search in a WebView. createInstance builds a subclass by API level and
 * calls init; doFindInit then starts a search, doFindNext steps through matches, and doCloseSearch
 * ends it. Match positions are reported to the find controller.
 */
package com.pelnelin.chmshelf.bridge;

import android.webkit.WebView;

import com.pelnelin.chmshelf.notifications.ControlerPageCHMAbstract;
import com.pelnelin.chmshelf.utils.Utils;

public abstract class TextFind {
	protected ControlerPageCHMAbstract.IFindControler m_controler;
	protected WebView m_wb;
	/**
	 * Set by doFindInit and cleared by doCloseSearch in the subclasses.
	 */
	boolean m_foundInitialized = false;
	String m_textToFind = "";
	
	public abstract void doFindInit(String textToSearchFor);
	
	public void init(WebView wb, ControlerPageCHMAbstract.IFindControler controler) {
		m_controler = controler;
		m_wb = wb;
	}
	
	public abstract void doFindNext(boolean forward);
		
	public static TextFind createInstance(WebView wb, ControlerPageCHMAbstract.IFindControler controler) {
		TextFind v = (TextFind) Utils.createJellyBeanCompat("com.pelnelin.chmshelf.bridge.TextFindPreJB", 
				"com.pelnelin.chmshelf.bridge.TextFindPostJB");
		v.init(wb, controler);
		return v;
	}

	public boolean isFoundInitialized() {
		return m_foundInitialized;
	}

	/**
	 * Compares, ignoring case, with the text last passed to doFindInit; a null argument throws.
	 */
	public boolean eqSearch(String s) {
		return s.equalsIgnoreCase(m_textToFind);
	}
	
	public abstract void doCloseSearch();
}
