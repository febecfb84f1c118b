/*
 * Keeps one static list of open tabs, each a CHM document page or a browse page, and exposes it
 * through a lazily built IControlerModel. The inner ControlBuilder links views to controllers:
 * newShelfControler wires the shelf controller and stores its model-facing side in out. The
 * per-page builders look pages up by key and attach a view plus out's page-shelf controller to the
 * page's existing controller. Because tab_list is static, every ModelShelf instance and every
 * builder reads and changes the same tabs.
 */
package com.pelnelin.chmshelf;

import android.support.v4.app.LoaderManager;
import android.util.Log;

import com.pelnelin.chmshelf.notifications.ControlBuilderBase;
import com.pelnelin.chmshelf.notifications.ControlerPageAbstract;
import com.pelnelin.chmshelf.notifications.ControlerPageBrowseAbstract;
import com.pelnelin.chmshelf.notifications.ControlerPageCHMAbstract;
import com.pelnelin.chmshelf.notifications.ControlerShelfAbstract;
import com.pelnelin.chmshelf.notifications.ModelPageBrowseAbstract;
import com.pelnelin.chmshelf.notifications.ModelPageCHMAbstract;
import com.pelnelin.chmshelf.notifications.ModelShelfAbstract;
import com.pelnelin.chmshelf.notifications.ViewPageBrowseAbstract;
import com.pelnelin.chmshelf.notifications.ViewPageCHMAbstract;
import com.pelnelin.chmshelf.notifications.ViewShelfAbstract;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The final listener for all events defined in interfaces is created one time only
 */
public final class ModelShelf extends ModelShelfAbstract {
	/**
	 * Shared do-nothing controller returned by getPageControler when the index lookup fails; it is
	 * built on the first such call and reused afterwards.
	 */
	private static ControlerPageAbstract controlerPageAbstractdummy = null;
	/**
	 * Compute this so all tabs will use the same list not per Model instance
	 */
	protected final static Vector<ModelPage> tab_list = new Vector<ModelPage>();
	/**
	 * Defines a controler that will control most of the signals at the application
	 * scope and not just tab scope
	 */
	private class ControlBuilder extends ControlBuilderBase{
		/**
		 * Passes this model's in to the new shelf controller and keeps the controller's
		 * model-facing side in out. The page builders below read out.getPageShelfControler(), so
		 * out must already be set when they run.
		 */
		@Override
		public ControlerShelfAbstract.IViewControler newShelfControler(ViewShelfAbstract.IControlerView inView) {
			ControlerShelf sc = new ControlerShelf(inView, ModelShelf.this.in);
			ModelShelf.this.out = sc.inModel;
			return sc.inView;
		}
		/**
		 * Linear scan for the first page whose getKey() equals key, or null when none does. The
		 * pos arguments below are therefore matched against keys, not list positions.
		 */
		private ModelPage findByKey(int key){
			 for(int i=0;i<tab_list.size();i++){
				 if(tab_list.elementAt(i).getKey() == key){
					 return tab_list.elementAt(i);
				 }
			 }
			 return null;
		}
		@Override
		public ControlerPageCHMAbstract.IViewControler newControlerCHM(ViewPageCHMAbstract.IControlerView _inView, int pos) {
			// Casts the found page to the CHM model and takes the controller from getControler,
			// the same call append used to initialise it with a null view. init runs again with
			// the real view, then the page's out is pointed at that controller's model side.
			ModelPageCHMAbstract modelPage = (ModelPageCHMAbstract) findByKey(pos);
			ModelPageCHMAbstract.IControlerModel inModel = modelPage.getIn();
			ControlerPageCHMAbstract conntrolerCHM = modelPage.getControler();
			conntrolerCHM.init(_inView, inModel, ModelShelf.this.out.getPageShelfControler());
			modelPage.setOut(conntrolerCHM.inModel);
			return conntrolerCHM.getInView();
		}
		@Override
		public ControlerPageBrowseAbstract.IViewControler newControlerBrowse(ViewPageBrowseAbstract.IControlerView _inView, int pos) {
			ModelPage pageModel = findByKey(pos);
			// Logs the key, the list size and the list contents when no page has that key, to show
			// which lookup failed.
			if(pageModel == null) Log.i("ControlerPageBrowseAbstract", "retrieving controler at pos "+pos+" tab_list size"+tab_list.size() + " tab elems "+ tab_list.toString());
			ModelPageBrowseAbstract modelPage = (ModelPageBrowseAbstract) pageModel;
			ModelPageBrowseAbstract.IControlerModel inModel = modelPage.getIn();
			// Browse pages hand out their controller through getPageControler, cast to the browse
			// type; addBrowse itself calls no init, so this is where the view is wired in.
			ControlerPageBrowseAbstract controlerBrowse = (ControlerPageBrowseAbstract) modelPage.getPageControler();
			controlerBrowse.init(_inView, inModel, ModelShelf.this.out.getPageShelfControler());
			modelPage.setOut(controlerBrowse.inModel);
			return controlerBrowse.inView;
		}
	}
	
