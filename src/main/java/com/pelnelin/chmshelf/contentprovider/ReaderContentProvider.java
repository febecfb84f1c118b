/*
 * Serves CHM book content to other components as a ContentProvider. openFile resolves a URI of the
 * form /<book id>/<inner path> to a file extracted by ChmInformation and returns a read-only
 * descriptor. query dispatches on exact URI matches to book system info, sitemap parsing, sitemap
 * listing and parent lookup. onCreate has to run first, because it opens db_main and sets the
 * files directory that ChmInformation uses. Books come from the static Cache in data, which every
 * instance in the process shares. Exceptions in openFile yield null, while exceptions in query
 * surface as UnsupportedOperationException.
 */
package com.pelnelin.chmshelf.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pelnelin.chmshelf.ApplicationChmReader;
import com.pelnelin.chmshelf.ConstantsCP;
import com.pelnelin.chmshelf.chm.ChmInformation;
import com.pelnelin.chmshelf.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

public class ReaderContentProvider extends ContentProvider {

	/**
	 * Holds a CharSequence and a Long, both null until set through create.
	 */
	public static final class PairCHLong {

		CharSequence first = null;
		Long second = null;

		public static final PairCHLong create(CharSequence fir, Long sec) {
			PairCHLong p = new PairCHLong();
			p.first = fir;
			p.second = sec;
			return p;
		}

	}

	/**
	 * Static, so every provider instance in the process looks books up in one Cache, passing
	 * db_main and the Context on each lookup.
	 */
	public static final Cache data = new Cache();

	private CacheDatabase open_helper;

	private SQLiteDatabase db_main = null;

	/**
	 * Orders Longs from largest to smallest: compare(3, 5) returns a positive value, so 5 sorts
	 * before 3.
	 */
	private static final Comparator<? super Long> comp = new Comparator<Long>() {
		@Override
		public int compare(Long lhs, Long rhs) {
			return rhs.compareTo(lhs);
		}
	};

	private File files_dir;

	// Splits the path into the longest existing file path and the remaining part
	private void parseURI(StringBuilder file_name, StringBuilder chm_path,
			StringBuilder file_part) {
		file_part.setLength(0);
		chm_path.setLength(0);
		File f = new File(file_name.toString());
		while (!f.exists()) {
			f = f.getParentFile();
		}
		// The input must be absolute, because file_part is cut at the length of the absolute path.
		// For example, "/sdcard/a.chm/html/x.htm" gives "/sdcard/a.chm" and "/html/x.htm".
		chm_path.append(f.getAbsolutePath());
		file_part.append(file_name.substring(chm_path.length()));
	}

