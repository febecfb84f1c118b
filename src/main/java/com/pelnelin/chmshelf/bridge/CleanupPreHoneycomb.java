/*
 * Starts a CleanupTask on the data folder; Cleanup.createInstance creates this class by name.
 */
package com.pelnelin.chmshelf.bridge;

import com.pelnelin.chmshelf.chm.CleanupTask;

import java.io.File;

public class CleanupPreHoneycomb extends
		Cleanup {
	@Override
	public void doCleanup(CleanupTask task, File dataDir) {
		// Plain execute leaves the choice of executor to the platform default.
		task.execute(dataDir);
	}
}
