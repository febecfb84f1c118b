/*
 * Holds the cache database's version and name, plus the name of its files table and that table's
 * columns, each kept as a char array. Two String projections for the system query are built from
 * column names owned by DB_BOOKS_SETTINGS. UTILS_ALL gathers names from this class,
 * DB_BOOKS_SETTINGS and DB_BOOKS_SITEMAP into one array. ReaderContentProvider hands
 * DATABASE_VERSSION and DB_NAME to CacheDatabase when it starts, and builds its system rows
 * against SYSTEM_PROJECTION2.
 */
package com.pelnelin.chmshelf.contentprovider;

public class DB_SETTINGS {

	/**
	 * Passed with DB_NAME to CacheDatabase in ReaderContentProvider.onCreate. When that helper
	 * then reports isUpgrade(), the provider deletes the regular files inside each subdirectory of
	 * its files directory, so changing this number also throws away those cached files.
	 */
	public static final int DATABASE_VERSSION = 5;

	/**
	 * Handed to CacheDatabase as a char array, not as a String.
	 */
	public final static char[] DB_NAME = "CHMCache".toCharArray();

	/**
	 * The FILES_ constants below name this table's columns; code that needs a String makes one
	 * with String.valueOf, as the projections further down do.
	 */
	public final static char[] FILES = "files".toCharArray();

	public final static char[] FILES_file_name = "file_name".toCharArray();

	public final static char[] FILES_size = "size".toCharArray();

	public final static char[] FILES_adler32 = "adler32".toCharArray();

	public final static char[] FILES_bytes_adler32 = "bytes_adler32".toCharArray();

	public final static char[] FILES_last_used = "last_used".toCharArray();

	public final static char[] FILES_ITSF_timestamp = "ITSF_timestamp".toCharArray();

	public final static char[] FILES_ITSF_section_size = "ITSF_section_size".toCharArray();

	public final static char[] FILES_chm_version = "chm_version".toCharArray();

	public final static char[] FILES_chm_unk = "chm_unk".toCharArray();

	public final static char[] FILES_ITSF_lang = "ITSF_lang".toCharArray();

	public final static char[] FILES_chunk_page_size = "chunk_page_size".toCharArray();

	public final static char[] FILES_quick_ref_size = "quick_ref_size".toCharArray();

	public final static char[] FILES_quick_ref_offset = "quick_ref_offset".toCharArray();

	public final static char[] FILES_files_section_offset = "files_section_offset".toCharArray();

	public final static char[] FILES_files_section_size = "files_section_size".toCharArray();

	public final static char[] FILES_chm_file_Size = "chm_file_Size".toCharArray();

	public final static char[] FILES_chm_file_Size_on_disk = "chm_file_Size_on_disk".toCharArray();

	public final static char[] FILES_directory_listing_offset = "directory_listing_offset".toCharArray();

	public final static char[] FILES_directory_listing_size = "directory_listing_size".toCharArray();

	public final static char[] FILES_last_header_start = "last_header_start".toCharArray();

	public final static char[] FILES_chm_content_start = "chm_content_start".toCharArray();

	public final static char[] FILES_LZXC_reset_version = "LZXC_reset_version".toCharArray();

	public final static char[] FILES_LZXC_reset_block_interval = "LZXC_reset_block_interval".toCharArray();

	public final static char[] FILES_LZXC_reset_block_count = "LZXC_reset_block_count".toCharArray();

	public final static char[] FILES_LZXC_reset_table_offset = "LZXC_reset_table_offset".toCharArray();

	public final static char[] FILES_LZXC_reset_compressed_len = "LZXC_reset_compressed_len".toCharArray();

	public final static char[] FILES_LZXC_reset_block_len = "LZXC_reset_block_len".toCharArray();

	public final static char[] FILES_LZXC_dest_size = "LZXC_dest_size".toCharArray();

	public final static char[] FILES_LZXC_dest_version = "LZXC_dest_version".toCharArray();

	public final static char[] FILES_LZXC_dest_resetInterval = "LZXC_dest_resetInterval".toCharArray();

	public final static char[] FILES_LZXC_dest_windowSize = "LZXC_dest_windowSize".toCharArray();

	public final static char[] FILES_LZXC_dest_windowsPerReset = "LZXC_dest_windowsPerReset".toCharArray();

	public final static char[] FILES_tableEnd = "tableEnd".toCharArray();

	public final static char[] FILES_reset_table_offset = "reset_table_offset".toCharArray();

	public final static char[] FILES_content_table_offset = "content_table_offset".toCharArray();

	public final static char[] FILES_compressed_chm = "compressed_chm".toCharArray();

