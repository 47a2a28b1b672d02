/*
 * Converts between Unicode text and byte strings in UTF-8. Whole strings go through the platform
 * UTF-8 coder: decode narrows each char to one byte first, and encode widens each output byte back
 * to a char 0-255. The single-char methods cover only what fits in one byte, so callers that work
 * char by char see ASCII only.
 */
package com.telvarix.aftershock.intl;

import com.telvarix.aftershock.CP;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8. A byte string (one char per byte) decodes as a whole; a single byte decodes alone only
 * when it is ASCII, and any other byte gives U+FFFD.
 */
public class UTF8 implements CP {

    @Override
    public char decode(int code) {
        // 0x80-0xFF are lead or continuation bytes of longer sequences and mean nothing alone; a
        // code above 0xFF passes through unchanged, as TableCP does.
        if(code >= 0x80 && code <= 0xFF) {
            return '\uFFFD';
        }
        return (char) code;
    }

    @Override
    public String decode(String encoded) {
        byte[] bytes = new byte[encoded.length()];
        // The cast keeps only the low 8 bits, so input chars are taken to be 0-255 already.
        for(int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) encoded.charAt(i);
        }
        // This String constructor replaces a malformed sequence with U+FFFD instead of throwing,
        // so broken text still decodes.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Only ASCII fits in one byte.
     */
    @Override
    public char encode(int utf16) throws IllegalArgumentException {
        if(utf16 < 0 || utf16 >= 0x80) {
            throw new IllegalArgumentException(String.format("Character U+%04X takes more than one byte in UTF-8", utf16));
        }
        return (char) utf16;
    }

    @Override
    public String encode(String unencoded) throws IllegalArgumentException {
        ByteBuffer bytes;
        try {
            bytes = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(unencoded));
        } catch(CharacterCodingException e) {
            throw new IllegalArgumentException("Text is not valid UTF-16: " + e.getMessage());
        }
        StringBuilder sb = new StringBuilder(bytes.remaining());
        while(bytes.hasRemaining()) {
            // The & 0xFF keeps each signed byte as 0-255.
            sb.append((char) (bytes.get() & 0xFF));
        }
        return sb.toString();
    }
}
