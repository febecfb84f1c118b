package com.pelnelin.chmshelf.notifications;

import android.view.View;

/**
 * The view of the browse tab.
 */
public interface ViewPageBrowseAbstract extends IInitMVC {
	/** What the browse controler asks of its view. */
	public static interface IControlerView {
		void refresh();

		void updateVisibleEmpty();

		void openDrawer();

		View getView();

		void removeSelection();

		void select(int position);
	}

	IControlerView getIn();

	void setOut(ControlerPageBrowseAbstract.IViewControler out);
}
