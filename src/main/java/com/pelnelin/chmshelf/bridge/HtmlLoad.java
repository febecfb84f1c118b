/*
 * Hands out an object that starts an HtmlLoadTask, built from one of two class names by
 * Utils.createHoneycombCompat. A single shared instance is lent out while isManaged is false.
 * Callers that arrive while it is lent get a new instance instead. The subclasses clear isManaged
 * after doLoad on the shared instance, which frees it again.
 */
package com.pelnelin.chmshelf.bridge;

import com.pelnelin.chmshelf.HtmlLoadTask;
import com.pelnelin.chmshelf.utils.Utils;

/**
 * layer to work with different versions of AsyncTask
 *
 */
public abstract class HtmlLoad {
	protected static HtmlLoad singleton = null;
	
	/**
	 * True while the shared instance is lent out and its doLoad has not yet run.
	 */
	protected static boolean isManaged = false;
	
	/**
	 * Marks the shared instance, so only its doLoad clears isManaged.
	 */
	protected boolean isSingleton = false;
	
	public static HtmlLoad createInstance(){
		if (singleton==null){	
			singleton = (HtmlLoad) Utils.createHoneycombCompat("com.pelnelin.chmshelf.bridge.HtmlLoadPreHoneycomb", 
					"com.pelnelin.chmshelf.bridge.HtmlLoadPostHoneycomb");
			singleton.isSingleton = true;
		}
		if (!isManaged) {
			isManaged = true;
			return singleton;
		}else 
			return ((HtmlLoad)Utils.createHoneycombCompat("com.pelnelin.chmshelf.bridge.HtmlLoadPreHoneycomb", 
					"com.pelnelin.chmshelf.bridge.HtmlLoadPostHoneycomb")); 
	}
	
	/**
	 * Starts the task with path as its argument.
	 */
	public abstract void doLoad(HtmlLoadTask task, CharSequence path);
}
