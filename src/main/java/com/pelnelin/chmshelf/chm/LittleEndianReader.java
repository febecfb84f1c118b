/*
 * Reads little-endian primitives, variable-length integers and strings from a RandomAccessFile,
 * adding the size of each read to nPos. The static reading_mask selects between two choices. One
 * is whether bytes come straight from the file or through a buffered stream, decided at
 * construction and on each seek. The other is whether multi-byte values are assembled by hand from
 * the scratch array or obtained by byte-reversing the big-endian DataInput result. The scratch
 * array intermediate is shared by number and string reads and is replaced by a larger array when a
 * string needs more room.
 */
package com.pelnelin.chmshelf.chm;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public final class LittleEndianReader {

	/**
	 * The buffered bit is checked only in the constructor and in seek. The direct bit is checked
	 * on every char, short, int, long and unsigned-int read, so changing it affects readers that
	 * already exist.
	 */
	public static int reading_mask = 0;
    public static int MASK_BUFFERED_INPUT = 1;
    public static int MASK_DIRECT_LITTLE_ENDIAN = 1 << 1 ;

    /**
     * Reads one byte at a time from the file, so a buffered stream wrapped around it continues
     * from the file's current position.
     */
    private final class InternalInputStream extends InputStream {
        @Override public int read() throws IOException {
            return raf.read();
        }
    }

    static final String US_ASCII_CHARSET = "US-ASCII";
    private final RandomAccessFile raf;
    private final InputStream internal_is;

    /**
     * Scratch space whose 32-byte initial length also sets the chunk size for readAsciiString.
     */
    byte[] intermediate = new byte[32];
    private DataInput di;
    // count of bytes read through this reader
    int nPos = 0;

	/**
	 * In buffered mode the BufferedInputStream reads ahead, so the file pointer can be past the
	 * bytes actually consumed.
	 */
	public LittleEndianReader(RandomAccessFile is) {
        this.raf = is;
        internal_is = new InternalInputStream();
        if ( (reading_mask & MASK_BUFFERED_INPUT) != 0 ) {
            di = new DataInputStream(new BufferedInputStream(internal_is));
        } else {
            di = raf;
        }
	}

	/**
	 * Reports the underlying file position, which in buffered mode may be ahead of the logical
	 * read position.
	 */
	public long getFilePointer() throws IOException {
		return raf.getFilePointer();
	}

	/**
	 * Reads in chunks of at most intermediate.length bytes, for example 32, 32 and then 6 for nlen
	 * 70, and converts each byte directly to a char. A length of zero or less returns an empty
	 * builder.
	 */
	public StringBuilder readAsciiString(int nlen) throws IOException {
		StringBuilder sb = new StringBuilder();
		int nRemaining = nlen;
		while (nRemaining > 0) {
			int read_count;
			if ( intermediate.length < nRemaining )
			{
				read_count = intermediate.length;
			} else {
                read_count = nRemaining;
            }

			readFully(intermediate, 0, read_count);

			for ( int i = 0; i < read_count; ++i ) {
				sb.append((char)intermediate[i]);
			}
			nRemaining -= read_count;
		}
		return sb;
	}

	public final boolean readBoolean() throws IOException {
	    nPos += 1;
		return di.readBoolean();
	}

	public final byte readByte() throws IOException {
	    nPos += 1;
		return di.readByte();
	}

	public final char readChar() throws IOException {
	    nPos += 2;
	    char c;
		// Byte 0 is the low byte, so the stored bytes 0x34 0x12 give 0x1234.
		if ( (reading_mask & MASK_DIRECT_LITTLE_ENDIAN) > 0 ) {
		    di.readFully(intermediate, 0, 2);
		    c =  (char)((intermediate[1] & 0xff) << 8 | (intermediate[0] & 0xff));
		} else {
    		c = Character.reverseBytes(di.readChar());
		}
		return c;
	}

	public final double readDouble() throws IOException {
        nPos += 8;
		return Double.longBitsToDouble(Long.reverseBytes(di.readLong()));
	}

	/**
	 * Big-endian groups of 7 bits, where a set high bit means another byte follows. For example,
	 * 0x81 0x00 gives (1<<7)|0 = 128. Beyond nine groups, high bits shift out of the long.
	 */
	public final long readENCINT() throws IOException {
        int nCurrent;
        long val = 0;
        do
        {
            nCurrent = readUnsignedByte();
            val = (val << 7 | nCurrent & 0x7f);
        }
        while ((nCurrent & 0x80) > 0);
        return val;
    }

	/**
	 * Consumes the same bytes as readENCINT but always returns 0.
	 */
	public final long readENCINT_skip() throws IOException {
        while ( (readUnsignedByte() & 0x80) > 0);
        return 0;
    }

	public final float readFloat() throws IOException {
        nPos += 4;
		return Float.intBitsToFloat(Integer.reverseBytes(di.readInt()));
	}

	public final void  readFully(byte[] dst) throws IOException {
	    nPos += dst.length;
	    di.readFully(dst);
	}

    public final void  readFully(byte[] dst, int offset, int byteCount)  throws IOException {
        nPos += byteCount;
        di.readFully(dst, offset, byteCount);
    }

	public final void skipBytes(int count) throws IOException {
        nPos += count;
        di.skipBytes(count);
	}

	public final int readInt() throws IOException {
        nPos += 4;
        int i;
        if ( (reading_mask & MASK_DIRECT_LITTLE_ENDIAN) > 0 ) {
            di.readFully(intermediate, 0, 4);
            i = ((intermediate[3] & 0xff) << 24 | (intermediate[2] & 0xff) << 16 | (intermediate[1] & 0xff) << 8 | (intermediate[0] & 0xff));
        } else {
            i = Integer.reverseBytes(di.readInt());
        }
        return i;
	}

	public final long readLong() throws IOException {
        nPos += 8;
        long l;
        if ( (reading_mask & MASK_DIRECT_LITTLE_ENDIAN) > 0 ) {
            di.readFully(intermediate, 0, 8);
            // Each byte is widened to long before shifting, because shifting an int by 32 or more
            // would wrap around.
            l = ((long)(intermediate[7] & 0xff) << 56) | ((long)(intermediate[6] & 0xff) << 48) | ((long)(intermediate[5] & 0xff) << 40) | ((long)(intermediate[4] & 0xff) << 32) |
                ((long)(intermediate[3] & 0xff) << 24) | ((long)(intermediate[2] & 0xff) << 16) | ((long)(intermediate[1] & 0xff) << 8)  |  ((long)(intermediate[0] & 0xff));

        } else {
            l = Long.reverseBytes(di.readLong());
        }
        return l;
	}

	public final short readShort() throws IOException {
	    nPos += 2;
	    short s;
        if ( (reading_mask & MASK_DIRECT_LITTLE_ENDIAN) > 0 ) {
            di.readFully(intermediate, 0, 2);
            s = (short)(((intermediate[1] & 0xff) << 8) | (intermediate[0] & 0xff));
        } else {
            s = Short.reverseBytes(di.readShort());
        }
	    return s;
	}

	public final int readUnsignedByte() throws IOException {
	    nPos += 1;
		return di.readUnsignedByte() & 0xff;
	}

	/**
	 * In the reversed path, the int is sign-extended to a long before reversal, but the extension
	 * bytes end up in the discarded low half. For example, bytes 80 00 00 00 read as 0x80000000
	 * become 0xFFFFFFFF80000000, reverse to 0x00000080FFFFFFFF, and shift down to 128.
	 */
	public final long readUnsignedInt() throws IOException {
	    nPos += 4;
	    long l;
        if ( (reading_mask & MASK_DIRECT_LITTLE_ENDIAN) > 0 ) {
            di.readFully(intermediate, 0, 4);
            l = ((long)(intermediate[3] & 0xff) << 24) | ((long)(intermediate[2] & 0xff) << 16) | ((long)(intermediate[1] & 0xff) << 8) | ((long)(intermediate[0] & 0xff));
        } else {
    		int readInt = di.readInt();
    		l = (Long.reverseBytes(readInt) >>> 32);
        }
		return l;
	}
	/**
	 * Always uses byte reversal: bytes 34 12 read as 0x3412, reverse to 0x12340000, and shift down
	 * by 16 to give 0x1234.
	 */
	public final int readUnsignedShort() throws IOException {
	    nPos += 2;
		int i = di.readUnsignedShort();
		int s =  (Integer.reverseBytes(i) >>> 16);
        return s;
	}

	/**
	 * Used when the first byte has already been read: only nlen-1 bytes are read into slots from
	 * index 1 on, and the prefix is placed in slot 0 before the nlen bytes are decoded as UTF-8.
	 */
	public StringBuilder readUTF8String(byte prefix, int nlen) throws IOException {
		if ( intermediate.length < nlen )
		{
			intermediate = new byte[nlen];
		}

		readFully(intermediate, 1, nlen-1);
		intermediate[0] = prefix;

		StringBuilder sb = new StringBuilder (
				new String(intermediate, 0, nlen, "UTF-8"));
		return sb;
	}

	public StringBuilder readUTF8String(int nlen) throws IOException {
		if ( intermediate.length < nlen )
		{
			intermediate = new byte[nlen];
		}

		readFully(intermediate, 0, nlen);

		StringBuilder sb = new StringBuilder (
				new String(intermediate, 0, nlen, "UTF-8"));

		return sb;
	}

	/**
	 * Consumes nlen bytes and updates nPos without decoding them.
	 */
	public void readUTF8String_skip(int nlen) throws IOException {
		if ( intermediate.length < nlen ) {
			intermediate = new byte[nlen];
		}
		readFully(intermediate, 0, nlen);
	}

    /**
     * In buffered mode a fresh stream is needed so that bytes read ahead from the old position are
     * discarded. nPos is not reset here.
     */
    public void seek(long i) throws IOException {
        raf.seek(i);
        if ( (reading_mask & MASK_BUFFERED_INPUT) != 0 )
            di = new DataInputStream(new BufferedInputStream(internal_is));
    }

    /**
     * The file position in hex followed by ". ", which in buffered mode may be ahead of the
     * consumed bytes.
     */
    public String getPos() throws IOException {
        return Long.toHexString(raf.getFilePointer()) + ". ";
    }

    /**
     * Reads nlen bytes as two hex digits each, with a dash after every fourth byte except the
     * last. For example, 01 02 0a ff 10 gives "01020aff-10", and a length of zero reads nothing.
     */
    public StringBuilder toHexString(int nlen) throws IOException {
		StringBuilder sb = new StringBuilder ();
		if ( nlen  == 0 ) return sb;
		for ( int i = 0; i < nlen-1; ++i ) {
			int k = readUnsignedByte();
			String hexString = Integer.toHexString(k);
			if ( hexString.length() == 1 ) sb.append('0');
			sb.append(hexString);
			if ( (i % 4) == 3 ) sb.append('-');
        }
        int k = readUnsignedByte();
        String hexString = Integer.toHexString(k);
        if ( hexString.length() == 1 ) sb.append('0');
        sb.append(hexString);
		return sb;
	}

}
