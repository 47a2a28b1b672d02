/*
 * Keeps an area's messages as one file per message in a directory, each file named by its numeric
 * id plus .msg, and serves them through the MsgBackend calls. openArea must run first to fix the
 * directory and lastread path. readInfo then scans the directory into msgFiles, a map sorted by
 * id, and gives the area its counts, next free id and last-read value. Message numbers are 1-based
 * positions in that sorted order, so every lookup by number walks the map from the start. Header
 * and body buffers, date scratch fields and the walk iterator are shared, so calls must not
 * overlap.
 */
package com.telvarix.aftershock;

import com.telvarix.aftershock.intl.CPManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

public class SDM implements MsgBackend {
	
	// file format constants
	static final int PRESB_SIZE = 1024;
	/**
	 * The header holds from (36 bytes), to (36), subject (72) and date string (20) in bytes 0-163,
	 * then thirteen 16-bit words in 164-189, so 164 + 26 = 190.
	 */
	static final int MSG_HEADER_SIZE = 190;
	/**
	 * Bodies larger than this (file size minus header) are refused before any buffer is grown.
	 */
	static final int MAX_BODY_SIZE = 16 * 1024 * 1024;
	/**
	 * Offset of the 16-bit attribute word, which the attribute methods read and patch in place.
	 */
	static final int HEADER_ATTR_OFFSET = 186;
	
	private Area area = null;
	private byte[] wordBuffer = new byte[2];
	private CPManager cpManager = new CPManager();
	/**
	 * Id to file, ascending by id; a message's number is its 1-based position here, so numbers
	 * after a removed entry shift down by one.
	 */
	private TreeMap<Long,File> msgFiles = new TreeMap<Long,File>();
	/**
	 * Reused for every header read and write, and as 4-byte scratch by the attribute methods.
	 */
	byte[] messageHeaderBuffer = new byte[MSG_HEADER_SIZE];
	private StringBuilder sb = new StringBuilder(PRESB_SIZE);
	/**
	 * Chars are gathered here in chunks of PRESB_SIZE before being appended to sb, which is reused
	 * for every decoded string.
	 */
	private char[] preSb = new char[PRESB_SIZE];
	private KludgesParser kp = new KludgesParser();
	/**
	 * Grows to the largest body needed so far plus 1024 bytes and never shrinks.
	 */
	private byte[] bodyBuffer = new byte[16384];
	int bodyBufferIdx;
	int bodyBufferMark;
	/**
	 * Output of getDatimeFromBuffer; the caller must read them before the next decode.
	 */
	private int day, month, year, hour, minute, second;
	String lastReadFilePath;
	private File areaDir, areaDirFiles[]; // current area directory
	
	/**
	 * Number given to the next message returned by getNextMessageInfo.
	 */
	int messageNumber;
	
	/**
	 * Position of the sequential walk shared by getFirstMessageInfo, seekToMessage and
	 * getNextMessageInfo.
	 */
	Iterator msgIter;
	
	SDM(){
		
	}
	
	public CPManager getCpManager(){
		return cpManager;
	}
	
	@Override
	public boolean checkAreaExists(Area chkArea) throws IOException {
		File areaDirectory = new File(chkArea.getPath());
		boolean exists = false;
		if(areaDirectory.exists()) {
			if(!areaDirectory.isFile()){
				exists = true;
			} else {
				throw new IOException("Filesystem entry for area " + chkArea.getName() + " is not a directory");
			}
		}		
		return exists;
	}
	
	@Override
	public void createArea(Area area) throws IOException {
		throw new IOException("Areas creating is not implemented in SDM backend");
	}
	
	@Override
	public void openArea(Area area) throws IOException {
		// Only the directory and lastread path are set here; msgFiles is filled by readInfo.
		this.area = area;
		areaDir = new File(area.getPath());
		if(!areaDir.exists()){
			throw new FileNotFoundException("SDM area not found at " + area.getPath());
		}
		if(!areaDir.isDirectory()){
			throw new FileNotFoundException("path " + area.getPath() + " is not SDM area directory");
		}
		lastReadFilePath = area.getPath() + File.separator + "lastread";
	}
	
