package com.pelnelin.chmshelf.bridge;

import com.pelnelin.chmshelf.chm.CleanupTask;
import com.pelnelin.chmshelf.utils.Utils;

import java.io.File;

/**
 * Starts a CleanupTask, picking the executor by API level as SearchBooks does.
 */
public abstract class Cleanup {
	protected static Cleanup singleton = null;

	/**
	 * Created lazily on the first call and reused after that.
	 */
	public static Cleanup createInstance(){
		if (singleton==null){
			singleton = (Cleanup) Utils.createHoneycombCompat("com.pelnelin.chmshelf.bridge.CleanupPreHoneycomb", "com.pelnelin.chmshelf.bridge.CleanupPostHoneycomb");
		}
		return singleton;
	}

	public abstract void doCleanup(CleanupTask task, File dataDir);
}
