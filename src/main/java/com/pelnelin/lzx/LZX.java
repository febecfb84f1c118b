package com.pelnelin.lzx;

/**
 * Decoder for the Microsoft LZX format as it is used in the compressed section of CHM files.
 * This follows the LZXinit/LZXreset/LZXdecompress interface of the public lzx.c decoder (chmlib,
 * libmspack); all stream state lives in LZXstate, so one instance can serve any number of streams.
 *
 * A call to LZXdecompress decodes one frame: it reads inlen bytes from in (without moving in.pos),
 * writes the frame into the window at window_posn and copies exactly outlen bytes to out, with
 * the Intel E8 translation applied to out only. Damaged input gives a non-zero result.
 */
public class LZX
{

	public static final int DECR_OK = 0;
	public static final int DECR_DATAFORMAT = 1;
	public static final int DECR_ILLEGALDATA = 2;
	public static final int DECR_NOMEMORY = 3;

	private static final int LZX_MIN_MATCH = 2;
	private static final int LZX_NUM_CHARS = 256;
	private static final int LZX_BLOCKTYPE_INVALID = 0;
	private static final int LZX_BLOCKTYPE_VERBATIM = 1;
	private static final int LZX_BLOCKTYPE_ALIGNED = 2;
	private static final int LZX_BLOCKTYPE_UNCOMPRESSED = 3;
	private static final int LZX_PRETREE_NUM_ELEMENTS = 20;
	private static final int LZX_ALIGNED_NUM_ELEMENTS = 8;
	private static final int LZX_NUM_PRIMARY_LENGTHS = 7;
	private static final int LZX_NUM_SECONDARY_LENGTHS = 249;

	private static final int PRETREE = LZXstate.ID_PRETREE_TABLE;
	private static final int MAINTREE = LZXstate.ID_MAINTREE_TABLE;
	private static final int LENGTH = LZXstate.ID_LENGTH_TABLE;
	private static final int ALIGNED = LZXstate.ID_ALIGNED_TABLE;

	static final int[] extra_bits = new int[51];
	static final int[] position_base = new int[51];

	static {
		int i, j;
		for (i = 0, j = 0; i <= 50; i += 2) {
			extra_bits[i] = j; /* 0,0,0,0,1,1,2,2,3,3... */
			if (i + 1 <= 50)
				extra_bits[i + 1] = j;
			if ((i != 0) && (j < 17))
				j++; /* 0,0,1,2,3,4...15,16,17,17,17,17... */
		}
		for (i = 0, j = 0; i <= 50; i++) {
			position_base[i] = j; /* 0,1,2,3,4,6,8,12,16,24,32,... */
			j += 1 << extra_bits[i]; /* 1,1,1,1,2,2,4,4,8,8,16,16,32,32,... */
		}
	}

	public LZX()
	{
	}

	/**
	 * Prepares s for a window of 2^windowBits bytes. It returns false unless 15 <= windowBits <= 21.
	 */
	public boolean LZXinit(LZXstate s, int windowBits)
	{
		if (windowBits < 15 || windowBits > 21)
			return false;

		int wndsize = 1 << windowBits;
		if (s.window == null || s.window.data == null || s.actual_size < wndsize || s.window.data.length < wndsize) {
			s.window = new C_BytePointer();
			s.window.data = new byte[wndsize];
			s.actual_size = wndsize;
		}
		s.window.pos = 0;
		s.window_size = wndsize;

		/* calculate required position slots */
		int posn_slots;
		if (windowBits == 20)
			posn_slots = 42;
		else if (windowBits == 21)
			posn_slots = 50;
		else
			posn_slots = windowBits << 1;

		s.main_elements = LZX_NUM_CHARS + (posn_slots << 3);
		LZXreset(s);
		return true;
	}