	@Override
	public void readInfo() throws IOException {
		// With no message files found, maxId stays 0, so the next free id is 1.
		long maxId = 0l;
		if(msgFiles.size() > 0){
			msgFiles.clear();
		}
		areaDirFiles = areaDir.listFiles();
		for(File areaFile : areaDirFiles){
			String fileName = areaFile.getName();
			// The split is at the last dot, so 12.34.msg leaves 12.34, which fails the digit test
			// and is skipped; the .msg match is case-sensitive.
			int extPointPos = fileName.lastIndexOf('.');
			if(extPointPos >= 0){
				String extension = fileName.substring(extPointPos);
				if(extension.equals(".msg")){
					String name = fileName.substring(0, extPointPos);
					int i;
					for(i = 0; i < name.length(); i++){
						if(!Character.isDigit(name.charAt(i))){
							break; // not a msg file name
						}
					}
					// i reaches the length only when every char is a digit, e.g. 0042.msg gives id
					// 42.
					if(i >= name.length()){
						long currId = Long.valueOf(name);
						if(currId > maxId){
							maxId = currId;
						}
						msgFiles.put(currId, areaFile);
					}
				}
			}
		}
		area.setMessagesNumber(msgFiles.size());
		area.setNextFreeUid(maxId + 1);
		
		File lastRead = new File(lastReadFilePath);
		long lastReadVal = 0;
		// A missing or empty lastread file means last-read 0; otherwise its first two bytes are a
		// little-endian unsigned word, 0 to 65535.
		if(lastRead.exists() && 0 != lastRead.length()){
			RandomAccessFile areaLastReadFile = new RandomAccessFile(lastRead, "r");
			areaLastReadFile.read(wordBuffer, 0, 2);
			lastReadVal = getIntFromBufferWord(wordBuffer, 0);
			areaLastReadFile.close();		
		}
			
		area.setLastRead(lastReadVal);
	}
	
	@Override
	public void readMessagesList() throws IOException {
		FTNMessage ftnMessage;
		int unread = 0;
		// Uses the shared walk, so any earlier seekToMessage position is lost; a message counts as
		// unread when its read bit is clear.
		for(ftnMessage = getFirstMessageInfo(); null != ftnMessage; ftnMessage = getNextMessageInfo()){
			area.addMessage(ftnMessage);
			if(0 == (ftnMessage.getAttributes() & FTNMessage.MSG_ATTR_READ)){
				unread++;
			}
		}
		area.setUnreadNumber(unread);
	}

	@Override
	public void seekToMessage(int msgNumber) throws IOException {
		// Leaves msgIter just before entry msgNumber, so the next getNextMessageInfo returns that
		// message under that number; numbers below 1 or above the count throw.
		int currNumber = 1;
		msgIter = msgFiles.entrySet().iterator();
		while(msgIter.hasNext()){
			if(currNumber == msgNumber){
				messageNumber = msgNumber;
				return;
			}
			msgIter.next();
			currNumber++;
		}
		throw new IOException("Message file not found (number: " + String.valueOf(msgNumber) + ")");
	}

	@Override
	public FTNMessage getFirstMessageInfo() throws IOException {
		messageNumber = 1;
		msgIter = msgFiles.entrySet().iterator();
		return getNextMessageInfo();
	}

	@Override
	public FTNMessage getNextMessageInfo() throws IOException {
		// msgIter must already be set by getFirstMessageInfo or seekToMessage; null marks the end
		// of the walk.
		if(!msgIter.hasNext()){
			return null;
		} else {
			Entry<Long, File> entry = (Entry<Long, File>) msgIter.next();
			File msgFile = entry.getValue();
			FTNMessage ftnMessage = new FTNMessage();
			// Passes false, so only the header and kludges are read, not the text.
			readMessageFromFile(ftnMessage, msgFile, entry.getKey(), messageNumber, false);
			messageNumber++;
			return ftnMessage;
		}
	}
	
	@Override
	public void readMessage(FTNMessage message, int messageNumber, boolean readText) throws IOException {
		Entry<Long,File> msgEntry = getEntryByNumber(messageNumber);
		readMessageFromFile(message, msgEntry.getValue(), msgEntry.getKey(), messageNumber, readText);
	}
	
