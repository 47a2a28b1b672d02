/*
 * Wraps a MsgBackend for one area at a time and keeps extra area data (unread count, description
 * and uplink) in the "areas" table of an SQLite database. While the area is open the unread count
 * lives in currUnread. Each operation that changes it sets updateUnread, and closeArea writes it
 * back only then, and only when the area's unread count is known. Expected order: openArea or
 * createArea, then readInfo, then message operations, then closeArea and finish. readInfo opens
 * the database if needed, finish closes the helper, and reopen gets back both database and area.
 * setAreaDescription and switchAreaUplink need the database open.
 */
package com.telvarix.aftershock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.telvarix.aftershock.db.ExtrasDBHelper;

import java.io.IOException;

public class BackendHelper {

	// general stuff
	MsgBackend backend;
	Context context;
	private FTNSettings ftnSettings;

	// current area-related stuff
	Area area;
	/**
	 * Set whenever currUnread may differ from the count stored in the table.
	 */
	boolean updateUnread;
	private int currUnread;

	// messages database stuff
	private SQLiteDatabase db = null;
	ExtrasDBHelper dbOpenHelper = null;

	BackendHelper(MsgBackend backend, FTNSettings settings, Context context) throws IOException {
		this.backend = backend;
		this.context = context;
		this.ftnSettings = settings;
	}

	/** Get a handle to the database. */
	public void reopen() throws IOException, BrokenIndexException {
		// Needs this.area set beforehand by openArea or createArea, because after getting the
		// database the area is opened again and its info reread.
		this.dbOpenHelper = new ExtrasDBHelper();
		db = dbOpenHelper.getDatabase();
		backend.openArea(area);
		backend.readInfo();
	}

	public void setWorker(MsgBackend worker) {
		this.backend = worker;
	}

	public boolean checkAreaExists(Area chkArea)
		throws IOException {
		return backend.checkAreaExists(chkArea);

	}

	public void createArea(Area area) throws IOException {
		backend.createArea(area);

		this.area = area;
		// check if area present in table "areas" in sqlite database
		boolean areaExist = false;
		// open db for record management
		if (dbOpenHelper == null) {
			dbOpenHelper = new ExtrasDBHelper();
			db = dbOpenHelper.getDatabase();
		}

		// LIKE matches the name without regard to ASCII case.
		Cursor c = db.rawQuery("SELECT _id FROM areas WHERE name like ? ",
				new String[] { area.getName() });
		if (c.moveToFirst()) {
			areaExist = true;
		}
		c.close();

		// new area starts with no unread messages
		currUnread = 0;
		area.setUnreadNumber(currUnread);

		// change record, or create new if it's not exist
		if (areaExist) {
			// rawQuery runs its statement lazily, so moveToFirst is what executes this UPDATE;
			// every UPDATE in this class follows the same pattern.
			c = db.rawQuery("UPDATE areas SET " + "unread=0 WHERE name like ? ",
					new String[] { String.valueOf(area.getName()) });
			c.moveToFirst();
			c.close();
			// The existing record takes the uplink that the new area object carries.
			switchAreaUplink(area.getUplink());
		} else {
			this.createAreaRecord();
		}

		// The table now holds the same count as currUnread, so nothing needs writing on close.
		updateUnread = false;

	}

	public void openArea(Area area) throws IOException {

		this.area = area;
		backend.openArea(this.area);

	}

