/*
 * Looks up user-visible strings in the com.pelnelin.chmshelf.messages resource bundle; a missing
 * key returns the key wrapped in exclamation marks, for example !title!.
 */
package com.pelnelin.chmshelf;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("com.pelnelin.chmshelf.messages");

	private Messages() {
	}

	public static String getString(String key) {
		String string = null;
		try {
			string = RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			string = new StringBuilder().append('!').append(key).append('!')
					.toString();
		}
		return string;
	}
}
