/*
 * Streams a file in chunks of up to 8192 bytes and splits it at '<' and '>' bytes, producing one
 * tag per call to next(). hasNext and nextBuff refill the buffer and carry a UTF-8 sequence cut at
 * a chunk's end over to the next chunk. next_ scans one segment up to a delimiter, tracks tag and
 * quote state, byte offsets and newlines, and decodes tag segments into chars. next() skips text,
 * joins a tag's segments into sb_name and publishes the results through objs; init must run first.
 */
package com.pelnelin.chmshelf.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;

public final class Sitemap_parse {
	/**
	 * Byte offset from the file start where the latest segment began. line_end is the offset just
	 * past that segment, including its delimiter.
	 */
	private long line_start = 0;
	private long line_end = 0;
	/**
	 * Flipped by each '"' byte met inside a tag. While it is true, a delimiter leaves inside_a_tag
	 * unchanged, so a '>' inside a quoted value does not end the tag.
	 */
	private boolean quote_count = false;
	/**
	 * Starts at 1 and grows by one for each newline byte scanned, in text as well as in tags.
	 */
	private int lines = 1;
	private int match_length = 0;
	private final static int buff_capacity = 8192;
	private FileInputStream fis = null;
	private final byte[] buff = new byte[buff_capacity + 10];
	public char[] sb_name = new char[buff_capacity];
	private final StringBuilder sb_params = new StringBuilder();
	private final char[] sb_working_match = new char[buff_capacity];

	/**
	 * With all three at capacity, the first hasNext finds the chunk used up with nothing to carry
	 * over, and loads from the stream.
	 */
	private int pos = buff_capacity;
	private int buf_size = buff_capacity;
	private int utf8_safe_size = buf_size;
	private byte last_delim = 0;
	private boolean inside_a_tag = false;
	private boolean working_on_tag = false;
	private MappedByteBuffer byte_chanel = null;
	/**
	 * Results of next(): [0] holds sb_name, [1] sb_params, [2] the byte offset where the tag text
	 * starts, [3] the newline count and [4] the tag's length in chars.
	 */
	public final Pair2[] objs = new Pair2[5];
	public long new_len;
	{
		objs[0] = Pair2.make(sb_name);
		objs[1] = Pair2.make(sb_params);
		objs[2] = Pair2.make(0);
		objs[3] = Pair2.make(0);
		objs[4] = Pair2.make(0);
	}

	/**
	 * Closes the stream and restores the start state. objs and the char buffers keep their
	 * contents.
	 */
	public void reset() {
		if (fis != null) {
			Utils.close(fis);
			fis = null;
		}
		if (byte_chanel != null) {
			byte_chanel = null;
		}
		pos = buff_capacity;
		buf_size = buff_capacity;
		utf8_safe_size = buf_size;
		last_delim = 0;
		inside_a_tag = false;
		working_on_tag = false;
		byte_chanel = null;
		line_start = 0;
		line_end = 0;
		quote_count = false;
		lines = 1;
		match_length = 0;
	}

	public void init(File contents_file) throws IOException {
		reset();
		fis = new FileInputStream(contents_file);
	}

	/**
	 * Seeds both offsets with start, so offsets reported in objs[2] count from the beginning of
	 * the file.
	 */
	public void init(File contents_file, long start) throws IOException {
		reset();
		fis = new FileInputStream(contents_file);
		fis.skip(start);
		line_start = start;
		line_end = start;
	}

