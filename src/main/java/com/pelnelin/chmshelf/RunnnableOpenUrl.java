package com.pelnelin.chmshelf;

import android.webkit.WebView;

/**
 * Loads a rewritten link in the WebView. MyWebClient posts it with a delay after
 * shouldOverrideUrlLoading has already returned true.
 */
public class RunnnableOpenUrl implements Runnable {
	private final WebView view;
	private final CharSequence url;

	public RunnnableOpenUrl(WebView view, CharSequence url) {
		this.view = view;
		this.url = url;
	}

	@Override
	public void run() {
		view.loadUrl(url.toString());
	}
}
