/*
 * Adapts the support-library SearchView to ISearchListener. Query submits and edits both go to
 * OnTextChanged, closing goes to OnClose, and gaining focus asks the input method service to show
 * the soft keyboard. The constructor rejects other view types, which makes SearchBridge fall back
 * to reflection.
 */
package com.pelnelin.chmshelf.bridge;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelnelin.chmshelf.ISearchListener;

public class SearchBridgeEclair extends SearchBridge {
	protected void innerSetEvents(View view, final ISearchListener l) 
	{	
		((SearchView)view).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						
			// Returning true marks the submit as handled by this listener.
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
				// Losing focus does nothing; the keyboard is only requested on gaining it.
				if(hasFocus)
				    showInputMethod(v.findFocus());
			}
			
			// Targets the view that holds focus inside the search view, found with findFocus, and
			// skips the request when the service is unavailable.
			private void showInputMethod(View view) {
				InputMethodManager imm = (InputMethodManager) l.getContext().getSystemService(
		                 Context.INPUT_METHOD_SERVICE);
		         if (imm != null) {
		             imm.showSoftInput(view, 0);
		         }

			}
					
		});	
	}
	
	protected CharSequence innerGetText(View view)
	{
		// The cast holds because the constructor accepted only SearchView instances.
		return ((SearchView)view).getQuery();
	}	
		
	public SearchBridgeEclair(View view) {
		if (!(view instanceof SearchView))
			throw new UnsupportedOperationException("Invalid view tyle");
	}
}
