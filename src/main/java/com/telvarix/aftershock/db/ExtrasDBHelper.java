/*
 * Opens the extras SQLite database at the path from FTNSettings, first copying a bundled asset of
 * the same file name there when no file exists. After opening, it reads the version stored in the
 * misc table. A missing or newer version is rejected, and an older one is upgraded in place. The
 * handle is opened directly rather than through the base helper, so callers use getDatabase and
 * must call close, which closes that handle too. Each construction opens the file anew.
 */
package com.telvarix.aftershock.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvarix.aftershock.Application;
import com.telvarix.aftershock.FTNSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExtrasDBHelper extends SQLiteOpenHelper {

    //all static variables
    private static final int DATABASE_VERSION = 2;

    // Database file name
    private static final String DB_FILE_NAME = "extras.sqlite";

    private SQLiteDatabase myDatabase = null;

    /**
     * Checks only that the file is present at the configured path; it neither opens nor validates
     * it.
     */
    public static boolean checkDbExists() {
        String path = FTNSettings.getInstance().dbPath + File.separator + DB_FILE_NAME;
        File file = new File(path);
        return file.exists();
    }

    /**
     * Opens the extras database, creating it from the application assets if needed.
     * IOException will be thrown in case of database initialization failure
     */
    public ExtrasDBHelper() throws IOException {
        super(Application.getInstance(), DB_FILE_NAME, null, DATABASE_VERSION);

        openDatabase();
    }   // Constructor

    /**
     * Copies the database from the assets if it does not exist yet, opens it and checks and upgrades its version.
     * */
    private synchronized void openDatabase() throws IOException {
        String path = FTNSettings.getInstance().dbPath + File.separator + DB_FILE_NAME;
        File file = new File(path);
        // The asset is copied only when no file exists, so an existing file is never overwritten;
        // older files are brought up to date by onUpgrade instead.
        if(!file.exists()) {
            InputStream inputStream;
            OutputStream outputStream;
            try {
                //Open your local db as the inputStream
                inputStream = Application.getInstance().getAssets().open(DB_FILE_NAME);
            } catch(Exception e) {
                throw new IOException("Failed to open asset file " + DB_FILE_NAME + " for database initialization");
            }

            //Open the empty db as the outputStream
            try {
                outputStream = new FileOutputStream(path);
            } catch(Exception e) {
                // The asset stream is closed before rethrowing, so it is not left open when the
                // destination cannot be created.
                inputStream.close();
                throw new IOException("Failed to create file " + path + " for database initialization");
            }

            // Copies in 512-byte chunks until read reports the end of the stream.
            byte[] buffer = new byte[512];
            int length;
            try {
                while((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }

                //Close the streams
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            } catch(IOException e) {
                // A partial copy is removed, so the next start copies the asset again.
                outputStream.close();
                inputStream.close();
                file.delete();
                throw e;
            }
        }

        myDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // The version is stored as text in misc. A missing row leaves version at 0, which is
        // refused below, and non-numeric text makes Integer.valueOf throw.
        Cursor cursor = myDatabase.rawQuery("SELECT value FROM misc WHERE param='version'", null);
        int version = 0;
        if(cursor.moveToFirst()) {
            version = Integer.valueOf(cursor.getString(0));
        }
        cursor.close();
        if(version == 0) {
            myDatabase.close();
            throw new IOException("Unable to determine internal database version");
        }
        if(version > DATABASE_VERSION) {
            myDatabase.close();
            throw new IOException("Bad internal database version");
        }
        // For example, a stored 1 passes both checks and leads to onUpgrade(db, 1, 2), while a
        // stored 3 was already refused above.
        if(version != DATABASE_VERSION) {
            onUpgrade(myDatabase, version, DATABASE_VERSION);
        }
    }

    /**
     * Set as soon as openDatabase opens the file; since the constructor throws on any failure, a
     * constructed helper always returns a non-null handle.
     */
    public SQLiteDatabase getDatabase() {
        return myDatabase;
    }

    @Override
    public synchronized void close() {
        // Closes the directly opened handle first, then lets the base class close whatever it
        // opened itself.
        if(myDatabase != null) {
            myDatabase.close();
        }
        super.close();
    }

    /**
     * Left empty because the schema comes from the asset copy and onUpgrade, not from the base
     * helper's creation step.
     */
    @Override
    public void onCreate(SQLiteDatabase db) { }

    /**
     * Called from openDatabase with the version read from misc; a step runs for each version the
     * stored value is below.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion < 2) {
            onUpgradeVersion1to2();
        }
    }

    /**
     * Uses myDatabase, which is the same handle openDatabase passes to onUpgrade. The table is
     * created only when sqlite_master lists none by that name, so an existing table is left
     * untouched; the stored version is set to 2 in both cases.
     */
    private void onUpgradeVersion1to2() {
        Cursor c = myDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='address_book'", null);
        int count = c.getCount();
        c.close();
        if(count == 0) {
            // This schema has more columns than AddressBookDB writes; with no defaults, the
            // unwritten ones are NULL in rows it inserts.
            myDatabase.execSQL("CREATE TABLE address_book (" +
                    "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "name VARCHAR(70) NOT NULL, " +
                    "ftnAddress VARCHAR(48) NOT NULL, " +
                    "inetAddress VARCHAR(256), " +
                    "inetPort INTEGER, " +
                    "password VARCHAR(64), " +
                    "codepage VARCHAR(32), " +
                    "flavor VARCHAR(16), " +
                    "comment VARCHAR(128), " +
                    "schedule VARCHAR(128), " +
                    "lastSession INTEGER, " +
                    "lastStatus VARCHAR(16), " +
                    "sessionAttempts INTEGER," +
                    "outboundLastDay INTEGER, " +
                    "outboundSerial INTEGER," +
                    "sessionKey TEXT)"
            );
        }
        // Without this the stored version would stay 1 and the upgrade would run on every open.
        myDatabase.execSQL("UPDATE misc SET value='2' WHERE param='version'");
    }
}   // class ExtrasDBHelper
