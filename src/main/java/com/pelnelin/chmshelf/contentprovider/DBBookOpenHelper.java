/*
 * Opens a per-book SQLite database through Android's SQLiteOpenHelper, creating five tables and
 * three name indexes from the char-array names in DB_BOOKS_SETTINGS. A static RefCount keyed by
 * database name counts the helpers that have the file open. onOpen purges rows whose valid column
 * is 0 from the pmgi and content tables only while that count is zero, then increments it, and
 * close decrements it. Callers learn whether that purge removed anything by calling deleteInvalid
 * after the database has been opened.
 */
package com.pelnelin.chmshelf.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnelin.chmshelf.utils.RefCount;

public class DBBookOpenHelper extends SQLiteOpenHelper
{

	/**
	 * Shared by every instance, so helpers opened on the same file name see one count between
	 * them.
	 */
	private final static RefCount m_refs = new RefCount();
	private String m_name = null;
	/**
	 * Set by onOpen and cleared by deleteInvalid, so a purge is reported to one reader only.
	 */
	private boolean m_bDeleteInvalid = false;

	@Override
	public synchronized void close()
	{
		super.close();
		// Once every helper for this name has closed, the next open purges again.
		m_refs.dec(m_name);
	}

	/**
	 * When the stored version differs from chm_book_db_version, SQLiteOpenHelper runs onUpgrade on
	 * the next open, which discards every stored row.
	 */
	public DBBookOpenHelper(Context context, String name)
	{
		
		super(context, name, null, DB_BOOKS_SETTINGS.chm_book_db_version);
		
		m_name = name;
		
	}

	
	/**
	 * Returns true if the last onOpen deleted at least one row, then clears the flag, so a second
	 * call returns false until another purging open.
	 */
	public boolean deleteInvalid()
	{
		boolean bRet = m_bDeleteInvalid;
		m_bDeleteInvalid = false;
		
		return bRet;
	}
	
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		
		// Only the first opener of this database purges records not marked valid
		if(m_refs.getCount(m_name) == 0)
		{
	        int deletedPMGI = db.delete(String.valueOf(DB_BOOKS_SETTINGS.PMGI), 
	        		String.valueOf(DB_BOOKS_SETTINGS.PMGI_valid) +" = 0", 
	        		null);
	        int deletedFiles = db.delete(String.valueOf(DB_BOOKS_SETTINGS.CONTENT), 
	        		String.valueOf(DB_BOOKS_SETTINGS.CONTENT_valid) +" = 0", 
	        		null);
			// A deletion in either table counts: for example, 3 pmgi rows and 0 content rows
			// deleted gives true.
			m_bDeleteInvalid = (deletedPMGI != 0 || deletedFiles != 0);
		}else
		{
			m_bDeleteInvalid = false;
		}
		
		// The count rises only after the check, so the purging helper sees zero and later opens
		// see a positive count until the matching close calls bring it back down.
		m_refs.inc(m_name);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Each statement reuses this buffer, truncated to zero and then filled with fragments.
		// Every column fragment ends with a comma, so a table's last column is closed by its own "
		// INTEGER)" or " TEXT COLLATE NOCASE)" text instead.
		StringBuilder sql_stat = new StringBuilder(1024);
		
	    final char[] INT_PRIMARY_KEY = " (_id INTEGER PRIMARY KEY, ".toCharArray();
	    final char[] CREATE_TABLE = "CREATE TABLE ".toCharArray();
	    final char[] TYPE_INTEGER_FLD = " INTEGER DEFAULT 0 , ".toCharArray();
	    final char[] TEXT_COLLATE_NOCASE = " TEXT COLLATE NOCASE ,".toCharArray();
	    final char[] CREATE_INDEX = "CREATE INDEX ".toCharArray();
	    final char[] ON_ = " ON ".toCharArray();
	    
