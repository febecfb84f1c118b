/*
 * Hosts a book page: a WebView for content and a sliding pane with a table-of-contents list, both
 * driven by a controller (out) from the application's builder. initializeLoading creates and wires
 * that controller only once the view exists and the page is visible. Whichever of onCreateView and
 * setUserVisibleHint comes second triggers it, with mReloadPending recording that the view is
 * waiting. The in object lets the controller load pages or images, run page scripts for speech and
 * selection, check TOC rows, toggle the pane and save the scroll position. onDestroyView saves the
 * scroll, tells the controller the view is gone and drops every view reference.
 */
package com.pelnelin.chmshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnelin.chmshelf.bridge.ClipboardNewBridge;
import com.pelnelin.chmshelf.bridge.JSObject;
import com.pelnelin.chmshelf.notifications.ControlerPageCHMAbstract;
import com.pelnelin.chmshelf.notifications.ViewPageCHMAbstract;
import com.pelnelin.chmshelf.utils.Utils;

public class FragmentCHM extends Fragment   implements  ViewPageCHMAbstract{


	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// loading is deferred until the page becomes visible

		super.setUserVisibleHint(isVisibleToUser);
		mVisibleToUser=isVisibleToUser;
		// The view was created while hidden, so its deferred loading runs now.
		if(isVisibleToUser && mReloadPending){
			initializeLoading();
		}
		// Leaving the page hides the share controls and clears any search.
		if(!isVisibleToUser && out!=null){
			out.hideShare();
			out.clearSearch();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		parrent_activity=activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Prevents a later visibility change from loading into a destroyed view.
		mReloadPending=false;
		
		if(out!=null){
			out.onViewStatus(false);
		}
		
		if(wb!=null){
			wb.stopLoading();
		}
		
		// Runs before wb is nulled, since stroreScroll reads the WebView's scroll offsets.
		if(in!=null){
			in.stroreScroll();
		}
		
		
		
		
		// With these nulled, the in callbacks that check them do nothing until the next
		// initializeLoading.
		wb = null;
		parrent_view = null;
		listView = null;
		sp = null;
		lvAdapter = null;
		
		
	}
	
	
	
	private ViewPageCHMAbstract.IControlerView in;
	private ControlerPageCHMAbstract.IViewControler out;
	
	/**
	 * Created in onCreateView when the JavaScript bridge is usable, and given the new controller
	 * in initializeLoading.
	 */
	JSObject jsObjectHolder;
	
	private AdapterView.OnItemClickListener lvItemClickListener;
	private View parrent_view;
	private WebView wb;
	ListAdapter lvAdapter;
	SlidingPaneLayout sp;
	ListView listView;
	
	protected LayoutInflater mInflater;
	private Activity parrent_activity;
	/**
	 * Set when onCreateView ran while hidden; cleared once loading starts or the view is
	 * destroyed.
	 */
	private boolean mReloadPending;
	private boolean mVisibleToUser;
	
	
	@Override
	public ViewPageCHMAbstract.IControlerView getIn() {
		return in;
	}

