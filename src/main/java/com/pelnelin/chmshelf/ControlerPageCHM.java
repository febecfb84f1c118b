/*
 * Controls one book page: it links the page's view, model and shelf through anonymous interface
 * objects that initMVC_in_Interfaces builds, and only when no view interface has been set yet.
 * Clicks in the table of contents pull a URL from cursor column 3 and load it through
 * innerLoadUrl. Model callbacks swap in a new table-of-contents cursor or load the start page, but
 * only while bViewExists is true. Back and forward history live in two vectors that
 * moveHistoryItems shifts between. Search goes to a TextFind session, and speech, zoom and share
 * calls pass through to the model, view or shelf.
 */
package com.pelnelin.chmshelf;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.pelnelin.chmshelf.bridge.TextFind;
import com.pelnelin.chmshelf.customview.TocCursorAdapter;
import com.pelnelin.chmshelf.notifications.ControlerPageCHMAbstract;
import com.pelnelin.chmshelf.notifications.ControlerShelfAbstract;
import com.pelnelin.chmshelf.notifications.ModelPageCHMAbstract;
import com.pelnelin.chmshelf.notifications.ViewPageCHMAbstract;
import com.pelnelin.chmshelf.utils.Utils;

import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

public class ControlerPageCHM extends ControlerPageCHMAbstract {

	static Pattern regExp;
	private TocCursorAdapter simple_cursor_adapter;
	private IFindControler inFind;

	/**
	 * Reports the drawer state to the model and then pushes progress to the shelf again, because
	 * getProgress returns -1 while the model says the drawer is busy.
	 */
	private final SlidingPaneLayout.SimplePanelSlideListener SIMPLE_PANEL_SLIDE_LISTENER = new SlidingPaneLayout.SimplePanelSlideListener() {
		@Override
		public void onPanelClosed(View panel) {
			outModel.notifyDrawer(false);
			notifyProgress();
			super.onPanelClosed(panel);
		}

		@Override
		public void onPanelOpened(View panel) {
			outModel.notifyDrawer(true);
			notifyProgress();
			super.onPanelOpened(panel);
		}
	}; // SIMPLE_PANEL_SLIDE_LISTENER

	String jsImageReplaceUrl;

	/**
	 * Set by onViewStatus; while false, model callbacks, history moves, refresh and openDrawer do
	 * nothing.
	 */
	boolean bViewExists = false;

	/**
	 * History stacks whose last element is the most recent; moveHistoryItems trims whichever one
	 * it pops from down to 20 entries, dropping the oldest.
	 */
	final Vector<HistoryItem> back = new Vector<HistoryItem>();
	final Vector<HistoryItem> forward = new Vector<HistoryItem>();

	MyWebClient myWebClient = null;

	public ControlerPageCHM(ViewPageCHMAbstract.IControlerView pInView,
			ModelPageCHMAbstract.IControlerModel pInModel,
			ControlerShelfAbstract.IPageShelfControler pInViewPage) {
		super(pInView, pInModel, pInViewPage);
		initWebClient();
	}

	public ControlerPageCHM() {
		super();
		initWebClient();
	}

	/**
	 * Reuses an existing client, but always calls init so the client is bound to this controller.
	 */
	private void initWebClient() {
		if (myWebClient == null) {
			myWebClient = new MyWebClient();
		}
		myWebClient.init(this);
	}

