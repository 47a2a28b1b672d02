package com.telvarix.aftershock.intl;

/**
 * IBM code page 850, served by the platform charset IBM850.
 */
public class CP850 extends TableCP {
    public CP850() {
        super("CP850", charsetTable("IBM850"));
    }
}
