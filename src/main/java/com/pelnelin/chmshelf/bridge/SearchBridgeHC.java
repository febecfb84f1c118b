/*
 * Adapts the platform android.widget.SearchView to ISearchListener. Submits and text edits both
 * call OnTextChanged, closing calls OnClose, and focus gain requests the soft keyboard through the
 * input method service. The constructor throws for any other view, so SearchBridge then reads text
 * by reflection instead.
 */
package com.pelnelin.chmshelf.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import com.pelnelin.chmshelf.ISearchListener;

public class SearchBridgeHC extends SearchBridge {
	@SuppressLint("NewApi")
	protected void innerSetEvents(View view, final ISearchListener l) 
	{	
		((SearchView)view).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						
			// Returning true tells the SearchView the submit was handled.
			@Override
			public boolean onQueryTextSubmit(String query) {
				l.OnTextChanged(query);				
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String query) {
				l.OnTextChanged(query);
				return true;
			}
		});
		((SearchView)view).setOnCloseListener(new SearchView.OnCloseListener() {			
			@Override
			public boolean onClose() {
				l.OnClose();
				return true;
			}
		});
	    ((SearchView) view).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only focus gain acts; focus loss is ignored.
				if(hasFocus)
				    showInputMethod(v.findFocus());
			}
			
			// Asks the keyboard for the focused child found by findFocus, and does nothing when
			// the service lookup returns null.
			private void showInputMethod(View view) {
				InputMethodManager imm = (InputMethodManager) l.getContext().getSystemService(
		                 Context.INPUT_METHOD_SERVICE);
		         if (imm != null) {
		             imm.showSoftInput(view, 0);
		         }

			}
					
		});	
	}
		
	@SuppressLint("NewApi")
	protected CharSequence innerGetText(View view)
	{
		// Valid cast: construction already required a SearchView.
		return ((SearchView)view).getQuery();
	}	
		
	public SearchBridgeHC(View view) {
		if (!(view instanceof SearchView))
			throw new UnsupportedOperationException("Invalid view tyle");
	}
}
