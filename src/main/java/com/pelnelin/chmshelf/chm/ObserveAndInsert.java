/*
 * Records the file directory that a CHM parser reports into the CONTENT and PMGI tables of a book
 * database, by acting as its CHMParseObserver. init compiles two reusable insert statements
 * against the given database and clears the collected id sets. notifyFile and notifyFilePMGI then
 * insert rows and remember their new row ids, and notifyDir remembers page numbers. reset flags
 * all remembered rows with one UPDATE per non-empty set, closes the statements and drops the
 * database reference, so init must come before any insert callback. Token and chunk callbacks do
 * nothing, and every callback returns false.
 */
package com.pelnelin.chmshelf.chm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.pelnelin.chmshelf.bridge.SQLExecutor;
import com.pelnelin.chmshelf.contentprovider.DB_BOOKS_SETTINGS;
import com.pelnelin.chmshelf.utils.SetLongs;
import com.pelnelin.chmshelf.utils.Utils;

import java.util.Vector;

public final class ObserveAndInsert implements CHMParseObserver {
	private long parrent_table_id = 0;
	private SQLiteDatabase db = null;
	private SQLiteStatement insert_file = null;
	private SQLiteStatement insert_PGMI = null;
	/**
	 * Row ids of CONTENT rows inserted since init; reset sets their valid column to 1.
	 */
	private SetLongs m_insertedFiles = new SetLongs();
	/**
	 * Page numbers reported by notifyDir, not row ids; reset sets status to 1 on PMGI rows whose
	 * page matches.
	 */
	private SetLongs m_updatedPMGIs = new SetLongs();
	/**
	 * Row ids of PMGI rows inserted since init; reset sets their valid column to 1.
	 */
	private SetLongs m_insertedPGMIs = new SetLongs();
	/**
	 * Created in reset only when some set is non-empty, and cleared again before reset returns.
	 */
	private SQLExecutor updateBridge = null;
	
	static final char []INSERT_INTO = "INSERT INTO ".toCharArray();
	static final char []PARANTH = " (".toCharArray();
	static final char []VALUES = ") VALUES(".toCharArray();
	/**
	 * Completes the chunksForFiles query as "name <=? ORDER BY page DESC LIMIT 1", which picks the
	 * row with the highest page among names sorting at or before the argument.
	 */
	static final char []orderBy = "<=? ORDER BY ".toCharArray();
	static final char []order_DESC_limit_1 = " DESC LIMIT 1".toCharArray();
	static final char []SQL_AND = " AND ".toCharArray();
	
	static final char []START_CONTENT_INSERT;
	static final char []START_PMGI_INSERT;
	static final char []START_SELECT_PAGE;
	static {
		StringBuilder sb = new StringBuilder();
		sb.append(INSERT_INTO).append(DB_BOOKS_SETTINGS.CONTENT).append(PARANTH)
		.append(DB_BOOKS_SETTINGS.CONTENT_name).append(',').append(DB_BOOKS_SETTINGS.CONTENT_section).append(',')
		.append(DB_BOOKS_SETTINGS.CONTENT_start).append(',').append(DB_BOOKS_SETTINGS.CONTENT_length)
		.append(VALUES).append("?,?,?,?)".toCharArray());
		// Copies the builder into an array of exactly its length, so appending the array later
		// adds no trailing characters.
		START_CONTENT_INSERT = new char[sb.length()];
		sb.getChars(0, START_CONTENT_INSERT.length, START_CONTENT_INSERT, 0);
		
		sb.setLength(0);
		sb.append(INSERT_INTO).append(DB_BOOKS_SETTINGS.PMGI).append(PARANTH)
		.append(DB_BOOKS_SETTINGS.PMGI_name).append(',').append(DB_BOOKS_SETTINGS.PMGI_page)
		.append(VALUES).append("?,?)".toCharArray());
		START_PMGI_INSERT = new char[sb.length()];
		sb.getChars(0, START_PMGI_INSERT.length, START_PMGI_INSERT, 0);
		
		sb.setLength(0);
		// Ends at WHERE; chunksForFiles appends the name predicate and the ordering.
		sb.append(Utils.SELECT).append(DB_BOOKS_SETTINGS.PMGI_page).append(',').append(DB_BOOKS_SETTINGS.PMGI_status)
		.append(Utils.FROM).append(DB_BOOKS_SETTINGS.PMGI).append(Utils.WHERE);
		START_SELECT_PAGE = new char[sb.length()];
		sb.getChars(0, START_SELECT_PAGE.length, START_SELECT_PAGE, 0);
	}
	
