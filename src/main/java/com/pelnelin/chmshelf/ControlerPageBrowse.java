/*
 * Controls a page that lists book files. When no view interface was injected, it builds anonymous
 * view, shelf and model interfaces: view calls go to the page model (outModel) and the shelf model
 * (outShelfModel), and model events come back as adapter refreshes and empty-state updates. Before
 * each refresh, the model's file list is sorted by name and entries with the same path are
 * dropped. Search steps in a circle through the list positions the model matched and reports a
 * 1-based index and the total to the shelf model. Speech, sharing, zoom and paging methods have
 * empty bodies.
 */
package com.pelnelin.chmshelf;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.pelnelin.chmshelf.notifications.ControlerPageBrowseAbstract;
import com.pelnelin.chmshelf.notifications.ControlerShelfAbstract;
import com.pelnelin.chmshelf.notifications.ModelPageBrowseAbstract;
import com.pelnelin.chmshelf.notifications.ViewPageBrowseAbstract;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class ControlerPageBrowse extends ControlerPageBrowseAbstract {


	/**
	 * Counts searchClose calls since the last searchNext, which resets it; once the count passes
	 * three, searchClose stops calling hideSearch.
	 */
	private int m_recursions = 0;
	CharSequence m_TextToSearchFor = "";
	/**
	 * List positions filled by outModel.findFiles for the current search text; m_currentFoundIndex
	 * points into this vector.
	 */
	Vector<Integer> m_foundPositions = new Vector<Integer>();
	int m_currentFoundIndex = 0;
	AdapterFiles adapterFiles;
	protected AdapterView.OnItemClickListener mBookTypeClickListener;

	public ControlerPageBrowse(ViewPageBrowseAbstract.IControlerView inView, ModelPageBrowseAbstract.IControlerModel inModel, ControlerShelfAbstract.IPageShelfControler inViewPage) {
		super(inView, inModel, inViewPage);
	}
	public ControlerPageBrowse(){
		
	}

	/**
	 * Sorts the model's list in place, ignoring case, so files with the same name become
	 * neighbours before the duplicate pass runs.
	 */
	private void sortFiles() {
		List<File> l = outModel.getFileList();
		Collections.sort(l, new Comparator<File>() {
			public int compare(File o1, File o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});

		// drop neighbouring entries that share the same path
		int j = l.size() - 1;
		String lastPath = "";
		// Walks from the end, so removing index j never shifts the entries still to be checked.
		while (j >= 0) {
			if (lastPath.equals(l.get(j).getAbsolutePath())) {
				l.remove(j);
			} else {
				lastPath = l.get(j).getAbsolutePath();
			}
			j--;
		}

	}
	@Override
	public void initMVC_in_Interfaces() {
		// All three interfaces are built only when no view interface was supplied; otherwise the
		// injected ones stay in use.
		if (inView == null) {
			this.inView = new IViewControler() {
				@Override
				public File getFile(int position) {
					return outModel.getFile(position);
				}

				@Override
				public BaseAdapter getAdapter() {
					// Creates the adapter once, after sorting; later list changes reach it through
					// notifyDataSetChanged.
					if (adapterFiles == null) {
						List<File> fileList = outModel.getFileList();
						sortFiles();
						adapterFiles = new AdapterFiles(ApplicationChmReader.singleton, fileList);
					}
					return adapterFiles;
				}

				@Override
				public void updateBokList() {
					outModel.updateBokList();
				}

				@Override
				public void refreshBokList() {
					outModel.refreshBokList();
				}

				@Override
				public int getSelectedType() {
					return outModel.getSelectedType();
				}

				@Override
				public AdapterView.OnItemClickListener getBookTypeClickListener() {
					if (mBookTypeClickListener == null) {
						// Built once and reused; a click on a book type does nothing.
						mBookTypeClickListener = new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

							}
						};
					}
					return mBookTypeClickListener;
				}

				@Override
				public boolean isEmpty() {
					List<File> fileList = outModel.getFileList();
					return (fileList == null || fileList.isEmpty());
				}
				@Override
				public boolean tryReadBooks() {
					if (outShelfModel != null ) {
						final List<File> fileList = outShelfModel.tryReadBooks();
					  if (fileList !=null ) {
						  // With no view attached, the list is applied at once; otherwise it is
						  // applied 100 ms later, through a Handler on the calling thread's
						  // looper.
						  if (outView == null ) {
							  if (outModel != null ) {
								  outModel.setFileList(fileList);
								  outModel.setProgress(0);
								  
							  }
							  if (adapterFiles != null ) {
								  sortFiles();
								 adapterFiles.notifyDataSetChanged(); 
								  
							  }
						  }else {
							  final Handler handler = new Handler();
							  handler.postDelayed( new Runnable() {
								@Override
								public void run() {

									  if (outModel != null ) {
										  outModel.setFileList(fileList);
										  outModel.setProgress(0);
										  
									  }
									  if (adapterFiles != null ) {
										  sortFiles();
										 adapterFiles.notifyDataSetChanged(); 
										  
									  }

									  if (outView != null ) {
										  outView.updateVisibleEmpty();
									  }

								}
							  }, 100);

						  }
						  // Returns true once a non-null list is read, even though the delayed
						  // update may not have run yet.
						  return true;
					  } 
					}
					return false;
				}
			};
			this.inShelfControler = new IShelfControler() {
			};
			this.inModel = new IModelControler() {
				@Override
				public void onFileListDone() {
					// Goes through inView.getAdapter(), which creates and sorts the adapter if it
					// does not exist yet; the list is saved to the shelf only while a view is
					// attached.
					inView.getAdapter().notifyDataSetChanged();
					if (outView != null) {
						outView.updateVisibleEmpty();
						outShelfModel.saveFileList(outModel.getFileList());
					}
					if (outModel != null) {
						outModel.setProgress(0);
						outModel.resetFileSearch();
					}
				}

				@Override
				public void notifDatasetChanged() {
					if (adapterFiles != null ) {
						sortFiles();
						adapterFiles.notifyDataSetChanged(); 
					  }
					if (outView != null) {
						outView.updateVisibleEmpty();
					}
				}

				@Override
				public void notifyProgress() {
					// Passes the event to the outer controller, which reports the model's progress
					// to the shelf.
					ControlerPageBrowse.this.notifyProgress();

				}

				@Override
				public File getBookRoot() {
					return outShelfModel.getBookRoot();
				}

			};
		}
	}

	@Override
	public void openDrawer() {
		if (outView!=null)
			outView.openDrawer();
	}

	@Override
	public void refresh() {
		if (outView != null)
			outView.refresh();
	}

	@Override
	public boolean prev() {
		return false;
	}

	@Override
	public void next() {
	}

	@Override
	public int getProgress() {
		return outModel.getProgress();
	}

	@Override
	public void notifyProgress() {
		if (outShelfModel!= null) {
			outShelfModel.notifyProgress(getProgress());		
		}
	}
	@Override
	public CharSequence getTitle() {
		// Falls back to "Browse" while no model is connected.
		return outModel == null ? "Browse" : outModel.getTitle();
	}

	@Override
	public char[] getTitleChars() {
		return outModel == null ? "Browse".toCharArray() : outModel.getTitleChars();
	}

	@Override
	public void toggleZoomControls() {
	}

	@Override
	public void searchClose() {
		// Counted before the check, so the fourth and every later call in a row return early.
		m_recursions++;
		if (m_recursions > 3)
			return;
		if (outShelfModel != null) {
			outShelfModel.hideSearch();
		}
	}

	@Override
	public void searchNext(boolean forward, CharSequence input) {
		boolean bInitialize = false;
		m_recursions = 0;
		// Compares the text, not the objects, because the same words may come in different
		// CharSequence types.
		if (!m_TextToSearchFor.toString().equals(input.toString())) {
			bInitialize = true;
			m_TextToSearchFor = input;
		}
		// Empty search text clears the selection and reports 0 of 0.
		if (m_TextToSearchFor.length() == 0) {
			outShelfModel.notifyFind(0, 0, true);
			outView.removeSelection();
		} else if (bInitialize) {
			m_currentFoundIndex = 0;
			outModel.findFiles(m_foundPositions, input);
			if (m_foundPositions.isEmpty()) {
				outShelfModel.notifyFind(0, 0, true);
				outView.removeSelection();
			} else if (m_currentFoundIndex < m_foundPositions.size()) {
				outShelfModel.notifyFind(1, m_foundPositions.size(), true);
				outView.select(m_foundPositions.get(0));
			}
		} else if (m_foundPositions.size() == 0) {
			m_currentFoundIndex = 0;
			outShelfModel.notifyFind(0, 0, true);
			outView.removeSelection();
		} else {
			if (forward) {
				m_currentFoundIndex++;
			} else {
				m_currentFoundIndex--;
			}
			// Wraps in both directions: with 3 matches, going back from 0 gives -1, -1 % 3 is -1
			// in Java, and adding 3 gives 2; going forward from 2 gives 3 % 3 = 0.
			m_currentFoundIndex %= m_foundPositions.size();
			if (m_currentFoundIndex < 0) {
				m_currentFoundIndex += m_foundPositions.size();
			}
			outShelfModel.notifyFind(m_currentFoundIndex + 1, m_foundPositions.size(), true);
			if (m_currentFoundIndex >= 0 && m_currentFoundIndex < m_foundPositions.size()) {
				outView.select(m_foundPositions.get(m_currentFoundIndex));
			}
		}
	}

	@Override
	public void speachClicked() {
	}

	@Override
	public void speakNext() {
	}
	@Override
	public void requestSpechStatus() {
		if (outShelfModel != null) {
			// Always sends the same fixed status values, since this page has no speech of its own.
			outShelfModel.notifySpech(false, false, null, 1f);
		}
	}

	@Override
	public void toggleTTSPanel() {
	}

	@Override
	public void setLanguage(Locale l) {
	}

	@Override
	public void resetTTSPOS() {
	}

	@Override
	public void setRate(float spechRate) {
	}
	
	@Override
	public void startShare() {
	}
	@Override
	public void shareNow() {
	}

	@Override
	public void closeSpeachClicked() {
	}

}
