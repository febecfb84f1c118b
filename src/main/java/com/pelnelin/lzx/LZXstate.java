/*
 * Holds the working state of an LZX decoder: the sliding window and its position, the recent match
 * offsets R0-R2, the current block's type and lengths, and four Huffman tables. Each table has a
 * decode array and a code-length array, and both can be reached by ID_* index through TABLE_LIST
 * and TABLE_LEN.
 */
package com.pelnelin.lzx;

public class LZXstate
{
	public long actual_size;
	public C_BytePointer window;
	public long window_size;
	public long window_posn;
	public long R0, R1, R2;
	public int main_elements;
	public int header_read;
	public short block_type;
	public long block_length;
	public long block_remaining;
	public int frames_read;
	public int intel;
	public long intel_filesize;
	public int intel_curpos;
	public int intel_started;

	public long block_start = -2;
	public long block_end;
	
	public static final int ID_PRETREE_TABLE = 0,
			ID_MAINTREE_TABLE = 1,
			ID_LENGTH_TABLE = 2,
			ID_ALIGNED_TABLE = 3;
	
	/**
	 * Instance initializers run in source order, so these two arrays must be filled above the
	 * table fields sized from them; moved below, the tables would be sized from zeros.
	 */
	final int[] LZX_MAXSYMBOLS = new int[4];
	{
		LZX_MAXSYMBOLS[ID_PRETREE_TABLE] = 20;
		LZX_MAXSYMBOLS[ID_MAINTREE_TABLE] = 656;
		LZX_MAXSYMBOLS[ID_LENGTH_TABLE] = 250;
		LZX_MAXSYMBOLS[ID_ALIGNED_TABLE] = 8;
	}
	
	final int[] LZX_TABLEBITS = new int[4];
	{
		LZX_TABLEBITS[ID_PRETREE_TABLE] = 6;
		LZX_TABLEBITS[ID_MAINTREE_TABLE] = 12;
		LZX_TABLEBITS[ID_LENGTH_TABLE] = 12;
		LZX_TABLEBITS[ID_ALIGNED_TABLE] = 7;
	}
	
	/**
	 * Each decode table holds 2^tablebits plus twice the symbol count, so the main tree gets 4096
	 * + 1312 = 5408 entries.
	 */
	final int PRETREE_TABLE[] = new int[ (1 << LZX_TABLEBITS[ID_PRETREE_TABLE]) + (LZX_MAXSYMBOLS[ID_PRETREE_TABLE]<<1) ];
	/**
	 * Length arrays get 64 slots beyond the symbol count.
	 */
	final int PRETREE_LEN [] = new int[LZX_MAXSYMBOLS[ID_PRETREE_TABLE] + 64]; 

	final int MAINTREE_TABLE[] = new int[ (1 << LZX_TABLEBITS[ID_MAINTREE_TABLE]) + (LZX_MAXSYMBOLS[ID_MAINTREE_TABLE]<<1) ];
	final int MAINTREE_LEN [] = new int[LZX_MAXSYMBOLS[ID_MAINTREE_TABLE] + 64]; 
	
	final int LENGTH_TABLE[] = new int[ (1 << LZX_TABLEBITS[ID_LENGTH_TABLE]) + (LZX_MAXSYMBOLS[ID_LENGTH_TABLE]<<1) ];
	final int LENGTH_LEN [] = new int[LZX_MAXSYMBOLS[ID_LENGTH_TABLE] + 64]; 
	
	final int ALIGNED_TABLE[] = new int[ (1 << LZX_TABLEBITS[ID_ALIGNED_TABLE]) + (LZX_MAXSYMBOLS[ID_ALIGNED_TABLE]<<1) ];
	final int ALIGNED_LEN [] = new int[LZX_MAXSYMBOLS[ID_ALIGNED_TABLE] + 64]; 
	
	/**
	 * The block below must stay after the eight array fields, or it would store nulls.
	 */
	final int[][] TABLE_LIST = new int[4][];
	final int[][] TABLE_LEN = new int[4][];
	{
		TABLE_LIST[ID_PRETREE_TABLE] = PRETREE_TABLE;
		TABLE_LEN[ID_PRETREE_TABLE] = PRETREE_LEN;
		TABLE_LIST[ID_MAINTREE_TABLE] = MAINTREE_TABLE;
		TABLE_LEN[ID_MAINTREE_TABLE] = MAINTREE_LEN;
		TABLE_LIST[ID_LENGTH_TABLE] = LENGTH_TABLE;
		TABLE_LEN[ID_LENGTH_TABLE] = LENGTH_LEN;
		TABLE_LIST[ID_ALIGNED_TABLE] = ALIGNED_TABLE;
		TABLE_LEN[ID_ALIGNED_TABLE] = ALIGNED_LEN;
	}
	
}
