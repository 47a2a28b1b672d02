package com.telvarix.aftershock.intl;

/**
 * IBM code page 437, served by the platform charset IBM437.
 */
public class CP437 extends TableCP {
    public CP437() {
        super("CP437", charsetTable("IBM437"));
    }
}