	/**
	 * With no database yet, reopen opens the area again and reads its info; otherwise only the
	 * backend info is read, and then the area's row supplies unread, description and uplink.
	 */
	public void readInfo() throws IOException, BrokenIndexException {

		// retrieve and parse the settings for specific area
		if (dbOpenHelper == null)
			this.reopen();
		else 
			backend.readInfo();
		Cursor c = db
				.rawQuery(
						"SELECT unread, description, uplink FROM areas WHERE name like ? ",
						new String[] { area.getName() });
		if (c.moveToFirst()) {
			// get unread number for area
			currUnread = c.getInt(0);
			// A negative stored count means unknown: it is read as 0 and flagged, so it is written
			// on close once known.
			if (currUnread < 0) {
				// area unread unknown
				currUnread = 0;
				updateUnread = true;
			} else {
				// area unread known
				if (currUnread > area.getMessagesNumber())
					currUnread = area.getMessagesNumber();
				// The stored count has been capped at the message count first, for example 12
				// stored with 10 messages gives 10.
				area.setUnreadNumber(currUnread);
				updateUnread = false;
			}
			// set area description
			area.setDescription(c.getString(1));
			// A malformed stored address makes parse throw IllegalArgumentException, and the area
			// is left with no uplink.
			try {
				String uplinkAddressVal = c.getString(2);
				if (uplinkAddressVal == null
					|| uplinkAddressVal.length() == 0) {
					area.setUplink(null);
				} else {
					FTNAddress areaUplink = new FTNAddress();
					areaUplink.parse(uplinkAddressVal);
					area.setUplink(areaUplink);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				area.setUplink(null);
			}
		} else {
			// With no row yet, one is inserted with 0 unread and flagged for writing on close.
			currUnread = 0;
			createAreaRecord();
			// area known, number is unknown but forced to be zero
			updateUnread = true;
		}

		// close all stuff
		c.close();
	}

	public void readMessagesList() throws IOException {

		// The count is taken before and compared after, since the backend may change the area's
		// unread number while reading the list.
		currUnread = area.getUnreadNumber();
		backend.readMessagesList();
		if (currUnread != area.getUnreadNumber()) {
			currUnread = area.getUnreadNumber();
			updateUnread = true;
		}
	}
	
	public void seekToMessage(int messageNumber) throws IOException {
		backend.seekToMessage(messageNumber);
	}

	public FTNMessage getFirstMessageInfo() throws IOException {
		return this.backend.getFirstMessageInfo();
	}

	public FTNMessage getNextMessageInfo() throws IOException {
		return this.backend.getNextMessageInfo();
	}

	public void readMessage(FTNMessage message, int messageNumber, boolean readBody) throws IOException {
		backend.readMessage(message, messageNumber, readBody);
	}

	// attribute bit 4 marks a message as read
	public void storeNewMessage(FTNMessage message) throws IOException {
		backend.storeNewMessage(message);
		// Only a message without the read bit raises the count.
		if (0 == (message.getAttributes() & FTNMessage.MSG_ATTR_READ)) {
			currUnread++;
			updateUnread = true;
		}
	}

	void deleteMessage(FTNMessage message) throws IOException {
		backend.deleteMessage(message);
		if (0 == (message.getAttributes() & FTNMessage.MSG_ATTR_READ)) {
			currUnread--;
			// Clamped so the count never goes below 0.
			if (currUnread < 0) currUnread = 0;
			updateUnread = true;
		}
	}

	public void deleteExpiredMessages() throws IOException {
		currUnread = area.getUnreadNumber();
		backend.deleteExpiredMessages();
		if (currUnread != area.getUnreadNumber()) {
			currUnread = area.getUnreadNumber();
			updateUnread = true;
		}
	}

	public Boolean isMessageRead(FTNMessage message) throws IOException, IllegalArgumentException {
		return backend.isMessageRead(message);
	}
	
	public int getMessageNumberByUmsgid(long umsgid) throws IOException {
		return backend.getMessageNumberByUmsgid(umsgid);
	}

	public void setMessageAttributes(FTNMessage message, long bits) throws IOException {
		// The count drops by one only when the unread count is known and the new bits include the
		// read bit.
		if (area.isUnreadKnown() && 0 != (FTNMessage.MSG_ATTR_READ & bits)) {
			backend.setMessageAttributes(message, bits);
			currUnread--;
			if (currUnread < 0) currUnread = 0;
			updateUnread = true;
		} else {
			backend.setMessageAttributes(message, bits);
		}
	}

	public void setHighWater(int messageNumber) throws IOException {
		this.backend.setHighWater(messageNumber);
	}
	
	public void setLastRead(long umsgid) throws IOException {
		backend.setLastRead(umsgid);
	}

	public void setUnreadNumber(int unreadNumber) throws IOException {
		currUnread = unreadNumber;
		area.setUnreadNumber(currUnread);
		updateUnread = true;
	}

	public void setMaxMessages(int value) throws IOException {
		backend.setMaxMessages(value);
	}
	
	public void setAreaDescription(String description) {
		// sqlEscapeString quotes the value and doubles any quote inside it, so it's becomes
		// 'it''s'.
		String SQL_UPD_STATEMENT = "UPDATE areas SET description="
			+ DatabaseUtils.sqlEscapeString(description)
			+ " WHERE name="
			+ DatabaseUtils.sqlEscapeString(area.getName());
		Cursor c = db.rawQuery(SQL_UPD_STATEMENT, null);
		c.moveToFirst();
		c.close();
		this.area.setDescription(description);
	}

	public void switchAreaUplink(FTNAddress uplinkAddress) {
		String SQL_UPD_STATEMENT;
		String uplinkVal;
		// A null address is stored as SQL NULL, which readInfo turns back into no uplink.
		if (uplinkAddress == null)
			uplinkVal = "NULL";
		else 
			uplinkVal = DatabaseUtils.sqlEscapeString(uplinkAddress.toString());
		SQL_UPD_STATEMENT = "UPDATE areas SET uplink="
			+ uplinkVal
			+ " WHERE name="
			+ DatabaseUtils.sqlEscapeString(area.getName());
		Cursor c = db.rawQuery(SQL_UPD_STATEMENT, null);
		c.moveToFirst();
		c.close();
		this.area.setUplink(uplinkAddress);
	}

	public void closeArea() throws IOException {
		backend.closeArea();
		// if reading was leading to unread number change
		if (this.updateUnread && area.isUnreadKnown()) {
			String SQL_UPD_STATEMENT = "UPDATE areas SET unread="
					+ String.valueOf(currUnread)
					+ " WHERE name="
					+ DatabaseUtils.sqlEscapeString(area.getName());
			Cursor c = db.rawQuery(SQL_UPD_STATEMENT, null);
			c.moveToFirst();
			c.close();
		}
	}

	private void createAreaRecord() {
		// area is not exists
		int id = 0;
		// The new id is MAX(_id) plus 1, so an empty table gives 1. kind is "1" for an EchoArea
		// and "0" otherwise, and unread is -1 when unknown. Any exception is printed, and since
		// setTransactionSuccessful is then not reached, the transaction is rolled back.
		db.beginTransaction();
		try {
			Cursor c = db.rawQuery("SELECT MAX(_id) FROM areas", null);
			if (c.moveToFirst())
				if (!c.isNull(0))
					id = c.getInt(0);
			c.close();
			ContentValues cv = new ContentValues();
			cv.put("_id", id + 1);
			cv.put("name", area.getName());
			if (area instanceof EchoArea)
				cv.put("kind", "1");
			else
				cv.put("kind", "0");
			if (area.isUnreadKnown())
				cv.put("unread", String.valueOf(currUnread));
			else
				cv.put("unread", String.valueOf(-1));
			if (area.getUplink() != null)
				cv.put("uplink", area.getUplink().toString());
			else
				cv.putNull("uplink");
			cv.put("description", "");
			db.insert("areas", null, cv);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public void rebuildIndex() throws IOException {
		this.backend.rebuildIndex();
	}
	
	public void finish() {
		// The helper is set to null so that the next readInfo opens the database again.
		if (this.dbOpenHelper != null) {
			this.dbOpenHelper.close();
			this.dbOpenHelper = null;
		}
	}

}
