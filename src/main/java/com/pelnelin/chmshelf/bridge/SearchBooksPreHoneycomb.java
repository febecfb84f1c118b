/*
 * Starts a book search task with plain execute, passing the file as its single argument.
 */
package com.pelnelin.chmshelf.bridge;

import com.pelnelin.chmshelf.SearchBooksTask;

import java.io.File;

public class SearchBooksPreHoneycomb extends
		SearchBooks {
	@Override
	public void doSearch(SearchBooksTask task, File file) {
		task.execute(file);
	}
}
