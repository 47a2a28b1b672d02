package com.telvarix.aftershock;

/**
 * Reads the kludges at the start of a message body or in a Squish control block. A kludge is SOH,
 * a tag, then ':' or a space, an optional space and the value, as FTNUtils.putKludgesToBodyBuffer
 * writes them: "\001MSGID: 2:5020/1 1234abcd" or "\001INTL 2:5020/2 2:5020/1". The value ends at
 * CR, at the next SOH, at NUL or at the end of the block.
 */
public class KludgesParser {

	private static final String AREA_PREFIX = "AREA:";

	private StringBuilder sb = new StringBuilder(256);

	/**
	 * Each kludge goes to msg.addKludge, with the tag kept without its colon. A first line
	 * "AREA:NAME" (echomail in a packet) sets the echo area name.
	 *
	 * With size above 0 the block is size bytes from offset, kludges may run back to back, and
	 * everything in it is parsed; offset + size is returned. With size 0 parsing stops at the
	 * first line that does not start with SOH, or at NUL or the end of buf, and the index where
	 * that line starts is returned: where the text starts.
	 */
	public int parseKludges(byte[] buf, int offset, int size, FTNMessage msg) {
		int limit = buf.length;
		if (size > 0 && offset + size < limit) {
			limit = offset + size;
		}
		int p = offset;

		if (startsWith(buf, p, limit, AREA_PREFIX)) {
			p += AREA_PREFIX.length();
			int start = p;
			while (p < limit && buf[p] != '\r' && buf[p] != 0) {
				p++;
			}
			msg.setEchoArea(getString(buf, start, p).trim());
			if (p < limit && buf[p] == '\r') {
				p++;
			}
		}

		while (p < limit) {
			if (buf[p] == 1) {
				p = parseKludge(buf, p + 1, limit, msg);
				if (p < limit && buf[p] == '\r') {
					p++;
				}
			} else if (size > 0 && buf[p] != 0) {
				// A stray byte between kludges of a control block.
				p++;
			} else {
				break;
			}
		}

		return (size > 0) ? limit : p;
	}

	/**
	 * Parses one kludge from just after its SOH and returns the index where its value ends.
	 */
	private int parseKludge(byte[] buf, int p, int limit, FTNMessage msg) {
		int start = p;
		while (p < limit && !isValueEnd(buf[p]) && buf[p] != ':' && buf[p] != ' ') {
			p++;
		}
		String tag = getString(buf, start, p);
		if (p < limit && buf[p] == ':') {
			p++;
		}
		if (p < limit && buf[p] == ' ') {
			p++;
		}
		start = p;
		while (p < limit && !isValueEnd(buf[p])) {
			p++;
		}
		if (tag.length() > 0) {
			msg.addKludge(new Kludge(tag, getString(buf, start, p)));
		}
		return p;
	}

	private static boolean isValueEnd(byte b) {
		return b == '\r' || b == 1 || b == 0;
	}

	private static boolean startsWith(byte[] buf, int p, int limit, String prefix) {
		if (limit - p < prefix.length()) {
			return false;
		}
		for (int i = 0; i < prefix.length(); i++) {
			if (buf[p + i] != prefix.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Bytes map to chars 0-255 one to one.
	 */
	private String getString(byte[] buf, int from, int to) {
		sb.setLength(0);
		for (int i = from; i < to; i++) {
			sb.append((char)(buf[i] & 0xFF));
		}
		return sb.toString();
	}
}
