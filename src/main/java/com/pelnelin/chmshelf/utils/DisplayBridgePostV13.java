/*
 * Reads the display width through Display.getSize and falls back to Display.getWidth.
 */
package com.pelnelin.chmshelf.utils;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.Display;

public class DisplayBridgePostV13 implements IDisplayBridge {
	@SuppressLint("NewApi")
	@Override
	public int getDisplayWidth(Display display) {
		Point size = new Point();
		display.getSize(size);
		// A width of 10 pixels or less is treated as unusable, and getWidth is used instead.
		if (size == null || size.x <= 10)
			return display.getWidth();
		else
			return size.x;
	}
}
