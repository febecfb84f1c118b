/*
 * Decides where links go, keeps back and forward history, and injects image-handling JavaScript
 * after each load of a CHM page. shouldOverrideUrlLoading sends web links to an external chooser
 * and rewrites CHM-internal links onto the current file's base url. onPageStarted records history
 * and stops speech; onPageFinished restores scroll when asked and injects the image script. init
 * must supply the ControlerPageCHM before any callback runs, and setRefresh arms one-shot flags
 * that the next onPageStarted and onPageFinished consume.
 */
package com.pelnelin.chmshelf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelnelin.chmshelf.bridge.JSObject;

import java.util.concurrent.atomic.AtomicBoolean;

public class MyWebClient extends WebViewClient {
	/**
	 * Two halves of an image-source script. Text placed between them becomes the new start of each
	 * matching src; jsReplaceEnd appends the rest of that src and returns the image count.
	 */
	final static char[] jsReplaceStart;
	final static char[] jsReplaceEnd;
	static {
		StringBuilder b = new StringBuilder(500);
		b.append("javascript:(function(){\n");
		// select all images
		b.append("var imgs=").append("document.").append("getElementsByTagName('IMG');\n");
		// image base path
		b.append("var imgbase='").append(ConstantsCP.CP_MAIN_URL).append("empty.png?img=';\n");
		b.append("var i=0;\n");
		b.append("for(i=0;i<imgs.length;i++){\n");
		// 14 is the length of "empty.png?img=", so imgstart is exactly as long as imgbase and
		// imgend is everything after the img= marker.
		b.append("var imgstart=imgs[i].src.substring(0,").append(ConstantsCP.CP_MAIN_URL.length + 14).append(");\n");
		b.append("var imgend=imgs[i].src.substring(").append(ConstantsCP.CP_MAIN_URL.length + 14).append(");\n");
		b.append("if(imgs[i] && imgs[i].src && imgstart == imgbase){\n");
		b.append("imgs[i].src = '");
		// Everything up to the opening quote of the new src is kept as jsReplaceStart; the builder
		// is then cleared for the closing half.
		jsReplaceStart = new char[b.length()];
		b.getChars(0, jsReplaceStart.length, jsReplaceStart, 0);
		b.setLength(0);
		b.append("'+imgend;\n");
		b.append("}}\n");
		b.append("return imgs.length;");
		b.append("})()");
		jsReplaceEnd = new char[b.length()];
		b.getChars(0, jsReplaceEnd.length, jsReplaceEnd, 0);
	}

	final String TAG = "MyWebClient";

