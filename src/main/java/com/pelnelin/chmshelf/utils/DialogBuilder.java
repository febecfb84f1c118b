/*
 * Builds an AlertDialog.Builder that uses the dark app theme, trying the themed two-argument
 * constructor first and then a themed context wrapper, and may return null.
 */
package com.pelnelin.chmshelf.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.pelnelin.chmshelf.R;

import java.lang.reflect.Constructor;

public class DialogBuilder {

	public static final AlertDialog.Builder doBuildDialog(Context context) {
		AlertDialog.Builder builder = null;
		// On API 11 and later the (Context, int) constructor is reached by reflection. Any failure
		// is swallowed and leaves builder null.
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				Constructor<AlertDialog.Builder> constructor = AlertDialog.Builder.class
						.getConstructor(Context.class, int.class);
				builder = constructor.newInstance(context,
						R.style.AppBaseThemeDark);
			} catch (Throwable t) {
			}
		}
		// If the fallback also throws, null is returned, so callers must check the result.
		if (builder == null) {
			try {
				builder = new AlertDialog.Builder(new ContextThemeWrapper(
						context, R.style.AppBaseThemeDark));
			} catch (Throwable t) {
			}
		}
		return builder;
	}
}
