/*
 * Abstracts how a Display's width in pixels is read, so callers can choose the getSize-based or
 * the getWidth-based implementation.
 */
package com.pelnelin.chmshelf.utils;

import android.view.Display;

public interface IDisplayBridge {
	int getDisplayWidth(Display display);
}
