package com.pelnelin.chmshelf.notifications;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.io.File;

/**
 * The controler of the browse tab, between FragmentBrowse and ModelPageBrowse.
 */
public abstract class ControlerPageBrowseAbstract extends ControlerPageAbstract implements IInitMVC {
	/** What the browse view asks of its controler. */
	public static interface IViewControler {
		File getFile(int position);

		BaseAdapter getAdapter();

		void updateBokList();

		void refreshBokList();

		int getSelectedType();

		AdapterView.OnItemClickListener getBookTypeClickListener();

		boolean isEmpty();

		boolean tryReadBooks();
	}

	/** What the browse model asks of its controler. */
	public static interface IModelControler {
		void onFileListDone();

		void notifDatasetChanged();

		void notifyProgress();

		File getBookRoot();
	}

	protected ViewPageBrowseAbstract.IControlerView outView;
	public ModelPageBrowseAbstract.IControlerModel outModel;
	protected ControlerShelfAbstract.IPageShelfControler outShelfModel;
	public IViewControler inView;
	public IModelControler inModel;

	public ControlerPageBrowseAbstract() {
	}

	public ControlerPageBrowseAbstract(ViewPageBrowseAbstract.IControlerView v, ModelPageBrowseAbstract.IControlerModel m,
			ControlerShelfAbstract.IPageShelfControler s) {
		init(v, m, s);
	}

	/**
	 * Stores the peers and builds the in* interfaces.
	 */
	public void init(ViewPageBrowseAbstract.IControlerView v, ModelPageBrowseAbstract.IControlerModel m,
			ControlerShelfAbstract.IPageShelfControler s) {
		outView = v;
		outModel = m;
		outShelfModel = s;
		initMVC_in_Interfaces();
	}
}
