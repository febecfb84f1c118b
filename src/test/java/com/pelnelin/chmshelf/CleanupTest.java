package com.pelnelin.chmshelf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnelin.chmshelf.chm.CleanUpAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

/** The extracted files (filesDir/<book id>/...) are trimmed once they pass 40 MB. */
@RunWith(RobolectricTestRunner.class)
public class CleanupTest {
	private static final long MB = 1000000L, HOUR = 3600 * 1000L, DAY = 24 * HOUR;

	/** A sparse file of the given size, last modified age ms ago. */
	private static File put(File dir, String name, long size, long age) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.setLength(size);
		}
		assertTrue(f.setLastModified(System.currentTimeMillis() - age));
		return f;
	}

	private static void idleMinutes(int m) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(m));
		Host.settle();
	}

	@Test
	public void trimsElevenMinutesAfterStartAndEveryElevenMinutes() throws Exception {
		Host.start();
		File book = new File(ApplicationChmReader.singleton.getFilesDir(), "1");
		File old = put(book, "10_1_u", 30 * MB, 40 * DAY), young = put(book, "20_1_u", 15 * MB, 0);
		idleMinutes(10);
		assertTrue(old.exists());
		idleMinutes(1);
		assertFalse(old.exists());
		assertTrue(young.exists());
		File old2 = put(book, "30_1", 30 * MB, 40 * DAY);
		idleMinutes(11);
		assertFalse(old2.exists());
		assertTrue(young.exists());
	}

	@Test
	public void startsAbove40MBAndTakesOnlyOldFilesInBookFolders() throws Exception {
		File data = ApplicationChmReader.singleton.getFilesDir();
		File old = put(new File(data, "1"), "old", 40 * MB - 10, 40 * DAY), young = put(new File(data, "1"), "young", 10, 0);
		File lone = put(new File(data, "2"), "lone", 0, 40 * DAY);
		new CleanUpAction(data).run();
		assertTrue(old.exists() && lone.exists()); // exactly 40,000,000 bytes: nothing goes
		File top = put(data, "empty.html", 1, 40 * DAY);
		new CleanUpAction(data).run();
		assertFalse(old.exists());
		assertFalse(lone.getParentFile().exists()); // a book folder left empty goes too
		assertTrue(young.exists() && top.exists()); // young files, and files directly in filesDir, stay
	}

	/** Past 40 MB, files older than 28 days go; then ever younger ones while the limit falls from 37 MB by 3 MB a round. */
	@Test
	public void olderFilesGoFirstUntilBelowTheFallingLimit() throws Exception {
		File data = ApplicationChmReader.singleton.getFilesDir(), book = new File(data, "7");
		File a = put(book, "a", 5 * MB, 30 * DAY), b = put(book, "b", 20 * MB, 20 * DAY);
		File c = put(book, "c", 10 * MB, 5 * DAY), d = put(book, "d", 10 * MB, HOUR);
		new CleanUpAction(data).run();
		assertFalse(a.exists());
		assertFalse(b.exists()); // 40 MB left after a: the age limit falls until b (20 days) goes
		assertTrue(c.exists() && d.exists()); // 20 MB is below the next limit (28 MB)
	}
}