	/**
	 * Returns null when url is not longer than CP_MAIN_URL, does not start with it, or already
	 * matches base from CP_MAIN_URL's length onward. Only base characters after that length are
	 * compared, and a url that ends before base does not match. Example: CP_MAIN_URL+"x.htm" with
	 * base CP_MAIN_URL+"b/" becomes CP_MAIN_URL+"b/x.htm".
	 */
	protected StringBuilder redirectUrl(final String url) {
		if (url.length() > ConstantsCP.CP_MAIN_URL.length) {
			final StringBuilder stringBuilder = new StringBuilder(url);
			boolean matches = true;
			// Requires url to begin with CP_MAIN_URL, checked character by character.
			for (int i = 0; matches && i < ConstantsCP.CP_MAIN_URL.length; i++) {
				matches = stringBuilder.charAt(i) == ConstantsCP.CP_MAIN_URL[i];
			}
			if (matches) {
				final CharSequence base = controlerPageCHM.getBaseUrl();
				for (int i = ConstantsCP.CP_MAIN_URL.length; matches && i < base.length(); i++) {
					matches = i < stringBuilder.length() && stringBuilder.charAt(i) == base.charAt(i);
				}
				if (!matches) {
					stringBuilder.delete(0, ConstantsCP.CP_MAIN_URL.length);
					stringBuilder.insert(0, base);
					return stringBuilder;
				}
			}

		}
		return null;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	/**
	 * Set by init; every callback dereferences it, so init must run before any callback fires.
	 */
	protected ControlerPageCHM controlerPageCHM;

	public void init(ControlerPageCHM controlerPageCHM) {
		this.controlerPageCHM = controlerPageCHM;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String _url) {
		// True means the WebView must not load the url itself, because it was handled or
		// redirected here.
		boolean returnValue = false;
		// Null or empty urls only show a toast after 100 ms.
		if (_url == null || _url.length() == 0) {
			returnValue = true;
			final Uri u = Uri.parse(_url);
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ApplicationChmReader.singleton, "Empty url", Toast.LENGTH_SHORT).show();
				}
			}, 100);
		} else if (_url.startsWith("https://") || _url.startsWith("http://")) {
			// Web links leave the reader: after 100 ms a chooser opens them in another app, using
			// the activity from outView.
			returnValue = true;
			final Uri u = Uri.parse(_url);
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					final Intent externalOpenintent = new Intent(Intent.ACTION_VIEW, u);
					controlerPageCHM.outView.getActivityContext().startActivity(Intent.createChooser(externalOpenintent, "Open external url with.."));
				}
			}, 100);
		} else {
			// strips "ms-its:" and "mk:@MSITStore:" prefixes and opens the path inside the current file
			char firstC = _url.charAt(0);
			StringBuilder url = null;
			// Both prefixes share the leading m. The code first tries s-its:, and on any mismatch
			// resets urlC to 1, so the k test then reads the second character for mk:@MSITStore:.
			if (firstC == 'm' || firstC == 'M') {
				url = new StringBuilder(_url);
				int urlC = 1;
				if ((url.charAt(urlC) == 's' || url.charAt(urlC) == 'S')) {
					if (url.charAt(++urlC) == '-') {
						if ((url.charAt(++urlC) == 'i' || url.charAt(urlC) == 'I')) {
							if ((url.charAt(++urlC) == 't' || url.charAt(urlC) == 'T')) {
								if ((url.charAt(++urlC) == 's' || url.charAt(urlC) == 'S')) {
									if (url.charAt(++urlC) == ':') {
										// urlC now points just past "ms-its:", at index 7.
										++urlC;
									} else
										urlC = 1;
								} else
									urlC = 1;
							} else
								urlC = 1;
						} else
							urlC = 1;
					} else
						urlC = 1;
				}
				// kStart remembers where the k test began, so any mismatch in the longer prefix
				// rolls back to it.
				final int kStart = urlC;
				if ((url.charAt(urlC) == 'k' || url.charAt(urlC) == 'K')) {
					if (url.charAt(++urlC) == ':') {
						if (url.charAt(++urlC) == '@') {
							if ((url.charAt(++urlC) == 'm' || url.charAt(urlC) == 'M')) {
								if ((url.charAt(++urlC) == 's' || url.charAt(urlC) == 'S')) {
									if ((url.charAt(++urlC) == 'i' || url.charAt(urlC) == 'I')) {
										if ((url.charAt(++urlC) == 't' || url.charAt(urlC) == 'T')) {
											if ((url.charAt(++urlC) == 's' || url.charAt(urlC) == 'S')) {
												if ((url.charAt(++urlC) == 't' || url.charAt(urlC) == 'T')) {
													if ((url.charAt(++urlC) == 'o' || url.charAt(urlC) == 'O')) {
														if ((url.charAt(++urlC) == 'r' || url.charAt(urlC) == 'R')) {
															if ((url.charAt(++urlC) == 'e' || url.charAt(urlC) == 'E')) {
																if (url.charAt(++urlC) == ':') {
																	// For "mk:@MSITStore:x.chm::/p.htm", urlC ends at
																	// 14, the first character after the prefix.
																	urlC++;
																} else
																	urlC = kStart;
															} else
																urlC = kStart;
														} else
															urlC = kStart;
													} else
														urlC = kStart;
												} else
													urlC = kStart;
											} else
												urlC = kStart;
										} else
											urlC = kStart;
									} else
										urlC = kStart;
								} else
									urlC = kStart;
							} else
								urlC = kStart;
						} else
							urlC = kStart;
					} else
						urlC = kStart;
				} else
					urlC = kStart;
				// urlC above 1 means a prefix was stripped; otherwise the url is left for the
				// WebView.
				if (urlC > 1) {
					String u = url.substring(urlC);
					// Finds where the path inside the CHM file starts by trying chm::, chm:, ::,
					// :, / and \ in that order and stepping past the separator. For
					// "ms-its:foo.chm::/a.htm", u is "foo.chm::/a.htm"; idx 4 plus 5 gives 9, the
					// slash moves it to 10, and base plus "a.htm" is opened.
					int idx = u.indexOf("chm::");
					if (idx >= 0) {
						idx += 5;
					} else {
						if ((idx = u.indexOf("chm:")) >= 0)
							idx += 4;
						else if ((idx = u.indexOf("::")) >= 0)
							idx += 2;
						else if ((idx = u.indexOf(":")) >= 0)
							idx += 1;
						else if ((idx = u.indexOf("/")) >= 0)
							idx += 1;
						else if ((idx = u.indexOf("\\")) >= 0)
							idx += 1;
					}
					// With no separator found, idx stays -1 and the link is not handled.
					if (idx >= 0) {
						// A single leading slash or backslash is dropped before the path is
						// appended to the base url.
						if (idx < u.length() && (u.charAt(idx) == '/' || u.charAt(idx) == '\\'))
							idx++;
						url.setLength(0);
						url.append(controlerPageCHM.getBaseUrl());
						url.append(u.substring(idx));
						// The load is deferred 100 ms through RunnnableOpenUrl rather than done
						// inside this callback.
						view.postDelayed(new RunnnableOpenUrl(view, url), 100L);
						returnValue = true;
					}
				}
			} else if (firstC == 'c' || firstC == 'C') {
				// Links starting with c go through redirectUrl. A null result means no rewrite, so
				// the WebView loads them normally.
				url = redirectUrl(_url);
				if (url != null) {
					returnValue = true;
					view.postDelayed(new RunnnableOpenUrl(view, url), 100L);
				}
			}
		}

		return returnValue;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// A refresh reloads the same page, so it adds no history and only clears the flag.
		if (!mRefresh) {
			final CharSequence lastWebPage = controlerPageCHM.outModel.getLastUrl();
			if (lastWebPage != null && lastWebPage.length() > 0) {
				int x = view.getScrollX();
				int y = view.getScrollY();
				// The previous url and its scroll offsets become a back entry before the last url
				// is replaced.
				controlerPageCHM.back.add(new HistoryItem(lastWebPage, x, y));
			}
			controlerPageCHM.setLastUrl(url);
			controlerPageCHM.outModel.setScrollPos(0, 0);
			// A new navigation discards forward history.
			controlerPageCHM.forward.clear();
			// The back stack keeps at most 20 entries by dropping the oldest at index 0, so a 21st
			// push removes one.
			while (controlerPageCHM.back.size() > 20) {
				controlerPageCHM.back.remove(0);
			}
		} else {
			mRefresh = false;
		}
		controlerPageCHM.hideSearch();
		// stop speach from continuing reading
		if (controlerPageCHM.outModel.isSpeach()) {
			controlerPageCHM.outModel.setSpeach(false);
			controlerPageCHM.requestSpechStatus();
		}

		super.onPageStarted(view, url, favicon);
	}

	/**
	 * One-shot flag set by setRefresh and cleared by compareAndSet in onPageFinished, so scroll is
	 * restored at most once per armed refresh.
	 */
	private final AtomicBoolean mRestorePos = new AtomicBoolean(false);
	private boolean mRefresh;

	@Override
	public void onPageFinished(final WebView v, String url) {
		if (mRestorePos.compareAndSet(true, false)) {
			v.scrollTo(controlerPageCHM.outModel.getScrollX(), controlerPageCHM.outModel.getScrollY());
		}
		// Progress returns to 0 when loading ends, matching how the chrome client treats 100.
		controlerPageCHM.outModel.setProgress(0);
		// After 100 ms the image script is built once per controller and cached in
		// jsImageReplaceUrl. It is then loaded as a javascript: url on this and every later
		// finish.
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (controlerPageCHM.jsImageReplaceUrl == null) {
					CharSequence base = controlerPageCHM.getBaseUrl();
					final StringBuilder builder = new StringBuilder(500);
					builder.append("javascript:(function(){");
					builder.append("var e=function(t){var n=t.getElementsByTagName(\"IMG\");var r=0;for(r=0;r<n.length;r++){");
					// For each IMG, a src that starts with CP_MAIN_URL but not with base is
					// rewritten to base plus the remainder after CP_MAIN_URL.
					builder.append("\nif(n[r].src &&n[r].src.substring(0,").append(ConstantsCP.CP_MAIN_URL.length);
					builder.append(")=='").append(ConstantsCP.CP_MAIN_URL);
					builder.append("' && n[r].src.substring(0,").append(base.length());
					builder.append(")!='");
					builder.append(base).append("'){");
					builder.append("n[r].src='");
					builder.append(base).append("'+n[r].src.substring(").append(ConstantsCP.CP_MAIN_URL.length);
					builder.append(")");
					builder.append(";");
					builder.append("}\n");
					builder.append("if(n[r]){");
					// A capturing click listener offers the image src for sharing. It cancels the
					// click when sharing proceeds and lets it through otherwise.
					builder.append("n[r].addEventListener(\"click\",");
					// When JSObject.isJSBroken() is true, the share request goes through prompt,
					// which MyWebChromeClient answers. Otherwise it calls canShare and share on
					// the injected chmReaderInjectedObject.
					if (JSObject.isJSBroken()) {
						builder.append("function(event){");
						builder.append("if(prompt('chmReaderInjectedObjectShare',this.src)){");
						builder.append("if ( event){if ( event.preventDefault ) event.preventDefault(); event.returnValue = false;}");
						builder.append("return ;");
						builder.append("}else{");
						builder.append("return true;};}");
					} else {
						builder.append("function(event){");
						builder.append("if(chmReaderInjectedObject.canShare()){chmReaderInjectedObject.share(this.src);");
						builder.append("if ( event){if ( event.preventDefault ) event.preventDefault(); event.returnValue = false;}");
						builder.append("return ;}else return true;");
						builder.append("}");
					}
					builder.append(",true)}}");
					builder.append("var r=0;");
					// The function e calls itself on each reachable IFRAME and FRAME document, so
					// images in nested frames are handled too.
					builder.append("var o=t.getElementsByTagName(\"IFRAME\");var u;");
					builder.append("for(r=0;r<o.length;r++){u=o[r].contentDocument?o[r].contentDocument:o[r].document;if(u)e(u)}");
					builder.append("var a=t.getElementsByTagName(\"FRAME\");");
					builder.append("for(r=0;r<a.length;r++){u=a[r].contentDocument?a[r].contentDocument:a[r].document;if(u)e(u)}}");
					builder.append(";e(document);})()");
					controlerPageCHM.jsImageReplaceUrl = builder.toString();
				}
				v.loadUrl(controlerPageCHM.jsImageReplaceUrl);
			}
		}, 100L);
	}

	/**
	 * Marks the next page load as a refresh and restores the scroll position after it.
	 */
	public void setRefresh(boolean restore) {
		// Both flags take the same value: mRefresh skips history in onPageStarted, and mRestorePos
		// scrolls back in onPageFinished. Passing false clears both.
		this.mRefresh = restore;
		mRestorePos.set(mRefresh);
	}
}
