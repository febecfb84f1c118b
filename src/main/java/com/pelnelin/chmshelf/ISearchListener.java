/*
 * Callbacks for a search field: text changes, closing, and the hosting Context.
 */
package com.pelnelin.chmshelf;

import android.content.Context;

public interface ISearchListener {
	void OnTextChanged(CharSequence s);

	void OnClose();

	Context getContext();
}
