/*
 * Reads the display width only through the older Display.getWidth call.
 */
package com.pelnelin.chmshelf.utils;

import android.view.Display;

public class DisplayBridgePreV13 implements IDisplayBridge {
	@Override
	public int getDisplayWidth(Display display) {
		return display.getWidth();
	}
}
