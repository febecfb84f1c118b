/*
 * Shows a list of files in a support-library fragment and reports the tapped file to the hosting
 * activity. The data comes from a controller (out) that onCreate obtains from the application's
 * builder. Fragment and controller talk through two interfaces: the anonymous in object lets the
 * controller refresh, select and clear rows, while out supplies the adapter, the files and book
 * loading. An optional ad wrapper is created by reflection when the layout has an ad view, and it
 * is paused, resumed, reloaded and destroyed along with the fragment's lifecycle and visibility.
 */
package com.pelnelin.chmshelf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnelin.chmshelf.bridge.IAdViewWrap;
import com.pelnelin.chmshelf.notifications.ControlBuilderBase;
import com.pelnelin.chmshelf.notifications.ControlerPageBrowseAbstract;
import com.pelnelin.chmshelf.notifications.IActivityBrowse;
import com.pelnelin.chmshelf.notifications.ViewPageBrowseAbstract;

import java.io.File;

public class FragmentBrowse extends Fragment   implements  AdapterView.OnItemClickListener, 
		       ViewPageBrowseAbstract 
           				 {

	
	/**
	 * Stays null when the layout has no ad view or the wrapper class can't be instantiated, so
	 * every use is null-checked.
	 */
	IAdViewWrap aw=null;
	private ViewPageBrowseAbstract.IControlerView in;
	/**
	 * Created in onCreate, so it is set before onCreateView binds the list to its adapter.
	 */
	private ControlerPageBrowseAbstract.IViewControler out;
	
	private IActivityBrowse mCallback;
	/**
	 * Last visibility hint; onCreateView reads it to decide whether to request an ad immediately.
	 */
	private boolean m_bVisible;
	/**
	 * Cleared on the first onCreateView, so a recreated view of the same instance doesn't load the
	 * books again.
	 */
	private boolean m_loadBookOnCreate=true;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		conditionalDelayedLoadAdd();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		Log.d("Ads","Meu setUserVisibleHint "+isVisibleToUser);
		m_bVisible=isVisibleToUser;
		if(aw!=null){
			if(isVisibleToUser){
				aw.onResume();
				conditionalDelayedLoadAdd();
			}
			else{
				aw.onPause();
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	
	private void conditionalDelayedLoadAdd() {

		// reload the ad shortly after, if it is running
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(aw!=null){
					aw.loadRequestIfRunning();
				}
			}
		}, 100);	
	}

	@Override
	public void onDestroy() {
		Log.d("Ads","Meu onDestroy"+stat());
		if(aw!=null){
			aw.onDestroy();
		}
		super.onDestroy();
	}
	
	private String stat(){
		return " fragment ";
	}
	
	@Override
	public void onDestroyView() {
		Log.d("Ads","Meu onDestroyView"+stat());
		
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		Log.d("Ads","Meu onPause"+stat());
		if(aw!=null){
			aw.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d("Ads","Meu onResume"+stat());
		if(aw!=null){
			aw.onResume();
		}
		super.onResume();
	}

	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The list position maps straight to the controller's file; mCallback was set in
			// onAttach.
			File value=out.getFile(position);
            mCallback.onFileSelected(value);
        
	}

	private void setup(ListView lv) {
		lv.setAdapter(out.getAdapter());
		
		lv.setOnItemClickListener(this);
		
	}


	
	
	
	View parrent_view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		
		// Ensures in exists even if onCreate has not built it.
		this.initMVC_in_Interfaces();

		
		
		parrent_view=inflater.inflate(R.layout.fr_chm_browse, container, false);
		ListView lv = (ListView) parrent_view.findViewById(R.id.browse_lv);
		
		// The empty-list notice is shown while the adapter has no items.
		lv.setEmptyView(parrent_view.findViewById(R.id.empty_list_notification)); 
		setup(lv);
		

		if(m_loadBookOnCreate){
			m_loadBookOnCreate=false;
			// When the controller reports that nothing could be read, a full list update is
			// requested instead.
			if(!out.tryReadBooks()){
				out.updateBokList();
			}
		}
			
		
		View v = parrent_view.findViewById(R.id.adView);
		if(v!=null){
			// The wrapper is created once per fragment instance; a recreated view reuses it and
			// only rebinds it to the new ad view.
			if(aw==null){
				try {
					aw =(IAdViewWrap)Class.forName("com.pelnelin.chmshelf.bridge.AdViewWrap").newInstance();
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			if(aw!=null){
				aw.setAdView(v);
				// When the fragment is hidden, the request waits for setUserVisibleHint(true) to
				// trigger a reload.
				if(m_bVisible){
					aw.loadRequest();
				}
			}
		}
		
		
		
		return parrent_view;
	}

	
    @Override  
    public void onAttach(Activity activity) {  
        super.onAttach(activity); 
        try {  
            // The host must implement IActivityBrowse; otherwise the cast failure is rethrown with
            // a message naming the activity.
            mCallback = (IActivityBrowse) activity;  
        } catch (ClassCastException e) {  
            throw new ClassCastException(activity.toString()  
                    + " must implement OnFileSelectedCallback");  
        }  
    } 
    
	@Override
	public void initMVC_in_Interfaces() {
		// Idempotent, because both onCreate and onCreateView call it.
		if(in==null){
			in=new ViewPageBrowseAbstract.IControlerView() {
			
				@Override
			public void refresh() {
				out.refreshBokList();
			}
			
			@Override
			public void updateVisibleEmpty() {
				
			}
			
			@Override
			public void openDrawer() {
				
			}

			@Override
			public View getView() {
				// Null until onCreateView has run.
				return parrent_view;
			}

			@Override
			public void removeSelection() {
				// Restores the default state drawable on the selected row and clears the selection
				// with -1.
				if(parrent_view!=null){
					ListView lv = (ListView) parrent_view.findViewById(R.id.browse_lv);
					View sele = lv.getSelectedView();
					if(sele!=null){
						sele.setBackgroundResource(R.drawable.lv_states);
					}
					lv.setSelection(-1);
				}
			}

			@Override
			public void select(int position) {
				if(parrent_view!=null){
						// The old row's background is reset before moving, then the newly selected
						// row is highlighted; getSelectedView can return null, hence both checks.
						ListView lv = (ListView) parrent_view.findViewById(R.id.browse_lv);
       					View sele = lv.getSelectedView();
       					if(sele!=null){
           					sele.setBackgroundResource(R.drawable.lv_states);
       					}
       					lv.setSelection(position);
       		   			sele = lv.getSelectedView();
       					if(sele!=null){
           					sele.setBackgroundResource(R.drawable.selected);
       					}
       					
				}
   			
			}
		};
		}
    	
	}

	@Override
	public ViewPageBrowseAbstract.IControlerView getIn() {
		return in;
	}

	@Override
	public void setOut(ControlerPageBrowseAbstract.IViewControler inControler) {
		out=inControler;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.initMVC_in_Interfaces();
		// Requires an arguments bundle; the int under "controler" picks which controller the
		// builder creates.
		int pos=getArguments().getInt("controler");
		ControlBuilderBase builder=ApplicationChmReader.getBuilder();
		// in is passed so the new controller can call back into this view.
		out=builder.newControlerBrowse(in,pos);
		
		
		
		super.onCreate(savedInstanceState);
	}
	
	
	
}
