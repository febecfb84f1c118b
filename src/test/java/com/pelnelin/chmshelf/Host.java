package com.pelnelin.chmshelf;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ThreadPoolExecutor;

/** The host's part for tests: sample books on the storage, the app's start, and settling. */
final class Host {
	private Host() {
	}

	/** Runs the main looper and the AsyncTask threads until neither has work left. */
	static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		for (int i = 0; i < 1000 && quiet < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Copies the named sample books (alpha.chm, beta.chm) into dir on the external storage. */
	static File putBooks(String dir, String... books) throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		folder.mkdirs();
		for (String name : books) {
			try (InputStream in = Host.class.getResourceAsStream("/books/" + name)) {
				Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return folder;
	}

	/**
	 * Starts ActivityShelf as the launcher does, after clearing what the app keeps for the whole
	 * process (a test is a new process for the app).
	 */
	static ActivityController<ActivityShelf> start() {
		ActivityShelf.menubar_wrap = null;
		ActivityShelf.menubar_view = null;
		ModelShelf.tab_list.clear();
		ActivityController<ActivityShelf> c = Robolectric.buildActivity(ActivityShelf.class).setup();
		settle();
		return c;
	}
}
