package com.pelnelin.chmshelf.bridge;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Clipboard access for API 11 and later. It is a class of its own so that older devices never
 * load ClipData.
 */
public class ClipboardNewBridge {

	/**
	 * Text of the first item of the primary clip, or "" when there is none.
	 */
	@SuppressLint("NewApi")
	public static String getText(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0)
			return "";
		CharSequence text = clip.getItemAt(0).coerceToText(context);
		return text == null ? "" : text.toString();
	}
}