	@Override
	public void initMVC_in_Interfaces() {
		if(in==null){
			// Each callback reads the current wb, listView, sp and parrent_view fields, so it acts
			// on whichever view is alive.
			in=new ViewPageCHMAbstract.IControlerView() {
			
				@Override
			public void resetTTSPOS() {
				if(wb!=null)
					wb.loadUrl("javascript:if(chmAppUtilities)chmAppUtilities.getInstance().resetPos();false");
			}
				@Override
			public void speakNext() {
					if(wb!=null){
						wb.loadUrl("javascript:chmAppUtilities.getInstance().step();false");
					}
			}

			@Override
			public void shareNow() {
				// Hides the share controls, then offers the clipboard text as text/plain through a
				// chooser.
				out.hideShare();
					if(wb!=null){
				        Intent sendIntent = new Intent();
				        sendIntent.setAction(Intent.ACTION_SEND);
				        String sharedText = readFromClipboard(getActivity());
				        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				        sendIntent.setType("text/plain");
				        startActivity(Intent.createChooser(sendIntent,"Share text to.."));
					}
			}
			
			@Override
			public void startShare() {
				// Selection is started by dispatching a shift-key press, which is skipped when
				// only images can be shared.
				if(wb!=null && !JSObject.isImageShareOnly()){
					// now try to emulate selection
					emulateShiftHeld(wb);
					
				}
			}
			
			
			@Override
			public void setSpeach(boolean b) {
				if(wb!=null){
				// Enabling runs a fixed series of script URLs from Messages, picking one of two
				// variants by JSObject.isJSBroken, then steps once; disabling resets the
				// highlight.
				if(b){
					wb.loadUrl(Messages.getString("MyWebClient.26"));    //$NON-NLS-1$
					wb.loadUrl(Messages.getString("MyWebClient.27"));    //$NON-NLS-1$
					if(JSObject.isJSBroken()){
						wb.loadUrl(Messages.getString("MyWebClient.25"));  //$NON-NLS-1$
					}
					else{
						wb.loadUrl(Messages.getString("MyWebClient.24"));  //$NON-NLS-1$
					}
					wb.loadUrl(Messages.getString("MyWebClient.28"));    //$NON-NLS-1$
					wb.loadUrl(Messages.getString("MyWebClient.29"));    //$NON-NLS-1$
					wb.loadUrl(Messages.getString("MyWebClient.30"));   //$NON-NLS-1$
					wb.loadUrl("javascript:chmAppUtilities.getInstance().step();false");
					}
				else
					wb.loadUrl("javascript:if(typeof chmAppUtilitiesG !== 'undefined')chmAppUtilitiesG.getInstance().resetHighlight();false");
				}
				
			}
			
			@Override
			public void notifyZoom(int pZoom) {
				// A zoom of 0 or less changes nothing; 1 calls showZomControls with false, and 2
				// calls it with true and opens the zoom picker.
				if(wb!=null && pZoom>0){
					Utils.showZomControls(wb.getSettings(), pZoom==2);
					if(pZoom==2){
						wb.invokeZoomPicker();
					}
				}
			}

		
			@Override
			public WebView getBrowser() {
				return wb;
			}

			@Override
			public void clearSelection() {
				if(listView!=null){
					
				// A negative position means no row is checked.
				int pos=listView.getCheckedItemPosition();
				if(pos>=0)
					listView.setItemChecked(pos,false);
				}
			}

			@Override
			public void setItemChecked(int position, boolean b, View v) {
				if(listView!=null){
					listView.setItemChecked(position,b);
				}
			}

			@Override
			public void stopLoading() {
				wb.stopLoading();
			}

			@Override
			public CharSequence getLastUrl() {
				// Returns a new StringBuilder holding the original URL, or null when there is no
				// view or no URL.
				return (parrent_view!=null && wb!=null && wb.getOriginalUrl()!=null)?new StringBuilder().append(wb.getOriginalUrl()):null;
			}

			@Override
			public void openDrawer() {
				// Toggles the pane open or closed.
				if(parrent_view!=null && sp!=null){
					if(sp.isOpen()){
						sp.closePane();
					}
					else{
						sp.openPane();
					}
				}
			}

			@Override
			public Activity getActivityContext() {
				return parrent_activity;
			}

			@Override
			public void stroreScroll() {
				if(wb!=null){
					out.setScrollPos(wb.getScrollX(),wb.getScrollY());
				}
			}

			@Override
			public void loadUrl(CharSequence url, String mime, byte  []data, boolean refresh) {
				if(wb!=null){
					// The refresh flag is handed to the web client before the load starts.
					out.getWebClient().setRefresh(refresh);
					// Without a MIME type, raw data is decoded with the default charset and shown
					// as HTML with url as the base and history URL; otherwise the URL itself is
					// loaded.
					if(mime==null){
						if(data!=null){
							wb.loadDataWithBaseURL(url.toString(),new String(data),"text/html","UTF-8",url .toString());  //$NON-NLS-1$ //$NON-NLS-2$
						}
						else if(url!=null){
							wb.loadUrl(url .toString());
						}
						return;
					}
					if(mime.startsWith("image/")){  //$NON-NLS-1$
						// Scans back to the last '/' to keep only the file name, e.g. "x/img.gif"
						// gives pos 1, then 2, so the src is "img.gif", resolved against the base
						// url.
						int pos= url.length()-1;
						while(pos>0 && url.charAt(pos)!='/')pos--;
						++pos;
						
						// The display width sets both the viewport width and the image width.
						int width=Utils.getDisplayWidth(parrent_activity);

						StringBuilder html = new StringBuilder();
						
						html.append("<html><head><title>Example</title>");
						html.append("<meta name=\"viewport\" content=\"width="+width+", initial-scale=0.65 \" /></head>");
						html.append("<body><center><img width=\""+width+"\" ");
						html.append("src=\""+url.subSequence(pos, url.length())+"\" /></center>");
						html.append("</body></html>");
						wb.loadDataWithBaseURL(url.toString(),html.toString(),"text/html","UTF-8",url .toString());  //$NON-NLS-1$ //$NON-NLS-2$
					}
					else{
						// Non-image types are loaded directly by URL.
						wb.loadUrl(url .toString());
					}
				}
			}
		};
		}		
	}	
	
	
	
