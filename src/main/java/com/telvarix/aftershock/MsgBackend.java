/*
 * Lists the operations a message base format supplies to the app. It opens, creates, checks and
 * closes one area, and walks its message headers with a first/next pair. It reads, stores, marks
 * and deletes messages, and maps a unique message id to a message number. It also keeps the area's
 * last-read pointer, message limit, high water mark and index. Of these, only readInfo declares
 * BrokenIndexException, and rebuildIndex is the call used to repair the index.
 */
package com.telvarix.aftershock;

import java.io.IOException;

public interface MsgBackend {
	public abstract void openArea(Area echoArea) throws IOException ;
	public abstract void createArea(Area newArea) throws IOException ;
	public boolean checkAreaExists(Area area) throws IOException;
	public abstract void closeArea() throws IOException ;
	public abstract FTNMessage getFirstMessageInfo() throws IOException ;
	public abstract FTNMessage getNextMessageInfo() throws IOException ;
	public abstract void readMessage(FTNMessage ftnmsg, int messageNumber, boolean readBody) throws IOException;
	public abstract void readInfo() throws IOException, BrokenIndexException ;
	public abstract Boolean isMessageRead(FTNMessage ftnmsg) throws IOException, IllegalArgumentException;
	public abstract int getMessageNumberByUmsgid(long umsgid) throws IOException;
	public abstract void seekToMessage(int startMessage) throws IOException;
	public abstract void readMessagesList() throws IOException;
	public abstract void setMessageAttributes(FTNMessage ftnmsg, long attrib) throws IOException;
	public abstract void storeNewMessage(FTNMessage ftnmsg) throws IOException;
	public abstract void deleteExpiredMessages() throws IOException;
	public abstract void setLastRead(long umsgid) throws IOException;
	public abstract void setMaxMessages(int messages) throws IOException;
	public abstract void setHighWater(int highWater) throws IOException;
	public abstract void rebuildIndex() throws IOException;
	public abstract void deleteMessage(FTNMessage ftnmsg) throws IOException;
}
