package com.telvarix.aftershock.intl;

/**
 * Ukrainian code page 1125 (RUSCII): CP866 with Ukrainian letters at 0xF2-0xF9.
 */
public class CP1125 extends TableCP {
    private static final char[] UKRAINIAN = {
        '\u0490', '\u0491', '\u0404', '\u0454', '\u0406', '\u0456', '\u0407', '\u0457' // Ґ ґ Є є І і Ї ї
    };

    public CP1125() {
        super("CP1125", table());
    }

    private static char[] table() {
        char[] table = charsetTable("IBM866");
        System.arraycopy(UKRAINIAN, 0, table, 0xF2, UKRAINIAN.length);
        return table;
    }
}
