package com.pelnelin.chmshelf.notifications;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * The model of the browse tab: the list of found books.
 */
public interface ModelPageBrowseAbstract extends IInitMVC, IControlerBridge {
	/** What the browse controler asks of its model. */
	public static interface IControlerModel {
		void updateBokList();

		File getFile(int position);

		List<File> getFileList();

		void refreshBokList();

		void setProgress(int progress);

		int getProgress();

		CharSequence getTitle();

		char[] getTitleChars();

		int getSelectedType();

		void setFileList(List<File> fileList);

		void findFiles(Vector<Integer> foundPositions, CharSequence searchString);

		void resetFileSearch();
	}

	IControlerModel getIn();

	void setOut(ControlerPageBrowseAbstract.IModelControler out);
}
