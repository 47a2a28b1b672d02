package com.telvarix.aftershock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Static helpers for the binary FTN structures and for checking settings. Strings are byte
 * strings: each char holds one byte, and only its low 8 bits are written.
 */
public class FTNUtils {

	static final int FIDO_EPOCH = 1980;

	private FTNUtils() {
	}

	/**
	 * 16-bit little-endian; higher bits are dropped.
	 */
	public static void putShortToBuffer(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte)(value & 0xFF);
		buffer[offset + 1] = (byte)((value >> 8) & 0xFF);
	}

	/**
	 * 16-bit big-endian, high byte first: the inverse of FTNPacketHeader.getRevWordFromBuffer.
	 */
	public static void putRevShortToBuffer(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte)((value >> 8) & 0xFF);
		buffer[offset + 1] = (byte)(value & 0xFF);
	}

	/**
	 * Stores the low 32 bits little-endian. Higher bits are dropped.
	 */
	public static void putWordToBuffer(byte[] buffer, int offset, long value) {
		for (int i = 0; i < 4; i++) {
			buffer[offset + i] = (byte)(value & 0xFF);
			value >>>= 8;
		}
	}

	/**
	 * Fills a field of fieldLength bytes: the string, then zeros. A string of fieldLength chars or
	 * more fills the field with no NUL terminator.
	 */
	public static void putFixedStringToBuffer(byte[] buffer, int offset, String val, int fieldLength) {
		int i = 0;
		for (; i < val.length() && i < fieldLength; i++) {
			buffer[offset + i] = (byte)(val.charAt(i) & 0xFF);
		}
		for (; i < fieldLength; i++) {
			buffer[offset + i] = 0;
		}
	}

	/**
	 * Writes text.length() bytes, the low 8 bits of each char, with no terminator.
	 */
	public static void putTextToBuffer(byte[] buffer, int offset, CharSequence text) {
		for (int i = 0, len = text.length(); i < len; i++) {
			buffer[offset + i] = (byte)(text.charAt(i) & 0xFF);
		}
	}

	/**
	 * Packs a DOS-style date and time into 4 bytes, as Squish does: the date word (day in bits
	 * 0-4, the 1-based month in 5-8, year minus 1980 in 9-15), then the time word (seconds/2 in
	 * bits 0-4, minutes in 5-10, hours in 11-15), each little-endian. Odd seconds are lost.
	 */
	public static void putDatimeToBuffer(byte[] buffer, int offset, Datime dt) {
		int date = (dt.day & 0x1F) | ((dt.month + 1 & 0x0F) << 5) | ((dt.year - FIDO_EPOCH & 0x7F) << 9);
		int time = (dt.seconds / 2 & 0x1F) | ((dt.minutes & 0x3F) << 5) | ((dt.hours & 0x1F) << 11);
		putShortToBuffer(buffer, offset, date);
		putShortToBuffer(buffer, offset + 2, time);
	}

	/**
	 * The exact number of bytes putKludgesToBodyBuffer writes with the same flags.
	 */
	public static int calculateKludgesSize(List<Kludge> kludges, boolean withColon, boolean withCR) {
		int size = 0;
		for (Kludge kludge : kludges) {
			// SOH, tag, ": " or " ", value, then the optional CR.
			size += 1 + kludge.tag.length() + kludgeSeparator(kludge, withColon).length() + kludge.value.length();
			if (withCR) {
				size++;
			}
		}
		return size;
	}

	/**
	 * What follows a kludge's tag: ": " withColon, but a space alone for INTL, FMPT and TOPT,
	 * which FTS-4001 writes without a colon.
	 */
	public static String kludgeSeparator(Kludge kludge, boolean withColon) {
		boolean noColon = kludge.tag.equals("INTL") || kludge.tag.equals("FMPT") || kludge.tag.equals("TOPT");
		return withColon && !noColon ? ": " : " ";
	}

	/**
	 * Writes each kludge as SOH, the tag, kludgeSeparator and the value,
	 * followed by a CR when withCR is set. Without CR the kludges run back to back, as in a Squish
	 * control block; with it there is one kludge per line, as in a packet or a *.MSG body. Returns
	 * the offset just past the last byte written.
	 */
	public static int putKludgesToBodyBuffer(byte[] buffer, int offset, List<Kludge> kludges, boolean withColon, boolean withCR) {
		for (Kludge kludge : kludges) {
			buffer[offset++] = 1;
			putTextToBuffer(buffer, offset, kludge.tag);
			offset += kludge.tag.length();
			String separator = kludgeSeparator(kludge, withColon);
			putTextToBuffer(buffer, offset, separator);
			offset += separator.length();
			putTextToBuffer(buffer, offset, kludge.value);
			offset += kludge.value.length();
			if (withCR) {
				buffer[offset++] = '\r';
			}
		}
		return offset;
	}

	/**
	 * Copies the file's bytes to a new or truncated file and keeps its modification time, which
	 * the tosser orders inbound bundles by.
	 */
	public static void copyFile(String from, String to) throws IOException {
		File source = new File(from);
		FileInputStream in = new FileInputStream(source);
		try {
			FileOutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[16384];
				int length;
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		new File(to).setLastModified(source.lastModified());
	}

	/**
	 * FidoNet names are written in Latin letters: every char must be printable ASCII, space
	 * included.
	 */
	public static boolean validateUserName(String name) {
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < ' ' || c > '~') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Printable ASCII with no spaces, as in nodelist flags.
	 */
	public static boolean validateAsciiNoSpace(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c <= ' ' || c > '~') {
				return false;
			}
		}
		return true;
	}

	/**
	 * No whitespace anywhere, as in a host name.
	 */
	public static boolean validateNoSpace(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
				return false;
			}
		}
		return true;
	}
}