		sql_stat.setLength(0);
		// Yields CREATE TABLE content (_id INTEGER PRIMARY KEY, name TEXT COLLATE NOCASE ,section
		// INTEGER DEFAULT 0 , start INTEGER DEFAULT 0 , valid INTEGER DEFAULT 0 , length INTEGER).
		sql_stat.append(CREATE_TABLE);
		sql_stat.append(DB_BOOKS_SETTINGS.CONTENT);
		sql_stat.append(INT_PRIMARY_KEY);
		
	    sql_stat.append(DB_BOOKS_SETTINGS.CONTENT_name);
	    sql_stat.append(TEXT_COLLATE_NOCASE);
	    sql_stat.append(DB_BOOKS_SETTINGS.CONTENT_section);
	    sql_stat.append(TYPE_INTEGER_FLD);
	    sql_stat.append(DB_BOOKS_SETTINGS.CONTENT_start);
	    sql_stat.append(TYPE_INTEGER_FLD);
	    // valid defaults to 0, so a row inserted without setting it is deleted by the next purging
	    // onOpen.
	    sql_stat.append(DB_BOOKS_SETTINGS.CONTENT_valid);
	    sql_stat.append(TYPE_INTEGER_FLD);
	    sql_stat.append(DB_BOOKS_SETTINGS.CONTENT_length);
	    sql_stat.append(" INTEGER)");
		
	    db.execSQL(sql_stat.toString());

		sql_stat.setLength(0);
		sql_stat.append(CREATE_TABLE);
		sql_stat.append(DB_BOOKS_SETTINGS.SITELIST);
		sql_stat.append(INT_PRIMARY_KEY);
		
	    sql_stat.append(DB_BOOKS_SETTINGS.SITELIST_name);
	    sql_stat.append(TEXT_COLLATE_NOCASE);
	    sql_stat.append(DB_BOOKS_SETTINGS.SITELIST_encoding);
	    sql_stat.append(" TEXT COLLATE NOCASE)");
		
	    db.execSQL(sql_stat.toString());
	    
		sql_stat.setLength(0);
		sql_stat.append(CREATE_TABLE);
		sql_stat.append(DB_BOOKS_SETTINGS.SYSTEM);
		sql_stat.append(INT_PRIMARY_KEY);
		
	    sql_stat.append(DB_BOOKS_SETTINGS.SYSTEM_title);
	    sql_stat.append(TEXT_COLLATE_NOCASE);
	    sql_stat.append(DB_BOOKS_SETTINGS.SYSTEM_default_topic);
	    sql_stat.append(TEXT_COLLATE_NOCASE);
	    sql_stat.append(DB_BOOKS_SETTINGS.SYSTEM_toc_name);
	    sql_stat.append(TEXT_COLLATE_NOCASE);
	    sql_stat.append(DB_BOOKS_SETTINGS.SYSTEM_index_name);
	    sql_stat.append(TEXT_COLLATE_NOCASE);
	    sql_stat.append(DB_BOOKS_SETTINGS.SYSTEM_error);
	    sql_stat.append(" TEXT COLLATE NOCASE)");

	    db.execSQL(sql_stat.toString());

		sql_stat.setLength(0);
		sql_stat.append(CREATE_TABLE);
		sql_stat.append(DB_BOOKS_SETTINGS.PMGI);
		sql_stat.append(INT_PRIMARY_KEY);
		
	    sql_stat.append(DB_BOOKS_SETTINGS.PMGI_name);
	    sql_stat.append(TEXT_COLLATE_NOCASE);
	    sql_stat.append(DB_BOOKS_SETTINGS.PMGI_status);
	    sql_stat.append(TYPE_INTEGER_FLD);
	    sql_stat.append(DB_BOOKS_SETTINGS.PMGI_valid);
	    sql_stat.append(TYPE_INTEGER_FLD);
	    sql_stat.append(DB_BOOKS_SETTINGS.PMGI_page);
	    sql_stat.append(" INTEGER)");
		
	    db.execSQL(sql_stat.toString());
	    