	/**
	 * Consumes one segment, ending just after the next '<' or '>' or at the end of the chunk's
	 * safe part. Only a segment that began inside a tag is decoded, delimiter included, into dest
	 * at match_length; any other segment sets match_length to 0. Returns false if the input is
	 * used up.
	 */
	private final boolean next_(char[] dest) throws IOException {
		if (pos < utf8_safe_size || hasNext()) {
			int start = pos;
			int max_len = utf8_safe_size - start;
			int k;
			line_start = line_end;
			working_on_tag = inside_a_tag;
			for (k = 0; max_len > 0; ++k) {
				if (k == 3 && buff[k + start] == '/')
					System.out.print(' ');
				// Bytes above '>' are never delimiters.
				if ((last_delim = buff[pos]) > '>') {
					pos++;
					max_len--;
					continue;
				}
				// Bytes are signed, so UTF-8 lead and continuation bytes are negative. They land
				// here with control bytes, space, '!' and '"', and are skipped.
				if (last_delim <= '"') {
					if (last_delim == '"' && inside_a_tag)
						quote_count = !quote_count;
					else if (last_delim == '\n')
						lines++;
					pos++;
					max_len--;
					continue;
				}

				if (last_delim == '>' || last_delim == '<')
					break;
				pos++;
				max_len--;
			}
			// Only a stop at a delimiter leaves max_len above 0. For "<a>", a text segment ends at
			// '<' and sets inside_a_tag; then "a>" is decoded and clears it.
			if (max_len > 0) {
				pos++;
				if (!quote_count)
					inside_a_tag = (last_delim == '<');
			}
			line_end += pos - start;
			if (working_on_tag) {
				// Stopping 10 bytes short of pos leaves room for the longest, 6-byte sequence, so
				// this loop reads without bounds checks.
				while (start < pos - 10) {
					if (buff[start] > 0)// one byte
						dest[match_length++] = (char) buff[start++];
					else if ((buff[start] & 224) == 192) {// two bytes
						dest[match_length++] = (char) (((buff[start++] & 31) << 6) | (buff[start++] & 63));
					} else if ((buff[start] & 240) == 224) { // three bytes
						dest[match_length++] = (char) (((buff[start++] & 15) << 6 << 6)
								| ((buff[start++] & 63) << 6) | (buff[start++] & 63));
					} else if ((buff[start] & 248) == 240) { // four bytes
						dest[match_length++] = (char) (((buff[start++] & 7) << 6 << 6 << 6)
								| ((buff[start++] & 63) << 6 << 6)
								| ((buff[start++] & 63) << 6) | (buff[start++] & 63));
					} else if ((buff[start] & 252) == 248) {// five bytes
						dest[match_length++] = (char) (((buff[start++] & 3) << 6 << 6 << 6
								<< 6)
								| ((buff[start++] & 63) << 6 << 6 << 6)
								| ((buff[start++] & 63) << 6 << 6)
								| ((buff[start++] & 63) << 6) | (buff[start++] & 63));
					} else if ((buff[start] & 254) == 252) {// six bytes
						dest[match_length++] = (char) (((buff[start++] & 1) << 6 << 6 << 6
								<< 6 << 6)
								| ((buff[start++] & 63) << 6 << 6 << 6 << 6)
								| ((buff[start++] & 63) << 6 << 6 << 6)
								| ((buff[start++] & 63) << 6 << 6)
								| ((buff[start++] & 63) << 6) | (buff[start++] & 63));
					} else {// error
						// A byte that starts no known pattern is cast to char as it is.
						dest[match_length++] = (char) buff[start++];
					}
				}

				// near the end of the chunk a sequence may be cut: keep what was read so far
				while (start < pos) {
					if (buff[start] > 0) 
					{
						dest[match_length++] = (char) buff[start++];
					} else if ((buff[start] & 224) == 192) {// two bytes
						// If a sequence runs into pos, the bits gathered so far are written and
						// decoding stops.
						int ch = buff[start++] & 31;
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						dest[match_length++] = (char) ((ch << 6)| (buff[start++] & 63));
					} else if ((buff[start] & 240) == 224) { // three bytes
						int ch = buff[start++] & 15;
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						dest[match_length++] = (char)ch;
						
					} else if ((buff[start] & 248) == 240) { // four bytes
						int ch = buff[start++] & 7;
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						dest[match_length++] = (char)ch;
					} else if ((buff[start] & 252) == 248) {// five bytes
						int ch = buff[start++] & 3;
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						dest[match_length++] = (char)ch;
					} else if ((buff[start] & 254) == 252) {// six bytes
						int ch = buff[start++] & 1;
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						if(start >= pos)
						{
							dest[match_length++] = (char)ch;
							break;
						}
						ch = (ch << 6) | (buff[start++] & 63);
						dest[match_length++] = (char)ch;
					} else 
					{// error
						dest[match_length++] = (char) buff[start++];
					}
				}
			} else
				match_length = 0;
			return working_on_tag;
		}
		return false;
	}

	/**
	 * Loads chunks until one has unscanned bytes. Once the input has ended, buf_size is negative
	 * and this returns false.
	 */
	private final boolean hasNext() throws IOException {
		if (pos < utf8_safe_size)
			return true;
		else if (buf_size < 0)
			return false;
		else {
			nextBuff();
			return hasNext();
		}
	}