	@Override
	public void initMVC_in_Interfaces() {
		if (getInView() == null) {
			setInView(new IViewControler() {
				private AdapterView.OnItemClickListener onItemClickListener;

				@Override
				public AdapterView.OnItemClickListener getLVItemClickedListener() {

					if (onItemClickListener == null) {
						onItemClickListener = new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Records and checks the clicked row before loading, so the
								// selection holds even when the URL turns out empty.
								outModel.setLastSelected(position, id);
								outView.setItemChecked(position, true, view);

								Cursor cursor = (Cursor) simple_cursor_adapter
										.getItem(position);
								StringBuilder tocUrl = new StringBuilder(
										cursor.isNull(3) ? "" : cursor
												.getString(3));

								// The first loop stops end at the first quote of a doubled quote
								// pair and skips the character after a single quote; for
								// "a.htm''x" end is 5, and with no doubled quote end is the last
								// index.
								if (tocUrl.length() > 0) {
									int end = 0;
									for (; end + 1 < tocUrl.length(); end++) {
										if (tocUrl.charAt(end) != '\'') {
											continue;
										}
										if (tocUrl.charAt(end + 1) == '\'') {
											break;
										}
										end++;
									}
									// start skips leading dots up to end; for "..x" both start and
									// end are 2, so the toast below is shown and nothing loads.
									int start = 0;
									for (; start <= end; start++) {
										if (tocUrl.charAt(start) != '.')
											break;
									}
									if (start == end) {
										Toast.makeText(
												ApplicationChmReader.singleton,
												"an empty page",
												Toast.LENGTH_SHORT).show();
										return;
									}

									innerLoadUrl(outModel.getURL(tocUrl, start, end));
								}
							}
						};
					}
					return onItemClickListener;
				}

				@Override
				public ListAdapter getLVAdapter() {
					// The adapter is made lazily and dropped when the view goes away, so it is
					// rebuilt on the next request.
					if (simple_cursor_adapter == null)
						simple_cursor_adapter = new TocCursorAdapter(
								inViewBinder);
					return simple_cursor_adapter;
				}

				@Override
				public void onViewStatus(boolean b) {
					bViewExists = b;
					if (!bViewExists) {
						simple_cursor_adapter = null;
					}
					// Speech is switched off on any view status change, whether the view appeared
					// or disappeared.
					if (outModel != null && outModel.isSpeach()) {
						outModel.setSpeach(false);
					}
				}

				@Override
				public MyWebClient getWebClient() {
					return myWebClient;
				}

				@Override
				public WebChromeClient getWebChromeClient() {
					return new MyWebChromeClient(ControlerPageCHM.this);
				}

				@Override
				public SlidingPaneLayout.PanelSlideListener getPanelSlideListener() {
					return SIMPLE_PANEL_SLIDE_LISTENER;
				}

				@Override
				public void setScrollPos(int sx, int sy) {
					outModel.setScrollPos(sx, sy);
				}

				@Override
				public void reload() {
					CharSequence pUrl = outModel.getLastUrl();
					if (pUrl.length() > 0) {
						innerLoadUrl(pUrl, true);
					} else {
						pUrl = outModel.getIndexPage();
						if (pUrl != null && pUrl.length() > 0) {
							if (relativeUrl(pUrl)) {
								CharSequence baseUrl = outModel.getBaseUrl();
								StringBuilder url = new StringBuilder(255)
										.append(baseUrl.toString()).append(pUrl);
								innerLoadUrl(url, false);
							} else {
								innerLoadUrl(pUrl, false);
							}
						}
					}
					// Reattaches the last table-of-contents cursor, creating the adapter first if
					// the view had dropped it.
					Cursor lastCursor = outModel.getLastCursor();
					if (lastCursor != null) {
						if (simple_cursor_adapter == null) {
							simple_cursor_adapter = new TocCursorAdapter(
									inViewBinder);
						}
						simple_cursor_adapter.changeCursor(lastCursor);
					}
				}

				@Override
				public boolean isCurrent() {
					return outModel.isCurrent();
				}

				@Override
				public void clearSearch() {
					searchClose();
				}

				@Override
				public void speak(CharSequence spech) {
					outShelf.speak(spech);
				}

				@Override
				public int getZoom() {
					return (outModel == null) ? 0 : outModel.getZoom();
				}

				@Override
				public void hideShare() {
					outShelf.hideShare();
				}

				@Override
				public boolean shareImage(String Url) {
					return outShelf.share(Url);
				}

				@Override
				public boolean canShare() {
					return outShelf.isSharing();
				}
			});

			// Model callbacks; the ones that touch the list or load pages act only while the view
			// exists.
			inModel = new IModelControler() {
				@Override
				public void onTocDone(Cursor cursor) {
					if (bViewExists) {
						// After the cursor changes, the saved selection is checked again, or the
						// list selection is cleared when the model has none.
						simple_cursor_adapter.changeCursor(cursor);
						if (outModel.hasSelection()) {
							outView.setItemChecked(outModel.getSelectedPos(),
									true, null);
						} else {
							outView.clearSelection();
						}
					}
				}

				@Override
				public void onSitemapDone() {
				}

				@Override
				public void onChmParseDone(CharSequence chm_id,
						CharSequence startUrl) {
					if (bViewExists) {
						if (relativeUrl(startUrl)) {
							CharSequence baseUrl = outModel.getBaseUrl();
							StringBuilder url = new StringBuilder(255)
									.append(baseUrl.toString()).append(startUrl);
							innerLoadUrl(url, false);
						} else {
							innerLoadUrl(startUrl, false);
						}

					}
				}

				@Override
				public CharSequence getTitle() {
					return outModel.getTitle();
				}

				@Override
				public char[] getTitleChars() {
					return outModel.getTitleChars();
				}

				@Override
				public void notifyProgress() {
					outShelf.notifyProgress(ControlerPageCHM.this.getProgress());
				}

				@Override
				public void notifyZoom(int pZoom) {
					if (outView != null) {
						outView.notifyZoom(pZoom);
					}
				}
			};

			inShelfControler = new IShelfControler() {

			};

