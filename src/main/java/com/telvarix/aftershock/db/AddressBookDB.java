/*
 * Stores, lists, matches, updates and deletes address book contacts in the address_book table of
 * the extras database. Each method builds its own ExtrasDBHelper, which opens the database and
 * copies or upgrades it as needed. The method then runs one statement or query and closes the
 * helper in a finally block, so no connection is shared between calls. Contacts travel as Contact
 * objects whose fields map onto the columns named below, and the id column, read back as a string,
 * is the key for update and delete.
 */
package com.telvarix.aftershock.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.telvarix.aftershock.FTNAddress;
import com.telvarix.aftershock.ui.addressbook.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddressBookDB {
    /**
     * ExtrasDBHelper's version 1 to 2 upgrade creates this table with these columns when it is
     * absent.
     */
    private static final String TABLE_NAME = "address_book";
    private static final String FIELD_ID = "id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_FTN_ADDRESS = "ftnAddress";
    private static final String FIELD_INET_ADDRESS = "inetAddress";
    private static final String FIELD_INET_PORT = "inetPort";
    private static final String FIELD_PASSWORD = "password";
    private static final String FIELD_FLAVOR = "flavor";

    /**
     * Inserts contact as a new row. The id is not written, so the autoincrement key assigns it and
     * contact.id is left unchanged. The insert runs in a transaction that is committed only if
     * insert returns without throwing.
     */
    public static void addNewContact(Contact contact) throws Exception {
        ExtrasDBHelper dbo = new ExtrasDBHelper();
        SQLiteDatabase db = dbo.getDatabase();
        ContentValues values = new ContentValues();
        values.put(FIELD_NAME, contact.name);
        values.put(FIELD_FTN_ADDRESS, contact.ftnAddress);
        values.put(FIELD_INET_ADDRESS, contact.inetAddress);
        values.put(FIELD_INET_PORT, contact.inetPort);
        values.put(FIELD_PASSWORD, contact.password);
        values.put(FIELD_FLAVOR, contact.routeFlavor);

        db.beginTransaction();
        try {
            db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Ending the transaction and closing the helper in finally releases the database even
            // when the insert throws.
            dbo.close();
        }
    }

    /**
     * Returns all contacts ordered by name. On an empty table it returns an immutable empty list,
     * so callers must not add to the result. Column indexes below follow the projection order,
     * from 0 for id to 6 for flavor.
     */
    public static List<Contact> getContacts() throws Exception {
        ExtrasDBHelper dbo = new ExtrasDBHelper();
        SQLiteDatabase db = dbo.getDatabase();
        List<Contact> ret = null;
        try {
            Cursor cursor = db.query(
                    false,
                    TABLE_NAME,
                    new String[]{FIELD_ID, FIELD_NAME, FIELD_FTN_ADDRESS, FIELD_INET_ADDRESS, FIELD_INET_PORT, FIELD_PASSWORD, FIELD_FLAVOR},
                    null,
                    null,
                    null,
                    null,
                    FIELD_NAME,
                    null
            );
            if(cursor.moveToFirst()) {
                ret = new ArrayList<>(cursor.getCount());
                do {
                    Contact contact = new Contact();
                    contact.id = cursor.getString(0);
                    contact.name = cursor.getString(1);
                    contact.ftnAddress = cursor.getString(2);
                    contact.inetAddress = cursor.getString(3);
                    // The port is read as text and parsed. A NULL column makes getString return
                    // null and parseInt throw NumberFormatException, which propagates after the
                    // helper is closed.
                    contact.inetPort = Integer.parseInt(cursor.getString(4));
                    contact.password = cursor.getString(5);
                    contact.routeFlavor = cursor.getString(6);
                    ret.add(contact);
                } while(cursor.moveToNext());
            } else {
                ret = Collections.emptyList();
            }
            cursor.close();
        } finally {
            dbo.close();
        }
        return ret;
    }

    /**
     * Reports whether some row with exactly this name holds an FTN address equal to ftnAddress.
     * The name is quoted by sqlEscapeString before it is embedded in the selection, so a name
     * containing quotes still matches literally. Each row's column text is passed to
     * FTNAddress.parseList together with the reused addressBookItemAddresses list.
     */
    public static boolean checkContactExists(String name, FTNAddress ftnAddress) throws Exception {
        ExtrasDBHelper dbo = new ExtrasDBHelper();
        SQLiteDatabase db = dbo.getDatabase();
        boolean ret = false;
        ArrayList<FTNAddress> addressBookItemAddresses = new ArrayList<>();
        try {
            Cursor cursor = db.query(
                    false,
                    TABLE_NAME,
                    new String[]{FIELD_FTN_ADDRESS},
                    FIELD_NAME + "=" + DatabaseUtils.sqlEscapeString(name),
                    null,
                    null,
                    null,
                    null,
                    null
            );
            if(cursor.moveToFirst()) {
                do {
                    String addressBookItemFtnAddress = cursor.getString(0);
                    FTNAddress.parseList(addressBookItemAddresses, addressBookItemFtnAddress);
                    // The inner break leaves only the for loop; the do-while condition then stops
                    // reading rows once ret is true.
                    for(FTNAddress ftnAddr: addressBookItemAddresses) {
                        if(ftnAddress.isEqualTo(ftnAddr)) {
                            ret = true;
                            break;
                        }
                    }
                } while(!ret && cursor.moveToNext());
            }
            cursor.close();
        } finally {
            dbo.close();
        }
        return ret;
    }

    /**
     * Rewrites every mapped column of the row whose id equals contact.id. An id that matches no
     * row updates nothing, and unlike insert there is no explicit transaction.
     */
    public static void updateContact(Contact contact) throws Exception {
        ExtrasDBHelper dbo = new ExtrasDBHelper();
        SQLiteDatabase db = dbo.getDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(FIELD_NAME, contact.name);
            values.put(FIELD_FTN_ADDRESS, contact.ftnAddress);
            values.put(FIELD_INET_ADDRESS, contact.inetAddress);
            values.put(FIELD_INET_PORT, contact.inetPort);
            values.put(FIELD_PASSWORD, contact.password);
            values.put(FIELD_FLAVOR, contact.routeFlavor);

            db.update(TABLE_NAME, values, FIELD_ID + "=?", new String[]{contact.id});
        } finally {
            dbo.close();
        }
    }

    /**
     * Only contact.id is used; the other fields of contact are ignored.
     */
    public static void deleteContact(Contact contact) throws Exception {
        ExtrasDBHelper dbo = new ExtrasDBHelper();
        SQLiteDatabase db = dbo.getDatabase();
        try {
            db.delete(TABLE_NAME, FIELD_ID + "=?", new String[]{contact.id});
        } finally {
            dbo.close();
        }
    }
}
