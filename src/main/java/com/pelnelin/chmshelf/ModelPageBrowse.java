/*
 * Model for the library browsing page: it keeps the list of found book files and exposes it
 * through the in interface the controller uses. The constructor builds in first and then the
 * controller, which needs in as its outModel. setOut must be called before any list refresh, since
 * refreshes and progress notices go through out. File searches run in a SearchBooksTask created
 * once and reused until resetFileSearch clears it.
 */
package com.pelnelin.chmshelf;

import android.support.v4.app.Fragment;

import com.pelnelin.chmshelf.bridge.SearchBooks;
import com.pelnelin.chmshelf.notifications.ControlerPageAbstract;
import com.pelnelin.chmshelf.notifications.ControlerPageBrowseAbstract;
import com.pelnelin.chmshelf.notifications.ModelPageBrowseAbstract;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class ModelPageBrowse extends ModelPage implements ModelPageBrowseAbstract {

	protected Vector<File> all_chm_files;
	private ModelPageBrowseAbstract.IControlerModel in;
	private ControlerPageBrowseAbstract.IModelControler out;
	protected boolean listInitialized = false;
	protected int mSelectedType = 0;
	private ControlerPageBrowseAbstract controler;

	public ModelPageBrowse(CharSequence title) {
		super(title);
		initMVC_in_Interfaces();
		initControler();
	}

	@Override
	protected Fragment newFragment() {
		Fragment fragmentBrowse = new FragmentBrowse();
		return fragmentBrowse;
	}

	
	@Override
	public void initMVC_in_Interfaces() {
		in = new ModelPageBrowseAbstract.IControlerModel() {

			// Non-null from the first search until resetFileSearch; in between, further refreshes
			// queue their root with SearchBooksTask.push instead of starting another task.
			SearchBooksTask asyncTask = null;

			@Override
			public void updateBokList() {
				// The first call scans the book root, and later calls only tell out that the list
				// is ready.
				if (!listInitialized)
					refreshBokList();
				else {
					out.onFileListDone();
				}
			}

			@Override
			public File getFile(int position) {
				if (all_chm_files == null)
					all_chm_files = new Vector<>();
				// A position outside the list makes elementAt throw
				// ArrayIndexOutOfBoundsException.
				return all_chm_files.elementAt(position);
			}

			@Override
			public List<File> getFileList() {
				if (all_chm_files == null)
					all_chm_files = new Vector<>();
				return all_chm_files;
			}

			@Override
			public void refreshBokList() {
				listInitialized = true;
				if (all_chm_files == null)
					all_chm_files = new Vector<>();
				// With no book root nothing is searched, but the list still counts as initialized.
				File bookRoot = out.getBookRoot();
				if (bookRoot != null) {
					if (asyncTask != null) {
						SearchBooksTask.push(bookRoot);
					} else {
						asyncTask = new SearchBooksTask(in, out, all_chm_files);
						SearchBooks.createInstance().doSearch(asyncTask,
								bookRoot);
					}
				}
			}

			@Override
			public void setProgress(int progress) {
				setProgressPos(progress);
			}

			@Override
			public int getProgress() {
				return getProgressPos();
			}

			@Override
			public CharSequence getTitle() {
				return ModelPageBrowse.this.getTitle();
			}

			@Override
			public char[] getTitleChars() {
				return ModelPageBrowse.this.getTitleChars();
			}

			@Override
			public int getSelectedType() {
				return ModelPageBrowse.this.mSelectedType;
			}

			@Override
			public void setFileList(List<File> fileList) {
				listInitialized = true;
				if (all_chm_files == null) {
					// The given list is copied, so later changes to it do not affect the model.
					all_chm_files = new Vector<>(fileList);
				} else {
					all_chm_files.clear();
					all_chm_files.addAll(fileList);
				}
			}

			@Override
			public void findFiles(Vector<Integer> foundPositions,
					CharSequence search_string) {
				foundPositions.clear();
				// Case-insensitive substring match on the file name only: "guide" finds the
				// positions of both Guide.chm and user_guide.chm.
				String text = search_string.toString().toLowerCase();
				if (all_chm_files != null && all_chm_files.size() != 0)
					for (int i = 0; i < all_chm_files.size(); i++) {
						if (all_chm_files.get(i).getName().toLowerCase()
								.contains(text)) {
							foundPositions.add(i);
						}
					}
			}

			@Override
			public void resetFileSearch() {
				asyncTask = null;
			}
		};

	}

	@Override
	public ModelPageBrowseAbstract.IControlerModel getIn() {
		return in;
	}

	@Override
	public void setOut(ControlerPageBrowseAbstract.IModelControler inControler) {
		this.out = inControler;
	}
	
	/**
	 * Контролер перегляду бібліотеки
	 */
	@Override
	public ControlerPageAbstract getPageControler() {
		initControler();
		return controler;
	}

	private void initControler() {
		if (controler == null) {
			// The controller class is loaded by name; on failure controler stays null, and the
			// next getPageControler call tries again.
			try {
				controler = (ControlerPageBrowseAbstract) Class.forName(
						"com.pelnelin.chmshelf.ControlerPageBrowse")
						.newInstance();
				controler.outModel = in;
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void notifyProgress() {
		// Progress changes on pages that are not current are not sent to the view.
		if (isCurrent)
			out.notifyProgress();
	}

}
