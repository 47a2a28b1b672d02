/*
 * Mutable address book entry; id is null until loaded from the database, and a contact is pollable
 * only with a non-empty inetAddress.
 */
package com.telvarix.aftershock.ui.addressbook;

public class Contact {
    public String id = null;
    public String name = "";
    public String ftnAddress = "";
    public String inetAddress = "";
    public int inetPort = 24554;
    public String password = "";
    public String routeFlavor = "";

    boolean isPollable() {
        return !inetAddress.isEmpty();
    }
}
