/*
 * Checked exception that carries only a message and adds no fields of its own.
 */
package com.telvarix.aftershock;

public class BrokenIndexException extends Exception {
	static final long serialVersionUID = 1;
	BrokenIndexException(String msg) {
		super(msg);
	}
}
