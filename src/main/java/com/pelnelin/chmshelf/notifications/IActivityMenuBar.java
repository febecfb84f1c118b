/*
 * Declares what a hosting activity must provide for menu-bar actions: switching and closing tabs,
 * page navigation, display toggles, speech, sharing and folder choice. It also supplies the
 * adapter, width, titles and paint the bar uses to draw its tab drop-down.
 */
package com.pelnelin.chmshelf.notifications;

import android.app.Activity;
import android.text.TextPaint;
import android.widget.ListAdapter;

/**
 * What the menu bar and its popup menus ask of the hosting activity.
 */
public interface IActivityMenuBar {
	void onMenuBarDestroy();

	void setPageChangeCbk(ITitleListener l);

	void change(int which);

	void next();

	boolean prev();

	void toggleZoomControls();

	void changeBrightness();

	void changeOrientation();

	void showTTs();

	void shareDialog();

	void endActivity();

	void selectFolder();

	void goFullScreen();

	void openDrawer();

	void refresh();

	void close();

	void minimize();

	Activity getActivity();

	ListAdapter getSpinnerAdapter();

	int getSpinnerMaxWidth();

	char[] getTitle(int index);

	TextPaint getTextPaint();
}
