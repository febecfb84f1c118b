/*
 * Holds the table, column and index names of the per-book database as char arrays, along with its
 * schema version. DBBookOpenHelper appends these arrays to its SQL builders or turns them into
 * strings with String.valueOf.
 */
package com.pelnelin.chmshelf.contentprovider;

/**
 * DB string tables
 */
public class DB_BOOKS_SETTINGS {
	
		/**
		 * Table names; DBBookOpenHelper creates each one in onCreate and drops each one in
		 * onUpgrade.
		 */
		public static final char [] SYSTEM = "system".toCharArray();
		public static final char [] SITELIST = "sitemap_list".toCharArray();
		public static final char [] CONTENT = "content".toCharArray();
		public static final char [] PMGI = "pmgi".toCharArray();
		public static final char [] REFTABLE = "ref".toCharArray();

		
		/**
		 * Column names are unique only within one table, so name and valid repeat across content,
		 * pmgi and the other tables.
		 */
		public static final char [] CONTENT_name = "name".toCharArray();
		public static final char [] CONTENT_section = "section".toCharArray();
		public static final char [] CONTENT_start = "start".toCharArray();
		public static final char [] CONTENT_valid = "valid".toCharArray();
		public static final char [] CONTENT_length = "length".toCharArray();
		
		
		public static final char [] SITELIST_name = "name".toCharArray();
		public static final char [] SITELIST_encoding = "encoding".toCharArray();
		
		
		public static final char [] PMGI_name = "name".toCharArray();
		public static final char [] PMGI_page = "page".toCharArray();
		public static final char [] PMGI_status = "status".toCharArray();
		public static final char [] PMGI_valid = "valid".toCharArray();
		
		
		public static final char [] SYSTEM_title = "title".toCharArray();
		public static final char [] SYSTEM_default_topic = "default_topic".toCharArray();
		public static final char [] SYSTEM_toc_name = "toc_name".toCharArray();
		public static final char [] SYSTEM_index_name = "index_name".toCharArray();
		public static final char [] SYSTEM_error = "error".toCharArray();
		
		public static final char [] REFTABLE_name = "name".toCharArray();
		public static final char [] REFTABLE_valid = "valid".toCharArray();
		
		
		
		public static final char [] IDX_CONTENT = "IDX_content".toCharArray();
		public static final char [] IDX_PMGI_NAME = "IDX_PMGI_name".toCharArray();
		public static final char [] IDX_SITEMAP_LIST_NAME = "IDX_sitemap_list_name".toCharArray();
		
		/**
		 * SQL fragments; VALUES begins with " ) ", so it belongs right after a column list that is
		 * still open.
		 */
		public static final char [] INSERT_INTO = "INSERT INTO ".toCharArray();
		public static final char [] VALUES = " ) VALUES ( ".toCharArray();
		/**
		 * Raising this makes SQLiteOpenHelper call onUpgrade, which drops every book table and
		 * recreates it empty.
		 */
		public static int chm_book_db_version = 7;

}
