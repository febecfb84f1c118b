/*
 * Starts a book search task on AsyncTask's shared thread pool executor, so it can run alongside
 * other tasks rather than wait behind them.
 */
package com.pelnelin.chmshelf.bridge;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.pelnelin.chmshelf.SearchBooksTask;

import java.io.File;

public class SearchBooksPostHoneycomb extends
		SearchBooks {
	@SuppressLint("NewApi")
	public void doSearchInner(SearchBooksTask task, File file) {
		task.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, file);
	}
	
	@Override
	public void doSearch(SearchBooksTask task, File file) {
		doSearchInner(task, file);
	}
}