	public ObserveAndInsert(long table_id, SQLiteDatabase database) {
		this.parrent_table_id = table_id;
		this.db = database;
	}

	/**
	 * Must run before notifyFile or notifyFilePMGI, because both statements stay null until here.
	 * Clearing the sets means reset flags only rows from this parse.
	 */
	public void init(SQLiteDatabase db) {
		this.db = db;
		m_insertedFiles.clear();
		m_insertedPGMIs.clear();
		m_updatedPMGIs.clear();
		StringBuilder sb = new StringBuilder();
		
		sb.append(START_CONTENT_INSERT);
		insert_file = db.compileStatement(sb.toString());
		sb.setLength(0);
		
		sb.append(START_PMGI_INSERT);
		insert_PGMI = db.compileStatement(sb.toString());
	}
	
	/**
	 * Counts the non-empty sets and builds one UPDATE per non-empty set. For example, if only
	 * files were inserted, changed is 1 and only the CONTENT update runs. The statements are
	 * closed first, and the db reference is dropped last, because the updates still need it.
	 */
	public void reset() {
		if(insert_file!=null) insert_file.close();
		if(insert_PGMI!=null) insert_PGMI.close();
		
		int changed = 0;
		int insFileSize = m_insertedFiles.size();
		int updatePmgiSize = m_updatedPMGIs.size();
		int insertPmgiSize = m_insertedPGMIs.size();
		
		changed += insFileSize>0?1:0;
		changed += updatePmgiSize>0?1:0;
		changed += insertPmgiSize>0?1:0;
		if(changed > 0) {
			StringBuilder sb = new StringBuilder();
			updateBridge = SQLExecutor.createInstance();
			SQLiteStatement update_stat;
			
			if(insFileSize>0) {				
				sb.append("UPDATE ").append(DB_BOOKS_SETTINGS.CONTENT).append(" SET ").append(DB_BOOKS_SETTINGS.CONTENT_valid).append(" = 1 WHERE ");
				ChmInformation.appendWhereFromRange(m_insertedFiles, sb);
				update_stat = db.compileStatement(sb.toString());
				updateBridge.setStat(update_stat);
				updateBridge.execute();
				update_stat.close();
			}
			
			if(updatePmgiSize>0) {
				sb.setLength(0);
				sb.append("UPDATE ").append(DB_BOOKS_SETTINGS.PMGI).append(" SET ").append(DB_BOOKS_SETTINGS.PMGI_status).append(" = 1 WHERE ");
				// Unlike the other two updates, this one matches on the page column, because
				// m_updatedPMGIs holds page numbers rather than row ids.
				ChmInformation.appendWhereFromRangeEx(m_updatedPMGIs, sb, DB_BOOKS_SETTINGS.PMGI_page);
				update_stat = db.compileStatement(sb.toString());
				updateBridge.setStat(update_stat);
				updateBridge.execute();
				update_stat.close();
			}
			
			if(insertPmgiSize>0) {
				sb.setLength(0);
				sb.append("UPDATE ").append(DB_BOOKS_SETTINGS.PMGI).append(" SET ").append(DB_BOOKS_SETTINGS.PMGI_valid).append(" = 1 WHERE ");
				ChmInformation.appendWhereFromRange(m_insertedPGMIs, sb);
				update_stat = db.compileStatement(sb.toString());
				updateBridge.setStat(update_stat);
				updateBridge.execute();
				update_stat.close();
			}
			
			// Detaches the statement that was just closed from the bridge.
			updateBridge.setStat(null);
		}
		
		// After this, the insert callbacks and chunksForFiles cannot work until init is called
		// again.
		db = null;
		insert_file = null;
		insert_PGMI = null;
		updateBridge = null;
		m_insertedFiles.clear();
		m_insertedPGMIs.clear();
		m_updatedPMGIs.clear();
	}
	
