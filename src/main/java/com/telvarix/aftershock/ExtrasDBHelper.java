/*
 * Opens an SQLite database named extras.sqlite in the settings' dbPath, copying it from the app
 * assets when the file is absent, and checks its stored version before use. The constructor opens
 * it straight away; getDatabase returns that handle and close closes it before the helper's own
 * close. The handle comes from SQLiteDatabase.openDatabase on the file path, so the helper's
 * onCreate and onUpgrade callbacks, both empty, never run for it through SQLiteOpenHelper;
 * openDatabase calls onUpgrade itself.
 */
package com.telvarix.aftershock;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExtrasDBHelper extends SQLiteOpenHelper
{
	public static final int DATABASE_VERSION = 1;
	private static final String DB_FILE_NAME = "extras.sqlite";
	private SQLiteDatabase myDatabase = null;
	private Context context;
	private FTNSettings ftnSettings;

	ExtrasDBHelper(FTNSettings settings, Context context) throws IOException
	{
		super(context, DB_FILE_NAME, null, DATABASE_VERSION);
		this.ftnSettings = settings; 
		this.context = context;
		openDatabase();
	}
	
	public void openDatabase() throws IOException
	{
		String dbPath = ftnSettings.dbPath + File.separator + DB_FILE_NAME;
		File dbFile = new File(dbPath);
		// An existing file is always kept; the asset is copied only when the file is missing.
		if (!dbFile.exists())
		{
			InputStream myinput = context.getAssets().open(DB_FILE_NAME);
			OutputStream myoutput;
			try
			{
				// If the output file cannot be created, the asset stream is closed before the
				// error is passed on.
				myoutput = new FileOutputStream(dbPath);
			}
			catch (IOException e)
			{
				myinput.close();
				throw e;
			}
			
	        byte[] buffer = new byte[512];
	        int length;
	        
			try
			{
		        while ((length = myinput.read(buffer)) > 0) 
		        {
		            myoutput.write(buffer, 0, length);
		        }
		 
		        //Close the streams
		        myoutput.flush();
		        myoutput.close();
		        myinput.close();
			}
			catch (IOException e)
			{
				// A partial copy is removed, so the next start copies the asset again.
				myoutput.close();
				myinput.close();
				dbFile.delete();
				throw e;
			}
		}
		myDatabase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
	
		// The version is the text value of the misc row whose param is 'version'; a missing row
		// leaves 0 and fails below, and non-numeric text makes Integer.valueOf throw
		// NumberFormatException.
		Cursor c = myDatabase.rawQuery("SELECT value FROM misc WHERE param=\'version\'", null);
		int dbVersion = 0;
		if (c.moveToFirst())
		{
			dbVersion = Integer.valueOf(c.getString(0));
		}
		c.close();
		if (dbVersion == 0)
		{
			myDatabase.close();
			throw new IOException("Unable to determine internal database version");
		}
		else if (dbVersion > DATABASE_VERSION)
		{
			myDatabase.close();
			throw new IOException("Bad internal database version");
		}
		else
		{
			// Reached for any non-zero version not above DATABASE_VERSION, including an equal one.
			onUpgrade(myDatabase, dbVersion, DATABASE_VERSION);
		}
	}
	
	public SQLiteDatabase getDatabase()
	{
		return myDatabase;
	}


	@Override
	public synchronized void close()
	{
		if (myDatabase != null)
		{
			myDatabase.close();
		}
		super.close();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