			inSitemap = new ISitemapModel() {

			};

			inViewBinder = new IViewBinderControler() {

				@Override
				public boolean isParrent(Cursor cursor) {
					return outModel.isParrent(cursor);
				}

				@Override
				public long getLevel() {
					return outModel.getLevel();
				}

				@Override
				public Context getContext() {
					return outView.getActivityContext();
				}

				@Override
				public View.OnClickListener getExpandClickListener() {
					return inExpandClickListener;
				}

				@Override
				public View.OnClickListener getCollapseClickListener() {
					return inCollapse;
				}

			};

			// Passed to each new TextFind session so that match counts reach the shelf.
			inFind = new IFindControler() {

				@Override
				public void notifyFind(int activeMatchOrdinal,
						int numberOfMatches, boolean isDoneCounting) {
					outShelf.notifyFind(activeMatchOrdinal, numberOfMatches,
							isDoneCounting);
				}

			};
		}

	}

	private void innerLoadUrl(CharSequence pUrl) {
		innerLoadUrl(pUrl, false);
	}

	/**
	 * Stops any load in progress and sets progress to 5 before the new load starts; the MIME type
	 * is derived from the URL.
	 */
	private void innerLoadUrl(CharSequence pUrl, boolean skip_limit) {
		outView.stopLoading();
		outModel.setProgress(5);
		String mime_type = Utils.getMimeType(pUrl);
		outView.loadUrl(pUrl, mime_type, null, skip_limit);
	}

	private boolean relativeUrl(CharSequence last_page) {
		return last_page.length() < ConstantsCP.CP_MAIN_URL.length
				|| last_page.charAt(0) != 'c'// content://
				|| last_page.charAt(1) != 'o' || last_page.charAt(2) != 'n'
				|| last_page.charAt(3) != 't' || last_page.charAt(4) != 'e'
				|| last_page.charAt(5) != 'n' || last_page.charAt(6) != 't'
				|| last_page.charAt(7) != ':' || last_page.charAt(8) != '/'
				|| last_page.charAt(9) != '/';
	}

	@Override
	public void openDrawer() {
		if (bViewExists) {
			outView.openDrawer();
		}
	}

	@Override
	public void refresh() {
		// Saves the scroll position before reloading the same URL with skip_limit true.
		if (bViewExists && outModel.getLastUrl() != null) {
			if (outView != null)
				outView.stroreScroll();
			if (outModel != null)
				innerLoadUrl(outModel.getLastUrl(), true);
		}
	}

	@Override
	public boolean prev() {
		if (bViewExists && moveHistoryItems(back, forward)) {
			innerLoadUrl(outModel.getLastUrl(), true);
			return true;
		}

		return false;
	}

	/**
	 * Pops the newest entry from the first vector, makes its URL and scroll position current in
	 * the model, and reuses the same object to push the previous URL and scroll onto the second
	 * vector. For example, with back=[A] while on B, prev leaves the model on A, back empty and
	 * forward=[B]. If the model had no URL, nothing is pushed. The parameters hide the fields of
	 * the same names, so next passes forward as the first argument.
	 */
	private boolean moveHistoryItems(final Vector<HistoryItem> back,
			final Vector<HistoryItem> forward) {
		int pos = back.size() - 1;
		if (pos >= 0) {
			CharSequence lastUrl = outModel.getLastUrl();
			int lastSX = outModel.getScrollX();
			int lastSY = outModel.getScrollY();
			HistoryItem historyItem = back.remove(pos);
			outModel.setLastUrl(historyItem.mUrl);
			outModel.setScrollPos(historyItem.mScrollX, historyItem.mScrollY);
			if (lastUrl != null) {
				historyItem.mUrl = lastUrl;
				historyItem.mScrollX = lastSX;
				historyItem.mScrollY = lastSY;
				forward.add(historyItem);
			}
			// Trims the vector that was popped from, not the one pushed onto, removing from index
			// 0.
			while (back.size() > 20) {
				back.remove(0);
			}
			return true;
		}
		return false;
	}

	@Override
	public void next() {
		if (bViewExists && moveHistoryItems(forward, back)) {
			innerLoadUrl(outModel.getLastUrl(), true);
		}
	}

	@Override
	public int getProgress() {
		// -1 tells the shelf the drawer is busy rather than giving a load percentage.
		return outModel.isDrawerBusy() ? -1 : outModel.getProgress();
	}

	@Override
	public void notifyProgress() {
		// Only the current page with a live view updates the shelf's progress.
		if (bViewExists && outModel.isCurrent())
			outShelf.notifyProgress(getProgress());
	}

	@Override
	public CharSequence getTitle() {
		return outModel.getTitle();
	}

	@Override
	public char[] getTitleChars() {
		return outModel.getTitleChars();
	}

	public CharSequence getLastUrl() {
		return outModel.getLastUrl();
	}

	public void setLastUrl(CharSequence url) {
		outModel.setLastUrl(url);
	}

	@Override
	public void toggleZoomControls() {
		outModel.toggleZoomControls();
	}

	/**
	 * The active search session, or null when no search is open; searchClose resets it and hides
	 * the shelf's search bar.
	 */
	TextFind m_textFind;

	@Override
	public void searchClose() {
		if (m_textFind != null) {
			m_textFind.doCloseSearch();
			m_textFind = null;
			outShelf.hideSearch();
		}
	}

	@Override
	public void searchNext(boolean forward, CharSequence search) {
		// The same query with initialized results just moves to the next or previous match.
		// Otherwise the session is created, or replaced when the query changed, stale results are
		// closed, and a new search starts. Without a view nothing happens.
		if (m_textFind != null && m_textFind.eqSearch(search.toString())
				&& m_textFind.isFoundInitialized()) {
			m_textFind.doFindNext(forward);
		} else {
			if (outView != null) {
				if (m_textFind == null) {
					m_textFind = TextFind.createInstance(outView.getBrowser(),
							inFind);
				} else if (!m_textFind.eqSearch(search.toString())) {
					m_textFind.doCloseSearch();
					m_textFind = TextFind.createInstance(outView.getBrowser(),
							inFind);
				}

				if (m_textFind.isFoundInitialized()) {
					m_textFind.doCloseSearch();
				}
				m_textFind.doFindInit(search.toString());
			}
		}
	}

	public void hideSearch() {
		if (outShelf != null) {
			outShelf.hideSearch();
		}
	}

	public CharSequence getBaseUrl() {
		return outModel.getBaseUrl();
	}

	@Override
	public void speachClicked() {
		// Toggles speech in the model; the view is updated and the shelf's speech is stopped only
		// when a view exists.
		outModel.setSpeach(!outModel.isSpeach());
		if (outView != null) {
			outView.setSpeach(outModel.isSpeach());
			if (!outModel.isSpeach()) {
				outShelf.stopSpeach();
			}
		}
	}

	@Override
	public void speakNext() {
		if (outView != null && outModel.isSpeach()) {
			outView.speakNext();
		}
	}

	@Override
	public void requestSpechStatus() {
		// Sends the model's speech panel state, speech flag, locale and rate to the shelf.
		outShelf.notifySpech(outModel.isSpeachPanel(), outModel.isSpeach(),
				outModel.getSpeachLocale(), outModel.getSpeachRate());
	}

	@Override
	public void toggleTTSPanel() {
		outModel.setSpeachPanel(!outModel.isSpeachPanel());
		outShelf.notifySpech(outModel.isSpeachPanel(), outModel.isSpeach(),
				outModel.getSpeachLocale(), outModel.getSpeachRate());
	}

	@Override
	public void setLanguage(Locale locale) {
		outModel.setLanguage(locale);
	}

	@Override
	public void resetTTSPOS() {
		if (outView != null)
			outView.resetTTSPOS();
	}

	@Override
	public void setRate(float spechRate) {
		// The rate is stored only while a view exists.
		if (outView != null) {
			outModel.setRate(spechRate);
		}
	}

	@Override
	public void startShare() {
		if (outView != null)
			outView.startShare();
	}

	@Override
	public void shareNow() {
		if (outView != null)
			outView.shareNow();
	}

	@Override
	public void closeSpeachClicked() {

		// Speech is turned off in the model even without a view, but the view update, the stop,
		// the panel hide and the shelf notice all need a view.
		outModel.setSpeach(false);
		if (outView != null) {
			outView.setSpeach(outModel.isSpeach());
			if (!outModel.isSpeach()) {
				outShelf.stopSpeach();
			}
			outModel.setSpeachPanel(false);
			outShelf.notifySpech(outModel.isSpeachPanel(), outModel.isSpeach(),
					outModel.getSpeachLocale(), outModel.getSpeachRate());
		}
	}

	/**
	 * The clicked view's tag holds the table-of-contents record id as a Long; the model opens that
	 * item's children and the list is then refreshed.
	 */
	protected View.OnClickListener inExpandClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			long rec_id = (Long) v.getTag();
			outModel.parseSubTocItemId(rec_id);
			if (simple_cursor_adapter != null)
				simple_cursor_adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Same as the expand listener, but asks the model to show the parent level of the tagged
	 * record.
	 */
	protected View.OnClickListener inCollapse = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			long rec_id = (Long) v.getTag();
			outModel.parseParrentTocItemId(rec_id);
			if (simple_cursor_adapter != null)
				simple_cursor_adapter.notifyDataSetChanged();
		}
	};

}
