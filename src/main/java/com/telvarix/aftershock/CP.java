/*
 * Character conversion contract for single codes or whole strings, decoded to Java chars or
 * encoded back.
 */
package com.telvarix.aftershock;

public interface CP {
	public char decode(int code);
	public String decode(String encoded);
	public char encode(int utf16) throws IllegalArgumentException;
	public String encode(String unencoded) throws IllegalArgumentException;
}
