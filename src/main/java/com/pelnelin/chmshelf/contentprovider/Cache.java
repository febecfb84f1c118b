package com.pelnelin.chmshelf.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelnelin.chmshelf.chm.ChmInformation;
import com.pelnelin.chmshelf.chm.ObserveAndInsert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.Adler32;

/**
 * Process-wide registry of open books, keyed by path and by the _id of their row in the FILES table
 * of the cache database. A book is parsed once; its header values are stored in its FILES row (with
 * the file identity: size and the Adler-32 of its first bytes) and reused on later opens through
 * load(cursor) and openFile(...). A row whose file changed, or that never got a complete parse, is
 * replaced by a row with a new, never used _id, so the per-book databases and the extracted files
 * (both named after the _id) start empty.
 */
public class Cache {
	/** At most this many leading bytes of a book go into its Adler-32. */
	static final int ADLER_BYTES = 64 * 1024;
	/** last_used is written at most this often for a book that stays open. */
	private static final long TOUCH_INTERVAL = 60 * 1000L;

	/** The FILES columns in table order (CacheDatabase.onCreate), the order that load(Cursor) reads. */
	private static final String[] FILES_COLUMNS = { "_id",
			String.valueOf(DB_SETTINGS.FILES_file_name),
			String.valueOf(DB_SETTINGS.FILES_size),
			String.valueOf(DB_SETTINGS.FILES_adler32),
			String.valueOf(DB_SETTINGS.FILES_bytes_adler32),
			String.valueOf(DB_SETTINGS.FILES_last_used),
			String.valueOf(DB_SETTINGS.FILES_ITSF_timestamp),
			String.valueOf(DB_SETTINGS.FILES_ITSF_section_size),
			String.valueOf(DB_SETTINGS.FILES_chm_version),
			String.valueOf(DB_SETTINGS.FILES_chm_unk),
			String.valueOf(DB_SETTINGS.FILES_ITSF_lang),
			String.valueOf(DB_SETTINGS.FILES_chunk_page_size),
			String.valueOf(DB_SETTINGS.FILES_quick_ref_size),
			String.valueOf(DB_SETTINGS.FILES_quick_ref_offset),
			String.valueOf(DB_SETTINGS.FILES_files_section_offset),
			String.valueOf(DB_SETTINGS.FILES_files_section_size),
			String.valueOf(DB_SETTINGS.FILES_chm_file_Size),
			String.valueOf(DB_SETTINGS.FILES_chm_file_Size_on_disk),
			String.valueOf(DB_SETTINGS.FILES_directory_listing_offset),
			String.valueOf(DB_SETTINGS.FILES_directory_listing_size),
			String.valueOf(DB_SETTINGS.FILES_last_header_start),
			String.valueOf(DB_SETTINGS.FILES_chm_content_start),
			String.valueOf(DB_SETTINGS.FILES_LZXC_reset_version),
			String.valueOf(DB_SETTINGS.FILES_LZXC_reset_block_interval),
			String.valueOf(DB_SETTINGS.FILES_LZXC_reset_block_count),
			String.valueOf(DB_SETTINGS.FILES_LZXC_reset_table_offset),
			String.valueOf(DB_SETTINGS.FILES_LZXC_reset_compressed_len),
			String.valueOf(DB_SETTINGS.FILES_LZXC_reset_block_len),
			String.valueOf(DB_SETTINGS.FILES_LZXC_dest_size),
			String.valueOf(DB_SETTINGS.FILES_LZXC_dest_version),
			String.valueOf(DB_SETTINGS.FILES_LZXC_dest_resetInterval),
			String.valueOf(DB_SETTINGS.FILES_LZXC_dest_windowSize),
			String.valueOf(DB_SETTINGS.FILES_LZXC_dest_windowsPerReset),
			String.valueOf(DB_SETTINGS.FILES_tableEnd),
			String.valueOf(DB_SETTINGS.FILES_reset_table_offset),
			String.valueOf(DB_SETTINGS.FILES_content_table_offset),
			String.valueOf(DB_SETTINGS.FILES_compressed_chm) };
	private static final int COL_ID = 0;
	private static final int COL_FILE_NAME = 1;
	/** Written by save() only, so below 4 means the row never got a complete parse. */
	private static final int COL_SIZE_ON_DISK = 17;

	private static final String FILES = String.valueOf(DB_SETTINGS.FILES);
	private static final String WHERE_ID = "_id=?";
	private static final String WHERE_FILE_NAME = String.valueOf(DB_SETTINGS.FILES_file_name) + "=?";

