/*
 * Callback interface through which a parser reports named tokens with optional values, file
 * entries, directory pages, named entries with a page number, and chunk progress. Every callback
 * except chunksForFiles returns a boolean, and the implementer decides what that boolean means.
 */
package com.pelnelin.chmshelf.chm;

import java.util.Vector;

public interface CHMParseObserver {
	public boolean notifyToken(CharSequence token);
	public boolean notifyToken(CharSequence token, short value);
	public boolean notifyToken(CharSequence token, int value);
	public boolean notifyToken(CharSequence token, long value);
	public boolean notifyToken(CharSequence token, CharSequence value);
	public boolean notifyToken(CharSequence token, CharSequence value, int value2);
	public boolean notifyToken(CharSequence token, CharSequence value, long value2);
	public boolean notifyToken(CharSequence token, CharSequence value, CharSequence value2);
	public boolean notifyToken(CharSequence token, CharSequence value, short valLen);

	public boolean notifyFile(long pos, StringBuilder fileName,
			long sectionID, long offset, long len);

	public boolean notifyDir(long page);

	public boolean notifyFile(long pos);

	public boolean notifyFilePMGI(StringBuilder name, long page);

	/**
	 * The only method that returns data rather than a flag: it maps an array of file names to a
	 * Vector of Long values.
	 */
	public Vector<Long> chunksForFiles(String[] filelist);
	
	boolean notifyChunkNum(int numChunks);
	boolean notifyChunkDone(int numChunk);
}
