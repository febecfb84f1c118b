/*
 * Mutable holder for a char array, a StringBuilder or a long id. Each factory sets one field and
 * leaves the others at their defaults, with id staying -1 unless it is given.
 */
package com.pelnelin.chmshelf.utils;

public class Pair2 {
	public char[] ch;
	public StringBuilder sb;
	public long id = -1;
	
	public static Pair2 make()
	{
		return new Pair2();
	}
	public static Pair2 make(StringBuilder sb)
	{
		final Pair2 p = Pair2.make();
		p.sb = sb;
		return p;
	}
	public static Pair2 make(char[] ch)
	{
		final Pair2 p = Pair2.make();
		p.ch = ch;
		return p;
	}
	public static Pair2 make(long idx)
	{
		final Pair2 p = Pair2.make();
		p.id = idx;
		return p;
	}
}