	@Override
	public boolean notifyToken(CharSequence desc) {
		return false;
	}
	@Override
	public boolean notifyToken(CharSequence pos, CharSequence desc) {
		return false;
	}
	@Override
	public boolean notifyToken(CharSequence pos, CharSequence desc, CharSequence val) {
		return false;
	}
	@Override
	public boolean notifyToken(CharSequence desc, short val) {
		return false;
	}
	@Override
	public boolean notifyToken(CharSequence desc, int val) {
		return false;
	}
	@Override
	public boolean notifyToken(CharSequence desc, long val) {
		return false;
	}
	@Override
	public boolean notifyToken(CharSequence pos, CharSequence desc, short val) {
		return false;
	}
	@Override
	public boolean notifyToken(CharSequence pos, CharSequence desc, int val) {
		return false;
	}
	@Override
	public boolean notifyToken(CharSequence pos, CharSequence desc, long val) {
		return false;
	}
	@Override
	public boolean notifyFile(long code) {
		return false;
	}
	/**
	 * Strips trailing NUL characters in place, so "abc\0\0" is stored as "abc". The finally block
	 * clears the bindings so the reused statement carries no values into the next call, even when
	 * the insert throws.
	 */
	@Override
	public boolean notifyFile(long pos, StringBuilder name,
			long Content_Section_Identifier, long offset, long a_length) {
		long id;
		int length = name.length();
		// strip trailing NUL characters
		while(length>0 && name.charAt(length-1) == 0) {
			name.setLength(--length);
		}
		
		try {
			insert_file.bindString(1, name.toString());
			insert_file.bindLong(2, Content_Section_Identifier);
			insert_file.bindLong(3, offset);
			insert_file.bindLong(4, a_length);
			id = insert_file.executeInsert();
			checkInsert(id, "notifyFile");
			m_insertedFiles.add(id);
		} finally {
			insert_file.clearBindings();
		}
		return false;
	}
	
	private void checkInsert(long id, String from) {
	}
	
	@Override
	public boolean notifyChunkNum(int data) {
		return false;
	}
	@Override
	public boolean notifyChunkDone(int data) {
		return false;
	}
	/**
	 * Same NUL stripping and binding pattern as notifyFile, applied to the PMGI table.
	 */
	@Override
	public boolean notifyFilePMGI(StringBuilder name, long page) {
		long id;
		int length = name.length();
		// strip trailing NUL characters
		while(length>0 && name.charAt(length-1) == 0) {
			name.setLength(--length);
		}
		
		try {
			insert_PGMI.bindString(1, name.toString());
			insert_PGMI.bindLong(2, page);
			id = insert_PGMI.executeInsert();
			checkInsert(id, "notifyFilePMGI");
			m_insertedPGMIs.add(id);
		} finally {
			insert_PGMI.clearBindings();
		}
		return false;
	}
	/**
	 * Writes nothing to the database; the page is flagged only when reset runs.
	 */
	@Override
	public boolean notifyDir(long to_page) {
		m_updatedPMGIs.add(to_page);
		return false;
	}
	
	/**
	 * For each file name, takes the PMGI row with the highest page among names sorting at or
	 * before it. That page is added at most once if its status is null or not 1. Returns null when
	 * no page qualifies, including for an empty array.
	 */
	@Override
	public Vector<Long> chunksForFiles(String[] files) {
		Vector<Long> ret = null;
		StringBuilder sb = new StringBuilder();
		sb.append(START_SELECT_PAGE)
		.append(DB_BOOKS_SETTINGS.PMGI_name).append(orderBy)
		.append(DB_BOOKS_SETTINGS.PMGI_page).append(order_DESC_limit_1);
		String query = sb.toString();
		Cursor c;
		// A one-element argument array, reused for each file name.
		String []selectionArgs = {""};
		for(int i=0; i<files.length; i++) {
			selectionArgs[0] = files[i];
			c = db.rawQuery(query, selectionArgs);
			if(Utils.setupCursor(c)) {
				// Status 1 is what reset writes for pages reported by notifyDir, so those pages
				// are skipped.
				if(c.isNull(1) || c.getLong(1)!=1) {
					if(ret == null) ret = new Vector<Long>();
					// A linear search through ret keeps each page only once.
					if(ret.indexOf(Long.valueOf(c.getLong(0))) < 0)
						ret.add(Long.valueOf(c.getLong(0)));
				}
			}
			if(c!=null && !c.isClosed()) c.close();
		}
		return ret;
	}
}
