package com.pelnelin.chmshelf.notifications;

/**
 * Creates the controlers and wires them to the views that ask for them.
 */
public abstract class ControlBuilderBase {
	public abstract ControlerShelfAbstract.IViewControler newShelfControler(ViewShelfAbstract.IControlerView inView);

	/** pos is the page key, not the list position. */
	public abstract ControlerPageCHMAbstract.IViewControler newControlerCHM(ViewPageCHMAbstract.IControlerView inView, int pos);

	/** pos is the page key, not the list position. */
	public abstract ControlerPageBrowseAbstract.IViewControler newControlerBrowse(ViewPageBrowseAbstract.IControlerView inView, int pos);
}
