/*
 * Checked exception that carries only a message string to its caller.
 */
package com.pelnelin.chmshelf.chm;

public class CHMFormatException extends Exception {
	private static final long serialVersionUID = 1L;
	public CHMFormatException(String msg){
        super(msg);
    }
}
