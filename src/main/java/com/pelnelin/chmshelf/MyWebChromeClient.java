/*
 * Turns special JavaScript prompt calls into native speech and share requests, reports load
 * progress to the page model, and swallows console messages. The ControlerPageCHM passed in
 * supplies outShelf for speaking and sharing, and outModel for progress.
 */
package com.pelnelin.chmshelf;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class MyWebChromeClient extends WebChromeClient {
	private final ControlerPageCHM controlerPageCHM;
	MyWebChromeClient(ControlerPageCHM controlerPageCHM) {
		this.controlerPageCHM = controlerPageCHM;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
		return super.onJsBeforeUnload(view, url, message, result);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		boolean res = false;
		// Prompt acts as a bridge here: the message names the action and defaultValue carries the
		// text. Cancel makes prompt return null in the page, while confirm with any text makes it
		// truthy. The injected image click handler uses this to decide whether to block the click.
		// Other messages return false, so the default dialog shows.
		if ("chmReaderInjectedObject".equals(message)) {
			try {
				controlerPageCHM.outShelf.speak(defaultValue);
			} catch (Throwable err) {
				err.printStackTrace();
			}
			result.cancel();
			res = true;
		} else if ("chmReaderInjectedObjectShare".equals(message)) {
			if (controlerPageCHM.outShelf.share(defaultValue)) {
				result.confirm("aaa");
				res = true;
			} else {
				result.cancel();
				res = true;
			}
		}
		return res;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// A finished load of 100 is stored as 0, so 45 stays 45 while 100 hides the progress.
		controlerPageCHM.outModel.setProgress(newProgress >= 100 ? 0 : newProgress);
	}

	public void onSelectionStart(WebView view) {
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// Returning true marks the message as handled, so the WebView does not log it by default.
		return true;
	}
}
