/*
 * Drives the three-step cursor load for an open CHM page: the book loader, then the system loader,
 * then the table-of-contents loader. Each step is started from the previous one's onLoadFinished
 * with a fresh id from ModelPageCHM.newListLoaderId. Results are copied into the shared
 * ModelPageCHM and announced through its out listener, and a failed step sets its own id to -1,
 * which ends the chain.
 */
package com.pelnelin.chmshelf;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.pelnelin.chmshelf.utils.Utils;

class LoaderEvents implements LoaderManager.LoaderCallbacks<Cursor> {

	
	private final ModelPageCHM modelPageCHM;
	
	LoaderEvents(ModelPageCHM modelPageCHM) {
		this.modelPageCHM = modelPageCHM;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		// An id matching none of the three current ids yields null.
		if (id == modelPageCHM.chm_loader_id)
			loader = modelPageCHM.createLoaderCHM();
		else if (id == modelPageCHM.system_loader_id)
			loader =modelPageCHM.createLoaderSitemap();
		else if (id == modelPageCHM.toc_loader_id) {
			// Counts the pending load, which onLoadFinished for this loader decrements again.
			modelPageCHM.mDrawerOpts++;
			modelPageCHM.notifyProgress();
			loader =modelPageCHM.createLoaderToc();
		}
		return loader;
	}

	private void initializeChm() {

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		final int id = loader.getId();
		if (modelPageCHM.chm_loader_id == id) {
			if (Utils.setupCursor(data)) {
				// Columns are read by position: file id, title, index page, TOC file, index file,
				// locale id.
				modelPageCHM.chm_file_id = data.getString(0);
				modelPageCHM.title_chm = new StringBuilder(data.isNull(1) ? ""
						: data.getString(1));
				// A null or empty index page falls back to index.htm.
				modelPageCHM.setIndexPage(data.isNull(2) ? "index.htm"
						: data.getString(2).length() == 0 ? "index.htm" : data
								.getString(2));
				modelPageCHM.toc_file = new StringBuilder(
						data.isNull(3) ? "" : data.getString(3));
				modelPageCHM.index_file = new StringBuilder(data.isNull(4) ? ""
						: data.getString(4));
				// 1033 is used when the locale column is null.
				modelPageCHM.m_lcid = data.isNull(5) ? 1033L : data
						.getLong(5);
				initializeChm();
				modelPageCHM.out.onChmParseDone(modelPageCHM.chm_file_id, modelPageCHM.getmIndexPage());
				data.close();
				modelPageCHM.system_loader_id = ModelPageCHM.newListLoaderId();
				modelPageCHM.loadManager.initLoader(modelPageCHM.system_loader_id, null,
						modelPageCHM.loaderEvents);
			} else
				modelPageCHM.chm_loader_id = -1;
			// The book and system loaders are destroyed once read; the TOC loader is kept, and its
			// cursor stays in mLastCursor until onLoaderReset clears it.
			modelPageCHM.loadManager.destroyLoader(id);
		} else if (modelPageCHM.system_loader_id == id) {
			if (Utils.setupCursor(data)) {
				modelPageCHM.out.onSitemapDone();
				modelPageCHM.sitemap_enc = data.getString(1);
				modelPageCHM.toc_loader_id = ModelPageCHM.newListLoaderId();
				modelPageCHM.loadManager.initLoader(modelPageCHM.toc_loader_id, null,
						modelPageCHM.loaderEvents);
			} else
				modelPageCHM.system_loader_id = -1;
			modelPageCHM.loadManager.destroyLoader(id);
		} else if (modelPageCHM.toc_loader_id == id) {
			modelPageCHM.m_bSitemapParseDone = true;
			modelPageCHM.mDrawerOpts--;
			modelPageCHM.notifyProgress();

			if (data != null) {
				modelPageCHM.mLastCursor = data;
				modelPageCHM.parseCursor(data);
				modelPageCHM.out.onTocDone(data);

			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (modelPageCHM.toc_loader_id != -1 && loader.getId() == modelPageCHM.toc_loader_id)
			modelPageCHM.mLastCursor = null;
	}

}
