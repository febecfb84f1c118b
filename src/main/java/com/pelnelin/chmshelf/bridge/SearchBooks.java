/*
 * Provides one lazily built, shared book-search object, chosen by Utils.createHoneycombCompat, for
 * running a SearchBooksTask over a directory. Unlike HtmlLoad there is no lending flag, so every
 * caller receives the same instance.
 */
package com.pelnelin.chmshelf.bridge;

import com.pelnelin.chmshelf.SearchBooksTask;
import com.pelnelin.chmshelf.utils.Utils;

import java.io.File;

public abstract class SearchBooks {
	protected static SearchBooks singleton = null;
	
	public static SearchBooks createInstance(){
		if (singleton==null){	
			singleton = (SearchBooks) Utils.createHoneycombCompat("com.pelnelin.chmshelf.bridge.SearchBooksPreHoneycomb", "com.pelnelin.chmshelf.bridge.SearchBooksPostHoneycomb");
		}
		return singleton; 
	}

	/**
	 * Starts the given search task on path.
	 */
	public abstract void doSearch(SearchBooksTask task, File path);
}