	private Entry<Long,File> getEntryByNumber(int msgNumber) throws IOException {
		// With ids 3, 7 and 9, number 2 yields the entry for id 7.
		Iterator<Entry<Long,File>> msgNumIter = msgFiles.entrySet().iterator();
		int currNumber = 1;
		Entry<Long,File> msgEntry = null;
		while(msgNumIter.hasNext()){
			if(currNumber == msgNumber){
				msgEntry = msgNumIter.next();
				break;
			}
			msgNumIter.next();
			currNumber++;
		}
		if(null == msgEntry){
			throw new IOException("Message file not found (" + String.valueOf(msgNumber) + ")");
		}
		return msgEntry;
	}
	
	@Override
	public int getMessageNumberByUmsgid(long umsgid) throws IOException {
		Iterator<Entry<Long,File>> msgNumIter = msgFiles.entrySet().iterator();
		int currNumber = 1;
		Entry<Long,File> msgEntry;
		while(msgNumIter.hasNext()){
			msgEntry = msgNumIter.next();
			// getKey() is unboxed for this test, so ids are compared by value.
			if(msgEntry.getKey() == umsgid){
				return currNumber;
			}
			currNumber++;
		}
		throw new IOException("Message file not found (umsgid: " + String.valueOf(umsgid) + ")");
	}

	private void readMessageFromFile(FTNMessage ftnMessage, File msgFile, long umsgid, int msgnum, Boolean readText) throws IOException {
		FileInputStream fis = new FileInputStream(msgFile);
		// A file shorter than 190 bytes makes this negative, but the header read below then fails
		// first.
		long bodyLSize = msgFile.length() - MSG_HEADER_SIZE;
		if(bodyLSize > MAX_BODY_SIZE){
			fis.close();
			throw new IOException("Message too large");
		}
		int bodySize = (int)bodyLSize;
		if(MSG_HEADER_SIZE != fis.read(messageHeaderBuffer)){
			fis.close();
			throw new IOException("Error of reading message header");
		}
		
		// Kludges and both addresses are reset so nothing carries over when a message object is
		// reused.
		ftnMessage.clearKludges();
		ftnMessage.setFromAddress(new FTNAddress());
		ftnMessage.setToAddress(new FTNAddress());
		ftnMessage.setUmsgid(umsgid);
		ftnMessage.setNumber(msgnum);
		ftnMessage.setFrom(getStringFromBuffer(messageHeaderBuffer, 0, 36));
		ftnMessage.setTo(getStringFromBuffer(messageHeaderBuffer, 36, 36));
		ftnMessage.setSubject(getStringFromBuffer(messageHeaderBuffer, 72, 72));
		ftnMessage.setStrDate(getStringFromBuffer(messageHeaderBuffer, 144, 20));
		ftnMessage.setTimesRead(getIntFromBufferWord(messageHeaderBuffer, 164));
		int dstNode = getIntFromBufferWord(messageHeaderBuffer, 166);
		int origNode = getIntFromBufferWord(messageHeaderBuffer, 168);
		// Cost is used only by the point test below.
		int cost = getIntFromBufferWord(messageHeaderBuffer, 170);
		int origNet = getIntFromBufferWord(messageHeaderBuffer, 172);
		int dstNet = getIntFromBufferWord(messageHeaderBuffer, 174);
		ftnMessage.getToAddress().setNode(dstNode);
		ftnMessage.getFromAddress().setNode(origNode);
		ftnMessage.getFromAddress().setNet(origNet);
		ftnMessage.getToAddress().setNet(dstNet);
		// Each decode overwrites day through second, so the written time must be stored before the
		// arrived time is decoded.
		getDatimeFromBuffer(messageHeaderBuffer, 176);
		ftnMessage.setWrittenTime(year, month, day, hour, minute, second);
		getDatimeFromBuffer(messageHeaderBuffer, 180);
		ftnMessage.setArrivedTime(year, month, day, hour, minute, second);
		ftnMessage.setReplyTo(getIntFromBufferWord(messageHeaderBuffer, 184));
		ftnMessage.setAttributes(getIntFromBufferWord(messageHeaderBuffer, 186));
		// A zero reply word adds no reply.
		int replie = getIntFromBufferWord(messageHeaderBuffer, 188);
		if(0 != replie){
			ftnMessage.addReply(replie);
		}
		// timesRead becomes the sender's point when none of its bits are set in cost;
		// storeNewMessage writes cost as the complement, e.g. point 5 with cost 0xFFFA passes. A
		// zero timesRead also passes and sets point 0.
		if(ftnMessage.getTimesRead() == (~cost & 0xffff & ftnMessage.getTimesRead())){
			ftnMessage.getFromAddress().setPoint(ftnMessage.getTimesRead());
		}
		if(bodySize > bodyBuffer.length){
			bodyBuffer = new byte[bodySize + 1024];
		}
		if(bodySize != fis.read(bodyBuffer, 0, bodySize)){
			fis.close();
			throw new IOException("Error of reading message text");			
		}
		bodyBufferIdx = 0;
		// The returned offset is where the kludges end: it becomes the control length and the
		// start of the text.
		int bodyIdx = kp.parseKludges(bodyBuffer, 0, 0, ftnMessage);
		ftnMessage.setCtlLength(bodyIdx);
		if(readText){
			// Text is decoded one byte per char from there to the body end or the first zero byte.
			int textLength = bodySize - bodyIdx;
			String body = getStringFromBuffer(bodyBuffer, bodyIdx, textLength);
			ftnMessage.setText(body);
		} 
		fis.close();
		ftnMessage.correctNetmailAddress(true);
		cpManager.assignConvertor(ftnMessage);		
	}
	
