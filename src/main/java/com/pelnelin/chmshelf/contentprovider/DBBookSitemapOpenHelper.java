/*
 * Opens a per-book sitemap database that holds one sitemap_content table indexed on pos. When the
 * first helper for a given file name opens it, rows whose valid column is 0 are purged. A static
 * RefCount keyed by file name decides which open is first; onOpen increments it and close
 * decrements it. Two read-once flags report on that open: deleteInvalid tells whether rows were
 * removed, and isSitemapTableEmpty tells whether the table held no rows afterwards.
 */
package com.pelnelin.chmshelf.contentprovider;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnelin.chmshelf.utils.RefCount;

public class DBBookSitemapOpenHelper extends SQLiteOpenHelper
{


	/**
	 * This counter is separate from the one in DBBookOpenHelper, so the two kinds of database are
	 * counted independently even under the same name.
	 */
	private final static RefCount m_refs = new RefCount();
	private String m_name = null;
	private boolean m_bDeleteInvalid = false;
	boolean  m_AllRecsDeleted = false;
	
	@Override
	public synchronized void close()
	{
		super.close();
		m_refs.dec(m_name);		
	}

	public DBBookSitemapOpenHelper(Context context, String name)
	{
		
		super(context, name, null, DB_BOOKS_SITEMAP.version);
		
		m_name = name;
		
	}

	
	/**
	 * deleteInvalid()
	 * @return true - if some sitemap records are deleted by onOpen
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
		// Cleared on every open, so only a purging open can leave it true.
		m_AllRecsDeleted = false;
		// Only the first opener of this database purges records not marked valid
		if(m_refs.getCount(m_name) == 0)
		{
	        int countDeleted = db.delete(String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_CONTENT), 
	        		String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_valid) +" = 0", 
	        		null);
			// True if at least one sitemap row was removed.
			m_bDeleteInvalid = (countDeleted != 0 );
			
			// Remember whether the sitemap table is left empty after the purge
			m_AllRecsDeleted = 0 == DatabaseUtils.queryNumEntries(db, String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_CONTENT));

		}else
		{
			m_bDeleteInvalid = false;
		}
		
		m_refs.inc(m_name);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		StringBuilder sql_stat = new StringBuilder(1024);
		
	    final char[] INT_PRIMARY_KEY = " (_id INTEGER PRIMARY KEY, ".toCharArray();
	    final char[] CREATE_TABLE = "CREATE TABLE ".toCharArray();
	    final char[] TYPE_INTEGER_FLD = " INTEGER DEFAULT 0 , ".toCharArray();
	    final char[] TEXT_COLLATE_NOCASE = " TEXT COLLATE NOCASE ,".toCharArray();
	    final char[] CREATE_INDEX = "CREATE INDEX ".toCharArray();
	    final char[] ON_ = " ON ".toCharArray();
	    
		// Builds sitemap_content with valid, sitemap_id, parrent, pos, pos_end, status and level
		// as INTEGER DEFAULT 0, then name, url and icon as NOCASE text, with type as a plain
		// INTEGER that closes the column list.
		sql_stat.setLength(0);
		sql_stat.append(CREATE_TABLE);
		sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_CONTENT);
		sql_stat.append(INT_PRIMARY_KEY);
		
	    sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_valid);
	    sql_stat.append(TYPE_INTEGER_FLD);
	    sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_sitemap_id);
	    sql_stat.append(TYPE_INTEGER_FLD);
	    sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_parrent);
	    sql_stat.append(TYPE_INTEGER_FLD);
	    sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_pos);
	    sql_stat.append(TYPE_INTEGER_FLD);
	    sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_pos_end);
	    sql_stat.append(TYPE_INTEGER_FLD);
	    sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_status);
	    sql_stat.append(TYPE_INTEGER_FLD);
	    sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_level);
	    sql_stat.append(TYPE_INTEGER_FLD);
	    sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_name);
	    sql_stat.append(TEXT_COLLATE_NOCASE);
	    sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_url);
	    sql_stat.append(TEXT_COLLATE_NOCASE);
	    sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_icon);
	    sql_stat.append(TEXT_COLLATE_NOCASE);
	    sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_type);
	    sql_stat.append(" INTEGER)");
		
	    db.execSQL(sql_stat.toString());

	    
		// Produces CREATE INDEX IDX_sitemap_pos ON sitemap_content ( pos  ), with no collation
		// because pos is an integer column.
		sql_stat.setLength(0);
		sql_stat.append(CREATE_INDEX);
	    sql_stat.append(DB_BOOKS_SITEMAP.IDX_SITEMAP_POS);
	    sql_stat.append(ON_);
	    sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_CONTENT);
	    sql_stat.append(" ( ");
	    sql_stat.append(DB_BOOKS_SITEMAP.SITEMAP_pos);
	    sql_stat.append("  )");

	    db.execSQL(sql_stat.toString());

	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		StringBuilder sb = new StringBuilder(255);
		sb.append("DROP TABLE IF EXISTS ");
		int StrLen = sb.length();
		// Only one table is listed here. Dropping it also drops its index, which is why the DROP
		// INDEX below relies on IF EXISTS.
		char [][] tables = {
				DB_BOOKS_SITEMAP.SITEMAP_CONTENT
		};
		for(int i=0; i<tables.length; i++)
		{
			sb.setLength(StrLen);
			sb.append(tables[i]);
		    db.execSQL(sb.toString());
		}
		

		sb.setLength(0);
		sb.append("DROP INDEX IF EXISTS ");
		sb.append(DB_BOOKS_SITEMAP.IDX_SITEMAP_POS);
	    db.execSQL(sb.toString());
		
	    // Create new database
	    onCreate(db);
	}

	
	
	/**
	 * Returns whether the last purging onOpen left sitemap_content empty, then clears the flag, so
	 * only the first caller after that open can see true.
	 */
	public boolean isSitemapTableEmpty()
	{
		boolean bRet = m_AllRecsDeleted;
		m_AllRecsDeleted = false;
		return bRet;
	}
	
}
