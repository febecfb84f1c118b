package com.pelnelin.chmshelf;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.pelnelin.chmshelf.bridge.GenericPopupMenu;
import com.pelnelin.chmshelf.chm.ChmInformation;
import com.pelnelin.chmshelf.contentprovider.Cache;
import com.pelnelin.chmshelf.contentprovider.ReaderContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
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
	 * Clears what the app keeps for the whole process (a test is a new process for the app): the
	 * menu bar with its listeners and throttles, the tabs, the cleanup's handler, the open books
	 * and their database helpers.
	 */
	static void newProcess() throws ReflectiveOperationException {
		ActivityShelf.menubar_wrap = null;
		ActivityShelf.menubar_view = null;
		ModelShelf.tab_list.clear();
		field(ControlerMenubar.class, "m_lastShow").set(null, 0L);
		field(GenericPopupMenu.class, "m_lastShow").set(null, 0L);
		field(ControlerShelf.class, "mHandler").set(null, null);
		((Map<?, ?>) field(ChmInformation.class, "m_BookOpenHelpers").get(null)).clear();
		((Map<?, ?>) field(ChmInformation.class, "m_BookSitemapHelpers").get(null)).clear();
		((Map<?, ?>) field(Cache.class, "m_byPath").get(ReaderContentProvider.data)).clear();
		((Map<?, ?>) field(Cache.class, "m_byId").get(ReaderContentProvider.data)).clear();
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Starts ActivityShelf as the launcher does, in a new process for the app. */
	static ActivityController<ActivityShelf> start() throws ReflectiveOperationException {
		newProcess();
		ActivityController<ActivityShelf> c = Robolectric.buildActivity(ActivityShelf.class).setup();
		settle();
		return c;
	}
}