	@Override
	public void storeNewMessage(FTNMessage message) throws IOException {
		FileOutputStream fos = null;
		// The new message takes the area's next free id, which also names its file, e.g. id 57
		// becomes 57.msg.
		message.setUmsgid(area.getNextFreeUid());
		File newMessageFile = new File(area.getPath() + "/" + String.valueOf(message.getUmsgid()) + ".msg");
		int timesRead = 0;
		int cost = 0;
		// A nonzero point is stored in timesRead with cost as its 16-bit complement, the pair
		// readMessageFromFile tests; point 0 leaves both words 0.
		if(0 != message.getFromAddress().point){
			timesRead = message.getFromAddress().point;
			cost = ~timesRead & 0xffff;
		}
		
		FTNUtils.putFixedStringToBuffer(messageHeaderBuffer, 0, message.getFrom(), 36);
		FTNUtils.putFixedStringToBuffer(messageHeaderBuffer, 36, message.getTo(), 36);
		FTNUtils.putFixedStringToBuffer(messageHeaderBuffer, 72, message.getSubject(), 72);
		FTNUtils.putFixedStringToBuffer(messageHeaderBuffer, 144, message.getStrDate(), 20);
		FTNUtils.putShortToBuffer(messageHeaderBuffer, 164, timesRead);
		FTNUtils.putShortToBuffer(messageHeaderBuffer, 166, message.getToAddress().node);
		FTNUtils.putShortToBuffer(messageHeaderBuffer, 168, message.getFromAddress().node);
		FTNUtils.putShortToBuffer(messageHeaderBuffer, 170, cost);
		FTNUtils.putShortToBuffer(messageHeaderBuffer, 172, message.getFromAddress().net);
		FTNUtils.putShortToBuffer(messageHeaderBuffer, 174, message.getToAddress().net);
		FTNUtils.putDatimeToBuffer(messageHeaderBuffer, 176, message.getWrittenTime());
		FTNUtils.putDatimeToBuffer(messageHeaderBuffer, 180, message.getArrivedTime());
		FTNUtils.putWordToBuffer(messageHeaderBuffer, 184, message.getReplyTo());
		// Only the low 16 bits of the attributes fit in the header.
		FTNUtils.putShortToBuffer(messageHeaderBuffer, 186, (int) (message.getAttributes() & 0xffffL));
		FTNUtils.putShortToBuffer(messageHeaderBuffer, 188, 0);
        int ctlSize = FTNUtils.calculateKludgesSize(message.getKludges(), false, true);
        int textSize = message.getText().length();
		message.setCtlLength(ctlSize);
		
		if((ctlSize + textSize) > bodyBuffer.length){
			bodyBuffer = new byte[ctlSize + textSize + 1024];
		}
		
		// Kludges fill bytes 0 to ctlSize-1 and the text follows at ctlSize, so the body goes out
		// as one block.
		FTNUtils.putKludgesToBodyBuffer(bodyBuffer, 0, message.getKludges(), false, true);
		FTNUtils.putTextToBuffer(bodyBuffer, ctlSize, message.getText());
		
		// msgFiles and the area counters change only after the whole file is written; on failure
		// the stream is closed, the partial file deleted and the error rethrown.
		try {
			fos = new FileOutputStream(newMessageFile);
			fos.write(messageHeaderBuffer);
			fos.write(bodyBuffer, 0, ctlSize + textSize);
			fos.close();
			msgFiles.put(message.getUmsgid(), newMessageFile);
			area.setMessagesNumber(msgFiles.size());
			area.setNextFreeUid(message.getUmsgid() + 1);
			if(0 == (message.getAttributes() & FTNMessage.MSG_ATTR_READ)){
				area.setUnreadNumber(area.getUnreadNumber() + 1);
			}
		} catch(IOException ioe){
			if(null != fos){
				fos.close();
			}
			newMessageFile.delete();
			throw ioe;
		}
		
	}
	
