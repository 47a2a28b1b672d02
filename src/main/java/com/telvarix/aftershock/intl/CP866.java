package com.telvarix.aftershock.intl;

/**
 * IBM code page 866, served by the platform charset IBM866.
 */
public class CP866 extends TableCP {
    public CP866() {
        super("CP866", charsetTable("IBM866"));
    }
}
