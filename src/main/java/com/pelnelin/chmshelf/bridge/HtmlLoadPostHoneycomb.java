/*
 * Starts the load task on AsyncTask's thread-pool executor, so several loads can run in parallel.
 */
package com.pelnelin.chmshelf.bridge;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.pelnelin.chmshelf.HtmlLoadTask;

public class HtmlLoadPostHoneycomb extends HtmlLoad {
	
	@SuppressLint("NewApi")
	public void doLoadInner(HtmlLoadTask task, CharSequence path){
		try{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
		} finally{
			// Runs even if starting the task throws, so the shared instance always becomes
			// available again.
			if (isSingleton) isManaged = false;
		}

	}

	@Override
	public void doLoad(HtmlLoadTask task, CharSequence path) {
		doLoadInner(task, path);
	}
}