	@Override
	public Boolean isMessageRead(FTNMessage message) throws IOException{
		Entry<Long,File> msgEntry = getEntryByNumber(message.getNumber());
		RandomAccessFile raf = new RandomAccessFile(msgEntry.getValue(), "r");
		raf.seek(HEADER_ATTR_OFFSET);
		// Reads the attribute and reply words but tests only the attribute word at scratch offset
		// 0.
		raf.read(messageHeaderBuffer, 0, 4);
		long attributes = getIntFromBufferWord(messageHeaderBuffer, 0);
		raf.close();
		return 0L != (FTNMessage.MSG_ATTR_READ & attributes);
	}
	
	/**
	 * Read-modify-write of the attribute word: the read bit is ORed in and only those 2 bytes are
	 * written back, at offset 186; rwd mode writes content changes to storage synchronously.
	 */
	public void markMessageRead(FTNMessage message) throws IOException{
		Entry<Long,File> msgEntry = getEntryByNumber(message.getNumber());
		RandomAccessFile raf = new RandomAccessFile(msgEntry.getValue(), "rwd");
		raf.seek(HEADER_ATTR_OFFSET);
		raf.read(messageHeaderBuffer, 0, 4);
		long attributes = getIntFromBufferWord(messageHeaderBuffer, 0);
		attributes |= FTNMessage.MSG_ATTR_READ;
		FTNUtils.putShortToBuffer(messageHeaderBuffer, 0, (int) (attributes & 0xffffL));
		raf.seek(HEADER_ATTR_OFFSET);
		raf.write(messageHeaderBuffer, 0, 2);
		raf.close();
	}

	@Override
	public void setMessageAttributes(FTNMessage message, long bits) throws IOException {
		Entry<Long,File> msgEntry = getEntryByNumber(message.getNumber());
		RandomAccessFile raf = new RandomAccessFile(msgEntry.getValue(), "rwd");
		raf.seek(HEADER_ATTR_OFFSET);
		raf.read(messageHeaderBuffer, 0, 4);
		long attributes = getIntFromBufferWord(messageHeaderBuffer, 0);
		// Bits can only be added here, and bits above the low 16 are dropped on write, e.g.
		// 0x10002 is stored as 0x0002.
		attributes |= bits;
		FTNUtils.putShortToBuffer(messageHeaderBuffer, 0, (int) (attributes & 0xffffL));
		raf.seek(HEADER_ATTR_OFFSET);
		raf.write(messageHeaderBuffer, 0, 2);	
		raf.close();
	}

	@Override
	public void setMaxMessages(int value) throws IOException {
	}

	@Override
	public void setHighWater(int messageNumber) throws IOException {
	}