	/*
	 * 
	 *  SHARING 
	 * 
	 * */
	
	@SuppressLint("NewApi")
	public String readFromClipboard(Context context) { 
	    // Before Honeycomb the old text ClipboardManager is read, and null becomes ""; newer
	    // versions go through ClipboardNewBridge.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
	        CharSequence text=clipboard.getText();
	        return text==null?"":text.toString();
	    } else { 
	        return ClipboardNewBridge.getText(getActivity());
	    }
	} 	

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		parrent_view=inflater.inflate(R.layout.fr_chm_reader, container, false);
		WebView wb = (WebView) parrent_view.findViewById(R.id.web);
		if(wb!=null){
			wb.getSettings().setDefaultTextEncodingName("UTF-8");  //$NON-NLS-1$
		}
		
		// The JavaScript interface is added only when JSObject doesn't report JavaScript as
		// broken; out may still be null here, and initializeLoading later re-inits the holder.
		if(!JSObject.isJSBroken()){
			jsObjectHolder=JSObject.createInstance(out);
			wb.addJavascriptInterface(jsObjectHolder.getJSObject(),"chmReaderInjectedObject"); //$NON-NLS-1$
		}
		
		   wb.setVerticalScrollBarEnabled(true);
           wb.setHorizontalScrollBarEnabled(true);
           

		// When hidden, loading waits for setUserVisibleHint(true).
		if(mVisibleToUser){
			initializeLoading();
		}
		else{
			mReloadPending=true;
		}
		
		return parrent_view;
	}

	private void emulateShiftHeld(WebView view)  
	{  
	    try  
	    {  
	            // A shift key-down is dispatched to the WebView, and any failure is only logged.
	            KeyEvent shiftPressEvent = new KeyEvent(0,0, KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);  
	            shiftPressEvent.dispatch(view);  
	    }  
	    catch (Exception e)  
	    {  
	            Log.e("dd", "Exception in emulateShiftHeld()", e);  
	    }  
	}  	
	
	
	@SuppressLint("SetJavaScriptEnabled") private void initializeLoading() {
		// Cleared first so a later visibility change doesn't repeat the load.
		mReloadPending=false;
		
		initMVC_in_Interfaces();
		int pos=getArguments().getInt("controler");
		// Each call creates a fresh controller for this view, indexed by the "controler" argument.
		out=ApplicationChmReader.getBuilder().newControlerCHM(in,pos);
		if(jsObjectHolder!=null){
			jsObjectHolder.init(out);
		}
		
		sp=(SlidingPaneLayout)parrent_view.findViewById(R.id.drawer_layout);
		listView = (ListView)parrent_view.findViewById(R.id.listViewToc);
		wb = (WebView)parrent_view.findViewById(R.id.web);
		
		lvItemClickListener = out.getLVItemClickedListener();
		lvAdapter = out.getLVAdapter();
		
		// The controller supplies the pane listener, the TOC click handler and adapter, and both
		// WebView clients.
		sp.setPanelSlideListener(out.getPanelSlideListener());
		listView .setOnItemClickListener(lvItemClickListener);
		listView.setAdapter(lvAdapter);
		
		
		wb.setWebViewClient(out.getWebClient());
		wb.setWebChromeClient(out.getWebChromeClient());
		WebSettings s=wb.getSettings();
		s.setDefaultTextEncodingName("UTF-8"); //$NON-NLS-1$
   
		s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setJavaScriptEnabled(true);
        
		// 0 leaves zoom controls alone; otherwise as in notifyZoom.
		final int nZoom = out.getZoom();
		if(nZoom>0){
			Utils.showZomControls(s, nZoom==2);
			if(nZoom==2){
				wb.invokeZoomPicker();
			}
		}
        // The controller learns the view is live before it reloads the content into it.
        out.onViewStatus(true);
        out.reload();
	}

	@Override
	public void setOut(ControlerPageCHMAbstract.IViewControler inControler) {
		out=inControler;
	}

}
