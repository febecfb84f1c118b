/*
 * Base for page models: it holds the title, the current-page flag and the progress value, and
 * hands out a per-instance key from a static counter.
 */
package com.pelnelin.chmshelf;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.pelnelin.chmshelf.notifications.IControlerBridge;

public abstract class ModelPage implements IControlerBridge {

	private static int nextKey = 1;
	
	
	/**
	 * Shared monitor guarding nextKey across all pages.
	 */
	public static char[] lock = new char[] { 'l' };
	protected CharSequence title;
	protected boolean isCurrent;
	private int progressPos = 5;
	// унікальний ключ сторінки, призначається при першому запиті
	private Integer key = null;
	protected boolean drawerOpened = false;
	// лічильник незавершених операцій завантаження
	protected int mDrawerOpts = 0;
	// текст попередньої помилки
	protected String error = "";

	@Override
	public String toString() {
		return getTitle().toString();
	}

	/**
	 * Returns a copy of the title's characters, and an empty array when the title is null.
	 */
	public char[] getTitleChars() {
		if (title == null)
			return new char[0];
		char[] ch = new char[title.length()];
		for (int i = 0; i < title.length(); i++) {

			ch[i] = title.charAt(i);
		}
		return ch;
	}

	public static char[] getLock() {
		return lock;
	}

	public ModelPage(CharSequence title) {
		super();
		this.title = title;
	}

	public CharSequence getTitle() {
		return title;
	}

	public void setTitle(CharSequence mTitle) {
		this.title = mTitle;
	}

	public int getProgressPos() {
		return progressPos;
	}

	public void setProgressPos(int progressPos) {
		this.progressPos = progressPos;
		// Each subclass decides whether the change reaches the view.
		notifyProgress();
	}


	public int getKey() {
		// The key is fixed on the first call: the first page to ask gets 1, the next gets 2, and
		// later calls return the stored value.
		if (key != null)
			return key;
		synchronized (lock) {
			key = nextKey++;
			return key;
		}
	}

	public void notifyCurrentPage(boolean b) {
		isCurrent = b;

	}

	protected abstract Fragment newFragment();

	public static Handler handler = null;

}
