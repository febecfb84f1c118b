/*
 * Base of the shelf model, which keeps the list of open tabs; the shelf controler reaches it
 * through in to append, look up and remove tabs. out holds the controler side, and controlBulder
 * is only read through getControlBulder.
 */
package com.pelnelin.chmshelf.notifications;

import android.support.v4.app.LoaderManager;

import com.pelnelin.chmshelf.ModelPage;

import java.io.File;
import java.util.List;

/**
 * The shelf model: the list of open tabs.
 */
public abstract class ModelShelfAbstract implements IInitMVC {
	/** What the shelf controler asks of the model. */
	public static interface IControlerModel {
		void append(File file, LoaderManager loadManager, ControlerShelfAbstract.IPageShelfControler inPageControler);

		int getPageCount();

		ModelPage getPageInformation(int documentIndex);

		ControlerPageAbstract getPageControler(int currentPageIdx);

		List<ModelPage> getTabs();

		void remove(int modelPosition);

		void onDestroy();

		void notifyCurrentPage(int pos);

		void addBrowse();
	}

	protected IControlerModel in;
	protected ControlerShelfAbstract.IModelControler out;
	protected ControlBuilderBase controlBulder;

	/**
	 * Calls the overridable initMVC_in_Interfaces before any subclass constructor body or field
	 * initializer runs, so subclass fields are still at their defaults while it builds the
	 * interfaces.
	 */
	public ModelShelfAbstract() {
		initMVC_in_Interfaces();
	}

	public ControlBuilderBase getControlBulder() {
		return controlBulder;
	}
}