	@Override
	public void setLastRead(long umsgid) throws IOException {
		File lastRead = new File(lastReadFilePath);
		RandomAccessFile areaLastReadFile = new RandomAccessFile(lastRead, "rw");
		areaLastReadFile.seek(0);
		// Only the low 16 bits of the id reach the file, e.g. 70000 is stored as 4464, while the
		// area keeps the full value.
		FTNUtils.putShortToBuffer(wordBuffer, 0, (int)(umsgid & 0xffff));
		areaLastReadFile.write(wordBuffer, 0, 2);
		areaLastReadFile.write(wordBuffer, 0, 2);
		areaLastReadFile.close();		
		area.setLastRead(umsgid);		
	}

	@Override
	public void deleteMessage(FTNMessage message) throws IOException {
		// The number is looked up before the delete, so it refers to the list as it stood.
		Entry<Long,File> msgEntry = getEntryByNumber(message.getNumber());
		msgEntry.getValue().delete();
		msgFiles.remove(msgEntry.getKey());
		area.setMessagesNumber(area.getMessagesNumber() - 1);
		// With no messages left, last-read drops to 0.
		if(area.getMessagesNumber() == 0){
			setLastRead(0);
		} else {
			// If the deleted message was the last-read one, last-read moves to the message now at
			// the same number, or to the new last one; e.g. deleting number 5 of 5 moves it to
			// number 4.
			if(message.getUmsgid() == area.getLastRead()){
				FTNMessage newLastReadMessage = new FTNMessage();
				if(message.getNumber() > area.getMessagesNumber()){
					readMessage(newLastReadMessage, area.getMessagesNumber(), false);				
				} else {
					readMessage(newLastReadMessage, message.getNumber(), false);
				}
				setLastRead(newLastReadMessage.getUmsgid());
			}
		}
	}

	@Override
	public void deleteExpiredMessages() throws IOException {
	}

	@Override
	public void rebuildIndex() throws IOException {
	}

	@Override
	public void closeArea() throws IOException {
	}

	/**
	 * Maps each byte to the char of the same value 0-255, stopping at maxLength or the first zero
	 * byte.
	 */
	private String getStringFromBuffer(byte[] buffer, int offset, int maxLength){
		sb.setLength(0);
		int preSbIdx = 0;
		for(int i = 0; (i < maxLength) && ((0x0ff & buffer[offset + i]) != 0x00); i++){
			preSb[preSbIdx++] = (char)(0x0ff & buffer[offset + i]);
			if(preSbIdx >= PRESB_SIZE){
				sb.append(preSb, 0, preSbIdx);
				preSbIdx = 0;
			}
		}
		if(preSbIdx >= 0){
			sb.append(preSb, 0, preSbIdx);
		}
		return sb.toString();
	}
	
	/**
	 * Little-endian unsigned 16-bit read, e.g. bytes 0x34 0x12 give 0x1234 = 4660.
	 */
	private int getIntFromBufferWord(byte buffer[], int offset){
		int value = 0x00ff & buffer[offset + 1];
		value *= 256;
		value += 0x00ff & buffer[offset];
		return value;
	}
	
	/**
	 * Unpacks a date word (day bits 0-4, month 5-8, years past FIDO_EPOCH 9-15) and a time word
	 * (seconds/2 bits 0-4, minute 5-10, hour 11-15); bytes 0x21 0x00 give day 1, month 0, year
	 * FIDO_EPOCH.
	 */
	private void getDatimeFromBuffer(byte buffer[], int offset){
		day = (buffer[offset] & 0x1F);
		month = ((buffer[offset] & 0xE0) >> 5) | ((buffer[offset + 1] & 1) << 3);
		// A stored month of 1 becomes 0.
		month--;
		year = FTNUtils.FIDO_EPOCH + ((buffer[offset + 1] & 0xFE) >> 1);
		// Seconds are stored halved, so a stored 15 gives 30.
		second = ((buffer[offset + 2] & 0x1F) << 1);
		minute = ((buffer[offset + 2] & 0xE0) >> 5) | ((buffer[offset + 3] & 7) << 3);
		hour = ((buffer[offset + 3] & 0xF8) >> 3);
	}
}