	private File resolveFile(Uri uri) throws IOException {
		StringBuilder uri_path = new StringBuilder(uri.getPath());
		File out = null;
		StringBuilder chm_path = new StringBuilder();
		StringBuilder file_part = new StringBuilder();
		// A path whose second character is 1 to 9 is taken as a book id, so "/12/html/a.htm" gives
		// the id "12" and the inner path "/html/a.htm". A leading 0, as in "/012/x", does not
		// count as an id.
		boolean byId = uri_path.length() > 1 && uri_path.charAt(1) <= '9'
				&& uri_path.charAt(1) >= '1';
		int i;
		if (byId) {
			for (i = 1; i < uri_path.length()
					&& uri_path.charAt(i) >= '0' && uri_path.charAt(i) <= '9'; i++) {
				chm_path.append(uri_path.charAt(i));
			}
			file_part.append(uri_path.substring(i));
		} else {
			parseURI(uri_path, chm_path, file_part);
		}
		// The id is parsed as an int, so a run of digits beyond int range throws
		// NumberFormatException, which openFile catches and turns into a null descriptor. A bare
		// id such as "/12" yields ChmInformation.emptyFile() and extracts nothing.
		if (byId) {
			ChmInformation chm = data.getCHMInfo(
					Integer.parseInt(chm_path.toString()), db_main,
					getContext());
			if (file_part.length() == 0) {
				out = ChmInformation.emptyFile();
			} else {
				// The MIME type is guessed from the whole URI string. Only a type starting with
				// "text/" sets the flag passed to extractFile, and an unknown (null) type leaves
				// it false.
				boolean text = false;
				String mime = Utils.getMimeType(uri.toString());
				if (mime != null)
					text = mime.startsWith("text/");
				out = chm.extractFile(file_part, text);
			}
		}
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			 {
		// mode is not consulted, so every descriptor is opened read-only. Any exception, including
		// a failed asset copy or a bad id, is printed and null is returned.
		ParcelFileDescriptor parcel = null;
		try {
			// /empty.png is copied from the app assets into the files directory on the first
			// request and reused after that. It sits at the top level, which the upgrade cleanup
			// in onCreate leaves alone.
			if (uri.getPath().equals("/empty.png")) {
				File empty_file = new File(ChmInformation.m_files_dir,
						"empty.png");
				if (!empty_file.exists()) {
					OutputStream os = new FileOutputStream(empty_file);
					InputStream input = null;
					try {
						input = ApplicationChmReader.singleton
								.getAssets().open("empty.png");
						byte[] buf = new byte[4096];
						int len;
						while ((len = input.read(buf)) >= 0) {
							os.write(buf, 0, len);
						}
					} catch (IOException e) {
						// a partial copy would be reused by later calls
						empty_file.delete();
						throw e;
					} finally {
						Utils.close(os);
						Utils.close(input);
					}
					parcel = ParcelFileDescriptor.open(empty_file,
							ParcelFileDescriptor.MODE_READ_ONLY);
				} else {
					parcel = ParcelFileDescriptor.open(empty_file,
							ParcelFileDescriptor.MODE_READ_ONLY);
				}
			} else {
				File f = resolveFile(uri);
				parcel = f != null ? ParcelFileDescriptor.open(f,
						ParcelFileDescriptor.MODE_READ_ONLY) : null;
			}
		} catch( Exception e ){
			e.printStackTrace();
		}
		return parcel;
	}

	@Override
	public boolean onCreate() {
		// db_main is opened once here and reused by every query and lookup, and files_dir is
		// handed to ChmInformation before any request is served.
		open_helper = new CacheDatabase(getContext(),
				DB_SETTINGS.DB_NAME, null, DB_SETTINGS.DATABASE_VERSSION);
		db_main = open_helper.getWritableDatabase();
		files_dir = getContext().getFilesDir();
		ChmInformation.setFilesDir(files_dir);
		// On upgrade, only regular files one level down in each subdirectory of the files
		// directory are deleted; top-level files and deeper folders stay.
		if (open_helper.isUpgrade()) {
			File[] lstDirs = files_dir.listFiles();
			if (lstDirs == null) {
				return true;
			}
			for (int i = 0; i < lstDirs.length; i++) {
				File dir = lstDirs[i];
				if (dir == null || !dir.isDirectory())
					continue;
				File[] lstFiles = dir.listFiles();
				for (int j = 0; j < lstFiles.length; j++) {
					File file = lstFiles[j];
					if (file == null || !file.isFile()) {
						continue;
					}
					file.delete();
				}
			}
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		try {
			Log.d("ContentProvider", uri.toString());
			// Here selection carries the book's file path, not an SQL clause. When no book is
			// found, the row holds -1 as the id and 1033 as the language. When the book has a
			// recorded error, the row holds its database id and the error text.
			if (uri.equals(ConstantsCP.CONTENT_COM_EXAMPLE_HUGECHMREADER_SYSTEM)) {
				ChmInformation chm = data.getCHMInfo(new StringBuilder(
						selection), db_main, 0L, getContext());
				if (chm == null) {
					MatrixCursor cursor = new MatrixCursor(
							DB_SETTINGS.SYSTEM_PROJECTION2);
					cursor.addRow(new Object[] {
							-1, null,
							null, null, null, 1033,
							"" });
					return cursor;
				} else if (chm.lastError() != null) {
					MatrixCursor cursor = new MatrixCursor(
							DB_SETTINGS.SYSTEM_PROJECTION2);
					cursor.addRow(new Object[] {
							chm.getDbID(),
							null, null, null, null,
							1033,
							String.valueOf(chm.lastError()) });
					return cursor;
				}
				Cursor res = chm.readSystemContents();
				return res;
			} else if (uri
					.equals(ConstantsCP.CONTENT_COM_EXAMPLE_HUGECHMREADER_SITEMAP_PARSE)) {
				// selectionArgs: file id, sitemap text
				return queryParseSitemap(selectionArgs, db_main);
			} else if (uri.equals(ConstantsCP.SITEMAP_URL)) {
				// selectionArgs[0] is the book id. With one argument the sitemap root is listed;
				// otherwise selectionArgs[1] is parsed as a long and selectionArgs[2] is passed as
				// text, together with a fixed 1L.
				ChmInformation chm = data.getCHMInfo(
						Long.parseLong(selectionArgs[0]), db_main, getContext());
				Cursor result = null;
				if (selectionArgs.length == 1) {
					result = chm.querySitemapRoot(projection);
				} else {
					result = chm.querySitemapList(projection, 1L,
							new StringBuilder(selectionArgs[2]),
							Long.parseLong(selectionArgs[1]));
				}
				return result;
			} else if (uri
					.equals(ConstantsCP.CONTENT_COM_EXAMPLE_HUGECHMREADER_ITEM_PARENT)) {
				// selectionArgs: sitemap id, item id
				long id = this.itemParent(Long.parseLong(selectionArgs[0]),
						Long.parseLong(selectionArgs[1]), db_main);
				// -1 means no matching row, so the caller gets a null cursor instead of a row.
				if (id == -1) {
					return null;
				}
				MatrixCursor mc = new MatrixCursor(new String[] { "_id" });
				mc.addRow(new Object[] { id });
				return mc;
			} else if (uri
					.equals(ConstantsCP.CONTENT_COM_PELNELIN_CHM_FILE_EXISTS)) { // return
																					// bool
																					// values
																					// of
																					// existing
																					// files
				MatrixCursor mc = new MatrixCursor(projection, 1);
				mc.addRow(new Object[] { Boolean.TRUE });
				return mc;
			}
		} catch( Exception e ){
			// Any exception inside a branch, such as a missing or non-numeric selectionArgs entry,
			// is rethrown wrapped in UnsupportedOperationException, the same type used when no URI
			// matches.
			e.printStackTrace();
			throw new UnsupportedOperationException(e);
		}
		throw new UnsupportedOperationException("No table matching");
	}

	/**
	 * Reads the SITEMAP_parrent column of the row with the given _id and type 0 in the given
	 * sitemap; sorting by SITEMAP_pos decides which row comes first if several match. Returns -1
	 * when Utils.setupCursor reports no row, and the cursor is closed on both paths.
	 */
	private long itemParent(long sitemap_id, long item_id, SQLiteDatabase db) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String[] selectionArgs2 = new String[] {
				new StringBuilder().append(sitemap_id).toString(),
				new StringBuilder().append(item_id).toString() };
		String[] parrent_columns = { String
				.valueOf(DB_BOOKS_SITEMAP.SITEMAP_parrent) };
		qb.setTables(String
				.valueOf(DB_BOOKS_SITEMAP.SITEMAP_CONTENT));
		Cursor cursor = qb.query(
				db,
				parrent_columns,
				new StringBuilder(
						String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_sitemap_id))
						.append("=? AND type=0 AND _id=?").toString(),
				selectionArgs2,
				null,
				null,
				new StringBuilder(
						String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_pos))
						.append(" ASC").toString());
		long parentId = -1L;
		if (Utils.setupCursor(cursor)) {
			parentId = cursor.getLong(0);
			cursor.close();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} else {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return parentId;
	}

	private Cursor queryParseSitemap(final String[] args, SQLiteDatabase db)
			throws IOException {
		if (args == null || args.length < 1 || args[0] == null)
			return null;
		final ChmInformation chm = data.getCHMInfo(Long.parseLong(args[0]),
				db, getContext());
		MatrixCursor mc = null;
		long session_key = 0;
		// args[2] is read when three or more args are given. Otherwise the key stays 0.
		if (args.length > 2) {
			session_key = Long.parseLong(args[2]);
		}
		StringBuilder enc = new StringBuilder();
		final long id = chm.readSitemap(new StringBuilder(args[1]), enc,
				session_key);
		// A non-positive id from readSitemap gives the caller null. Otherwise the result is one
		// row with the id and the encoding text, or "" when readSitemap left enc empty.
		if (id <= 0)
			return null;
		mc = new MatrixCursor(new String[] { "_id", "enc" });
		mc.addRow(new Object[] { id, enc.length() > 0 ? enc.toString() : "" });
		return mc;
	}

	@Override
	public String getType(Uri uri) {
		// Uses the same MIME lookup as resolveFile, on the full URI string.
		return Utils.getMimeType(uri.toString());
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

}
