/*
 * Acts as a movable cursor over a byte array that steps in elements of size bytes. pos is a byte
 * index that incPointer and addPointer move by whole elements. getVal and setVal read and write
 * element num relative to pos, high byte first. Copies made by clone or assign share the same
 * array, and the comparisons look only at pos.
 */
package com.pelnelin.lzx;

public class C_BytePointer
{

	public byte[] data = null;
	private int size = 1;
	public int pos = 0;
	
	public C_BytePointer()
	{
		size = 1;
	}
	
	public C_BytePointer(int size)
	{
		this.size = size;
	}
	
	public C_BytePointer(int size, byte[] data)
	{
		this.data = data;
		this.size = size;
	}
	
	public final boolean EQ(C_BytePointer p2)
	{
		return pos == p2.pos; 
	}
	
	public final boolean GEQ(C_BytePointer p2)
	{
		return pos >= p2.pos; 
	}
	
	public final boolean GT(C_BytePointer p2)
	{
		return pos > p2.pos; 
	}	
	
	public final boolean LEQ(C_BytePointer p2)
	{
		return pos <= p2.pos; 
	}
	
	public final boolean LT(C_BytePointer p2)
	{
		return pos < p2.pos; 
	}
	
	/**
	 * Moves a copy, so this pointer stays where it was.
	 */
	public final C_BytePointer addPointer(long l)
	{
		return this.clone().incPointer(l);
	}
	
	public final C_BytePointer addVal(long offs, int l)
	{
		setVal(offs, l + getVal(offs));
		return this;
	}
	
	public final C_BytePointer clone() 
	{
		C_BytePointer o = new C_BytePointer(size);
		o.data = data;
		o.pos = pos;
		return o;
	}
	
	public final void assign(C_BytePointer r)
	{
		size = r.size;
		data = r.data;
		pos  = r.pos;
	}
	
	public final long getVal(long num)
	{
		long result = 0;
		int i = size;
		while (i > 0) {
			result <<= 8;
			// With size 2, pos 4 and num 1 this reads data[6] and then data[7], giving data[6]<<8
			// | data[7].
			result |= (data[(int) (pos + size*(1+num) - i)] & 0xFF);
			i = i -1;
		}
		return result;
	}	
	
	public final long getValMulti(long num, int m)
	{
		long result = 0;
		int i = size*m;
		while (i > 0) {
			result <<= 8;
			result |= (data[(int) (pos + size*m*(1+num) - i)] & 0xFF);
			i = i -1;
		}
		return result;
	}
	
	
	public final C_BytePointer incPointer(long d)
	{
		pos += size * d;
		return this;
	}

	/**
	 * Advances two bytes and returns the pair just passed, low byte first: bytes 0x34, 0x12 give
	 * 0x1234.
	 */
	public final int next_two_bytes() 
	{	
		pos += 2;
		int i2 = (pos-1);
		int result = (data[i2] & 0xFF) << 8;
		result |= (data[i2-1] & 0xFF);
		return result;
	}
	
	/**
	 * This writes element num high byte first, as getVal reads it, so data[pos+size*(num+1)-1]
	 * gets the lowest byte.
	 */
	public final void setVal(long num, long val)
	{
		long v = val;
		for (int i=0; i<size; i++) {
			data[(int) (pos + size*(1+num) - 1 - i)] = (byte) (0xFF & v);  
			v >>>= 8;
		}

	}
}
