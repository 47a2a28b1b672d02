package com.telvarix.aftershock;

/**
 * One control line of a message, such as MSGID or INTL. The tag is kept without the SOH char and
 * without the colon; both fields hold byte strings, one char per byte, like the message text.
 */
public class Kludge {
	public String tag;
	public String value;

	public Kludge(String tag, String value) {
		this.tag = tag;
		this.value = value;
	}
}