	/**
	 * Starts a new stream (reset interval). block_start and block_end belong to the caller and are
	 * left alone.
	 */
	public int LZXreset(LZXstate s)
	{
		s.R0 = s.R1 = s.R2 = 1;
		s.header_read = 0;
		s.frames_read = 0;
		s.block_remaining = 0;
		s.block_length = 0;
		s.block_type = LZX_BLOCKTYPE_INVALID;
		s.intel_curpos = 0;
		s.intel_started = 0;
		s.intel_filesize = 0;
		s.intel = 0;
		s.window_posn = 0;
		if (s.window != null)
			s.window.pos = 0;

		java.util.Arrays.fill(s.MAINTREE_LEN, 0);
		java.util.Arrays.fill(s.LENGTH_LEN, 0);
		return DECR_OK;
	}

	/**
	 * Thrown internally on damaged input and turned into a non-zero result.
	 */
	private static final class BadData extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int code;

		BadData(int code)
		{
			super(null, null, false, false);
			this.code = code;
		}
	}

	private static final BadData ILLEGAL = new BadData(DECR_ILLEGALDATA);
	private static final BadData FORMAT = new BadData(DECR_DATAFORMAT);

	/**
	 * The bit reader over one frame of input: 16-bit little-endian words, most significant bit first.
	 */
	private static final class Bits
	{
		final byte[] data;
		final int start;
		final int end;
		int inpos;
		int bitbuf;
		int bitsleft;

		Bits(byte[] data, int start, int end)
		{
			this.data = data;
			this.start = start;
			this.end = end;
			this.inpos = start;
		}

		void init()
		{
			bitbuf = 0;
			bitsleft = 0;
		}

		/**
		 * Bytes past the end of the input read as zero; a word may be fetched at most two words past
		 * the end, since the buffer never holds more than 32 unused bits.
		 */
		int byteAt(int p)
		{
			if (p < end && p >= 0 && p < data.length)
				return data[p] & 0xFF;
			return 0;
		}

		void ensure(int n) throws BadData
		{
			while (bitsleft < n) {
				if (inpos > end + 2)
					throw ILLEGAL;
				int w = byteAt(inpos) | (byteAt(inpos + 1) << 8);
				bitbuf |= w << (16 - bitsleft);
				bitsleft += 16;
				inpos += 2;
			}
		}

		int peek(int n)
		{
			return bitbuf >>> (32 - n);
		}

		void remove(int n)
		{
			bitbuf <<= n;
			bitsleft -= n;
		}

		int read(int n) throws BadData
		{
			if (n == 0)
				return 0;
			ensure(n);
			int v = peek(n);
			remove(n);
			return v;
		}

		/**
		 * Bits taken from the input so far, including those of raw (uncompressed) data.
		 */
		long consumed()
		{
			return ((long) (inpos - start) << 3) - bitsleft;
		}

		void checkOverrun() throws BadData
		{
			if (consumed() > ((long) (end - start) << 3))
				throw ILLEGAL;
		}
	}

	/**
	 * Builds a fast decoding table from the code lengths; see make_decode_table in lzx.c. It throws
	 * on an over-subscribed or incomplete code (a code with no symbols at all is allowed).
	 */
	private static void make_decode_table(int nsyms, int nbits, int[] length, int[] table) throws BadData
	{
		int sym;
		int leaf;
		int bit_num = 1;
		int fill;
		long pos = 0; /* the current position in the decode table */
		long table_mask = 1L << nbits;
		long bit_mask = table_mask >> 1; /* don't do 0 length codes */
		int next_symbol = (int) bit_mask; /* base of allocation for long codes */

		/* fill entries for codes short enough for a direct mapping */
		while (bit_num <= nbits) {
			for (sym = 0; sym < nsyms; sym++) {
				if (length[sym] == bit_num) {
					leaf = (int) pos;
					if ((pos += bit_mask) > table_mask)
						throw ILLEGAL; /* table overrun */

					/* fill all possible lookups of this symbol with the symbol itself */
					for (fill = (int) bit_mask; fill > 0; fill--)
						table[leaf++] = sym;
				}
			}
			bit_mask >>= 1;
			bit_num++;
		}

		/* if there are any codes longer than nbits */
		if (pos != table_mask) {
			/* clear the remainder of the table */
			for (int k = (int) pos; k < table_mask; k++)
				table[k] = 0;

			/* give ourselves room for codes to grow by up to 16 more bits */
			pos <<= 16;
			table_mask <<= 16;
			bit_mask = 1 << 15;

			while (bit_num <= 16) {
				for (sym = 0; sym < nsyms; sym++) {
					if (length[sym] == bit_num) {
						if (pos >= table_mask)
							throw ILLEGAL;
						leaf = (int) (pos >>> 16);
						for (fill = 0; fill < bit_num - nbits; fill++) {
							/* if this path hasn't been taken yet, 'allocate' two entries */
							if (table[leaf] == 0) {
								if ((next_symbol << 1) + 1 >= table.length)
									throw ILLEGAL;
								table[(next_symbol << 1)] = 0;
								table[(next_symbol << 1) + 1] = 0;
								table[leaf] = next_symbol++;
							}
							/* follow the path and select either left or right for next bit */
							leaf = table[leaf] << 1;
							if (((pos >>> (15 - fill)) & 1) != 0)
								leaf++;
							if (leaf >= table.length)
								throw ILLEGAL;
						}
						table[leaf] = sym;

						if ((pos += bit_mask) > table_mask)
							throw ILLEGAL; /* table overflow */
					}
				}
				bit_mask >>= 1;
				bit_num++;
			}
		}

		/* full table? */
		if (pos == table_mask)
			return;

		/* either erroneous table, or all elements are 0 - let's find out. */
		for (sym = 0; sym < nsyms; sym++)
			if (length[sym] != 0)
				throw ILLEGAL;
	}

	/**
	 * Reads one Huffman-coded symbol with the given table.
	 */
	private static int read_huffsym(LZXstate s, int id, Bits b) throws BadData
	{
		int[] table = s.TABLE_LIST[id];
		int[] lens = s.TABLE_LEN[id];
		int tablebits = s.LZX_TABLEBITS[id];
		int maxsymbols = s.LZX_MAXSYMBOLS[id];

		b.ensure(16);
		int i = table[b.peek(tablebits)];
		if (i >= maxsymbols) {
			int j = 1 << (32 - tablebits);
			do {
				j >>>= 1;
				if (j == 0)
					throw ILLEGAL;
				i <<= 1;
				i |= (b.bitbuf & j) != 0 ? 1 : 0;
				if (i >= table.length)
					throw ILLEGAL;
			} while ((i = table[i]) >= maxsymbols);
		}
		int len = lens[i];
		/* a symbol without a code can only come out of an empty table */
		if (len == 0 || len > b.bitsleft)
			throw ILLEGAL;
		b.remove(len);
		return i;
	}

	/**
	 * Reads the pretree and then the delta-coded lengths lens[first..last); see lzx_read_lens.
	 */
	private static void read_lengths(LZXstate s, int[] lens, int first, int last, Bits b) throws BadData
	{
		int x, y, z;
		int[] pre = s.PRETREE_LEN;

		for (x = 0; x < LZX_PRETREE_NUM_ELEMENTS; x++)
			pre[x] = b.read(4);
		make_decode_table(LZX_PRETREE_NUM_ELEMENTS, s.LZX_TABLEBITS[PRETREE], pre, s.PRETREE_TABLE);

		for (x = first; x < last;) {
			z = read_huffsym(s, PRETREE, b);
			if (z == 17) {
				y = b.read(4) + 4;
				if (x + y > lens.length)
					throw ILLEGAL;
				while (y-- > 0)
					lens[x++] = 0;
			} else if (z == 18) {
				y = b.read(5) + 20;
				if (x + y > lens.length)
					throw ILLEGAL;
				while (y-- > 0)
					lens[x++] = 0;
			} else if (z == 19) {
				y = b.read(1) + 4;
				if (x + y > lens.length)
					throw ILLEGAL;
				z = read_huffsym(s, PRETREE, b);
				if (z > 16)
					throw ILLEGAL;
				z = lens[x] - z;
				if (z < 0)
					z += 17;
				while (y-- > 0)
					lens[x++] = z;
			} else {
				z = lens[x] - z;
				if (z < 0)
					z += 17;
				lens[x++] = z;
			}
		}
	}

	/**
	 * Decodes one frame. Returns 0 on success, DECR_DATAFORMAT, DECR_ILLEGALDATA or DECR_NOMEMORY on
	 * error; after an error the state is only good for LZXreset.
	 */
	public int LZXdecompress(LZXstate s, C_BytePointer in, C_BytePointer out, long inlen, long outlen)
	{
		if (s.window == null || s.window.data == null || s.window_size <= 0)
			return DECR_NOMEMORY;
		if (in == null || in.data == null || out == null || out.data == null)
			return DECR_ILLEGALDATA;
		if (inlen < 0 || outlen <= 0 || outlen > s.window_size || in.pos < 0 || out.pos < 0
				|| in.pos + inlen > in.data.length || out.pos + outlen > out.data.length)
			return DECR_ILLEGALDATA;

		s.intel = 0;
		try {
			return decompress(s, in, out, (int) inlen, (int) outlen);
		} catch (BadData e) {
			return e.code;
		} catch (RuntimeException e) {
			/* never expected: every index is checked, but don't hand out bad bytes */
			return DECR_ILLEGALDATA;
		}
	}

	private int decompress(LZXstate s, C_BytePointer in, C_BytePointer out, int inlen, int outlen) throws BadData
	{
		final byte[] window = s.window.data;
		final int window_size = (int) s.window_size;
		final int window_mask = window_size - 1;
		int window_posn = (int) s.window_posn;
		long R0 = s.R0;
		long R1 = s.R1;
		long R2 = s.R2;
		/* bytes of the stream decoded since the last reset, before this frame */
		final long stream_base = s.intel_curpos;

		final Bits b = new Bits(in.data, in.pos, in.pos + inlen);
		b.init();

		int togo = outlen;
		int this_run;
		int main_element, aligned_bits, match_length, length_footer, extra, verbatim_bits;
		long match_offset;

		/* read header if necessary */
		if (s.header_read == 0) {
			int i = 0, j = 0;
			int k = b.read(1);
			if (k != 0) {
				i = b.read(16);
				j = b.read(16);
			}
			s.intel_filesize = ((long) i << 16) | j; /* or 0 if not encoded */
			s.header_read = 1;
		}

		/* main decoding loop */
		while (togo > 0) {
			/* last block finished, new block expected */
			if (s.block_remaining == 0) {
				if (s.block_type == LZX_BLOCKTYPE_UNCOMPRESSED) {
					if ((s.block_length & 1) != 0)
						b.inpos++; /* realign bitstream to word */
					b.init();
				}

				s.block_type = (short) b.read(3);
				int i = b.read(16);
				int j = b.read(8);
				s.block_remaining = s.block_length = ((long) i << 8) | j;

				switch (s.block_type) {
				case LZX_BLOCKTYPE_ALIGNED:
					for (i = 0; i < LZX_ALIGNED_NUM_ELEMENTS; i++)
						s.ALIGNED_LEN[i] = b.read(3);
					make_decode_table(LZX_ALIGNED_NUM_ELEMENTS, s.LZX_TABLEBITS[ALIGNED], s.ALIGNED_LEN, s.ALIGNED_TABLE);
					/* rest of aligned header is same as verbatim */
					//$FALL-THROUGH$
				case LZX_BLOCKTYPE_VERBATIM:
					read_lengths(s, s.MAINTREE_LEN, 0, LZX_NUM_CHARS, b);
					read_lengths(s, s.MAINTREE_LEN, LZX_NUM_CHARS, s.main_elements, b);
					make_decode_table(s.main_elements, s.LZX_TABLEBITS[MAINTREE], s.MAINTREE_LEN, s.MAINTREE_TABLE);
					if (s.MAINTREE_LEN[0xE8] != 0)
						s.intel_started = 1;

					read_lengths(s, s.LENGTH_LEN, 0, LZX_NUM_SECONDARY_LENGTHS, b);
					make_decode_table(LZX_NUM_SECONDARY_LENGTHS, s.LZX_TABLEBITS[LENGTH], s.LENGTH_LEN, s.LENGTH_TABLE);
					break;

				case LZX_BLOCKTYPE_UNCOMPRESSED:
					s.intel_started = 1; /* because we can't assume otherwise */
					b.ensure(16); /* get up to 16 pad bits into the buffer */
					if (b.bitsleft > 16)
						b.inpos -= 2; /* and align the bitstream! */
					b.init();
					if (b.inpos + 12 > b.end)
						throw ILLEGAL;
					R0 = readLE32(b);
					R1 = readLE32(b);
					R2 = readLE32(b);
					break;

				default:
					s.block_type = LZX_BLOCKTYPE_INVALID;
					throw ILLEGAL;
				}
				b.checkOverrun();
			}

			while ((this_run = (int) Math.min(s.block_remaining, togo)) > 0) {
				togo -= this_run;
				s.block_remaining -= this_run;

				/* apply 2^x-1 mask */
				window_posn &= window_mask;
				/* runs can't straddle the window wraparound */
				if ((long) window_posn + this_run > window_size)
					throw FORMAT;

				switch (s.block_type) {
				case LZX_BLOCKTYPE_VERBATIM:
				case LZX_BLOCKTYPE_ALIGNED:
					boolean aligned = s.block_type == LZX_BLOCKTYPE_ALIGNED;
					while (this_run > 0) {
						main_element = read_huffsym(s, MAINTREE, b);

						if (main_element < LZX_NUM_CHARS) {
							/* literal: 0 to LZX_NUM_CHARS-1 */
							window[window_posn++] = (byte) main_element;
							this_run--;
							continue;
						}

						/* match: LZX_NUM_CHARS + ((slot<<3) | length_header (3 bits)) */
						main_element -= LZX_NUM_CHARS;

						match_length = main_element & LZX_NUM_PRIMARY_LENGTHS;
						if (match_length == LZX_NUM_PRIMARY_LENGTHS) {
							length_footer = read_huffsym(s, LENGTH, b);
							match_length += length_footer;
						}
						match_length += LZX_MIN_MATCH;

						int slot = main_element >> 3;

						if (slot > 2) {
							/* not repeated offset */
							extra = extra_bits[slot];
							if (!aligned) {
								if (slot != 3) {
									verbatim_bits = b.read(extra);
									match_offset = position_base[slot] - 2 + verbatim_bits;
								} else {
									match_offset = 1;
								}
							} else {
								match_offset = position_base[slot] - 2;
								if (extra > 3) {
									/* verbatim and aligned bits */
									verbatim_bits = b.read(extra - 3);
									match_offset += (long) verbatim_bits << 3;
									aligned_bits = read_huffsym(s, ALIGNED, b);
									match_offset += aligned_bits;
								} else if (extra == 3) {
									/* aligned bits only */
									aligned_bits = read_huffsym(s, ALIGNED, b);
									match_offset += aligned_bits;
								} else if (extra > 0) {
									/* verbatim bits only */
									verbatim_bits = b.read(extra);
									match_offset += verbatim_bits;
								} else {
									match_offset = 1;
								}
							}

							/* update repeated offset LRU queue */
							R2 = R1;
							R1 = R0;
							R0 = match_offset;
						} else if (slot == 0) {
							match_offset = R0;
						} else if (slot == 1) {
							match_offset = R1;
							R1 = R0;
							R0 = match_offset;
						} else {
							/* slot == 2 */
							match_offset = R2;
							R2 = R0;
							R0 = match_offset;
						}

						/* a match must stay inside this run (frame and block) */
						if (match_length > this_run)
							throw ILLEGAL;
						/* and refer to data of this stream that is still in the window */
						long stream_pos = stream_base + (outlen - togo - this_run);
						if (match_offset <= 0 || match_offset > window_size || match_offset > stream_pos)
							throw ILLEGAL;

						this_run -= match_length;

						int src = (window_posn - (int) match_offset) & window_mask;
						if (src + match_length <= window_posn) {
							/* no overlap and no wrap: the common case */
							System.arraycopy(window, src, window, window_posn, match_length);
							window_posn += match_length;
							continue;
						}
						/* overlapping or wrapped source: copy byte by byte */
						while (match_length-- > 0) {
							window[window_posn++] = window[src];
							src = (src + 1) & window_mask;
						}
					}
					break;

				case LZX_BLOCKTYPE_UNCOMPRESSED:
					if (b.inpos < b.start || (long) b.inpos + this_run > b.end)
						throw ILLEGAL;
					System.arraycopy(b.data, b.inpos, window, window_posn, this_run);
					b.inpos += this_run;
					window_posn += this_run;
					break;

				default:
					throw ILLEGAL; /* might as well */
				}
			}
			b.checkOverrun();
		}

		if (togo != 0)
			throw ILLEGAL;
		b.checkOverrun();

		int from = ((window_posn == 0) ? window_size : window_posn) - outlen;
		if (from < 0)
			throw FORMAT;
		System.arraycopy(window, from, out.data, out.pos, outlen);

		s.window_posn = window_posn;
		s.R0 = R0;
		s.R1 = R1;
		s.R2 = R2;

		/* intel E8 decoding */
		int curpos = s.intel_curpos;
		long next = (long) curpos + outlen;
		s.intel_curpos = next > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) next;
		if ((s.frames_read++ < 32768) && s.intel_filesize != 0) {
			if (outlen > 6 && s.intel_started != 0)
				intelE8(s, out.data, out.pos, outlen, curpos);
		}
		return DECR_OK;
	}

	private static long readLE32(Bits b)
	{
		long v = (long) b.byteAt(b.inpos) | ((long) b.byteAt(b.inpos + 1) << 8)
				| ((long) b.byteAt(b.inpos + 2) << 16) | ((long) b.byteAt(b.inpos + 3) << 24);
		b.inpos += 4;
		return v;
	}

	/**
	 * Undoes the encoder's E8 (x86 CALL) translation in the output of one frame.
	 */
	private static void intelE8(LZXstate s, byte[] data, int pos, int outlen, int curpos)
	{
		int dataend = pos + outlen - 10;
		long filesize = s.intel_filesize;
		long abs_off, rel_off;

		while (pos < dataend) {
			if (data[pos++] != (byte) 0xE8) {
				curpos++;
				continue;
			}
			abs_off = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8) | ((data[pos + 2] & 0xFF) << 16)
					| ((long) data[pos + 3] << 24); /* signed 32 bit */
			if ((abs_off >= -curpos) && (abs_off < filesize)) {
				rel_off = (abs_off >= 0) ? abs_off - curpos : abs_off + filesize;
				data[pos] = (byte) rel_off;
				data[pos + 1] = (byte) (rel_off >>> 8);
				data[pos + 2] = (byte) (rel_off >>> 16);
				data[pos + 3] = (byte) (rel_off >>> 24);
				if (rel_off != abs_off)
					s.intel = 1;
			}
			pos += 4;
			curpos += 5;
		}
	}
}
