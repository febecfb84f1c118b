/*
 * Starts the load task with a plain execute, then frees the shared instance even if that call
 * throws.
 */
package com.pelnelin.chmshelf.bridge;

import com.pelnelin.chmshelf.HtmlLoadTask;

public class HtmlLoadPreHoneycomb extends HtmlLoad{

	@Override
	public void doLoad(HtmlLoadTask task, CharSequence path) {
		try{
			task.execute(path);
		} finally{
			if (isSingleton) isManaged = false;
		}
		
	}
}
