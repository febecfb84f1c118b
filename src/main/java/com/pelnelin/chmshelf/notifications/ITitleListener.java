package com.pelnelin.chmshelf.notifications;

/**
 * Receives title and progress changes of the tab at pos.
 */
public interface ITitleListener {
	void setTitle(int pos, CharSequence text);

	/** A negative value means indeterminate progress. */
	void setProgres(int pos);
}
