/*
 * Holds the sitemap table's name, its column names, its pos index name and the schema version from
 * which DBBookSitemapOpenHelper builds its SQL.
 */
package com.pelnelin.chmshelf.contentprovider;

public class DB_BOOKS_SITEMAP {
	

	public static final char [] SITEMAP_CONTENT = "sitemap_content".toCharArray();
	public static final char [] SITEMAP_sitemap_id = "sitemap_id".toCharArray();
	public static final char [] SITEMAP_parrent = "parrent".toCharArray();
	public static final char [] SITEMAP_pos = "pos".toCharArray();
	public static final char [] SITEMAP_pos_end = "pos_end".toCharArray();
	public static final char [] SITEMAP_status = "status".toCharArray();
	public static final char [] SITEMAP_name = "name".toCharArray();
	public static final char [] SITEMAP_url = "url".toCharArray();
	public static final char [] SITEMAP_type = "type".toCharArray();
	public static final char [] SITEMAP_icon = "icon".toCharArray();
	public static final char [] SITEMAP_level = "level".toCharArray();
	/**
	 * Rows with 0 here are deleted by the first open of a sitemap database.
	 */
	public static final char [] SITEMAP_valid = "valid".toCharArray();
	
	public static final char [] IDX_SITEMAP_POS = "IDX_sitemap_pos".toCharArray();

	
	/**
	 * Changing this makes onUpgrade drop and recreate sitemap_content, which loses its rows.
	 */
	public static int version = 8;

}
