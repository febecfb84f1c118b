/*
 * Gives the reader WebView a WebChromeClient whose progress callback returns at once, so load
 * progress is never acted on.
 */
package com.pelnelin.chmshelf.webview;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelnelin.chmshelf.FragmentCHM;

public final class ReaderWebChromeClient extends WebChromeClient {

	@SuppressWarnings("unused")
	public ReaderWebChromeClient(FragmentCHM chmReader, Activity activity)
	{
	}
	
	public void onProgressChanged(WebView view, int progress)
    {
		return;
    }
}