	/** One open book and the identity of the file it was opened from. */
	private static final class Book {
		final ChmInformation chm;
		final long id;
		final String path;
		final long size;
		final long adler32;
		long lastTouch;

		Book(ChmInformation chm, long id, String path, long size, long adler32) {
			this.chm = chm;
			this.id = id;
			this.path = path;
			this.size = size;
			this.adler32 = adler32;
		}
	}

	private final HashMap<String, Book> m_byPath = new HashMap<String, Book>();
	private final HashMap<Long, Book> m_byId = new HashMap<Long, Book>();

	public Cache() {
	}

	/**
	 * The book whose FILES row has this _id. Resource requests come this way, so an open book is
	 * returned without looking at the file again.
	 */
	public ChmInformation getCHMInfo(long id, SQLiteDatabase db, Context ctx) throws IOException {
		synchronized (this) {
			Book b = m_byId.get(id);
			if (b != null) {
				touch(db, b, false);
				return b.chm;
			}
			Cursor c = db.query(FILES, FILES_COLUMNS, WHERE_ID, new String[] { Long.toString(id) }, null, null, null);
			try {
				if (c == null || !c.moveToFirst())
					throw new IOException("no book with id " + id);
				String path = c.getString(COL_FILE_NAME);
				b = m_byPath.get(path);
				if (b != null && sameFile(b, new File(path))) {
					touch(db, b, false);
					return b.chm;
				}
				if (b != null)
					forget(b);
				return open(path, c, db, ctx);
			} finally {
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * The book at chmPath, parsed on its first open and loaded from its FILES row afterwards. idHint is
	 * the book's id when known, else 0. On a failed parse the returned book has lastError() set and is
	 * not kept.
	 */
	public ChmInformation getCHMInfo(StringBuilder chmPath, SQLiteDatabase db, long idHint, Context ctx) throws IOException {
		String path = chmPath.toString();
		synchronized (this) {
			Book b = m_byPath.get(path);
			if (b == null && idHint > 0) {
				b = m_byId.get(idHint);
				if (b != null && !b.path.equals(path))
					b = null;
			}
			if (b != null) {
				if (sameFile(b, new File(path))) {
					touch(db, b, false);
					return b.chm;
				}
				// the file changed on disk since it was opened
				forget(b);
			}
			Cursor c = db.query(FILES, FILES_COLUMNS, WHERE_FILE_NAME, new String[] { path }, null, null, null);
			try {
				return open(path, c != null && c.moveToFirst() ? c : null, db, ctx);
			} finally {
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * Runs r while no book can extract: it holds the cache lock and the monitor of every open book
	 * (extraction synchronizes on the ChmInformation), so r may delete extracted files.
	 */
	public void runFullySynchronized(Runnable r) {
		synchronized (this) {
			List<ChmInformation> books = new ArrayList<ChmInformation>();
			for (Book b : m_byId.values())
				books.add(b.chm);
			runLocked(books, 0, r);
		}
	}

	private static void runLocked(List<ChmInformation> books, int i, Runnable r) {
		if (i == books.size()) {
			r.run();
			return;
		}
		synchronized (books.get(i)) {
			runLocked(books, i + 1, r);
		}
	}

	/** Opens path; row is its FILES row (columns FILES_COLUMNS) or null. Called with the lock held. */
	private ChmInformation open(String path, Cursor row, SQLiteDatabase db, Context ctx) throws IOException {
		File f = new File(path);
		if (!f.isFile())
			throw new FileNotFoundException(path);
		long size = f.length();
		long adler = adler32(f);

		long oldId = -1;
		if (row != null) {
			long id = row.getLong(COL_ID);
			if (row.getLong(COL_SIZE_ON_DISK) >= 4) {
				ChmInformation chm = new ChmInformation(path, id, ctx);
				chm.load(row);
				if (chm.getDatabase_size() == size && chm.getAdler32() == adler) {
					if (chm.dirtyDb()) // the per-book database was wiped: parse again
						return parse(chm, path, id, size, adler, db, ctx);

					chm.openFile(new RandomAccessFile(f, "r"), null);
					Book b = register(chm, id, path, size, adler);
					touch(db, b, true);
					return chm;
				}
				chm.close();
			}
			oldId = id;
		}

		long id = newRow(db, path, oldId);
		if (oldId >= 0)
			clearExtracted(oldId, ctx);
		ChmInformation chm = new ChmInformation(path, id, ctx);
		chm.dirtyDb();
		return parse(chm, path, id, size, adler, db, ctx);
	}

	private ChmInformation parse(ChmInformation chm, String path, long id, long size, long adler, SQLiteDatabase db, Context ctx)
			throws IOException {
		clearExtracted(id, ctx);
		ObserveAndInsert oi = new ObserveAndInsert(id, chm.getDB());
		oi.init(chm.getDB());
		try {
			chm.all(path, oi);
		} finally {
			oi.reset();
		}
		if (chm.lastError() != null) {
			// not kept and not saved: the row stays incomplete and is dropped by CacheDatabase.onOpen
			chm.close();
			return chm;
		}

		ContentValues values = new ContentValues();
		chm.save(values);
		values.put(String.valueOf(DB_SETTINGS.FILES_size), size);
		values.put(String.valueOf(DB_SETTINGS.FILES_adler32), adler);
		values.put(String.valueOf(DB_SETTINGS.FILES_bytes_adler32), Math.min(size, ADLER_BYTES));
		long now = System.currentTimeMillis();
		values.put(String.valueOf(DB_SETTINGS.FILES_last_used), now);
		db.update(FILES, values, WHERE_ID, new String[] { Long.toString(id) });

		Book b = register(chm, id, path, size, adler);
		b.lastTouch = now;
		return chm;
	}

	/**
	 * Inserts the FILES row for path. When it replaces the row oldId, the new row gets an _id above
	 * every id in the table and above oldId, so nothing left behind under an old id is reused.
	 */
	private static long newRow(SQLiteDatabase db, String path, long oldId) throws IOException {
		ContentValues values = new ContentValues();
		values.put(String.valueOf(DB_SETTINGS.FILES_file_name), path);
		values.put(String.valueOf(DB_SETTINGS.FILES_last_used), System.currentTimeMillis());
		db.beginTransaction();
		try {
			if (oldId >= 0) {
				long max = DatabaseUtils.longForQuery(db, "SELECT MAX(_id) FROM " + FILES, null);
				db.delete(FILES, WHERE_ID, new String[] { Long.toString(oldId) });
				values.put("_id", Math.max(max, oldId) + 1);
			}
			long id = db.insertOrThrow(FILES, null, values);
			db.setTransactionSuccessful();
			return id;
		} catch (SQLException e) {
			throw new IOException("cannot store book " + path, e);
		} finally {
			db.endTransaction();
		}
	}

	private Book register(ChmInformation chm, long id, String path, long size, long adler) {
		Book b = new Book(chm, id, path, size, adler);
		m_byPath.put(path, b);
		m_byId.put(id, b);
		return b;
	}

	private void forget(Book b) throws IOException {
		if (m_byPath.get(b.path) == b)
			m_byPath.remove(b.path);
		if (m_byId.get(b.id) == b)
			m_byId.remove(b.id);
		b.chm.close();
	}

	private static void touch(SQLiteDatabase db, Book b, boolean force) {
		long now = System.currentTimeMillis();
		if (!force && now - b.lastTouch < TOUCH_INTERVAL)
			return;
		b.lastTouch = now;
		ContentValues values = new ContentValues();
		values.put(String.valueOf(DB_SETTINGS.FILES_last_used), now);
		db.update(FILES, values, WHERE_ID, new String[] { Long.toString(b.id) });
	}

	private static boolean sameFile(Book b, File f) throws IOException {
		return f.isFile() && f.length() == b.size && adler32(f) == b.adler32;
	}

	/** Adler-32 of the first ADLER_BYTES bytes of f. */
	static long adler32(File f) throws IOException {
		Adler32 a = new Adler32();
		byte[] buf = new byte[8192];
		int left = ADLER_BYTES;
		InputStream is = new FileInputStream(f);
		try {
			int n;
			while (left > 0 && (n = is.read(buf, 0, Math.min(buf.length, left))) > 0) {
				a.update(buf, 0, n);
				left -= n;
			}
		} finally {
			is.close();
		}
		return a.getValue();
	}

	/** Deletes the files extracted under id: nothing there can belong to the book being opened. */
	private static void clearExtracted(long id, Context ctx) {
		File base = ChmInformation.m_files_dir != null ? ChmInformation.m_files_dir : ctx.getFilesDir();
		if (base == null)
			return;
		File[] files = new File(base, Long.toString(id)).listFiles();
		if (files == null)
			return;
		for (File f : files)
			if (f.isFile())
				f.delete();
	}
}
