package com.pelnelin.chmshelf.bridge;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.pelnelin.chmshelf.chm.CleanupTask;

import java.io.File;

public class CleanupPostHoneycomb extends
		Cleanup {
	@SuppressLint("NewApi")
	@Override
	public void doCleanup(CleanupTask task, File dataDir) {
		// The shared thread pool, so the cleanup does not wait behind tasks on the serial
		// executor.
		task.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, dataDir);
	}
}
