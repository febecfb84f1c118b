/*
 * An SQLiteOpenHelper for a cache database that keeps one row of parsed CHM header fields per file
 * name in the FILES table. onCreate creates only FILES. onUpgrade drops FILES, several book tables
 * and four indexes, sets a flag that callers can read through isUpgrade, and then recreates FILES
 * through onCreate. On the first open in the process, onOpen deletes FILES rows whose size-on-disk
 * value is below 4.
 */
package com.pelnelin.chmshelf.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CacheDatabase extends SQLiteOpenHelper {
	/**
	 * Static, so the cleanup in onOpen runs once per process across all helper instances, not once
	 * per instance.
	 */
	private static boolean m_bSubsequentOpen = false;
	/**
	 * Set only by onUpgrade on this instance.
	 */
	private boolean m_upgrade = false;
	
	public CacheDatabase(Context context, char[] database, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, String.valueOf(database), factory, version);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if(!m_bSubsequentOpen) {
			m_bSubsequentOpen = true;
			StringBuilder sb = new StringBuilder();
			// Rows whose size-on-disk value is 0 through 3 match this condition.
			sb.append(DB_SETTINGS.FILES_chm_file_Size_on_disk).append(" < 4");
			String where = sb.toString();
			// The WHERE clause has no placeholders, so whereArgs is null; delete returns the
			// number of removed rows.
			int nRowsAffected = db.delete(String.valueOf(DB_SETTINGS.FILES), where, null);
			if(nRowsAffected > 0)
				Log.i("CacheDatabase", "onOpen deleted "+nRowsAffected+" records");
		}
	}
    
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql_stat = new StringBuilder(1024);
		// Every column fragment ends in ", ". For that reason the last column is written as "
		// BOOLEAN" followed directly by ")", and any column added after it must move that closing
		// pair.
		char []INT_PRIMARY_KEY = " (_id INTEGER PRIMARY KEY, ".toCharArray();
		char []CREATE_TABLE = "CREATE TABLE ".toCharArray();
		char []TYPE_INTEGER_FLD = " INTEGER DEFAULT 0 , ".toCharArray();
		// Under SQLite's default conflict handling, UNIQUE rejects a second row with the same file
		// name.
		char []TEXT_UNIQUE = " TEXT UNIQUE, ".toCharArray();
		sql_stat.append(CREATE_TABLE).append(DB_SETTINGS.FILES).append(INT_PRIMARY_KEY)
		.append(DB_SETTINGS.FILES_file_name).append(TEXT_UNIQUE).append(DB_SETTINGS.FILES_size).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_adler32).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_bytes_adler32).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_last_used).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_ITSF_timestamp).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_ITSF_section_size).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_chm_version).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_chm_unk).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_ITSF_lang).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_chunk_page_size).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_quick_ref_size).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_quick_ref_offset).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_files_section_offset).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_files_section_size).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_chm_file_Size).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_chm_file_Size_on_disk).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_directory_listing_offset).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_directory_listing_size).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_last_header_start).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_chm_content_start).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_LZXC_reset_version).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_LZXC_reset_block_interval).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_LZXC_reset_block_count).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_LZXC_reset_table_offset).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_LZXC_reset_compressed_len).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_LZXC_reset_block_len).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_LZXC_dest_size).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_LZXC_dest_version).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_LZXC_dest_resetInterval).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_LZXC_dest_windowSize).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_LZXC_dest_windowsPerReset).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_tableEnd).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_reset_table_offset).append(TYPE_INTEGER_FLD)
		.append(DB_SETTINGS.FILES_content_table_offset).append(TYPE_INTEGER_FLD).append(DB_SETTINGS.FILES_compressed_chm).append(" BOOLEAN").append(")");
		db.execSQL(sql_stat.toString());
		sql_stat.setLength(0);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Set before the drops, so isUpgrade reports true for the rest of this instance's life.
		m_upgrade = true;
		final StringBuilder sb = new StringBuilder(255);
		sb.append("DROP TABLE IF EXISTS ");
		// Each pass truncates back to this prefix and appends the next table name. IF EXISTS keeps
		// a table that was never created in this database from failing the upgrade.
		final int tablePrefixLen = sb.length();
		char[][] tables = new char[][]{
				DB_SETTINGS.FILES,
				DB_BOOKS_SETTINGS.CONTENT,
				DB_BOOKS_SETTINGS.SITELIST,
				DB_BOOKS_SITEMAP.SITEMAP_CONTENT,
				DB_BOOKS_SETTINGS.SYSTEM,
				DB_BOOKS_SETTINGS.PMGI
		};
		for (int i=0; i<tables.length; ++i) {
			sb.setLength(tablePrefixLen);
			sb.append(tables[i]);
			db.execSQL(sb.toString());
		}

		sb.setLength(0);
		// Index names reuse the same truncate-and-append pattern with their own prefix.
		sb.append("DROP INDEX IF EXISTS ");
		final int indexPrefixLen = sb.length();
		sb.append(DB_BOOKS_SETTINGS.IDX_CONTENT);
		db.execSQL(sb.toString());
		sb.setLength(indexPrefixLen);
		sb.append(DB_BOOKS_SITEMAP.IDX_SITEMAP_POS);
		db.execSQL(sb.toString());
		sb.setLength(indexPrefixLen);
		sb.append(DB_BOOKS_SETTINGS.IDX_SITEMAP_LIST_NAME);
		db.execSQL(sb.toString());
		sb.setLength(indexPrefixLen);
		sb.append(DB_BOOKS_SETTINGS.IDX_PMGI_NAME);
		db.execSQL(sb.toString());

		// Only FILES is recreated here; the other dropped tables and indexes are not rebuilt in
		// this method.
		onCreate(db);
	}

	public boolean isUpgrade() {return m_upgrade;}
}
