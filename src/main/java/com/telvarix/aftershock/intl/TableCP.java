package com.telvarix.aftershock.intl;

import com.telvarix.aftershock.CP;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * A single-byte code page given by the Unicode char of each of its 256 bytes. Byte strings hold
 * one char per byte (0-255); chars outside that range are left as they are by decoding.
 */
class TableCP implements CP {
    private final String name;
    private final char[] table;
    private final HashMap<Character, Character> reverse = new HashMap<>();

    TableCP(String name, char[] table) {
        this.name = name;
        this.table = table;
        // A char that two bytes share encodes to the lower byte.
        for(int i = table.length - 1; i >= 0; --i) {
            reverse.put(table[i], (char) i);
        }
    }

    /**
     * The chars of bytes 0-255 in a charset that the platform serves.
     */
    static char[] charsetTable(String charsetName) {
        byte[] bytes = new byte[256];
        for(int i = 0; i < 256; ++i) {
            bytes[i] = (byte) i;
        }
        return new String(bytes, Charset.forName(charsetName)).toCharArray();
    }

    @Override
    public char decode(int code) {
        return (code >= 0 && code < table.length) ? table[code] : (char) code;
    }

    @Override
    public String decode(String encoded) {
        StringBuilder sb = new StringBuilder(encoded.length());
        for(int i = 0; i < encoded.length(); ++i) {
            sb.append(decode(encoded.charAt(i)));
        }
        return sb.toString();
    }

    @Override
    public char encode(int utf16) throws IllegalArgumentException {
        Character code = (utf16 >= 0 && utf16 <= 0xFFFF) ? reverse.get((char) utf16) : null;
        if(code == null) {
            throw new IllegalArgumentException(String.format("Character U+%04X is not in code page %s", utf16, name));
        }
        return code;
    }

    @Override
    public String encode(String unencoded) throws IllegalArgumentException {
        StringBuilder sb = new StringBuilder(unencoded.length());
        for(int i = 0; i < unencoded.length(); ++i) {
            sb.append(encode(unencoded.charAt(i)));
        }
        return sb.toString();
    }
}