	@Override
	public void initMVC_in_Interfaces() {
		// Builds in only once; later calls keep the existing instance.
		if (in == null) {
			in = new IControlerModel(){

				@Override
				public void append(final File file, final LoaderManager loadManager, final ControlerShelfAbstract.IPageShelfControler inPageControler) {
					final ModelPageCHM p = new ModelPageCHM(file);
					ControlerPageCHMAbstract controler = p.getControler();
					// The controller gets a null view because none exists yet, and newControlerCHM
					// supplies it later. The page joins tab_list before loadFile starts, so it is
					// already listed while loading runs.
					controler.init(null, p.getIn(), inPageControler);
					tab_list.add(p);
					p.loadFile(loadManager);
				}

				@Override
				public int getPageCount() {
					return tab_list.size();
				}

				@Override
				public ModelPage getPageInformation(int documentIndex) {
					return tab_list.elementAt(documentIndex);
				}

				@Override
				public ControlerPageAbstract getPageControler(final int currentPageIdx) {
					final ModelPage pageModel;
					try{
						// Any failure of get, such as a negative index or one past the end, falls
						// through to the shared do-nothing controller instead of propagating.
						pageModel =  tab_list.get(currentPageIdx);
					}catch(Throwable err){
						if(controlerPageAbstractdummy == null){
							controlerPageAbstractdummy = new ControlerPageAbstract(){
								@Override
								public void openDrawer() {}
								@Override
								public void refresh() {}
								@Override
								public boolean prev() {return false;}
								@Override
								public void next() {}
								@Override
								public int getProgress() {return 0;}
								@Override
								public void notifyProgress() {}
								@Override
								public CharSequence getTitle() {return "";}	
								@Override
								public char[] getTitleChars() {return "".toCharArray();}
								@Override
								public void toggleZoomControls() {}
								@Override
								public void searchClose() {}
								@Override
								public void searchNext(boolean next, CharSequence text) {}
								@Override
								public void speachClicked() {}
								@Override
								public void speakNext() {}
								@Override
								public void requestSpechStatus() {}
								@Override
								public void toggleTTSPanel() {}
								@Override
								public void setLanguage(Locale lang) {}
								@Override
								public void resetTTSPOS() {}
								@Override
								public void setRate(float rate) {}
								@Override
								public void startShare() {}
								@Override
								public void shareNow() {}
								@Override
								public void closeSpeachClicked() {}
							};
						}
						return controlerPageAbstractdummy;
					}
					return pageModel.getPageControler();
				}

				@Override
				public List<ModelPage> getTabs() {
					// Returns the live static list, so changes made through it are seen by every
					// user of tab_list.
					return tab_list;
				}

				@Override
				public void remove(int modelPostion) {
					// Removes by position, and later tabs shift down one index; removing index 1
					// of 3 moves the third tab to index 1.
					tab_list.remove(modelPostion);
				}

				@Override
				public void onDestroy() {
				}

				@Override
				public void notifyCurrentPage(int pos) {
					// Tells each page whether it is the one at pos. With three tabs and pos 1,
					// only the second page gets true; a pos outside the list gives every page
					// false.
					for(int i=0;i<tab_list.size(); i++){
						ModelPage page = tab_list.get(i);
						page.notifyCurrentPage(pos == i);
					}
				}

				@Override
				public void addBrowse() {
					// Browse tabs are built from a StringBuilder holding "Browse", with no file
					// and no loading started.
					final ModelPageBrowse p = new ModelPageBrowse(new StringBuilder("Browse"));
					tab_list.add(p);
				}						
			};	
		}
	}
	
	@Override
	public ControlBuilderBase getControlBulder() {
		// Creates the builder once and stores it in the inherited controlBulder field, then defers
		// to the superclass getter.
		if(controlBulder == null){
			controlBulder = new ControlBuilder();
		}
		return super.getControlBulder();
	}
	

}
