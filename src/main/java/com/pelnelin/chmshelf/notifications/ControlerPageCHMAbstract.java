package com.pelnelin.chmshelf.notifications;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.pelnelin.chmshelf.MyWebClient;

/**
 * The controler of one CHM tab, between FragmentCHM and ModelPageCHM.
 */
public abstract class ControlerPageCHMAbstract extends ControlerPageAbstract implements IInitMVC {
	/** What the CHM view asks of its controler. */
	public static interface IViewControler {
		AdapterView.OnItemClickListener getLVItemClickedListener();

		ListAdapter getLVAdapter();

		void onViewStatus(boolean viewExists);

		MyWebClient getWebClient();

		WebChromeClient getWebChromeClient();

		SlidingPaneLayout.PanelSlideListener getPanelSlideListener();

		void setScrollPos(int sx, int sy);

		void reload();

		boolean isCurrent();

		void clearSearch();

		void speak(CharSequence text);

		int getZoom();

		void hideShare();

		boolean shareImage(String url);

		boolean canShare();
	}

	/** What the CHM model asks of its controler. */
	public static interface IModelControler {
		void onTocDone(Cursor cursor);

		void onSitemapDone();

		void onChmParseDone(CharSequence chmId, CharSequence startUrl);

		CharSequence getTitle();

		char[] getTitleChars();

		void notifyProgress();

		void notifyZoom(int zoom);
	}

	/** Find-in-page results, used by bridge.TextFind. */
	public static interface IFindControler {
		void notifyFind(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting);
	}

	/** Empty. */
	public static interface ISitemapModel {
	}

	/** What the table of contents adapter asks of the controler. */
	public static interface IViewBinderControler {
		boolean isParrent(Cursor cursor);

		long getLevel();

		Context getContext();

		View.OnClickListener getExpandClickListener();

		View.OnClickListener getCollapseClickListener();
	}

	public ViewPageCHMAbstract.IControlerView outView;
	public ModelPageCHMAbstract.IControlerModel outModel;
	public ControlerShelfAbstract.IPageShelfControler outShelf;
	private IViewControler inView;
	public IModelControler inModel;
	protected ISitemapModel inSitemap;
	protected IViewBinderControler inViewBinder;

	public ControlerPageCHMAbstract() {
	}

	public ControlerPageCHMAbstract(ViewPageCHMAbstract.IControlerView v, ModelPageCHMAbstract.IControlerModel m,
			ControlerShelfAbstract.IPageShelfControler s) {
		init(v, m, s);
	}

	/**
	 * Stores the peers and builds the in* interfaces. Called again when the view attaches.
	 */
	public void init(ViewPageCHMAbstract.IControlerView v, ModelPageCHMAbstract.IControlerModel m,
			ControlerShelfAbstract.IPageShelfControler s) {
		outView = v;
		outModel = m;
		outShelf = s;
		initMVC_in_Interfaces();
	}

	public IViewControler getInView() {
		return inView;
	}

	protected void setInView(IViewControler v) {
		inView = v;
	}
}