	private final void nextBuff() throws IOException {
		// Moves the bytes held back from the last chunk, [utf8_safe_size, buf_size), to the front
		// of buff.
		int i = 0;
		for (; i < buf_size - utf8_safe_size; i++)
			buff[i] = buff[utf8_safe_size + i];
		if (byte_chanel == null) {
			// Reads at most buff_capacity - i bytes, so carried bytes plus new bytes never exceed
			// buff_capacity. A result of -1 closes the stream.
			buf_size = fis.read(buff, i, buff_capacity - i);
			if (buf_size < 0) {
				Utils.close(fis);
				fis = null;
			}
		} else {
			int remain = byte_chanel.remaining();
			if (remain <= 0) {
				buf_size = -1;
				return;
			}
			if (remain > buff_capacity - i)
				remain = buff_capacity - i;
			buf_size = remain;
			byte_chanel.get(buff, i, buf_size);
		}
		if (buf_size < 0)
			return;
		// the bytes carried over from the last chunk come first
		buf_size += i;
		pos = 0;
		// utf8_safe_size is the scan limit for this chunk; a trailing multi-byte UTF-8 character is
		// kept out of it and carried over to the next chunk.
		utf8_safe_size = buf_size;
		// find a place not to cut utfs: continuation bytes first, then their lead byte
		while (utf8_safe_size > 0 && (buff[utf8_safe_size - 1] & 0xC0) == 0x80) {
			utf8_safe_size--;
		}
		// For a chunk ending in the bytes E4 B8, B8 is dropped as a continuation byte and then E4
		// as a negative lead byte; both move to the next chunk.
		if (buff[utf8_safe_size - 1] < 0)// last utf
			utf8_safe_size--;
		// With no split point found, the whole chunk is scanned, so scanning still moves forward.
		if (utf8_safe_size <= 0)
			utf8_safe_size = buf_size;
	}

	/**
	 * Returns false when the input ends or only text remains; otherwise it returns true, and objs
	 * describes the tag.
	 */
	public final boolean next() throws IOException {
		if (buf_size < 0)
			return false;
		objs[4].id = 0;
		new_len = 0;
		// Each pass consumes one text segment. The last one ends at '<', which sets inside_a_tag.
		while (!inside_a_tag && buf_size >= 0)
			next_(sb_working_match);
		// only text was left before the end of the input
		if (!inside_a_tag)
			return false;
		// match_length is 0 here, so the tag's first segment fills sb_name from index 0.
		next_(sb_name);
		new_len = match_length;
		objs[4].id = new_len;
		objs[3].id = lines;
		// This is the offset just after the opening '<'.
		objs[2].id = line_start;
		// A comment may contain '<' and '>', so chunks are appended until it ends with "-->" or
		// input ends.
		if (new_len >= 3 && sb_name[0] == '!' && sb_name[1] == '-'
				&& sb_name[2] == '-') {
			// Stops once the gathered text ends in "--" and the last delimiter was '>', or once
			// the input ends.
			while (!(sb_name[(int) (new_len - 3)] == '-'
					&& sb_name[(int) (new_len - 2)] == '-' && last_delim == '>')
					&& buf_size >= 0) {
				match_length = 0;
				next_(sb_working_match);
				new_len = objs[4].id + match_length;
				// The array grows to 128 chars beyond the needed length, and objs[0] is replaced
				// with a holder for the new array. Callers must therefore read objs[0] again after
				// each call.
				if (new_len > sb_name.length) { // increase buffer
					char[] aux = new char[(int) (new_len + 128)];
					System.arraycopy(sb_name, 0, aux, 0, (int) objs[4].id);
					objs[0] = Pair2.make(sb_name = aux);
				}
				System.arraycopy(sb_working_match, 0, sb_name,
						(int) objs[4].id, match_length);
				objs[4].id = new_len;
			}
		} else {
			// A quoted '>' leaves inside_a_tag set, so segments keep being appended until an
			// unquoted '>' or the end of input.
			while (inside_a_tag && buf_size >= 0) {
				match_length = 0;
				next_(sb_working_match);
				new_len = objs[4].id + match_length;
				if (new_len > sb_name.length) { // increase buffer
					char[] aux = new char[(int) (new_len + 128)];
					System.arraycopy(sb_name, 0, aux, 0, (int) objs[4].id);
					objs[0] = Pair2.make(sb_name = aux);
				}
				System.arraycopy(sb_working_match, 0, sb_name,
						(int) objs[4].id, match_length);
				objs[4].id = new_len;
			}
		}
		// Leaves the char count and quote state cleared for the next call.
		match_length = 0;
		quote_count = false;
		return true;
	}
}