		sql_stat.setLength(0);
		sql_stat.append(CREATE_TABLE);
		sql_stat.append(DB_BOOKS_SETTINGS.REFTABLE);
		sql_stat.append(INT_PRIMARY_KEY);
		
	    sql_stat.append(DB_BOOKS_SETTINGS.REFTABLE_valid);
	    sql_stat.append(TYPE_INTEGER_FLD);
	    sql_stat.append(DB_BOOKS_SETTINGS.REFTABLE_name);
	    sql_stat.append(" TEXT COLLATE NOCASE)");

	    db.execSQL(sql_stat.toString());
		
		sql_stat.setLength(0);
		// Produces CREATE INDEX IDX_content ON content ( name  COLLATE NOCASE), matching the
		// column's own NOCASE collation.
		sql_stat.append(CREATE_INDEX);
	    sql_stat.append(DB_BOOKS_SETTINGS.IDX_CONTENT);
	    sql_stat.append(ON_);
	    sql_stat.append(DB_BOOKS_SETTINGS.CONTENT);
	    sql_stat.append(" ( ");
	    sql_stat.append(DB_BOOKS_SETTINGS.CONTENT_name);
	    sql_stat.append("  COLLATE NOCASE)");

	    db.execSQL(sql_stat.toString());
		
		sql_stat.setLength(0);
		sql_stat.append(CREATE_INDEX);
	    sql_stat.append(DB_BOOKS_SETTINGS.IDX_SITEMAP_LIST_NAME);
	    sql_stat.append(ON_);
	    sql_stat.append(DB_BOOKS_SETTINGS.SITELIST);
	    sql_stat.append(" ( ");
	    sql_stat.append(DB_BOOKS_SETTINGS.SITELIST_name);
	    sql_stat.append("  COLLATE NOCASE)");

	    db.execSQL(sql_stat.toString());


		sql_stat.setLength(0);
		sql_stat.append(CREATE_INDEX);
	    sql_stat.append(DB_BOOKS_SETTINGS.IDX_PMGI_NAME);
	    sql_stat.append(ON_);
	    sql_stat.append(DB_BOOKS_SETTINGS.PMGI);
	    sql_stat.append(" ( ");
	    sql_stat.append(DB_BOOKS_SETTINGS.PMGI_name);
	    sql_stat.append("  COLLATE NOCASE)");

	    db.execSQL(sql_stat.toString());
	    
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		StringBuilder sb = new StringBuilder(255);
		sb.append("DROP TABLE IF EXISTS ");
		int StrLen = sb.length();
		// Every table made by onCreate must be listed here, because a table left in place would
		// make onCreate's plain CREATE TABLE fail.
		char [][] tables = {
				DB_BOOKS_SETTINGS.CONTENT,
				DB_BOOKS_SETTINGS.SITELIST,
				DB_BOOKS_SETTINGS.SYSTEM,
				DB_BOOKS_SETTINGS.PMGI,
				DB_BOOKS_SETTINGS.REFTABLE
		};
		for(int i=0; i<tables.length; i++)
		{
			// Truncating to StrLen keeps the "DROP TABLE IF EXISTS " prefix and replaces only the
			// previous table name.
			sb.setLength(StrLen);
			sb.append(tables[i]);
		    db.execSQL(sb.toString());
		}
		
		sb.setLength(0);
		// SQLite drops a table's indexes along with the table, so these statements depend on IF
		// EXISTS to succeed after the loop above.
		sb.append("DROP INDEX IF EXISTS ");
		StrLen = sb.length();
		sb.append(DB_BOOKS_SETTINGS.IDX_CONTENT);
	    db.execSQL(sb.toString());
	    
		sb.setLength(StrLen);
		sb.append(DB_BOOKS_SETTINGS.IDX_SITEMAP_LIST_NAME);
	    db.execSQL(sb.toString());

		sb.setLength(StrLen);
		sb.append(DB_BOOKS_SETTINGS.IDX_PMGI_NAME);
	    db.execSQL(sb.toString());

	    // Create new database
	    onCreate(db);
	}

	

}
