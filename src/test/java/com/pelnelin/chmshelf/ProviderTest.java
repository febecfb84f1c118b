/*
 * Checks that CHM books served through the app's content provider come back byte for byte as they
 * were built, and that damaged books fail or still answer instead of giving wrong bytes. Each test
 * first places sample books with Host.putBooks. It then opens a book by path through the system
 * query, which answers with the book's id. Files are read by a URL built from that id and the
 * file's path. Parsed books are kept in ReaderContentProvider.data and in the app database, which
 * some tests reach directly to inspect a parse or check that it is reused.
 */
package com.pelnelin.chmshelf;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnelin.chmshelf.chm.ChmEntry;
import com.pelnelin.chmshelf.chm.ChmInformation;
import com.pelnelin.chmshelf.contentprovider.Cache;
import com.pelnelin.chmshelf.contentprovider.DB_SETTINGS;
import com.pelnelin.chmshelf.contentprovider.ReaderContentProvider;
import com.pelnelin.lzx.LZX;
import com.pelnelin.lzx.LZXstate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Files of the sample books through ReaderContentProvider, as the app addresses them. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	private static ContentResolver resolver() {
		return ApplicationChmReader.singleton.getContentResolver();
	}

	/** Opens a book as ModelPageCHM's CHM loader does; returns the id its page URLs carry. */
	private static long open(File book) {
		// The book's absolute path goes in as the selection argument; the first column of the
		// first row is the id that page URLs carry.
		try (Cursor c = resolver().query(ConstantsCP.CONTENT_COM_EXAMPLE_HUGECHMREADER_SYSTEM,
				DB_SETTINGS.SYSTEM_PROJECTION2, book.getAbsolutePath(), null, null)) {
			assertTrue(c.moveToFirst());
			return c.getLong(0);
		}
	}

	/** A file of the book as HtmlLoadTask reads it (URL built as ModelPageCHM.getURL), or null. */
	private static byte[] read(long id, String path) throws Exception {
		try (InputStream in = resolver().openInputStream(Uri.parse(new String(ConstantsCP.CP_MAIN_URL) + id + "/" + path))) {
			// A null stream gives null, so a test can assert with assertNull that a page is
			// unreadable.
			return in == null ? null : in.readAllBytes();
		} catch (FileNotFoundException e) {
			// A missing file also gives null instead of failing the test.
			return null;
		}
	}

	private static SQLiteDatabase appDb() {
		// Opens the same database file the provider writes, so getCHMInfo can look up the stored
		// books.
		return SQLiteDatabase.openDatabase(ApplicationChmReader.singleton.getDatabasePath(new String(DB_SETTINGS.DB_NAME)).getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Test
	public void everyFileComesOutAsItWentIn() throws Exception {
		File dir = Host.putBooks("books", "alpha.chm", "beta.chm");
		// The first entry of each row names the book and its source folder; the rest are paths
		// inside the book, compared with the files under src/test/books-src.
		String[][] books = { { "alpha", "index.html", "chapter1.html", "sub/chapter2.html", "links.html", "img/dot.png", "alpha.hhc" },
				{ "beta", "start.html", "notes/one.html", "notes/two.html", "pic.png", "beta.hhc" } };
		for (String[] book : books) {
			long id = open(new File(dir, book[0] + ".chm"));
			for (int i = 1; i < book.length; i++)
				assertArrayEquals(book[i], Files.readAllBytes(Paths.get("src/test/books-src", book[0], book[i])), read(id, book[i]));
		}
		long beta = open(new File(dir, "beta.chm"));
		// The big pages are read last page first, so later parts of the compressed stream are
		// asked for before earlier ones.
		for (int n = SampleBooks.BIG_PAGES.length; n >= 1; n--)
			assertArrayEquals(SampleBooks.BIG_PAGES[n - 1], SampleBooks.bigPage(n), read(beta, SampleBooks.BIG_PAGES[n - 1]));
	}

	/** 8 bytes of 0xFF at the start of a reset interval: intel header, then block type 7, which LZX rejects. */
	@Test
	public void damagedBlockFailsInsteadOfWrongBytes() throws Exception {
		File beta = new File(Host.putBooks("books", "beta.chm"), "beta.chm");
		File bad = new File(beta.getParentFile(), "bad.chm");
		Files.copy(beta.toPath(), bad.toPath());
		ChmInformation chm = ReaderContentProvider.data.getCHMInfo(open(beta), appDb(), ApplicationChmReader.singleton);
		ContentValues v = new ContentValues();
		chm.save(v);
		ChmEntry page3 = chm.getEntry(new StringBuilder("/big/part3.html"));
		long frameLen = v.getAsLong("LZXC_reset_block_len"), interval = v.getAsLong("LZXC_reset_block_interval");
		// Takes the frame holding the middle of page 3 and rounds it down to the start of its
		// reset interval; with a frame length of 100, an interval of 4, offset 1000 and length
		// 1000, the middle byte 1500 lies in frame 15, which rounds down to 12.
		long frame = (page3.getOffset() + page3.getLength() / 2) / frameLen / interval * interval;
		assertTrue(frame * frameLen > page3.getOffset()); // a reset interval that starts inside page 3
		long base = v.getAsLong("chm_content_start");
		try (RandomAccessFile raf = new RandomAccessFile(bad, "rw")) {
			// The reset table holds one 8-byte entry per frame, so entry frame gives the
			// compressed offset where that interval starts.
			raf.seek(base + v.getAsLong("reset_table_offset") + v.getAsLong("LZXC_reset_table_offset") + 8 * frame);
			// The entry is stored little-endian while RandomAccessFile reads big-endian, hence
			// reverseBytes; the value is relative to the content table, so this seek lands on the
			// interval's first compressed bytes.
			raf.seek(base + v.getAsLong("content_table_offset") + Long.reverseBytes(raf.readLong()));
			raf.write(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 });
		}
		long id = open(bad);
		// Page 1 lies before the damaged interval and must still decode exactly.
		assertArrayEquals(SampleBooks.bigPage(1), read(id, SampleBooks.BIG_PAGES[0]));
		assertNull(read(id, SampleBooks.BIG_PAGES[2]));
		// Repeating the read checks that the failure holds on a second request too.
		assertNull(read(id, SampleBooks.BIG_PAGES[2]));
	}

	/** A book without its compressed section's entries opens; a book cut short answers with its id and the error. */
	@Test
	public void damagedBooksAnswerWithTheirIdInsteadOfFailing() throws Exception {
		File dir = Host.putBooks("books", "alpha.chm");
		byte[] book = Files.readAllBytes(new File(dir, "alpha.chm").toPath());
		// ISO-8859-1 maps each byte to one char and back, and each replacement keeps the name's
		// length, so only those names change and every offset in the file stays put.
		String names = new String(book, StandardCharsets.ISO_8859_1).replace("ResetTable", "ResetTablX")
				.replace("MSCompressed/Content", "MSCompressed/ContenX").replace("MSCompressed/ControlData", "MSCompressed/ControlDatX");
		Files.write(new File(dir, "renamed.chm").toPath(), names.getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(open(new File(dir, "renamed.chm")) > 0);
		// Keeps only the first 100 bytes of the book.
		Files.write(new File(dir, "short.chm").toPath(), Arrays.copyOf(book, 100));
		try (Cursor c = resolver().query(ConstantsCP.CONTENT_COM_EXAMPLE_HUGECHMREADER_SYSTEM,
				DB_SETTINGS.SYSTEM_PROJECTION2, new File(dir, "short.chm").getAbsolutePath(), null, null)) {
			assertTrue(c.moveToFirst());
			assertTrue(c.getLong(0) > 0);
			// Column 6 carries the error text; it must be neither empty nor the default toString
			// of a char array, which begins with "[C@".
			assertFalse(c.getString(6), c.getString(6).isEmpty() || c.getString(6).startsWith("[C@"));
		}
	}

	/** A book is parsed once: the same instance by path and by id, and a new Cache loads its stored row. */
	@Test
	public void bookIsParsedOnceAndReusedByPathAndId() throws Exception {
		File beta = new File(Host.putBooks("books", "beta.chm"), "beta.chm");
		long id = open(beta);
		assertNotNull(read(id, "start.html"));
		File extracted = new File(ApplicationChmReader.singleton.getFilesDir(), Long.toString(id));
		// Reading start.html extracted files into a folder named by the id; their count is taken
		// before the book is opened again.
		int n = extracted.list().length;
		assertTrue(n > 0);
		assertEquals(id, open(beta));
		SQLiteDatabase db = appDb();
		StringBuilder path = new StringBuilder(beta.getAbsolutePath());
		// Passing the path with 0L looks the book up by path; the instance found must be the one
		// found by id.
		ChmInformation chm = ReaderContentProvider.data.getCHMInfo(path, db, 0L, ApplicationChmReader.singleton);
		assertSame(chm, ReaderContentProvider.data.getCHMInfo(id, db, ApplicationChmReader.singleton));
		// a parse would clear the book's extracted files
		assertEquals(id, new Cache().getCHMInfo(path, db, 0L, ApplicationChmReader.singleton).getDbID());
		// An unchanged count shows that no new parse happened.
		assertEquals(n, extracted.list().length);
	}

	@Test
	public void lzxInitTakesWindowBits15To21Only() {
		// Window sizes 13 through 23 are tried; only 15 to 21 may be accepted.
		for (int bits = 13; bits <= 23; bits++)
			assertEquals("bits " + bits, bits >= 15 && bits <= 21, new LZX().LZXinit(new LZXstate(), bits));
	}
}
