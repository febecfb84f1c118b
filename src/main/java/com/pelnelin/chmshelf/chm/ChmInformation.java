/*
 * Reads a CHM (ITSF) container and serves its files and sitemaps, caching directory entries and
 * parsed sitemaps in two per-book SQLite databases. allInner walks the header, the directory
 * listing and the chunk pages, reporting entries to a CHMParseObserver, then works out where
 * content starts and the LZX reset parameters; save and load move those results to and from the
 * database so openFile can reuse a book without parsing it again. getEntry and extractFile find
 * entries in the CONTENT table, parse missing directory pages on demand, and write each file's
 * bytes, copied raw or LZX-decoded block by block, into a per-book cache directory. readSitemap
 * and parseSitemapID turn an HHC/HHK tag stream into SITEMAP_CONTENT rows, and
 * ensureChildrensParsed fills in deeper levels when a branch is queried. Reading the CHM file
 * synchronizes on the instance, sitemap work on sitemap_parse_lock, and the id/name pair on lock.
 */
package com.pelnelin.chmshelf.chm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.pelnelin.chmshelf.bridge.SQLExecutor;
import com.pelnelin.chmshelf.contentprovider.DBBookOpenHelper;
import com.pelnelin.chmshelf.contentprovider.DBBookSitemapOpenHelper;
import com.pelnelin.chmshelf.contentprovider.DB_BOOKS_SETTINGS;
import com.pelnelin.chmshelf.contentprovider.DB_BOOKS_SITEMAP;
import com.pelnelin.chmshelf.contentprovider.DB_SETTINGS;
import com.pelnelin.chmshelf.utils.Pair2;
import com.pelnelin.chmshelf.utils.SetLongs;
import com.pelnelin.chmshelf.utils.Sitemap_parse;
import com.pelnelin.chmshelf.utils.Utils;
import com.pelnelin.lzx.C_BytePointer;
import com.pelnelin.lzx.LZX;
import com.pelnelin.lzx.LZXstate;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class ChmInformation
{
	/**
	 * Section number that chmFile sends through the LZX decoder; entries in any other section are
	 * copied byte for byte from chm_content_start plus their offset.
	 */
	private static final int CHM_COMPRESSED_SECTION = 1;
	/**
	 * These ids index both SPECIAL_FILES and SPECIAL_FILES_ENTRY; slot 3 holds the SpanInfo path
	 * and has no constant of its own.
	 */
	private static final int ID_RESET_TABLE = 0;
	private static final int ID_LZXC_CONTROLDATA = 1;
	private static final int ID_CONTENT = 2;
	private static final int ID_NAMELIST = 4;

	/**
	 * Internal paths of the special files; readFilesInDir stores the directory entry of each one
	 * it meets, and allInner reads the reset table and control data through those entries.
	 */
	static final String _CHMU_RESET_TABLE = "::DataSpace/Storage/MSCompressed/Transform/" +
		"{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable";
	static final String _CHMU_LZXC_CONTROLDATA = "::DataSpace/Storage/MSCompressed/ControlData";
	static final String _CHMU_SPANINFO = "::DataSpace/Storage/MSCompressed/SpanInfo";
	static final String _CHMU_CONTENT = "::DataSpace/Storage/MSCompressed/Content";
	static final String _CHMU_NAMELIST = "::DataSpace/NameList";

	/**
	 * Shared prefix of the sitemap INSERT, built once by buildInsertInSitemap and then reused for
	 * every sitemap id.
	 */
	private static char[] INSERT_SITEMAP_START = null;

	static	char[] its_schema = "its:".toCharArray();
	static	char[] msits_schema = "ms-its:".toCharArray();
	static	char[] mk_schema = "mk:@MSITStore:".toCharArray();
	public static boolean debug = false;
	/**
	 * Byte patterns that allInner probes to find where content starts: row i is compared at
	 * SIGNATURE_OFFSET_WITHIN_FILE[i] inside the special file SIGNATURE_FILE[i], so these rows,
	 * the_offsets and the_file_ids must stay the same length and in the same order.
	 */
	private static final byte [][] the_signatures={
    	{12,0,'U',0,'n',0,'c',0,'o',0,'m',0,'p',0,'r',0,'e',0,'s',0,'s',0,'e',0,'d',0,0,0},
    	{12,0,'M',0,'S',0,'C',0,'o',0,'m',0,'p',0,'r',0,'e',0,'s',0,'s',0,'e',0,'d',0,0,0},
    	{12,0,'M',0,'S',0,'C',0,'o',0,'m',0,'p',0,'r',0,'e',0,'s',0,'s',0,'e',0,'d',0,0,0},
    	{12,0,'U',0,'n',0,'c',0,'o',0,'m',0,'p',0,'r',0,'e',0,'s',0,'s',0,'e',0,'d',0,0,0},
    	{'L','Z','X','C'}
    };

	/**
	 * Root of the extraction cache, set by setFilesDir; each book gets a subdirectory named after
	 * its database id.
	 */
	public static File m_files_dir;

	/**
	 * A 4-byte length plus six 4-byte fields, 28 bytes; when the control data's stored length
	 * reaches it, allInner consumes one more int.
	 */
	private final int _CHM_LZXC_V2_LEN=4+6*4;			// [V2]

	private static final long[] the_offsets = { 4, 32, 4, 32, 4 };
	private static final int[] the_file_ids = { ID_NAMELIST, ID_NAMELIST, ID_NAMELIST, ID_NAMELIST, ID_LZXC_CONTROLDATA };
	private static final byte[][] SPECIAL_FILES_SIGNATURE;
	private static final long[] SIGNATURE_OFFSET_WITHIN_FILE;
	private static final int[] SIGNATURE_FILE;

	static final String[] SPECIAL_FILES;
	/**
	 * One slot per SPECIAL_FILES path, filled when a directory entry's name matches exactly; a
	 * null slot means the file was not seen, and allInner then treats the book as not compressed.
	 */
	private final ChmEntry[] SPECIAL_FILES_ENTRY = new ChmEntry[SPECIAL_FILES.length];

	/**
	 * Helpers are cached for the life of the process and keyed by book database id, so every
	 * ChmInformation for the same book shares one helper, and openDatabses does its maintenance
	 * only when it creates the helper.
	 */
	private static final Hashtable<String, DBBookOpenHelper> m_BookOpenHelpers = new Hashtable<String, DBBookOpenHelper>();
	private static final Hashtable<String, DBBookSitemapOpenHelper> m_BookSitemapHelpers = new Hashtable<String, DBBookSitemapOpenHelper>();

	/**
	 * Smallest special path length in UTF-8 bytes; readFilesInDir compares it with each entry's
	 * encoded name length so short names skip the character comparison.
	 */
	private final static int MIN_SPECIAL_FILE_LEN;

	/**
	 * Query text that selects PMGI rows whose status is not 1; chunksForNameSubstring runs it to
	 * list the pages cacheBySubString scans.
	 */
	private final static StringBuffer m_sbChunksForNames;
	private final static String[] entry_columns2;
	private final static char[][] entry_columns;

	private final static char[] INSERT_9_PARAM;
	private final static char[] SQL_AND;

	/**
	 * Guards only database_id and database_file; reader state is guarded by this, and sitemap
	 * parsing by sitemap_parse_lock.
	 */
	private final Object lock = new char[2];
	//========================================================
	// Track the file being parsed, for reporting
	int file_number=0;
	private long database_id;
	private String database_file;
	private long database_size;
	private long adler32;
	//
	RandomAccessFile is;
	/**
	 * Reader over is, recreated whenever the stream changes and set to null by close, so every
	 * reading method needs all, openFile or allInner to have run first.
	 */
	protected LittleEndianReader ler;
	/**
	 * Block index where decoding of the current entry begins: the first wanted block rounded down
	 * to a multiple of LZXC_reset_block_interval.
	 */
	long first_reset_block;
	/**
	 * Scratch values of extracrtCompressed: start is reused for the entry's end offset, nLen
	 * counts bytes still to write, and nOffset is the offset inside the current block.
	 */
	long start,nLen,nOffset;
	/**
	 * Start of the page after the last directory page processed; allInner uses its final value as
	 * the first guess for chm_content_start.
	 */
	long last_pos;
	/**
	 * Set when readOnePage stops, to 4 bytes before the reader position; when a non-chunk tag was
	 * read this is that tag's start, another content-start candidate.
	 */
	private long last_pos2;
	private long last_size;
	/**
	 * Start of the chunk page readOnePage is on; page-relative seeks add chunk_page_size to it.
	 */
	private long last_header_start;
	private int quick_ref_size, quick_ref_offset;
	/**
	 * Size of every directory chunk page, read from the directory header; all page walks step by
	 * this amount.
	 */
	private int chunk_page_size;
	private int chm_version, chm_unk;
	private int ITSF_section_size, ITSF_timestamp, ITSF_lang=-1;
	private long files_section_offset, files_section_size;
	private long chm_file_Size, chm_file_Size_on_disk;
	private long directory_listing_offset, directory_listing_size;
	private long LZXC_reset_version;
	private long LZXC_reset_block_interval;
	private long LZXC_reset_block_count;
	private long LZXC_reset_table_offset;
	private long LZXC_reset_compressed_len;
	private long LZXC_reset_block_len;
	private long LZXC_dest_size;
	private long LZXC_dest_version;
	private long LZXC_dest_resetInterval;
	private long LZXC_dest_windowSize;
	private long LZXC_dest_windowsPerReset;
	/**
	 * Reader position just after the header section table, another content-start candidate.
	 */
	private long tableEnd;

	/**
	 * Offsets of the reset table and content entries inside their section, relative to
	 * chm_content_start.
	 */
	private long reset_table_offset, content_table_offset;
	/**
	 * Absolute file offset that every entry offset is added to; chosen by allInner or restored by
	 * load.
	 */
	private long chm_content_start;
	/**
	 * True only when the reset table, content and control-data entries all exist and none is in
	 * section 1; stored by save and restored by load.
	 */
	private boolean compressed_chm;

	private final char[] parse_lock = {'a'};
	private final char[] sitemap_parse_lock = {'a'};

	private final StringBuilder m_lastError = new StringBuilder();
	SQLiteDatabase m_DB = null;
	private SQLiteDatabase m_sitemap;
	/**
	 * Set when openDatabses empties the cached tables; dirtyDb reports it once and clears it.
	 */
	private boolean m_bCleared;
	private DBBookOpenHelper dbBookOpenHelper;
	private DBBookSitemapOpenHelper dbSitemapOpenHelper;

	/**
	 * Measures the special paths in UTF-8 bytes, falling back to char length, because
	 * readFilesInDir compares MIN_SPECIAL_FILE_LEN with the encoded name length read from the
	 * page, not with the decoded string.
	 */
	static
	{
		SPECIAL_FILES_SIGNATURE = the_signatures;
		SIGNATURE_OFFSET_WITHIN_FILE = the_offsets;
		SIGNATURE_FILE = the_file_ids;

		SPECIAL_FILES = new String[5];
		SPECIAL_FILES[ID_RESET_TABLE] = _CHMU_RESET_TABLE;
		SPECIAL_FILES[ID_LZXC_CONTROLDATA] = _CHMU_LZXC_CONTROLDATA;
		SPECIAL_FILES[ID_CONTENT] = _CHMU_CONTENT;
		SPECIAL_FILES[3] = _CHMU_SPANINFO;
		SPECIAL_FILES[ID_NAMELIST] = _CHMU_NAMELIST;

		int min = SPECIAL_FILES[0].length();
		int max = min;
		for (int i = 1; i < SPECIAL_FILES.length; i++)
		{
			int n = 0;
			try
			{
				n = SPECIAL_FILES[i].getBytes("UTF-8").length;
			}
			catch (Exception e)
			{
				n = SPECIAL_FILES[i].length();
			}

			if (n < min)
				min = n;

			if (n > max)
				max = n;
		}
		MIN_SPECIAL_FILE_LEN = min;

		entry_columns = new char[][]{DB_BOOKS_SETTINGS.CONTENT_name, DB_BOOKS_SETTINGS.CONTENT_section, DB_BOOKS_SETTINGS.CONTENT_start, DB_BOOKS_SETTINGS.CONTENT_length};

		m_sbChunksForNames = new StringBuffer().append(ObserveAndInsert.START_SELECT_PAGE).append(DB_BOOKS_SETTINGS.PMGI_status).append(" <> 1");

		entry_columns2 = new String[]{
			String.valueOf(DB_BOOKS_SETTINGS.CONTENT_name), String.valueOf(DB_BOOKS_SETTINGS.CONTENT_section), String.valueOf(DB_BOOKS_SETTINGS.CONTENT_start),
			String.valueOf(DB_BOOKS_SETTINGS.CONTENT_length)};


		INSERT_9_PARAM = ",?,?,?,?,?,?,?,?,?)".toCharArray();
		SQL_AND = " AND ".toCharArray();
	}

	/**
	 * Construction opens both databases right away, so it does disk work and may empty the cached
	 * tables of this book.
	 */
	public ChmInformation(String file, long db_id, Context ctx)
	{
		database_file = file;
		database_id = db_id;

		openDatabses(ctx);
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Fetches or creates the cached helpers for this book's settings and sitemap databases.
	 * Maintenance runs only when the settings helper is new in this process: the cache is kept if
	 * deleteInvalid returns false and REFTABLE has exactly one row whose name equals database_file
	 * and whose valid flag is 1. Otherwise every cached table is emptied and a fresh REFTABLE row
	 * without the valid flag is inserted; all sets that flag to 1 only after a parse completes.
	 */
	public void openDatabses(Context ctx)
	{
		boolean doMaintainance = false;
		synchronized (m_BookOpenHelpers)
		{
			String name = "CHMBOOK" + database_id;
			if (m_BookOpenHelpers.containsKey(name))
				dbBookOpenHelper = m_BookOpenHelpers.get(name);
			else
			{
				doMaintainance = true;
				dbBookOpenHelper = new DBBookOpenHelper(ctx, name);
				m_BookOpenHelpers.put(name, dbBookOpenHelper);
			}
			m_DB = dbBookOpenHelper.getWritableDatabase();
		}

		synchronized (m_BookSitemapHelpers)
		{
			String nameSitemapDb = "CHMBOOKSITEMAP" + database_id;
			
			if (m_BookSitemapHelpers.containsKey(nameSitemapDb))
				dbSitemapOpenHelper = m_BookSitemapHelpers.get(nameSitemapDb);
			else
			{
				dbSitemapOpenHelper = new DBBookSitemapOpenHelper(ctx, nameSitemapDb);
				m_BookSitemapHelpers.put(nameSitemapDb, dbSitemapOpenHelper);
			}
			
			m_sitemap = dbSitemapOpenHelper.getWritableDatabase();
			// An empty sitemap table leaves SITELIST rows that point at nothing, so they are
			// dropped and readSitemap parses each sitemap again.
			if (dbSitemapOpenHelper.isSitemapTableEmpty())
				m_DB.delete(String.valueOf(DB_BOOKS_SETTINGS.SITELIST), null, null);
		}

		if (doMaintainance)
		{
			boolean clearDatabase = dbBookOpenHelper.deleteInvalid();

			if (!clearDatabase)
			{
				String[] columns = {"_id", String.valueOf(DB_BOOKS_SETTINGS.REFTABLE_name), String.valueOf(DB_BOOKS_SETTINGS.REFTABLE_valid)};
				Cursor c = m_DB.query(String.valueOf(DB_BOOKS_SETTINGS.REFTABLE), columns, null, null, null, null, null);

				try
				{
					if (c == null || c.getCount() != 1)
						clearDatabase = true;
					else
					{
						c.moveToFirst();
						clearDatabase = !database_file.equals(c.getString(1)) || c.getLong(2) != 1;
					}
				}
				finally
				{
					if (c != null && !c.isClosed())
						c.close();
				}
			}

			if (clearDatabase)
			{
				// Recorded so that dirtyDb can tell the caller, once, that cached data was
				// discarded.
				m_bCleared = true;
				m_DB.delete(String.valueOf(DB_BOOKS_SETTINGS.CONTENT), null, null);
				m_DB.delete(String.valueOf(DB_BOOKS_SETTINGS.REFTABLE), null, null);
				m_DB.delete(String.valueOf(DB_BOOKS_SETTINGS.PMGI), null, null);
				m_DB.delete(String.valueOf(DB_BOOKS_SETTINGS.SITELIST), null, null);
				m_DB.delete(String.valueOf(DB_BOOKS_SETTINGS.SYSTEM), null, null);

				m_sitemap.delete(String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_CONTENT), null, null);
				ContentValues values =new ContentValues();
				values.put(String.valueOf(DB_BOOKS_SETTINGS.REFTABLE_name), database_file);
				m_DB.insert(String.valueOf(DB_BOOKS_SETTINGS.REFTABLE), null, values);
			}
		}
	}

	/**
	 * Check if a signature matches interchange file signature.
	 * 
	 * @param signature
	 *            signature bytes
	 * @param file_offset
	 *            offset of file within chm begining
	 * @param signature_offset
	 *            offset of signature within file
	 * @param to_ckeck
	 *            possible alternative file(stream) positions
	 * @return the matching positions, or null if none matched
	 * @throws IOException
	 */
	private List<Long> signatureCheck(byte[] signature, long file_offset, long signature_offset, long... to_ckeck) throws IOException
	{
		// Each candidate is tested at file_offset + signature_offset + candidate; a position past
		// the file's size on disk starts as a non-match, so no byte comparison is done for it. The
		// result is null rather than empty when nothing matched.
		Vector<Long> v = new Vector<Long>();
		for (int i = 0; i < to_ckeck.length; i++)
		{
			long pos_to_check = file_offset + signature_offset + to_ckeck[i];
			boolean match = pos_to_check <= chm_file_Size_on_disk;

			ler.seek(pos_to_check);
			byte one_byte;

			for (int j = 0; j < signature.length && match; j++)
			{
				one_byte = ler.readByte();
				
				if (one_byte != signature[j])
					match = false;
			}

			if (match)
				v.add(to_ckeck[i]);
		}

		if (v.size() == 0)
			v = null;

		return v;
	}

	/**
	 * Opens file_path afresh, parses it with allInner, and marks REFTABLE valid only if parsing
	 * finished. I/O and format failures are stored for lastError instead of being thrown, so
	 * callers must check lastError to learn of a failure.
	 */
	public void all(String file_path, CHMParseObserver obs)
	{
		synchronized (this)
		{
			try
			{
				errorReset();

				close();

				File chm_file = new File(file_path);
				chm_file_Size_on_disk = chm_file.length();

				is = null;
				is = new RandomAccessFile(chm_file, "r");
				ler = new LittleEndianReader(is);
				allInner(obs);

				ContentValues values =new ContentValues();
				values.put(String.valueOf(DB_BOOKS_SETTINGS.REFTABLE_valid), 1);
				m_DB.update(String.valueOf(DB_BOOKS_SETTINGS.REFTABLE), values, null, null);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				setError(e);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setError(e);
			}
			catch (CHMFormatException e)
			{
				e.printStackTrace();
				setError(e);
			}
		}
	}

	/**
	 * Attaches an already open file without parsing it: only the stream and its size on disk are
	 * set, so the header and LZX fields must already hold values from load or an earlier allInner;
	 * obs is not used.
	 */
	public void openFile(RandomAccessFile raf, CHMParseObserver obs) throws IOException
	{
		synchronized (this)
		{
			close();

			is = raf;
			is.seek(0);
			ler = new LittleEndianReader(is);

			chm_file_Size_on_disk = is.length();
		}
	}

	/**
	 * Asks the observer which directory pages hold the named files and parses each of them in
	 * full. Adding 4 to a page offset skips the page tag, because readDirPage starts on the header
	 * field after it. The reader position is restored afterwards so a caller in the middle of a
	 * walk is not disturbed.
	 */
	public void readFilePages(String[] files, CHMParseObserver obs) throws IOException
	{
		synchronized (this)
		{
			Vector<Long> v = obs.chunksForFiles(files);
			if (v != null && v.size() != 0)
			{
				long pos = ler.getFilePointer();
				for (int i = 0; i < v.size(); i++)
				{
					ler.seek(v.elementAt(i) + 4);
					readDirPage(v.elementAt(i), obs);
				}
				ler.seek(pos);
			}
		}
	}

	/**
	 * The order matters: readHeader and the section table fix files_section_offset and
	 * directory_listing_offset, readHeaderSection reads chunk_page_size and moves past the
	 * directory header, readPages walks the chunks, and readFilePages fills SPECIAL_FILES_ENTRY
	 * before the content start and LZX fields are derived from those entries.
	 */
	public void allInner(CHMParseObserver obs) throws IOException, CHMFormatException
	{
		synchronized (this)
		{
			ler = new LittleEndianReader(is);

			// Read the header information
			readHeader(obs);
			// Read the header section table
			readHeaderSectionTable(obs);

			tableEnd = ler.getFilePointer();

			readHeaderSection(obs);

			readPages(obs);
			readFilePages(SPECIAL_FILES, obs);

			// Fallback value kept if the signature probe below throws.
			chm_content_start = last_pos;

			// try to find start of chm content
			try
			{
				// Five candidates with slot 0 left at 0; sorting makes a tie in match count go to
				// the smallest value, since only a strictly larger count replaces the current
				// best.
				long[] to_check = new long[5];
				to_check[1] = last_pos;
				to_check[2] = last_pos2;
				to_check[3] = tableEnd;
				to_check[4] = files_section_offset;

				Arrays.sort(to_check);

				List<Long> matches = null;
				Vector<Long> v_all = new Vector<Long>();
				int i;
				// A signature row is probed only when its special file was found; the matching
				// candidates of all rows are pooled.
				for (i = 0; i < SIGNATURE_FILE.length; i++)
				{
					matches = null;
					ChmEntry che = SPECIAL_FILES_ENTRY[SIGNATURE_FILE[i]];
					if (che != null)
						matches = signatureCheck(SPECIAL_FILES_SIGNATURE[i], che.getOffset(), SIGNATURE_OFFSET_WITHIN_FILE[i], to_check);
					
					if (matches != null)
						v_all.addAll(matches);
				}

				int[] occurrences = new int[to_check.length];
				Arrays.fill(occurrences, 0);
				long[] found = new long[v_all.size()];

				for (i = 0; i < v_all.size(); i++)
					found[i] = v_all.get(i);

				Arrays.sort(found);

				for (i = 0; i < occurrences.length; i++)
					for (int j = 0; j < found.length; j++)
						if (to_check[i] == found[j])
							occurrences[i]++;

				// Example: if last_pos matches three signature rows and tableEnd one, last_pos
				// wins; if nothing matches, every count is 0 and the first sorted candidate is
				// taken.
				int max_id = -1;
				for (i = 0; i < occurrences.length; i++)
					if (max_id == -1 || occurrences[i] > occurrences[max_id])
						max_id = i;

				if (max_id > -1)
					chm_content_start = to_check[max_id];
			}
			catch (Exception e)
			{
			}

			// The reset table header is read at its entry offset plus chm_content_start: version,
			// block count, an int that is skipped, the offset of the block table, then 64-bit
			// uncompressed size (skipped), compressed length and block length.
			compressed_chm = true;
			if (SPECIAL_FILES_ENTRY[ID_RESET_TABLE] == null || SPECIAL_FILES_ENTRY[ID_RESET_TABLE].getSection() == CHM_COMPRESSED_SECTION)
				compressed_chm = false;
			else
			{
				reset_table_offset = SPECIAL_FILES_ENTRY[ID_RESET_TABLE].getOffset();
				ler.seek(SPECIAL_FILES_ENTRY[ID_RESET_TABLE].getOffset() + chm_content_start);
				LZXC_reset_version = ler.readUnsignedInt();
				LZXC_reset_block_count = ler.readUnsignedInt();
				ler.readInt(); //	LZXC_reset_unc_blocks
				LZXC_reset_table_offset = ler.readUnsignedInt();
				ler.readLong(); //	LZXC_reset_unc_size
				LZXC_reset_compressed_len = ler.readLong();
				LZXC_reset_block_len = ler.readLong();
			}
			if (SPECIAL_FILES_ENTRY[ID_CONTENT] == null || (SPECIAL_FILES_ENTRY[ID_CONTENT].getSection() == CHM_COMPRESSED_SECTION))
				compressed_chm = false;
			else
				content_table_offset = SPECIAL_FILES_ENTRY[ID_CONTENT].getOffset();

			if (SPECIAL_FILES_ENTRY[ID_LZXC_CONTROLDATA] == null || (SPECIAL_FILES_ENTRY[ID_LZXC_CONTROLDATA].getSection() == CHM_COMPRESSED_SECTION))
				compressed_chm = false;
			else
			{
				// The control data is read the same way: its length, a 4-character tag that is
				// skipped, then version, reset interval, window size and windows per reset.
				ler.seek(SPECIAL_FILES_ENTRY[ID_LZXC_CONTROLDATA].getOffset() + chm_content_start);

				LZXC_dest_size = ler.readUnsignedInt();
				ler.readAsciiString(4);
				LZXC_dest_version = ler.readUnsignedInt();
				LZXC_dest_resetInterval = ler.readUnsignedInt();
				LZXC_dest_windowSize = ler.readUnsignedInt();
				LZXC_dest_windowsPerReset = ler.readUnsignedInt();

				if (LZXC_dest_size >= _CHM_LZXC_V2_LEN) // [V2] still there?
					ler.readInt();

				if (2 == LZXC_dest_version) // correct reset interval
				{ // and window size for [Version 2] format
					LZXC_dest_resetInterval *= 0x08000;
					LZXC_dest_windowSize *= 0x08000;
				}

				// Blocks between decoder resets. Example: a version 2 header with reset interval
				// 2, window size 2 and one window per reset scales to 0x10000 and 0x10000, giving
				// (0x10000 * 1) / (0x10000 / 2) = 2.
				LZXC_reset_block_interval =
						(LZXC_dest_resetInterval * LZXC_dest_windowsPerReset) / (LZXC_dest_windowSize / 2);
			}
		}
	}

	/**
	 * Closes the stream and drops the reader; is itself is left set, so a second close calls close
	 * on it again.
	 */
	public void close() throws IOException
	{
		synchronized (this)
		{
			if (is != null)
				is.close();

			ler = null;
		}
	}

	/**
	 * Writes entry's bytes to current. Section 1 goes through the LZX path once both the block
	 * length and the reset interval are known; anything else is copied in 32 KiB pieces starting
	 * at chm_content_start plus the entry offset. output_buff is sized from LZXC_reset_block_len
	 * on first use and then reused.
	 */
	public void chmFile(ChmEntry entry, FileChannel current) throws IOException
	{
		synchronized (this)
		{
			if (LZXC_reset_block_len > 0 && LZXC_reset_block_interval > 0 && entry.getSection() == CHM_COMPRESSED_SECTION)
			{
				if (output_buff == null)
					output_buff = new byte[(int) LZXC_reset_block_len];

				extracrtCompressed(entry, current, lzx, pState, cbuffer);
			}
			else
			{
				byte[] ch = new byte[32768];
				long nOffset = entry.getOffset() + chm_content_start;
				int size = (int) entry.getLength();

				ler.seek(nOffset);
				while (size > 0)
				{
					int sz = ch.length > size ? size : ch.length;
					ler.readFully(ch, 0, sz);

					current.write(ByteBuffer.wrap(ch, 0, sz));
					size -= ch.length;
				}
			}
		}
	}

	/**
	 * Decoder, decoder state and compressed-input buffer belong to this instance and are reused on
	 * each call; chmFile holds the instance lock so two extractions do not use them at the same
	 * time.
	 */
	final LZX lzx = new LZX();

	final LZXstate pState = new LZXstate();
	final C_BytePointer cbuffer = new C_BytePointer();
	byte[] output_buff = null;

	/**
	 * Decodes the blocks that cover the entry and writes only the wanted bytes. Example with block
	 * length 32768, offset 100000, length 50000 and a reset interval of 2: block_start is 3 with
	 * nOffset 1696, the end offset 150000 gives block_end 4, and decoding starts at block 2. Block
	 * 2 is decoded but dropped, block 3 writes 32768 - 1696 = 31072 bytes, and block 4 writes the
	 * remaining 18928.
	 */
	private void extracrtCompressed(ChmEntry entry, FileChannel current, LZX lzx, LZXstate pState, C_BytePointer cbuffer) throws ExceptionInInitializerError, IOException
	{
		long block_end;
		// A value below -1 sends control into the LZXinit branch below, so each extraction starts
		// from a fresh decoder state.
		pState.block_start =  -2;
		nLen = entry.getLength();
		if (nLen > 0)
		{
			start = entry.getOffset();
			long block_start = start / LZXC_reset_block_len;
			nOffset = start % LZXC_reset_block_len;
			start = entry.getOffset() + nLen;
			block_end = start / LZXC_reset_block_len;

			first_reset_block = block_start;
			// Decoding has to begin at the reset boundary at or before the first wanted block,
			// because LZX output depends on everything decoded since the last reset.
			first_reset_block /= LZXC_reset_block_interval;
			first_reset_block *= LZXC_reset_block_interval;

			long i;

			long last_retrieved_block = -1;
			if (last_retrieved_block < block_end)
			{
				if (pState.block_start < -1)
				{
					pState.block_end = pState.block_start = -1;

					// ffs returns one more than the highest set bit's index, so subtracting 1
					// gives the window size as a power of two.
					int windowBits = ffs(LZXC_dest_windowSize) - 1;
					if (!lzx.LZXinit(pState, windowBits))
						throw new ExceptionInInitializerError("invalid window size");
				}

				// Sized to one block length plus 0x1800 bytes, and replaced only when the current
				// buffer is smaller.
				if (cbuffer.data == null || cbuffer.data.length < LZXC_reset_block_len + 0x1800)
					cbuffer.data = new byte[(int) (LZXC_reset_block_len + 0x1800)];

				for (i = last_retrieved_block > -1 ? (last_retrieved_block + 1) : first_reset_block; i <= block_end; i++)
				{
					if (last_retrieved_block > -1)
						i = last_retrieved_block;

					// Blocks before block_start are decoded only to bring the decoder up to date
					// and are not written.
					boolean dropBlock = i < block_start;
					C_BytePointer ubuffer = new C_BytePointer();

					ubuffer.data = output_buff;

					// The state's window holds the blocks decoded since the last reset; a block
					// already in that span is copied out of the window at (i - block_start) *
					// block length instead of being decoded again.
					boolean wantBlock = i >= pState.block_start && i <= pState.block_end;

					if (wantBlock)
						// cached
					{
						for (int k = 0; k < LZXC_reset_block_len; k++)
							output_buff[k] = pState.window.data[(int) ((i - pState.block_start) * LZXC_reset_block_len) + k];
					}
					else
					{
						/* decompress some data */

						if (i % LZXC_reset_block_interval == 0)
						{
							lzx.LZXreset(pState);
							pState.block_start = i;
							pState.block_end = -1;
						}
						boolean isDecompressed = _chm_decompress_block(i, cbuffer, ubuffer, lzx, pState) == LZX.DECR_OK;

						if (isDecompressed)
							pState.block_end = i;
					}

					// Whether copied or just decoded, the block must now lie in the decoded span;
					// otherwise decoding failed and extraction stops with an IOException, leaving
					// whatever was already written in current.
					wantBlock = i >= pState.block_start && i <= pState.block_end;
					if (!wantBlock)
						throw new IOException("could not decompress block");

					if (!dropBlock)
					{
						// Only the first written block starts at nOffset; later blocks start at 0,
						// and the last is cut to the bytes still owed.
						long len = LZXC_reset_block_len - nOffset;

						if (len > nLen)
							len = nLen;

						current.write(ByteBuffer.wrap(output_buff,  (int)nOffset, (int) len));
						nLen -= len;
						nOffset = 0;
					}
					if (pState.intel != 0)
						System.out.println(" intel??? " + entry.getName());
				}

			}

		}
	}

	/**
	 * Returns the 1-based position of the highest set bit, or 0 for 0. Example: 0x10000 has bit 16
	 * set, so the loop reaches it at t = 17 and returns 17.
	 */
	private static int ffs(long i)
	{
		if (0 != i)
		{
			long bitmsk = 0x8000000000000000L;
			for (int t = 64; t >= 0; t--)
			{
				if ((i & bitmsk) == bitmsk)
				{
					return t;
				}
				bitmsk >>>= 1;
			}
			return 0;
		}
		else
			return 0;
	}

	/**
	 * Result array shared by every _chm_get_cmpblock_bounds call; its contents are overwritten on
	 * each call, so callers must read them before the next one.
	 */
	long[] vals = new long[5];

	/**
	 * Retrieve compressed block position within content section.
	 */
	private long[] _chm_get_cmpblock_bounds(long block) throws IOException
	{
		// The reset table holds one 8-byte start offset per block; a block's compressed length is
		// the next entry minus its own, or the total compressed length for the last block.
		// Example: entries 0, 14000 and 29000 give block 1 a start of 14000 and a length of 15000,
		// after which the start is made absolute by adding content_table_offset and
		// chm_content_start.
		long block_start = reset_table_offset + chm_content_start + LZXC_reset_table_offset + 8 * block;

		ler.seek(block_start);
		vals[0] = ler.readLong();

		if (1 + block < LZXC_reset_block_count)
			vals[1] = ler.readLong();
		else
			vals[1] = LZXC_reset_compressed_len; /* last block */

		vals[1] -= vals[0];

		vals[0] += content_table_offset + chm_content_start;

		return vals;
	}

	// uncompress a block (that is, the requested part of its output)
	// arguments are the block, the C_BytePointer to the input buffer,
	// and the destination C_BytePointer where part of the block is to be dumped
	// returns !=0 on error
	private int _chm_decompress_block(long block, C_BytePointer cbuffer, C_BytePointer ubuffer, LZX lzx, LZXstate pState) throws IOException
	{
		// Reads the block's compressed bytes while holding the instance lock, then decodes outside
		// it into ubuffer and returns the decoder's status, LZX.DECR_OK on success.
		long cmpLen;
		synchronized (this)
		{
			long[] bb = _chm_get_cmpblock_bounds(block);

			long cmpStart = bb[0];
			cmpLen = bb[1];

			// The buffer grows to at least cmpLen + 2 bytes and is zero-filled, so every byte past
			// the block's data is 0.
			if (cbuffer.data == null || cbuffer.data.length < 2 + cmpLen)
				cbuffer.data = new byte[(int) cmpLen + 2];

			Arrays.fill(cbuffer.data, (byte) 0);
			ler.seek(cmpStart);
			ler.readFully(cbuffer.data, 0, (int) cmpLen);
		}
		return lzx.LZXdecompress(pState, cbuffer, ubuffer, cmpLen, LZXC_reset_block_len);
	}

	/**
	 * Expects the reader just after the tag of the page at initial_pos: reads the quick-reference
	 * size, skips the remaining 12 header bytes, parses entries from initial_pos + 20, then tells
	 * the observer the page is done.
	 */
	private void readDirPage(long initial_pos, CHMParseObserver obs) throws IOException
	{
		/* Read the quickref section */
		quick_ref_size = ler.readInt();
		ler.skipBytes(12);

		readFilesInDir(initial_pos + 20, obs);
		
		obs.notifyDir(initial_pos);
	}

	/**
	 * Reads only the first entry name of the current listing page, so the walk in readPages
	 * records one name per page and leaves the other entries to readFilePages or cacheBySubString.
	 */
	private void readFirstFileInDir(CHMParseObserver obs) throws IOException
	{
		/* Read the quickref section */
		quick_ref_size = ler.readInt();
		ler.skipBytes(12);

		readFirstFile(last_header_start, obs);
	}

	/**
	 * Cheap pre-check for cacheBySubString: reads the page's entry area (page size minus the
	 * quick-reference area and the 20-byte header) as raw bytes and searches it without decoding
	 * entries. Each position may match the byte of any variant, so with lower and upper case
	 * variants "hhc" also matches "Hhc" or "hHC". All variants are assumed to have the length of
	 * variant 0.
	 */
	private boolean scanFilesInDir(long initial_pos, byte[] helper_buf, byte[][] substring, CHMParseObserver obs) throws IOException
	{
		ler.seek(initial_pos + 4);
		quick_ref_size = ler.readInt();
		ler.skipBytes(12);

		last_pos = initial_pos + chunk_page_size - 20;

		int len = chunk_page_size - quick_ref_size - 20;

		ler.readFully(helper_buf, 0, len);

		int match_length = substring[0].length;
		int variant_length = substring.length;

		len = len - variant_length;
		next_offset:
		for (int i = 0; i < len; i++)
		{
			for (int j = 0; j < match_length; j++)
			{
				boolean match = false;
				for (int k = 0; k < variant_length; k++)
				{
					if (helper_buf[i + j] == substring[k][j])
					{
						match = true;
						break;
					}
				}

				if (!match)
					continue next_offset;
			}
			return true;
		}
		return false;
	}

	/**
	 * initial_pos is the page start plus 20, so last_pos lands on the next page start and dir_end
	 * stops before the quick-reference area at the end of the page. Each entry is a
	 * length-prefixed UTF-8 name followed by three ENCINTs (section, offset, length); every entry
	 * is reported to the observer, and names equal to a special path also fill
	 * SPECIAL_FILES_ENTRY.
	 */
	private void readFilesInDir(long initial_pos, CHMParseObserver obs) throws IOException
	{
		last_pos = initial_pos + chunk_page_size - 20;

		long dir_end = last_pos - quick_ref_size;

		for (long pos = initial_pos; pos < dir_end; pos = ler.getFilePointer())
		{
			file_number++;

			long name_length = ler.readENCINT();
			StringBuilder name = ler.readUTF8String((int) name_length);

			long file_section_ref = ler.readENCINT();

			long file_offset = ler.readENCINT();
			long file_length = ler.readENCINT();

			obs.notifyFile(pos, name, file_section_ref, file_offset, file_length);

			// Exact match, compared from the last character backwards, and only between strings of
			// equal length; a later duplicate name replaces the stored entry.
			if (name_length >= MIN_SPECIAL_FILE_LEN)
			{
				for (int i = 0; i < SPECIAL_FILES.length; i++)
				{
					if (SPECIAL_FILES[i].length() == name.length())
					{
						boolean eq = true;

						for (int j = name.length() - 1; j >= 0; j--)
						{
							if (SPECIAL_FILES[i].charAt(j) != name.charAt(j))
							{
								eq = false;
								break;
							}
						}

						if (eq)
						{
							ChmEntry chmEntry = new ChmEntry(name, (int) file_section_ref, file_offset, file_length);
							SPECIAL_FILES_ENTRY[i] = chmEntry;
						}
					}
				}
			}
		}

		// Leaves the reader on the next page unless that page would start past the end of the
		// file.
		if (last_pos < chm_file_Size_on_disk)
			ler.seek(last_pos);
	}

	/**
	 * Reports the first name keyed by id, the page start, then seeks to the next page start
	 * however much of the page was read.
	 */
	private void readFirstFile(long id, CHMParseObserver obs) throws IOException
	{
		last_pos = last_header_start + chunk_page_size;

		long name_length = ler.readENCINT();
		StringBuilder name = ler.readUTF8String((int) name_length);
		obs.notifyFilePMGI(name, id);

		ler.seek(last_pos);
	}

	/**
	 * Rejects files whose first four bytes are not "ITSF" (compared ignoring case), then reads the
	 * fixed header fields and consumes the two 16-byte ids, leaving the reader on the header
	 * section table that readHeaderSectionTable reads next.
	 */
	private void readHeader(CHMParseObserver obs) throws IOException, CHMFormatException
	{
		StringBuilder headerSignature = ler.readAsciiString(4);

		if (!"ITSF".equalsIgnoreCase(headerSignature.toString()))
			throw new CHMFormatException("Invalid header signature");

		chm_version = ler.readInt();
		ITSF_section_size = ler.readInt();
		chm_unk = ler.readInt();
		ITSF_timestamp = ler.readInt();

		ITSF_lang = ler.readInt();
		// uid1
		ler.toHexString(16);
		// uid2
		ler.toHexString(16);
	}

	/**
	 * Most fields are read only to move the reader; chm_file_Size and chunk_page_size are kept.
	 * The reads after chunk_page_size move the reader past the rest of the directory header, so
	 * readPages starts right after it.
	 */
	private void readHeaderSection(CHMParseObserver obs) throws IOException
	{
		StringBuilder signature;
		ler.seek(files_section_offset);

		signature = ler.toHexString(4);
		obs.notifyToken("file section signature(unknown) ", signature);

		int unk = ler.readInt();
		obs.notifyToken("0 (unknown) ", unk);

		chm_file_Size = ler.readLong();
		ler.readInt();

		ler.readInt();

		// directory listing header
		ler.seek(directory_listing_offset);
		ler.readAsciiString(4); // chunkSignature

		ler.readInt();
		ler.toHexString(4);
		ler.readInt();

		chunk_page_size = ler.readInt();

		ler.readInt();
		ler.readInt();
		ler.readInt();
		ler.readInt();
		ler.readInt();
		ler.readInt();
		ler.readInt();
		ler.readInt();

		ler.toHexString(16);

		ler.toHexString(4);
		ler.readInt();
		ler.readInt();
		ler.readInt();
	}

	/** Read the header section table of an ITSF header */
	private void readHeaderSectionTable(CHMParseObserver obs) throws IOException
	{
		// Four 64-bit values in a fixed order: files section offset and size, then directory
		// listing offset and size.
		files_section_offset = ler.readLong();

		files_section_size = ler.readLong();

		directory_listing_offset = ler.readLong();

		directory_listing_size = ler.readLong();
	}

	/**
	 * Walks the entries of an index page (name length, name bytes, page number) without storing
	 * them, stops where the quick-reference area begins, then seeks to the next page start.
	 */
	private void readIndexPage(CHMParseObserver obs) throws IOException
	{
		/* Read the quickref section */
		quick_ref_offset = ler.readInt();

		long list_end = last_header_start + chunk_page_size - quick_ref_offset;

		while (ler.getFilePointer() < list_end)
		{
			int name_len = (int) ler.readENCINT();
			ler.skipBytes(name_len);
			ler.readENCINT();
		}
		ler.seek(last_header_start + chunk_page_size);
	}

	/**
	 * Returns true after handling one listing or index page; any other tag, a position within 5
	 * bytes of the end of the file, or EOF ends the walk and records last_pos2.
	 */
	private boolean readOnePage(CHMParseObserver obs) throws IOException
	{
		last_header_start = ler.getFilePointer();

		if (last_header_start + 5 < chm_file_Size_on_disk)
		{
			// Read chunk header
			try
			{
				StringBuilder string_chunk_header = ler.readAsciiString(4);
				if ("PMGL".equals(string_chunk_header.toString()))
				{
					readFirstFileInDir(obs);
					return true;
				}
				else if("PMGI".equals(string_chunk_header.toString()))
				{
					readIndexPage(obs);
					return true;
				}
			}
			catch (EOFException e)
			{
			}
		}
		last_pos2 = ler.getFilePointer() - 4;
		return false;
	}

	/** Reads chunk pages until an unknown chunk or the end of the file is reached. */
	private void readPages(CHMParseObserver obs) throws IOException
	{
		// Stops at the first page that is not a chunk page, so chunk pages must be contiguous for
		// the walk to reach all of them.
		while (readOnePage(obs))
			;

	}

	/**
	 * Restores the parse results from a cursor row by fixed column position (columns 4 and 5 are
	 * not read), so the row must come from a query with exactly this column order. The id and name
	 * are written under lock, the rest under the instance lock.
	 */
	public void	load(Cursor cursor)
	{
		synchronized(lock)
		{
			database_id		=	cursor.getLong(0);
			database_file		=	cursor.getString(1);
		}

		synchronized(this)
		{
			database_size									=	cursor.getLong(2);
			adler32												=	cursor.getLong(3);
			
			ITSF_timestamp 									=	cursor.getInt(6);
			ITSF_section_size								=	cursor.getInt(7);
			chm_version										=	cursor.getInt(8);
			chm_unk 										=	cursor.getInt(9);
			ITSF_lang 										=	cursor.getInt(10);
			chunk_page_size									=	cursor.getInt(11);
			quick_ref_size 									=	cursor.getInt(12);
			quick_ref_offset 								=	cursor.getInt(13);
			files_section_offset 							=	cursor.getLong(14);
			files_section_size 								=	cursor.getLong(15);
			chm_file_Size 									=	cursor.getLong(16);
			chm_file_Size_on_disk 							=	cursor.getLong(17);
			directory_listing_offset 						=	cursor.getLong(18);
			directory_listing_size 							=	cursor.getLong(19);
			last_header_start 								=	cursor.getLong(20);
			chm_content_start 								=	cursor.getLong(21);
			LZXC_reset_version 								=	cursor.getLong(22);
			LZXC_reset_block_interval						=	cursor.getLong(23);
			LZXC_reset_block_count 							=	cursor.getLong(24);
			LZXC_reset_table_offset 						=	cursor.getLong(25);
			LZXC_reset_compressed_len 						=	cursor.getLong(26);
			LZXC_reset_block_len 							=	cursor.getLong(27);
			LZXC_dest_size 									=	cursor.getLong(28);
			LZXC_dest_version 								=	cursor.getLong(29);
			LZXC_dest_resetInterval 						=	cursor.getLong(30);
			LZXC_dest_windowSize 							=	cursor.getLong(31);
			LZXC_dest_windowsPerReset 						=	cursor.getLong(32);
			tableEnd 										=	cursor.getLong(33);
			reset_table_offset 								=	cursor.getLong(34);
			content_table_offset 							=	cursor.getLong(35);
			compressed_chm 									=	cursor.getInt(36) == 0 ? false : true;
		}
	}

	public long getAdler32()
	{
		synchronized(this)
		{
			return adler32;
		}
	}

	public long getDatabase_size()
	{
		synchronized(this)
		{
			return database_size;
		}
	}

	/**
	 * Writes the same parse results that load reads back, so an opened book can skip allInner; id,
	 * file name, database size and checksum are not written here.
	 */
	public void	save(ContentValues content)
	{
		synchronized(this)
		{
			content.put(String.valueOf(DB_SETTINGS.FILES_ITSF_timestamp),			ITSF_timestamp);
			content.put(String.valueOf(DB_SETTINGS.FILES_ITSF_section_size),		ITSF_section_size);
			content.put(String.valueOf(DB_SETTINGS.FILES_chm_version),				chm_version);
			content.put(String.valueOf(DB_SETTINGS.FILES_chm_unk),					chm_unk);
			content.put(String.valueOf(DB_SETTINGS.FILES_ITSF_lang),					ITSF_lang);
			content.put(String.valueOf(DB_SETTINGS.FILES_chunk_page_size),			chunk_page_size);
			content.put(String.valueOf(DB_SETTINGS.FILES_quick_ref_size),			quick_ref_size);
			content.put(String.valueOf(DB_SETTINGS.FILES_quick_ref_offset),			quick_ref_offset);
			content.put(String.valueOf(DB_SETTINGS.FILES_files_section_offset),		files_section_offset);
			content.put(String.valueOf(DB_SETTINGS.FILES_files_section_size),		files_section_size);
			content.put(String.valueOf(DB_SETTINGS.FILES_chm_file_Size),			chm_file_Size);
			content.put(String.valueOf(DB_SETTINGS.FILES_chm_file_Size_on_disk),	chm_file_Size_on_disk);
			content.put(String.valueOf(DB_SETTINGS.FILES_directory_listing_offset),	directory_listing_offset);
			content.put(String.valueOf(DB_SETTINGS.FILES_directory_listing_size),	directory_listing_size);
			content.put(String.valueOf(DB_SETTINGS.FILES_last_header_start),		last_header_start);
			content.put(String.valueOf(DB_SETTINGS.FILES_chm_content_start),		chm_content_start);
			content.put(String.valueOf(DB_SETTINGS.FILES_LZXC_reset_version),		LZXC_reset_version);
			content.put(String.valueOf(DB_SETTINGS.FILES_LZXC_reset_block_interval),LZXC_reset_block_interval);
			content.put(String.valueOf(DB_SETTINGS.FILES_LZXC_reset_block_count),	LZXC_reset_block_count);
			content.put(String.valueOf(DB_SETTINGS.FILES_LZXC_reset_table_offset),	LZXC_reset_table_offset);
			content.put(String.valueOf(DB_SETTINGS.FILES_LZXC_reset_compressed_len),LZXC_reset_compressed_len);
			content.put(String.valueOf(DB_SETTINGS.FILES_LZXC_reset_block_len),		LZXC_reset_block_len);
			content.put(String.valueOf(DB_SETTINGS.FILES_LZXC_dest_size),			LZXC_dest_size);
			content.put(String.valueOf(DB_SETTINGS.FILES_LZXC_dest_version),		LZXC_dest_version);
			content.put(String.valueOf(DB_SETTINGS.FILES_LZXC_dest_resetInterval),	LZXC_dest_resetInterval);
			content.put(String.valueOf(DB_SETTINGS.FILES_LZXC_dest_windowSize),		LZXC_dest_windowSize);
			content.put(String.valueOf(DB_SETTINGS.FILES_LZXC_dest_windowsPerReset),LZXC_dest_windowsPerReset);
			content.put(String.valueOf(DB_SETTINGS.FILES_tableEnd),					tableEnd);
			content.put(String.valueOf(DB_SETTINGS.FILES_reset_table_offset),		reset_table_offset);
			content.put(String.valueOf(DB_SETTINGS.FILES_content_table_offset),		content_table_offset);
			content.put(String.valueOf(DB_SETTINGS.FILES_compressed_chm),			compressed_chm);
		}	
	}

	public long getDbID()
	{
		synchronized(lock)
		{
			return database_id;
		}
	}

	public String getFileName()
	{
		synchronized(lock)
		{
			return database_file;
		}
	}

	private char[] getParseLock()
	{
		return parse_lock;
	}

	/**
	 * Returns a copy of the stored message, or null when no error is recorded.
	 */
	public char[] lastError()
	{
		synchronized (m_lastError)
		{
			int len = m_lastError.length();

			if (len == 0)
				return null;

			char[] ch = new char[len];
			m_lastError.getChars(0, len, ch, 0);
			return ch;
		}
	}

	private void errorReset()
	{
		synchronized (m_lastError)
		{
			m_lastError.setLength(0);
		}
	}

	/**
	 * Keeps only the latest error; a null message is appended as the text "null".
	 */
	private void setError(Exception e)
	{
		synchronized (m_lastError)
		{
			m_lastError.setLength(0);
			m_lastError.append(e.getMessage());
		}
	}

	/**
	 * Returns -1 until a header has been read or loaded.
	 */
	public int getLocaleId()
	{
		return ITSF_lang;
	}

	/**
	 * Both values are inlined as escaped SQL literals, so the statement has no parameters and the
	 * caller only runs executeInsert on it.
	 */
	public SQLiteStatement buildInsertInSitemapList(String file, StringBuilder enc)
	{
		StringBuilder siteListInsert = new StringBuilder()
		.append(DB_BOOKS_SETTINGS.INSERT_INTO).append(DB_BOOKS_SETTINGS.SITELIST)
		.append('(').append(DB_BOOKS_SETTINGS.SITELIST_name).append(",").append(DB_BOOKS_SETTINGS.SITELIST_encoding)
		.append(DB_BOOKS_SETTINGS.VALUES).append(DatabaseUtils.sqlEscapeString(file)).append(',').
		append(DatabaseUtils.sqlEscapeString(enc.toString())).append(')');
		
		
		return m_DB.compileStatement(siteListInsert.toString());
	}

	public Cursor querySystemTable()
	{
		return m_DB.query(String.valueOf(DB_BOOKS_SETTINGS.SYSTEM), DB_SETTINGS.SYSTEM_PROJECTION, null, null, null, null, null);
	}

	public long insert(char[] table, String nullhack, ContentValues values)
	{
		return m_DB.insert(String.valueOf(table), nullhack, values);
	}

	/**
	 * Fills slot 4 for "hhk" or slot 3 for "hhc", ignoring case, only when that slot is still
	 * null; the shortest CONTENT name ending in the extension wins, e.g. "/help.hhc" before
	 * "/old/help.hhc". When nothing matches, pages whose names contain the extension are parsed by
	 * cacheBySubString and the query runs once more; a second miss leaves the slot null.
	 */
	public void resolveSitemap(Object[] column_values, String file)
	{
		int idx = -1;
		if (file.equalsIgnoreCase("hhk"))
			idx = 4;
		
		if (file.equalsIgnoreCase("hhc"))
			idx = 3;
		
		// Any other value of file leaves idx at -1, and nothing happens.
		if (idx >= 0 && column_values[idx] == null)
		{
			StringBuilder sitemap_file = (StringBuilder) column_values[idx];

			if (sitemap_file == null)
			{
				String[] filter_vals = {file};

				StringBuilder sb_query = new StringBuilder().append(Utils.SELECT);
				sb_query.append(entry_columns[0]);
				for (int i = 1; i < entry_columns.length; i++)
					sb_query.append(',').append(entry_columns[i]);

				sb_query.
				append(Utils.FROM).append(DB_BOOKS_SETTINGS.CONTENT).
				append(Utils.WHERE).
				append(" lower(").append(DB_BOOKS_SETTINGS.CONTENT_name).append(") LIKE '%' || lower(?) ").
				append(" ORDER BY LENGTH(").append(DB_BOOKS_SETTINGS.CONTENT_name).append(") ASC");

				Cursor c = m_DB.rawQuery(sb_query.toString(), filter_vals);

				if (!Utils.setupCursor(c))
				{
					cacheBySubString(file);

					c = m_DB.rawQuery(sb_query.toString(), filter_vals);
					
					if (!Utils.setupCursor(c))
						return;
				}

				// Runs once: the first row, the shortest match, becomes the value.
				while (sitemap_file == null)
					column_values[idx] = sitemap_file = new StringBuilder(c.getString(0));

				if ((c != null) && !c.isClosed())
					c.close();
			}
		}
	}

	/**
	 * Returns the page positions listed by m_sbChunksForNames, or null when the query returns no
	 * rows.
	 */
	private Vector<Long> chunksForNameSubstring(byte[][] name)
	{
		Vector<Long> ret = null;
		Cursor c = m_DB.rawQuery(m_sbChunksForNames.toString(), null);

		if (Utils.setupCursor(c))
		{
			ret = new Vector<Long>();
			do
			{
				ret.add(c.getLong(0));
			}
			while (c.moveToNext());
		}
		if ((c != null) && !c.isClosed())
			c.close();

		return ret;
	}

	/**
	 * Scans every page listed by chunksForNameSubstring for the name in lower or upper case and
	 * fully parses only the pages that contain it, inserting their entries through a new
	 * ObserveAndInsert per page. Failures are printed and not rethrown, so the caller sees them
	 * only as a repeated miss in its query.
	 */
	private void cacheBySubString(String file)
	{
		ObserveAndInsert oi = null;
		byte[][] substring_bytes = {file.toLowerCase().getBytes(), file.toUpperCase().getBytes()};

		synchronized (this)
		{
			try
			{
				Vector<Long> id_s = chunksForNameSubstring(substring_bytes);
				if (id_s != null && id_s.size() > 0)
				{
					byte[] helper_buf = new byte[chunk_page_size];
					for (int i = 0; i < id_s.size(); i++)
					{
						oi = new ObserveAndInsert(getDbID(), m_DB);
						oi.init(m_DB);

						if (scanFilesInDir(id_s.get(i), helper_buf, substring_bytes, oi))
						{
							ler.seek(id_s.elementAt(i) + 4);
							readDirPage(id_s.get(i), oi);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (oi != null)
					oi.reset();
			}
		}
	}

	/**
	 * Returns the SITELIST id for sitemap_file and replaces enc with its stored encoding (left
	 * empty when that column is null), or returns -1 when the sitemap has not been parsed yet.
	 */
	private long sitemapFileIsParsed(StringBuilder sitemap_file, StringBuilder enc)
	{
		Cursor c2 = m_DB.query(String.valueOf(DB_BOOKS_SETTINGS.SITELIST), new String[]{"_id", String.valueOf(DB_BOOKS_SETTINGS.SITELIST_encoding)},
			new StringBuilder().append(DB_BOOKS_SETTINGS.SITELIST_name).append("=?").toString(),
			new String[]{sitemap_file.toString()}, null, null, null);

		long result;
		if (Utils.setupCursor(c2))
		{
			result = c2.getLong(0);
			enc.setLength(0);
			if (!c2.isNull(1))
				enc.append(c2.getString(1));
			c2.close();
		}
		else
		{
			if ((c2 != null) && !c2.isClosed())
				c2.close();

			result = -1;
		}

		return result;
	}

	/**
	 * Ids inserted during the current parse; updateValidRange marks them valid afterwards. Cleared
	 * at the start of each readSitemap and readSitemapChildren.
	 */
	private SetLongs m_ranges;
	private long filesize;
	Sitemap_parse sp = new Sitemap_parse();

	/**
	 * Returns the stored id at once when SITELIST already lists the file; otherwise extracts it as
	 * UTF-8, parses the whole tag stream and marks the inserted rows valid. Returns 0 when
	 * sitemap_file is null, when the entry cannot be extracted, or when an Error is caught;
	 * IOExceptions propagate to the caller.
	 */
	public long readSitemap(StringBuilder sitemap_file, StringBuilder enc, long session_key) throws IOException
	{
		long sitemap_file_id = 0;

		synchronized (sitemap_parse_lock)
		{
			if (m_ranges == null)
				m_ranges = new SetLongs();
			else
				m_ranges.clear();

			boolean bInStransaction = false;
			if (sitemap_file != null)
			{
				try
				{
					sitemap_file_id = sitemapFileIsParsed(sitemap_file, enc);

					if (sitemap_file_id >= 0)
						return sitemap_file_id;

					File contents_file = extractFile(sitemap_file, enc, true);

					if (contents_file != null)
					{
						filesize = contents_file.length();

						sp.init(contents_file);
						bInStransaction = true;
						sitemap_file_id = parseSitemap(sitemap_file.toString(), sp, enc, session_key);
					}
				}
				catch (Error e)
				{
					e.printStackTrace();
				}
			}

			if (bInStransaction)
				updateValidRange();

			return sitemap_file_id > 0 ? sitemap_file_id : 0;
		}
	}

	/**
	 * Looks the normalized name up in CONTENT; on a miss, parses the directory pages the observer
	 * maps the name to, which inserts their entries, then queries once more. Returns null if the
	 * second lookup also misses.
	 */
	public ChmEntry getEntry(StringBuilder ent) throws IOException
	{
		ChmEntry entry = null;
		StringBuilder sbWhere = new StringBuilder(255);
		String[] filter_vals = entryFilter(ent);
		
		SQLiteQueryBuilder qr = getCHMEntryQuey(filter_vals, sbWhere);

		entry = chmDBSearch(m_DB, qr, sbWhere);

		if (entry == null)
		{
			synchronized (this)
			{
				ObserveAndInsert oi = new ObserveAndInsert(0, m_DB);
				oi.init(m_DB);
				try
				{
					this.readFilePages(filter_vals, oi);
				}
				finally
				{
					if (oi != null)
						oi.reset();
				}
			}
			sbWhere.setLength(0);
			qr = getCHMEntryQuey(filter_vals, sbWhere);
			entry = chmDBSearch(m_DB, qr, sbWhere);
		}
		return entry;
	}

	/**
	 * Names of 3 or more characters that begin with "::" are kept; any other name loses its
	 * leading slashes and backslashes, keeping at least one character, and gets a single '/'.
	 * Example: two backslashes followed by dir/a.htm become "/dir/a.htm", while
	 * "::DataSpace/NameList" is unchanged.
	 */
	public static String[] entryFilter(CharSequence ent)
	{
		String[] filter_vals = {ent.toString()};
		if (filter_vals[0].length() < 3 || filter_vals[0].charAt(0) != ':' || filter_vals[0].charAt(1) != ':')
		{
			while (filter_vals[0].length() > 1 && (filter_vals[0].charAt(0) == '\\' || filter_vals[0].charAt(0) == '/'))
				filter_vals[0] = filter_vals[0].substring(1);

			filter_vals[0] = '/'+filter_vals[0];
		}
		return filter_vals;
	}

	/**
	 * Exact-name query that returns the first row as a ChmEntry, or null; the cursor is closed on
	 * both paths.
	 */
	private static ChmEntry chmDBSearch(SQLiteDatabase db, SQLiteQueryBuilder qr, CharSequence where)
	{
		ChmEntry entry = null;
		Cursor cursor = qr.query(db, entry_columns2, where.toString(), null, null, null, null);
		boolean foundInDB = cursor.getCount() >= 1;
		if (foundInDB)
		{
			cursor.moveToNext();
			entry = new ChmEntry(new StringBuilder(cursor.getString(0)), cursor.getInt(1), cursor.getLong(2), cursor.getLong(3));
			cursor.close();
		}
		else if ((cursor != null) && !cursor.isClosed())
			cursor.close();

		return entry;
	}

	/**
	 * Like the database part of getEntry but without parsing pages, and returns the entry only
	 * when its raw extracted copy "<offset>_<section>" is already in the cache directory; the "_u"
	 * UTF-8 copy does not count.
	 */
	public ChmEntry chmEntrySearch(CharSequence ent)
	{
		ChmEntry c;

		StringBuilder sbWhere = new StringBuilder(255);

		String[] filter_vals = entryFilter(ent);
		SQLiteQueryBuilder qr = getCHMEntryQuey(filter_vals, sbWhere);

		c = chmDBSearch(m_DB, qr, sbWhere);

		if (c != null)
		{
			File chm_specific_cache = new File(m_files_dir, Long.toString(getDbID()));
			chm_specific_cache.mkdirs();

			StringBuilder file_name = new StringBuilder(20).append(c.getOffset()).append('_').append(c.getSection());

			File temp_cache_file = new File(chm_specific_cache, file_name.toString());
			if (!temp_cache_file.exists())
				c = null;
		}
		return c;
	}

	private static File empty_file = null;
	/**
	 * empty.html is created once per process; if creation fails, empty_file stays null and a later
	 * call tries again.
	 */
	public static void setFilesDir(File files_dir)
	{
		m_files_dir = files_dir;
		if (empty_file == null)
		{
			empty_file = new File(files_dir, "empty.html");
			if (!empty_file.exists())
				try
				{
					empty_file.createNewFile();
				}
				catch (IOException e)
				{
					empty_file = null;
				}
		}
	}

	/**
	 * The name is appended to where as an escaped literal, so the query takes no selection
	 * arguments; where should be empty when passed in.
	 */
	public static SQLiteQueryBuilder getCHMEntryQuey(String[] filter_vals, StringBuilder where)
	{
		SQLiteQueryBuilder qr = new SQLiteQueryBuilder();

		qr.setTables(String.valueOf(DB_BOOKS_SETTINGS.CONTENT));

		where.append(DB_BOOKS_SETTINGS.CONTENT_name).append('=');
		DatabaseUtils.appendEscapedSQLString(where, filter_vals[0]);
		return qr;
	}

	public File extractFile(StringBuilder ent, boolean utf_8) throws IOException
	{
		return extractFile(ent, null, utf_8);
	}

	/**
	 * Cache files are named "<offset>_<section>" inside the book's directory, with "_u" added for
	 * the UTF-8 copy. With utf_8 set, an existing "_u" file is returned as is; otherwise a raw
	 * copy of the right length is converted, or the entry is extracted and then converted, and the
	 * raw copy is returned if conversion fails. Zero-length entries map to empty.html, and an
	 * unknown name gives null.
	 */
	public File extractFile(StringBuilder ent, StringBuilder enc, boolean utf_8) throws IOException
	{
		ChmEntry c = getEntry(ent);
		File file_for_webview = null;
		if (c != null && c.getLength() > 0)
		{
			File chm_specific_cache = new File(m_files_dir, Long.toString(database_id));

			chm_specific_cache.mkdirs();
			StringBuilder file_name = new StringBuilder(20).append(c.getOffset()).append('_').append(
				c.getSection());

			if (utf_8)
			{
				File temp_cache_file = new File(chm_specific_cache, file_name.toString());

				String absolutePath = temp_cache_file.getAbsolutePath();
				URI url_for_webview;
				file_name.append("_u");

				File temp_cache_file_utf8 = new File(chm_specific_cache, file_name.toString());

				String absolutePath_utf8 = temp_cache_file_utf8.getAbsolutePath();
				if (temp_cache_file_utf8.exists())
				{
					url_for_webview = URI.create("file://" + absolutePath_utf8);
					file_for_webview = new File(url_for_webview);
				}
				else
				{
					// A raw copy that is not a regular file or has a length other than the entry's
					// is discarded and extracted again below.
					if (!temp_cache_file.isFile())
						temp_cache_file.delete();

					if (temp_cache_file.length() != c.getLength())
						temp_cache_file.delete();

					if (temp_cache_file.exists())
					{
						if (Utils.convertToUTF8(temp_cache_file, temp_cache_file_utf8, enc))
						{
							try
							{
								temp_cache_file.delete();
							}
							catch (Error e)
							{
								Log.d("Extraction", e.getMessage());
							}

							url_for_webview = URI.create("file://" + absolutePath_utf8);
						}
						else
						{
							url_for_webview = URI.create("file://" + absolutePath);
						}
						file_for_webview = new File(url_for_webview);
					}
				}

				if (file_for_webview == null)
				{
					extractFileFromCHM(c, temp_cache_file);
					if (Utils.convertToUTF8(temp_cache_file, temp_cache_file_utf8, enc))
					{
						try
						{
							temp_cache_file.delete();
						}
						catch (Error e)
						{
							Log.d("Extraction", e.getMessage());
						}

						url_for_webview = URI.create("file://" + absolutePath_utf8);
					}
					else
					{
						url_for_webview = URI.create("file://" + absolutePath);
					}
					file_for_webview = new File(url_for_webview);
				}
			}
			else
			{
				File temp_cache_file = new File(chm_specific_cache, file_name.toString());

				String absolutePath = temp_cache_file.getAbsolutePath();

				URI url_for_webview = URI.create("file://" + absolutePath);

				file_for_webview = new File(url_for_webview);

				if (temp_cache_file.exists())
				{
					if (!temp_cache_file.isFile())
						temp_cache_file.delete();

					// A copy whose length equals the entry's is treated as a complete earlier
					// extraction and returned without reading the CHM.
					if (temp_cache_file.length() != c.getLength())
						temp_cache_file.delete();
					else
						return file_for_webview;
				}

				extractFileFromCHM(c, temp_cache_file);
			}
		}
		else if (c != null)
		{
			file_for_webview = new File(m_files_dir, "empty.html");
			if (!file_for_webview.exists())
				file_for_webview.createNewFile();
		}

		return file_for_webview;
	}

	/**
	 * Null until setFilesDir has created the file.
	 */
	public static File emptyFile()
	{
		return empty_file;
	}

	/**
	 * Creates parent directories and the file, then writes the entry through chmFile; the channel
	 * and stream are closed even when extraction fails, leaving a partial file behind.
	 */
	private void extractFileFromCHM(ChmEntry c, File f) throws FileNotFoundException, IOException
	{
		f.getParentFile().mkdirs();
		f.createNewFile();

		FileOutputStream os = new FileOutputStream(f);
		FileChannel fc = os.getChannel();
		try
		{
			this.chmFile(c, fc);
		}
		finally
		{
			Utils.close(fc);
			Utils.close(os);
		}
	}

	/**
	 * Extracts the sitemap as UTF-8, positions the parser at pos and inserts only the children of
	 * row child, then marks the inserted rows valid; the return value is always 0.
	 */
	public long readSitemapChildren(long sitemap_id, long child, long pos, int stack_level, StringBuilder sitemap_file) throws IOException
	{
		if (m_ranges == null)
			m_ranges = new SetLongs();
		else
			m_ranges.clear();

		File contents_file = extractFile(sitemap_file, true);
		if (contents_file != null)
		{
			filesize = contents_file.length();

			sp.init(contents_file, pos);
			parseSitemapID(child, pos, filesize, sitemap_id, stack_level, sp);
		}
		updateValidRange();
		return 0;
	}

	/**
	 * Turns each id range into a bounded clause joined by OR; r must hold at least one range.
	 * Example: ranges 5..9 and 12..12 give "(((_id>=5) AND (_id<=9)) OR ((_id>=12) AND
	 * (_id<=12)))".
	 */
	public static void appendWhereFromRange(SetLongs r, StringBuilder out)
	{
		out.append(" (((_id>=").append(r.getLow(0)).append(") AND (_id<=").append(r.getHigh(0)).append(")) ");
		for (int i = 1; i < r.size(); i++)
			out.append(" OR ((_id>=").append(r.getLow(i)).append(") AND (_id<=").append(r.getHigh(i)).append("))");

		out.append(") ");
	}

	/**
	 * Same as appendWhereFromRange but tests the column named by fld instead of _id.
	 */
	public static void appendWhereFromRangeEx(SetLongs r, StringBuilder out, char[] fld)
	{
		out.append(" (((").append(fld).append(">=").append(r.getLow(0)).append(") AND (").append(fld).append("<=").append(r.getHigh(0)).append(")) ");
		for (int i = 1; i < r.size(); i++)
			out.append(" OR ((").append(fld).append(">=").append(r.getLow(i)).append(") AND (").append(fld).append("<=").append(r.getHigh(i)).append("))");

		out.append(") ");
	}

	/**
	 * Sets valid = 1 on every row inserted by the last parse, in one UPDATE run through
	 * SQLExecutor; with no inserted rows nothing is run.
	 */
	private void updateValidRange()
	{
		if (m_ranges.size() > 0)
		{
			StringBuilder sb = new StringBuilder("UPDATE ").append(DB_BOOKS_SITEMAP.SITEMAP_CONTENT).append(" SET ").append(
				DB_BOOKS_SITEMAP.SITEMAP_valid).append(" = 1 WHERE ");

			appendWhereFromRange(m_ranges, sb);

			SQLiteStatement update_sitemapItems = m_sitemap.compileStatement(sb.toString());
			SQLExecutor updateBridge = SQLExecutor.createInstance();
			updateBridge.setStat(update_sitemapItems);
			updateBridge.execute();

			update_sitemapItems.close();
			updateBridge.setStat(null);
		}
	}

	/**
	 * Fills title (slot 1), default topic (2), TOC file (3) and index file (4) from the #SYSTEM
	 * records, stopping once all four are set or at EOF; other record codes are skipped.
	 */
	public void readSYSTEM(SQLiteDatabase db_main, Object[] column_values) throws IOException
	{
		File f;
		if ((f = extractFile(new StringBuilder("/#SYSTEM"), false)) != null)
		{
			InputStream is = null;
			DataInputStream dis = null;
			try
			{
				is = new FileInputStream(f);
				BufferedInputStream b = new BufferedInputStream(is);
				dis = new DataInputStream(b);

				byte[] buff = new byte[255];
				boolean eof = false;

				while (!eof && (column_values[1] == null || column_values[2] == null || column_values[3] == null || column_values[4] == null))
				{
					eof = -1 == dis.read(buff, 0, 4);
					if (eof)
						break;

					// Each record starts with two little-endian 16-bit values, code then length.
					// Example: bytes 03 00 06 00 followed by "Hello" and a zero byte give code 3
					// and length 6, and the title becomes "Hello" once the trailing zero is
					// trimmed.
					int code = (buff[1] & 0xFF) << 8 | (buff[0] & 0xFF);
					int len = (buff[3] & 0xFF) << 8 | (buff[2] & 0xFF);

					// The buffer grows for records longer than 255 bytes and is not shrunk again.
					if (len > buff.length)
						buff = new byte[len];

					if (code == 0)
					{
						eof = -1 == dis.read(buff, 0, len);
						if (!eof)
						{
							// Trailing zero bytes are trimmed so stored strings carry no
							// terminator; bytes are decoded with the platform default charset.
							while (len > 0 && buff[len - 1] == 0)
								len--;

							column_values[3] = new StringBuilder(new String(buff, 0, len));
							continue;
						}
						break;
					}

					else if (code == 1)
					{
						eof = -1 == dis.read(buff, 0, len);
						if (!eof)
						{
							while (len > 0 && buff[len - 1] == 0)
								len--;

							column_values[4] = new StringBuilder(new String(buff, 0, len));
							continue;
						}
						break;
					}

					else if (code == 2)
					{
						eof = -1 == dis.read(buff, 0, len);
						if (!eof)
						{
							while (len > 0 && buff[len - 1] == 0)
								len--;

							column_values[2] = new StringBuilder(new String(buff, 0, len));
							continue;
						}
						break;
					}

					else if (code == 3)
					{
						eof = -1 == dis.read(buff, 0, len);
						if (!eof)
						{
							while (len > 0 && buff[len - 1] == 0)
								len--;

							column_values[1] = new StringBuilder(new String(buff, 0, len));
							continue;
						}
						break;
					}

					eof = -1 == dis.skip(len);
				}
			}
			finally
			{
				Utils.close(dis);
				Utils.close(is);
			}
		}
	}

	/**
	 * 
	 * @param sb_tag_content - characters of tag
	 * @param tag_content_length - entire tag length
	 * @param end_of_spaces - position of tag in sb_tag_content skipping SPACES and '/' to
	 *            recognize TAG type
	 * @param not_adding - boolean flag to ignore adding nodes (until it's level
	 *            breaks current)
	 * @param end_tag - recognized tag starts with '/' - closing 
	 * @return recognized tag
	 */
	private int tagType(char[] sb_tag_content, int tag_content_length, int end_of_spaces, boolean not_adding, boolean end_tag)
	{
		// Return codes: 1 for ul (opening or closing), 2 for an opening li, 3 for object, 4 for
		// param, 0 otherwise; while not_adding only ul is recognized, so list depth can still be
		// counted inside skipped lists.
		int i = 0;
		// Adding 32 lowercases an ASCII capital, e.g. 'U' (85) becomes 'u' (117); characters at or
		// above 'a' are left unchanged.
		char ch = sb_tag_content[end_of_spaces];
		if (ch < 'a')
			ch += 'a' - 'A';
		
		char ch2 = sb_tag_content[end_of_spaces + 1];
		if (ch2 < 'a')
			ch2 += 'a' - 'A';
		
		if (ch == 'u' && ch2 == 'l')
			i = 1;

		else if (!not_adding)
		{
			if (ch == 'o' && ch2 == 'b')
			{
				if ((end_of_spaces + 5) < tag_content_length && isObject(sb_tag_content, end_of_spaces) && !not_adding)
					i = 3;
			}
			else if (ch == 'l' && ch2 == 'i')
			{
				if (!end_tag)
					i = 2;
			}
			else if (ch == 'p' && ch2 == 'a')
			{
				if (!end_tag && (end_of_spaces + 4) < tag_content_length && isParam(sb_tag_content, end_of_spaces))
					i = 4;
			}
		}
		return i;
	}

	/**
	 * 
	 * @param file
	 * @param sp
	 * @param enc
	 * @param session_key
	 * @return - id of the inserted sitemap list entry
	 * @throws IOException 
	 */
	private long parseSitemap(String file, Sitemap_parse sp, StringBuilder enc, long session_key) throws IOException
	{
		// Inserts a SITELIST row, then turns the tag stream from sp into SITEMAP_CONTENT rows: an
		// object starts an item, its params fill name, url and icon, and the item is written when
		// the next object or ul tag arrives, with ul tags pushing or popping the parent id. Lists
		// nested deeper than visibleLevels are skipped apart from their ul tags, and an item
		// written just before an opening ul gets status 3, so its children can be parsed later by
		// parseSitemapID.
		long start = 0;
		long end = 0;
		boolean has_content;
		int visibleLevels = 1;
		boolean visible_found = false;
		boolean hidden = false;

		StringBuilder sb_url = new StringBuilder(50);
		StringBuilder sb_name = new StringBuilder(50);
		boolean prop_obj = false;
		StringBuilder sb_icon_index = new StringBuilder(50);

		boolean has_values = false;
		long lastId = 0;

		// Parent ids by nesting depth; 0 is the parent of top-level rows and stays at the bottom,
		// since pops happen only while stack_level is above 1.
		Stack<Long> id_stack = new Stack<Long>();
		id_stack.push(0l);
		int stack_level = 1;

		// insertInSiteList /////////////
		

		SQLiteStatement insert_sitemap = buildInsertInSitemapList(file, enc);
		long sitemap_id = insert_sitemap.executeInsert();
		insert_sitemap.close();
		
		SQLiteStatement sitemap_ins = buildInsertInSitemap(sitemap_id);

		Pair2[] obj_Matches = sp.objs;

		boolean initial = true;
		while (sp.next())
		{
			if (obj_Matches[2].id - last_size > 400000)
				last_size = obj_Matches[2].id;

			// sp.sb_name holds the current tag's text and obj_Matches[2].id its position in the
			// file, the value stored as pos.
			int tag_content_length = (int) sp.new_len;
			if (tag_content_length >= 2)
			{
				char[] sb_tag_content = sp.sb_name;
				int end_of_spaces = 0;
				char last_ch = 0;   // initialize to appease compiler...

				has_content = end_of_spaces < tag_content_length;

				// Skips leading spaces, CR and LF; any other character, tab included, ends the
				// skip, and has_content turns false when the tag is nothing but whitespace.
				while (has_content)
				{
					last_ch = sb_tag_content[end_of_spaces];
					if  ((last_ch > 32) || (sb_tag_content[end_of_spaces] != 32 && last_ch != 13 && last_ch != 10))
					{
						break;
					}
					if (++end_of_spaces < tag_content_length)
					{
						has_content = true;
					}
					else
					{
						has_content = false;
					}
				}

				if (has_content)
				{
					boolean end_tag;
					// A leading '/' marks a closing tag; whitespace after the slash is skipped as
					// well.
					if (last_ch == '/')
					{
						end_tag = true;
						end_of_spaces++;

						has_content = end_of_spaces < tag_content_length;
						while (has_content)
						{
							last_ch = sb_tag_content[end_of_spaces];
							if  ((last_ch > 32) || (sb_tag_content[end_of_spaces] != 32 && last_ch != 13 && last_ch != 10))
							{
								break;
							}
							if (++end_of_spaces < tag_content_length)
							{
								has_content = true;
							}
							else
							{
								has_content = false;
							}
						}
					}
					else
					{
						end_tag = false;
					}

					// tagType reads two characters starting at end_of_spaces, so at least two must
					// remain.
					if (has_content && ((end_of_spaces + 1) < tag_content_length))
					{
						// While hidden, only tags starting with U or u are examined, so depth is
						// still tracked through skipped lists.
						if (!hidden || last_ch == 'U' || last_ch == 'u')
						{
							switch (tagType(sb_tag_content, tag_content_length, end_of_spaces, hidden, end_tag))
							{
							case 1:
								{
									// The pending item is written when a ul arrives: status 3
									// before an opening ul, meaning its children follow, and 2
									// before a closing one.
									if (has_values)
									{
										long lastId2 = insertIntoDB(start, sb_url, sb_name, prop_obj, sb_icon_index, id_stack, 
											stack_level, end, end_tag ? (byte) 2 : (byte) 3, sitemap_ins);
										
										if (lastId2 > 0)
											lastId = lastId2;

										has_values = false;
										prop_obj = false;
									}
									else if (initial && !end_tag)
									{
										// A first opening ul with no item before it inserts an
										// empty row of type 1 and adds a visible level, so the
										// whole top list hangs under that row.
										lastId = insertIntoDB(start, sb_url, sb_name, true, sb_icon_index, id_stack, 
											stack_level, end, end_tag ? (byte) 2 : (byte) 3, sitemap_ins);
										
										has_values = false;
										visibleLevels++;
										prop_obj = false;
									}
									initial = false;

									if (end_tag)
									{
										if (stack_level > 1)
										{
											stack_level--;
											id_stack.pop();
										}
									}
									else
									{
										id_stack.push(lastId);
										stack_level++;
									}

									// Example: for <ul><li><object>A</object><ul><li><object>B...,
									// the first ul inserts the empty row and raises visibleLevels
									// to 2, A is written at level 1 with status 3 when the inner
									// ul arrives, stack_level becomes 3 > 2, and B is skipped
									// until the matching /ul.
									if (stack_level > visibleLevels)
										hidden = true;
									else
										hidden = false;
								}
								break;
							case 3:
								// The closing object tag fixes end, the position just past the
								// tag, which is stored as the item's pos_end.
								if (end_tag)
									end = obj_Matches[2].id + tag_content_length + 1;
								else
								{
									if (has_values)
									{
										long lastId2 = insertIntoDB(start, sb_url, sb_name, prop_obj, sb_icon_index, id_stack, 
											stack_level, end, (byte) 0, sitemap_ins);
										
										if (lastId2 > 0)
											lastId = lastId2;
										
										prop_obj = false;
									}

									// The first object decides the visible depth: a
									// site-properties object adds one visible level, any other
									// object leaves it as it is.
									prop_obj = isPropObject(prop_obj, sb_tag_content, end_of_spaces, tag_content_length);
									if (prop_obj)
									{
										if (!visible_found)
										{
											visibleLevels++;
											if (stack_level > visibleLevels)
												hidden = true;
	
											else
												hidden = false;
	
											visible_found = true;
										}
									}
									else if (!visible_found)
										visible_found = true;

									has_values = true;
									start = obj_Matches[2].id;
								}
								break;
							case 4:
								{
									// A param outside any object still starts an item at its own
									// position.
									if (!has_values)
										start = obj_Matches[2].id;  // for <object><param...> constucts

									has_values = true;

									//find name!
									lookupForName(sb_tag_content, end_of_spaces, tag_content_length);

									// The property name's length picks the target buffer: 4 for
									// name and 5 for local; findName and findUrl then check the
									// characters themselves.
									if (this.VALUES_PROP[0].length() == PROP_NAME.length)
										findName(sb_name);
									else
										if (this.VALUES_PROP[0].length() == PROP_URL.length)
											findUrl(sb_url);
										else
											if (this.VALUES_PROP[0].length() == PROP_ICONINDEX.length)
												findName(sb_icon_index);
								}
								break;
							}
						}
					}
				}
			}
		}

		// The last pending item is written with the final tag position as its pos_end.
		if (has_values)
		{
			long lastId2 = insertIntoDB(start, sb_url, sb_name, prop_obj, sb_icon_index, id_stack, 
				stack_level, obj_Matches[2].id, (byte) 0, sitemap_ins);
			if (lastId2 > 0)
				lastId = lastId2;
		}

		// Rows shallower than visibleLevels - 1 had their children parsed in this pass, so status
		// 1 keeps them out of unparsedChildrenSQL, which looks for status 3. Example: with
		// visibleLevels 2 only level-0 rows are updated.
		ContentValues cv = new ContentValues();
		cv.put(String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_status), 1);

		StringBuilder where = new StringBuilder(DB_BOOKS_SITEMAP.SITEMAP_sitemap_id.length * 6).append(
			DB_BOOKS_SITEMAP.SITEMAP_sitemap_id).append('=').append(sitemap_id).append(SQL_AND).append(
			DB_BOOKS_SITEMAP.SITEMAP_level).append('<').append(visibleLevels-1);
		m_sitemap.update(String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_CONTENT), cv, where.toString(), null);

		sitemap_ins.close();
		return sitemap_id;
	}

	/**
	 * Parses the children of row id, starting at pos (that row's pos_end) and stopping before the
	 * next stored row of the same sitemap, or at sitemap_size when there is none. New rows get
	 * level stack_level, which ensureChildrensParsed passes as the parent's level plus 1; the
	 * first opening ul attaches them to id, and deeper lists are hidden as in parseSitemap.
	 * Afterwards row id gets status 5, so the status-3 query no longer selects it.
	 */
	public long parseSitemapID(long id, long pos, long sitemap_size, long sitemap_id, int stack_level, Sitemap_parse sp) throws IOException
	{
		boolean has_content;
		StringBuilder sql_select = new StringBuilder(DB_BOOKS_SITEMAP.SITEMAP_sitemap_id.length * 6).append("SELECT ")
		.append(DB_BOOKS_SITEMAP.SITEMAP_pos).append(" FROM ").append(DB_BOOKS_SITEMAP.SITEMAP_CONTENT)
		.append(" WHERE ").append(DB_BOOKS_SITEMAP.SITEMAP_sitemap_id).append('=').append(sitemap_id)
		.append(" AND ").append(DB_BOOKS_SITEMAP.SITEMAP_pos).append('>').append(pos)
		.append(" ORDER BY POS ASC LIMIT 1");

		Cursor c = m_sitemap.rawQuery(sql_select.toString(), null);
		long pos_end;
		if (Utils.setupCursor(c))
		{
			// One less than the next row's start, so parsing stops before any tag that belongs to
			// an already stored row.
			pos_end = c.getLong(0) - 1;
			c.close();
			c = null;
		}
		else
			pos_end = sitemap_size;

		if ((c != null) && !c.isClosed())
			c.close();

		long start = 0;
		long end = 0;
		StringBuilder sb_url = new StringBuilder(50);
		StringBuilder sb_name = new StringBuilder(50);

		boolean prop_obj = false;
		StringBuilder sb_icon_index = new StringBuilder(50);
		boolean has_values = false;
		long lastId = id;

		Stack<Long> id_stack = new Stack<Long>();
		id_stack.push(id);

		SQLiteStatement sitemap_ins = buildInsertInSitemap(sitemap_id);

		Pair2[] obj_Matches = sp.objs;

		boolean hidden = false;
		int visible_count = stack_level;
		boolean visible_found = false;
		// Parsing stops at pos_end or at the end of the stream; the pending item is still written
		// after the loop.
		while (sp.next() && obj_Matches[2].id < pos_end)
		{
			int tag_content_length = (int) sp.new_len;
			if (tag_content_length >= 2)
			{
				char[] sb_tag_content = sp.sb_name;
				int end_of_spaces = 0;
				char last_ch = 0;  // initialize to appease compiler...

				has_content = end_of_spaces < tag_content_length;
				while (has_content)
				{
					last_ch = sb_tag_content[end_of_spaces];
					if  ((last_ch > 32) || (sb_tag_content[end_of_spaces] != 32 && last_ch != 13 && last_ch != 10))
					{
						break;
					}
					if (++end_of_spaces < tag_content_length)
					{
						has_content = true;
					}
					else
					{
						has_content = false;
					}
				}

				if (has_content)
				{
					boolean end_tag;
					if (last_ch == '/')
					{
						end_tag = true;
						end_of_spaces++;
						has_content = end_of_spaces < tag_content_length;
						while (has_content)
						{
							last_ch = sb_tag_content[end_of_spaces];
							if  ((last_ch > 32) || (sb_tag_content[end_of_spaces] != 32 && last_ch != 13 && last_ch != 10))
							{
								break;
							}
							if (++end_of_spaces < tag_content_length)
							{
								has_content = true;
							}
							else
							{
								has_content = false;
							}
						}
					}
					else
					{
						end_tag = false;
					}
	
					if (has_content && ((end_of_spaces + 1) < tag_content_length))
					{
						if (!hidden || last_ch == 'U' || last_ch == 'u')
						{
							switch (tagType(sb_tag_content, tag_content_length, end_of_spaces, hidden, end_tag))
							{
								case 1:
									{
										if (has_values)
										{
											long lastId2 = insertIntoDB(start, sb_url, sb_name, prop_obj, sb_icon_index, id_stack, 
												stack_level + 1, end, (byte) (end_tag ? 2 : 3), sitemap_ins);
											
											if (lastId2 > 0)
												lastId = lastId2;
	
											has_values = false;
											prop_obj = false;
										}
	
										if (end_tag)
										{
											// The id this call parses for stays at the bottom of
											// the stack, so the list that belongs to it can be
											// closed without losing the parent.
											if (id_stack.size() > 1)
											{
												stack_level--;
												id_stack.pop();
											}
										}
										else
										{
											// The first opening ul, before any child was written,
											// belongs to row id itself and adds no level; later
											// ones nest under the last child.
											if (lastId != id_stack.elementAt(0))
											{
												id_stack.push(lastId);
												stack_level++;
											}
										}
	
										// visible_count starts at the children's level, so a
										// nested list hides its contents unless a site-properties
										// object raised the count.
										if (stack_level > visible_count)
											hidden = true;
										else
											hidden = false;
									}
									break;
								case 3:   //object
								case 5:
									if (end_tag)
										end = obj_Matches[2].id + tag_content_length + 1;
									else
									{
										if (has_values)
										{
											long lastId2 = insertIntoDB(start, sb_url, sb_name, prop_obj, sb_icon_index, id_stack, 
												stack_level + 1, end, (byte) 0, sitemap_ins);
											
											if (lastId2 > 0)
												lastId = lastId2;
	
											prop_obj = false;
										}
	
										prop_obj = isPropObject(prop_obj, sb_tag_content, end_of_spaces, tag_content_length);
										if (prop_obj)
										{
											if (!visible_found)
											{
												visible_count++;
												visible_found = true;
											}
										}
										else if (!visible_found)
											visible_found = true;
	
										has_values = true;
										start = obj_Matches[2].id;
									}
									break;
								case 4: //parameter
									{
										if (!has_values)
											start = obj_Matches[2].id;  // for <object><param...> constucts
	
										has_values = true;
	
										//find name!
										lookupForName(sb_tag_content, end_of_spaces, tag_content_length);
	
										if (this.VALUES_PROP[0].length() == PROP_NAME.length)
											findName(sb_name);
										else
											if (this.VALUES_PROP[0].length() == PROP_URL.length)
												findUrl(sb_url);
											else
												if (this.VALUES_PROP[0].length() == PROP_ICONINDEX.length)
													findName(sb_icon_index);
									}
									break;
							}
						}
					}
				}
			}
		}

		if (has_values)
		{
			long lastId2 = insertIntoDB(start, sb_url, sb_name, prop_obj, sb_icon_index, id_stack, 
				stack_level + 1, obj_Matches[2].id, (byte) 0, sitemap_ins);
			if (lastId2 > 0)
				lastId = lastId2;
		}

		ContentValues cv = new ContentValues();
		cv.put(String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_status), 5);

		StringBuilder where2 = new StringBuilder(DB_BOOKS_SITEMAP.SITEMAP_sitemap_id.length * 2).append("_id=").append(id);
		m_sitemap.update(String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_CONTENT), cv, where2.toString(), null);
		sitemap_ins.close();
		return sitemap_id;
	}

	/**
	 * sitemap_id is inlined; the nine placeholders are, in order, pos, level, parent, type, name,
	 * url, icon, pos_end and status, matching the bindings in insertIntoDB.
	 */
	private SQLiteStatement buildInsertInSitemap(long sitemap_id) 
	{
		if (INSERT_SITEMAP_START == null)
		{
			StringBuilder insertStatStart = new StringBuilder()
				.append(DB_BOOKS_SETTINGS.INSERT_INTO).append(DB_BOOKS_SITEMAP.SITEMAP_CONTENT).append(
					" (").append(DB_BOOKS_SITEMAP.SITEMAP_sitemap_id).append(',').append(DB_BOOKS_SITEMAP.SITEMAP_pos)
				.append(',').append(DB_BOOKS_SITEMAP.SITEMAP_level).append(',').append(DB_BOOKS_SITEMAP.SITEMAP_parrent)
				.append(',').append(DB_BOOKS_SITEMAP.SITEMAP_type).append(',').append(DB_BOOKS_SITEMAP.SITEMAP_name)
				.append(',').append(DB_BOOKS_SITEMAP.SITEMAP_url).append(',').append(DB_BOOKS_SITEMAP.SITEMAP_icon)
				.append(',').append(DB_BOOKS_SITEMAP.SITEMAP_pos_end).append(',').append(DB_BOOKS_SITEMAP.SITEMAP_status)
				.append(DB_BOOKS_SETTINGS.VALUES);

			INSERT_SITEMAP_START = new char[insertStatStart.length()];
			insertStatStart.getChars(0, INSERT_SITEMAP_START.length, INSERT_SITEMAP_START, 0);
		}

		String statement = new StringBuilder(INSERT_SITEMAP_START.length + INSERT_9_PARAM.length + 20).
			append(INSERT_SITEMAP_START).append(sitemap_id).append(INSERT_9_PARAM).toString();
		
		return m_sitemap.compileStatement(statement);
	}

	/**
	 * Called after tagType has seen "pa" and checked the bounds; matches "ram" with each character
	 * in lower or upper case.
	 */
	private boolean isParam(char[] ch, int end_of_spaces)
	{
		int i = end_of_spaces + 2;
		return ((ch[i + 0] == 'r' || ch[i + 0] == 'R') && (ch[i + 1] == 'a' || ch[i + 1] == 'A') && (ch[i + 2] == 'm' || ch[i + 2] == 'M'));
	}

	/**
	 * Called after tagType has seen "ob" and checked the bounds; matches "ject" with each
	 * character in lower or upper case.
	 */
	private boolean isObject(char[] ch, int end_of_spaces)
	{
		int i = end_of_spaces + 2;
		return ((ch[i + 0] == 'j' || ch[i + 0] == 'J') && (ch[i + 1] == 'e' || ch[i + 1] == 'E') && (ch[i + 2] == 'c' || ch[i + 2] == 'C') && (ch[i + 3] == 't' || ch[i + 3] == 'T'));
	}

	/**
	 * The marker's last character is what isPropObject looks for before it compares the rest of
	 * the marker backwards.
	 */
	final char[] MARKER_SITE_PROPERTIES = "text/site properties".toCharArray();
	final char[] MARKER_SITE_PROPERTIES_UPPER = "TEXT/SITE PROPERTIES".toCharArray();
	final char LAST_MARKER_CHAR = MARKER_SITE_PROPERTIES[MARKER_SITE_PROPERTIES.length - 1];
	final char LAST_MARKER_CHAR_UPPER = MARKER_SITE_PROPERTIES_UPPER[MARKER_SITE_PROPERTIES.length - 1];

	final char[] PROP_NAME = "name".toCharArray();
	final char[] PROP_URL = "local".toCharArray();
	final char[] PROP_NAME_UPPER = "NAME".toCharArray();
	final char[] PROP_URL_UPPER = "LOCAL".toCharArray();

	final char[] PROP_ICONINDEX = "imagenumber".toCharArray();
	final char[] PROP_ICONINDEX_UPPER = "IMAGENUMBER".toCharArray();

	/**
	 * VALUES_PROP[k] receives the quoted text after MARKERS_PROP[k]; the builders are shared by
	 * every param tag, so a value holds only until the next lookupForName.
	 */
	final char[][] MARKERS_PROP = {"name=\"".toCharArray(), "value=\"".toCharArray()};
	final char[][] MARKERS_PROP_UPPER = {"NAME=\"".toCharArray(), "VALUE=\"".toCharArray()};
	final StringBuilder[] VALUES_PROP = new StringBuilder[]{new StringBuilder(), new StringBuilder()};
	final boolean FULL_PATH = true;

	/**
	 * Collects the name and value attributes of a param tag. Example: param name="Local"
	 * value="a.htm" leaves "Local" in VALUES_PROP[0] and "a.htm" in VALUES_PROP[1]; a missing
	 * attribute leaves its builder empty.
	 */
	private StringBuilder[] lookupForName(char[] sb_tag_content, int end_of_spaces, int tag_content_length)
	{
		VALUES_PROP[0].setLength(0);
		VALUES_PROP[1].setLength(0);

		// Adding 6 skips "param" and the character after it.
		for (int i = end_of_spaces + 6; i < tag_content_length; i++)
		{
			for (int k = 0; k < MARKERS_PROP.length; k++)
			{
				int j;
				for (j = 0; j < MARKERS_PROP[k].length && j < tag_content_length - i; j++)
					if (MARKERS_PROP[k][j] == sb_tag_content[i + j])
						continue;
					else if (MARKERS_PROP_UPPER[k][j] == sb_tag_content[i + j])
						continue;
					else
						break;

				boolean match = j >= MARKERS_PROP[k].length;
				if (match)
				{
					i += j;

					// The value runs to the next double quote or to the end of the tag.
					for (j = 0; j < (tag_content_length - i) && ('"' != sb_tag_content[i + j]); j++)
						;

					VALUES_PROP[k].append(sb_tag_content, i, j);

					i += j;
				}
			}
		}

		return VALUES_PROP;
	}

	/**
	 * Appends the value when the property name reads "name" with each character in lower or upper
	 * case; any other name leaves sb_name unchanged.
	 */
	private void findName(StringBuilder sb_name)
	{
		int i;
		for (i = 0; i < PROP_NAME.length; i++)
			if (PROP_NAME[i] == VALUES_PROP[0].charAt(i))
				continue;
			else if (PROP_NAME_UPPER[i] == VALUES_PROP[0].charAt(i))
				continue;
			else
				break;

		if (i >= PROP_NAME.length)   //name
		{
			sb_name.append(VALUES_PROP[1]);
		}
	}

	/**
	 * Appends the value for a "local" property with every single quote doubled, then one closing
	 * quote. Example: it's.htm becomes it''s.htm followed by a quote.
	 */
	private void findUrl(StringBuilder sb_url)
	{
		int i;
		for (i = 0; i < PROP_URL.length; i++)
			if (PROP_URL[i] == VALUES_PROP[0].charAt(i))
				continue;
			else if (PROP_URL_UPPER[i] == VALUES_PROP[0].charAt(i))
				continue;
			else
				break;

		if (i >= PROP_URL.length)   //local
		{
			for (i = 0; i < VALUES_PROP[1].length(); i++)
			{
				char ch = VALUES_PROP[1].charAt(i);
				sb_url.append(ch);
				if (ch == '\'')
					sb_url.append(ch);
			}

			sb_url.append('\'');
		}
	}

	/**
	 * Searches backwards for the marker's last character and compares the preceding characters
	 * with the marker in either case; the first full match returns true. If no such character
	 * occurs, the incoming value is returned unchanged.
	 */
	private boolean isPropObject(boolean prop_obj, char[] sb_tag_content, int end_of_spaces, int tag_content_length)
	{
		for (int i = tag_content_length - 1; i >= end_of_spaces; i--)
		{
			if (sb_tag_content[i] == LAST_MARKER_CHAR || sb_tag_content[i] == LAST_MARKER_CHAR_UPPER)
			{
				prop_obj = true;
				// look for site properties
				for (int j = MARKER_SITE_PROPERTIES.length - 2; j >= 0; j--)
				{
					if (prop_obj && (sb_tag_content[i + j - MARKER_SITE_PROPERTIES.length + 1] == MARKER_SITE_PROPERTIES[j] ||
						sb_tag_content[i + j - MARKER_SITE_PROPERTIES.length + 1] == MARKER_SITE_PROPERTIES_UPPER[j]))
						prop_obj = true;
					else
						prop_obj = false;
				}
				if (prop_obj)
				{ // tada!
					break;
				}
			}
		}
		return prop_obj;
	}

	/**
	 * Binds one item and inserts it, returning the new row id; the level stored is stack_level - 1
	 * and the parent is the id on top of id_stack.
	 */
	private long insertIntoDB(long start, StringBuilder sb_url, StringBuilder sb_name, boolean prop_obj,
			StringBuilder sb_icon_index, Stack<Long> id_stack, int stack_level, long end, byte status, SQLiteStatement statement)
	{
		statement.bindLong(1, start);
		statement.bindLong(2, stack_level - 1);
		statement.bindLong(3, id_stack.peek());
		statement.bindLong(4, prop_obj ? 1 : 0);

		if (sb_name.length() == 0)
			statement.bindNull(5);
		else
		{
			// The name is HTML-decoded into the shared sb2 before binding, while the url and icon
			// text are stored as collected.
			Utils.HTMLDecode(sb_name, sb2);
			statement.bindString(5, sb2.toString());
		}

		if (sb_url.length() == 0)
			statement.bindNull(6);
		else
			statement.bindString(6,  sb_url.toString());

		if (sb_icon_index.length() == 0)
			statement.bindNull(7);
		else
			statement.bindString(7,  sb_icon_index.toString());

		statement.bindLong(8, end);
		statement.bindLong(9, status);

		long lastId = statement.executeInsert();

		// Each new id is recorded so updateValidRange can mark the rows valid after the parse.
		m_ranges.add(lastId);

		// Bindings and buffers are cleared so the next item starts empty.
		statement.clearBindings();

		sb_url.setLength(0);
		sb_name.setLength(0);
		sb_icon_index.setLength(0);
		return lastId;
	}

	private final StringBuilder	sb2 = new StringBuilder(100);

	/**
	 * Returns the stored SYSTEM row when there is one; otherwise reads #SYSTEM, resolves the index
	 * and TOC files, stores what was found and returns it. Both paths return a one-row
	 * MatrixCursor with id, title, default topic, TOC, index, locale and one more column.
	 */
	public Cursor readSystemContents() throws IOException
	{
		synchronized (sitemap_parse_lock)
		{
			Cursor c = querySystemTable();
			// 0 - id, 1 - title, 2 - default topic, 3 - toc file, 4 - index file, 5 - locale, 6 - last stored column
			Object[] column_values = new Object[7];

			column_values[0] = getDbID();
			column_values[5] = getLocaleId();
			column_values[6] = "";

			MatrixCursor m = new MatrixCursor(DB_SETTINGS.SYSTEM_PROJECTION2);

			if (Utils.setupCursor(c))
			{
				column_values[1] = c.isNull(0) ? "" : c.getString(0);
				column_values[2] = c.isNull(1) ? "" : c.getString(1);
				column_values[3] = c.isNull(2) ? "" : c.getString(2);
				column_values[4] = c.isNull(3) ? "" : c.getString(3);
				column_values[6] = c.isNull(4) ? "" : c.getString(4);

				if ((c != null) && !c.isClosed())
					c.close();

				m.addRow(column_values);
			}
			else
			{
				if ((c != null) && !c.isClosed())
					c.close();

				readSYSTEM(m_DB, column_values);

				resolveSitemap(column_values, "HHK");
				resolveSitemap(column_values, "HHC");

				m.addRow(column_values);

				ContentValues values = new ContentValues();
				if (column_values[1] != null)
					values.put(String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_title), column_values[1].toString());

				if (column_values[2] != null)
					values.put(String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_default_topic), column_values[2].toString());

				if (column_values[3] != null)
					values.put(String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_toc_name), column_values[3].toString());

				if (column_values[4] != null)
					values.put(String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_index_name), column_values[4].toString());

				// Slot 5 holds the boxed locale id and is never null, so an empty error column is
				// always written.
				if (column_values[5] != null)
					values.put(String.valueOf(DB_BOOKS_SETTINGS.SYSTEM_error), "");

				insert(DB_BOOKS_SETTINGS.SYSTEM, null, values);
			}
			return m;
		}
	}

	public SQLiteDatabase getDB()
	{
		return m_DB;
	}

	/**
	 * Selects pos_end and level of the item only while its status is 3, meaning its children are
	 * still unparsed.
	 */
	private static StringBuilder unparsedChildrenSQL(long sitemap_id, long item_id)
	{
		return new StringBuilder(100).
			append(Utils.SELECT).
			append(DB_BOOKS_SITEMAP.SITEMAP_pos_end).append(',').
			append(DB_BOOKS_SITEMAP.SITEMAP_level).
			append(Utils.FROM).append(DB_BOOKS_SITEMAP.SITEMAP_CONTENT).
			append(Utils.WHERE_ID).append(item_id).append(Utils.AND).
			append(DB_BOOKS_SITEMAP.SITEMAP_sitemap_id).append('=').append(sitemap_id).append(Utils.AND).
			append(DB_BOOKS_SITEMAP.SITEMAP_status).append("=3");
	}

	/**
	 * Checks without the lock first, so items that are already parsed cost one query; the parse
	 * itself runs under sitemap_parse_lock, starting at the item's pos_end with the children one
	 * level below it.
	 */
	public void ensureChildrensParsed(long sitemap_id, StringBuilder sitemapName, long item_id) throws IOException
	{
		StringBuilder sql_select_unparsed = unparsedChildrenSQL(sitemap_id, item_id);
		
		Cursor c = m_sitemap.rawQuery(sql_select_unparsed.toString(), null);
		
		boolean isSetup = Utils.setupCursor(c);
		if (isSetup)
		{
			if ((c != null) && !c.isClosed())
				c.close();

			synchronized (sitemap_parse_lock)
			{
				// query again under the lock: another thread may have parsed the children meanwhile
				c = m_sitemap.rawQuery(sql_select_unparsed.toString(), null);

				if (Utils.setupCursor(c))
				{
					long pos = c.getLong(0);
					int stack_level = (int) c.getLong(1);
					stack_level++;

					if ((c != null) && !c.isClosed())
						c.close();

					readSitemapChildren(sitemap_id, item_id, pos, stack_level, sitemapName);
				}
			}
		}
	}

	/**
	 * Walks parent links from item_id upwards and returns the item followed by its ancestors.
	 * Example: item 42 with parent 7 whose parent is 0 gives [42, 7, 0]; the walk also stops at a
	 * missing row or at an id seen before.
	 */
	private Vector<Long> itemPath(long sitemap_id, long item_id)
	{
		Cursor cursor;
		Vector<Long> parrent = new Vector<Long>();

		String[] selectionArgs = {String.valueOf(sitemap_id), String.valueOf(item_id)};

		String[] parrent_columns = {String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_parrent)};


		boolean loop;
		parrent.add(item_id);

		do
		{

			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_CONTENT));
			cursor = qb.query(m_sitemap, parrent_columns,
				new StringBuilder(String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_sitemap_id)).append("=? AND type=0 AND _id=?")
					.toString(), selectionArgs, null, null,
					new StringBuilder(String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_pos)).append(" ASC").toString());

			loop = Utils.setupCursor(cursor);
			if (loop)
			{
				long parent_id = cursor.getLong(0);
				// An id already in the list means a cycle, which ends the walk.
				loop = !parrent.contains(parent_id);

				if (loop)
				{
					parrent.add(parent_id);
					selectionArgs[1] = String.valueOf(parent_id);
					loop = parent_id > 0;
				}
			}

			if ((cursor != null) && !cursor.isClosed())
				cursor.close();
		}
		while (loop);

		return parrent;
	}

	/**
	 * Makes sure the item's children are parsed, then returns every type-0 row whose parent is on
	 * the item's path, ordered by pos: the children of the item plus the siblings at every level
	 * above it.
	 */
	public Cursor querySitemapList(String[] projection, long sitemap_id, StringBuilder sitemapName, long item_id) throws IOException
	{
		// make sure parsed

		ensureChildrensParsed(sitemap_id, sitemapName, item_id);

		Vector<Long> parrent = itemPath(sitemap_id, item_id);

		StringBuilder sb_where = new StringBuilder(128);

		sb_where.append(DB_BOOKS_SITEMAP.SITEMAP_type);
		sb_where.append("=0  AND ");
		sb_where.append(DB_BOOKS_SITEMAP.SITEMAP_parrent);
		sb_where.append(" IN (");
		sb_where.append(parrent.get(0));
		for (int i = 1; i < parrent.size(); i++)
		{
			sb_where.append(',');
			sb_where.append(parrent.get(i));
		}
		sb_where.append(')');

		SQLiteQueryBuilder qb1 = new SQLiteQueryBuilder();
		qb1.setTables(String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_CONTENT));

		Cursor cursor = qb1.query(m_sitemap, projection, sb_where.toString(), null, null, null, new StringBuilder(
			String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_pos)).append(" ASC").toString());

		return cursor;
	}

	/**
	 * Returns the rows whose parent is a row with parent 0, ordered by pos; the query does not
	 * filter by sitemap id.
	 */
	public Cursor querySitemapRoot(String[] projection)
	{
		StringBuilder sb_where = new StringBuilder(128).append(DB_BOOKS_SITEMAP.SITEMAP_parrent).
		append(" IN (").
		append(Utils.SELECT).
		append("_id").
		append(Utils.FROM).append(DB_BOOKS_SITEMAP.SITEMAP_CONTENT).
		append(Utils.WHERE).
		append(DB_BOOKS_SITEMAP.SITEMAP_parrent).
		append(" =0)");

		SQLiteQueryBuilder qb1 = new SQLiteQueryBuilder();
		qb1.setTables(String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_CONTENT));

		Cursor cursor = qb1.query(m_sitemap, projection, sb_where.toString(), null, null, null,
			new StringBuilder( String.valueOf(DB_BOOKS_SITEMAP.SITEMAP_pos)).append(" ASC").toString());
		
		return cursor;
	}

	/**
	 * Reports once whether openDatabses emptied the cached tables; the flag is cleared by the
	 * call.
	 */
	public boolean dirtyDb()
	{
		boolean b = m_bCleared;
		m_bCleared = false;
		return b;
	}
}