	/**
	 * The column order matches the rows ReaderContentProvider builds for the system URI, which
	 * hold seven values: for example -1, four nulls, 1033 and an empty error text when no book is
	 * found. "chm_file" and "language" are literals and the rest come from DB_BOOKS_SETTINGS.
	 * String.valueOf copies each char array once, when this class is initialized, so later edits
	 * to those arrays do not reach these strings.
	 */
	public static final String[] SYSTEM_PROJECTION2 = { "chm_file",
			String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_title),
			String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_default_topic),
			String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_toc_name),
			String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_index_name),
			"language",
			String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_error) };

	/**
	 * The same columns without "chm_file" and "language", five in all, in the same relative order.
	 */
	public static final String[] SYSTEM_PROJECTION = {
			String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_title),
			String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_default_topic),
			String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_toc_name),
			String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_index_name),
			String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_error) };

	/**
	 * Holds the very same array objects, not copies: the database name, the files table, then
	 * further names from DB_BOOKS_SETTINGS and DB_BOOKS_SITEMAP, and the files columns. A new name
	 * constant in any of these classes is not picked up here unless it is added to this list by
	 * hand.
	 */
	public final static char[][] UTILS_ALL = { DB_NAME, FILES,
			DB_BOOKS_SETTINGS.SYSTEM, DB_BOOKS_SITEMAP.SITEMAP_CONTENT,
			DB_BOOKS_SETTINGS.SITELIST, DB_BOOKS_SETTINGS.CONTENT,
			DB_BOOKS_SETTINGS.PMGI, FILES_file_name, FILES_size, FILES_adler32,
			FILES_bytes_adler32, FILES_last_used, FILES_ITSF_timestamp,
			FILES_ITSF_section_size, FILES_chm_version, FILES_chm_unk,
			FILES_ITSF_lang, FILES_chunk_page_size, FILES_quick_ref_size,
			FILES_quick_ref_offset, FILES_files_section_offset,
			FILES_files_section_size, FILES_chm_file_Size,
			FILES_chm_file_Size_on_disk, FILES_directory_listing_offset,
			FILES_directory_listing_size, FILES_last_header_start,
			FILES_chm_content_start, FILES_LZXC_reset_version,
			FILES_LZXC_reset_block_interval, FILES_LZXC_reset_block_count,
			FILES_LZXC_reset_table_offset, FILES_LZXC_reset_compressed_len,
			FILES_LZXC_reset_block_len, FILES_LZXC_dest_size,
			FILES_LZXC_dest_version, FILES_LZXC_dest_resetInterval,
			FILES_LZXC_dest_windowSize, FILES_LZXC_dest_windowsPerReset,
			FILES_tableEnd, FILES_reset_table_offset,
			FILES_content_table_offset, FILES_compressed_chm,
			DB_BOOKS_SETTINGS.CONTENT_name, DB_BOOKS_SETTINGS.CONTENT_section,
			DB_BOOKS_SETTINGS.CONTENT_start, DB_BOOKS_SETTINGS.CONTENT_length,
			DB_BOOKS_SETTINGS.SITELIST_name, DB_BOOKS_SETTINGS.SITELIST_encoding,
			DB_BOOKS_SITEMAP.SITEMAP_sitemap_id,
			DB_BOOKS_SITEMAP.SITEMAP_parrent, DB_BOOKS_SITEMAP.SITEMAP_pos,
			DB_BOOKS_SITEMAP.SITEMAP_pos_end, DB_BOOKS_SITEMAP.SITEMAP_status,
			DB_BOOKS_SITEMAP.SITEMAP_name, DB_BOOKS_SITEMAP.SITEMAP_url,
			DB_BOOKS_SITEMAP.SITEMAP_type, DB_BOOKS_SITEMAP.SITEMAP_icon,
			DB_BOOKS_SITEMAP.SITEMAP_level, DB_BOOKS_SETTINGS.PMGI_name,
			DB_BOOKS_SETTINGS.PMGI_page, DB_BOOKS_SETTINGS.PMGI_status,
			DB_BOOKS_SETTINGS.SYSTEM_title,
			DB_BOOKS_SETTINGS.SYSTEM_default_topic,
			DB_BOOKS_SETTINGS.SYSTEM_toc_name,
			DB_BOOKS_SETTINGS.SYSTEM_index_name,
			DB_BOOKS_SETTINGS.SYSTEM_error, DB_BOOKS_SETTINGS.IDX_CONTENT,
			DB_BOOKS_SITEMAP.IDX_SITEMAP_POS,
			DB_BOOKS_SETTINGS.IDX_SITEMAP_LIST_NAME,
			DB_BOOKS_SETTINGS.IDX_PMGI_NAME };

}
