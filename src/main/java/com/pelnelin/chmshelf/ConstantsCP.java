package com.pelnelin.chmshelf;

import android.net.Uri;

import com.pelnelin.chmshelf.contentprovider.DB_BOOKS_SITEMAP;

public class ConstantsCP {
	public static final char[] URL_HOST = "com.pelnelin.chmshelf".toCharArray();// the string to get the content provider
	//it ends with '/' so i can alter it with stringbuilder and not append it every time there when calling the get methods
	static final char[] CP_MAIN_URL;
	public static final char[] CP_MAIN_URL_NO_TRAILING;
	public static final Uri CONTENT_COM_EXAMPLE_HUGECHMREADER_SYSTEM;
	public static final Uri CONTENT_COM_EXAMPLE_HUGECHMREADER_SITEMAP_PARSE;
	public static final Uri CONTENT_COM_EXAMPLE_HUGECHMREADER_ITEM_SITEMAP;
	public static final Uri CONTENT_COM_EXAMPLE_HUGECHMREADER_ITEM_PARENT;
	public static final Uri SITEMAP_URL ;
	public static final Uri CONTENT_COM_PELNELIN_CHM_FILE_EXISTS;
	static{
		StringBuilder sb_helper = new  StringBuilder(255).append("content://".toCharArray()).append(URL_HOST).append('/');
		CP_MAIN_URL = new char[sb_helper.length()];
		sb_helper.getChars(0, CP_MAIN_URL.length, CP_MAIN_URL, 0);
		CP_MAIN_URL_NO_TRAILING = new char[CP_MAIN_URL.length - 1];
		System.arraycopy(CP_MAIN_URL, 0, CP_MAIN_URL_NO_TRAILING, 0, CP_MAIN_URL_NO_TRAILING.length);
		sb_helper.append("system");
		CONTENT_COM_EXAMPLE_HUGECHMREADER_SYSTEM = Uri.parse(sb_helper.toString());
		// Cutting back to the base length drops the previous segment, so ".../system" becomes the
		// bare base again before "sitemap_parse" is appended.
		sb_helper.setLength(CP_MAIN_URL.length);
		sb_helper.append("sitemap_parse");
		CONTENT_COM_EXAMPLE_HUGECHMREADER_SITEMAP_PARSE = Uri.parse(sb_helper.toString());
		sb_helper.setLength(CP_MAIN_URL.length);
		sb_helper.append("item_path");
		CONTENT_COM_EXAMPLE_HUGECHMREADER_ITEM_SITEMAP = Uri.parse(sb_helper.toString());
		sb_helper.setLength(CP_MAIN_URL.length);
		sb_helper.append("item_parent");
		CONTENT_COM_EXAMPLE_HUGECHMREADER_ITEM_PARENT = Uri.parse(sb_helper.toString());
		sb_helper.setLength(CP_MAIN_URL.length);
		sb_helper.append(DB_BOOKS_SITEMAP.SITEMAP_CONTENT);
		SITEMAP_URL = Uri.parse(sb_helper.toString());
		sb_helper.setLength(CP_MAIN_URL.length);
		sb_helper.append("file_exists");
		CONTENT_COM_PELNELIN_CHM_FILE_EXISTS = Uri.parse(sb_helper.toString());
	}
	
	/**
	 * Columns requested when showing sitemap rows: the row id, then level, name, url and status
	 * converted with String.valueOf.
	 */
	static final String[] PROJECTION_SITEMAP_FOR_DISPLAY= new String[] {
		"_id", 
		String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_level), 
		String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_name), 
		String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_url), 
		String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_status) 		
	};
}
