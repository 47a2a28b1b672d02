/*
 * Stores one echo area as a Squish-style message base made of three files. The data file has a
 * 256-byte header followed by frames linked into a chain of messages and a chain of free frames.
 * The .sqi index holds 12-byte entries (frame offset, unique id, and a hash whose top bit marks
 * the message read), and the .sql file holds the last-read unique id. createArea lays down empty
 * files, and openArea opens the data and index files that later calls use; the EchoArea's counters
 * and chain offsets are kept in step with the on-disk header. New messages fill the first free
 * frame that is big enough, or are appended at the frames end, then linked after the last message
 * and indexed; deletion moves a frame to the tail of the free chain and rewrites the index.
 * Reading walks the chain with a cursor or jumps through the lazily loaded index, decoding
 * little-endian fields, packed date-times and kludges into shared buffers and temporary fields
 * that each read overwrites.
 */
package com.telvarix.aftershock;

import com.telvarix.aftershock.intl.CPManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Works on one area at a time: the area fields, open files and cursor all belong to the area last
 * passed to createArea or openArea.
 */
public class Squish implements MsgBackend {

	/**
	 * The stored header length must be this value: readAreaHeader demands bytes 0x00,0x01, which
	 * is 256 little-endian, and a new area's first frame starts at this offset.
	 */
	static final int HEADER_SIZE = 256;
	/**
	 * Chunk size of the char staging array used when turning stored bytes into strings.
	 */
	static final int PRESB_SIZE = 1024;
	
	private EchoArea area;
	
	/**
	 * This field and the next form the cursor for getFirstMessageInfo and getNextMessageInfo: the
	 * frame to read next (0 ends the chain) and the number the message found there will get.
	 */
	private long currentOffset;
	private int currentMessageNumber;
	
	/**
	 * The 7-bit year field of a packed date-time stores the year minus this base, so it covers
	 * 1980 to 2107.
	 */
	static final int FIDO_EPOCH = 1980;
	
	/**
	 * Byte offsets in the area header; counts and offsets are little-endian 32-bit words, while
	 * the length, keep-days and frame-header-size fields are shorts.
	 */
	static final int AREA_HDR_LENGTH_OFFSET = 0;
	static final int AREA_NUM_MSGS_OFFSET = 4;
	static final int AREA_HIGH_MSG_OFFSET = 8;
	static final int AREA_SKIP_MSG_OFFSET = 12;
	static final int AREA_HIGHWATER_OFFSET = 16;
	static final int AREA_NEXTUID_OFFSET = 20;
	static final int AREA_PATHNAME_OFFSET = 24;
	/**
	 * The path field takes 20 words (80 bytes), so the frame pointers start at 104, continue at
	 * 108, 112, 116, 120 and 124, keep days sits at 128, frame header size at 130, and 31 reserved
	 * words from 132 fill the header to exactly 256 bytes.
	 */
	static final int AREA_BEGFRAME_OFFSET = 24 + 20 * 4;
	static final int AREA_LASTFRAME_OFFSET = AREA_BEGFRAME_OFFSET + 4;
	static final int AREA_FIRSTFREE_OFFSET = AREA_LASTFRAME_OFFSET + 4;
	static final int AREA_LASTFREE_OFFSET = AREA_FIRSTFREE_OFFSET + 4;
	static final int AREA_FRAMESEND_OFFSET = AREA_LASTFREE_OFFSET + 4;
	static final int AREA_MAXMSG_OFFSET = AREA_FRAMESEND_OFFSET + 4;
	static final int AREA_KEEPDAYS_OFFSET = AREA_MAXMSG_OFFSET + 4;
	static final int AREA_SZSQHDR_OFFSET = AREA_KEEPDAYS_OFFSET + 2;
	static final int AREA_RESERVED_OFFSET = AREA_SZSQHDR_OFFSET + 2;
	
	/**
	 * Frame header: signature, next and prev frame offsets, frame data size (capacity, not
	 * counting these 28 bytes), used message length, control length, then a 2-byte type and 2
	 * reserved bytes.
	 */
	static final int FRAME_SIGNATURE_OFFSET = 0;
	static final int FRAME_NEXTFRAME_OFFSET = 4;
	static final int FRAME_PREVFRAME_OFFSET = 8;
	static final int FRAME_FRAMESIZE_OFFSET = 12;
	static final int FRAME_MSGSIZE_OFFSET = 16;
	static final int FRAME_CTLSIZE_OFFSET = 20;
	static final int FRAME_FRAMETYPE_OFFSET = 24;
	static final int FRAME_HEADER_SIZE = 28;
	
	/**
	 * The message header follows the frame header: attributes at 0, from/to/subject at 4, 40 and
	 * 76, addresses at 148 and 156, date-times at 164 and 168, sender zone at 172, reply-to at
	 * 174, nine reply words at 178, the unique id at 214 and a 20-byte date string at 218, 238
	 * bytes in all.
	 */
	static final int MESSAGE_UMSGID_OFFSET = 214;
	static final int MESSAGE_HEADER_SIZE = 238;
	
	/**
	 * A control block larger than this is rejected on read instead of growing the buffer.
	 */
	static final int CTL_BUFFER_MAX_SIZE = 128000;
	
	static final int INITIAL_CTL_BUFFER_SIZE = 16384;
	
	static final int INITIAL_BODY_BUFFER_SIZE = 32768;
	
	/**
	 * A body larger than this is rejected on read; writing grows bodyBuffer with no cap.
	 */
	static final int BODY_BUFFER_MAX_SIZE = 1000000;
	
	/**
	 * An index entry is three little-endian words (frame offset, unique id, hash); the high bit of
	 * byte 11 doubles as the read flag.
	 */
	static final int INDEX_ENTRY_SIZE = 12;
	
	/**
	 * openArea opens the data and index files; createArea opens the data file only to write the
	 * header and then closes it, and the last-read file is opened and closed on each use.
	 */
	RandomAccessFile areaDataFile;
	RandomAccessFile areaIndexFile;
	RandomAccessFile areaLastReadFile;
	
	String lastReadFilePath;
	
	/**
	 * Entry count from the last loadIndex: the index file length divided by 12, with any trailing
	 * partial entry ignored.
	 */
	int indexEntries;
	
	private CPManager cpManager;
	
	/**
	 * Filled by loadIndex; entry i belongs to message number i+1.
	 */
	IndexEntry[] areaIndex = null;
	
	byte[] areaHeaderBuffer = new byte[HEADER_SIZE];
	/**
	 * readAreaHeader allocates this buffer at the frame header size stored in the area, so
	 * readAreaHeader has to run before any frame is read.
	 */
	byte[] messageFrameBuffer;
	byte[] messageHeaderBuffer = new byte[MESSAGE_HEADER_SIZE];
	
	int ctlBufferSize = INITIAL_CTL_BUFFER_SIZE;
	byte[] ctlBuffer = new byte[ctlBufferSize];
	/**
	 * Shared by writeMessageFrame, which assembles a whole frame here, and by
	 * readMessageFromCurrPos, which reads a body here; it grows but never shrinks.
	 */
	byte[] bodyBuffer = new byte[INITIAL_BODY_BUFFER_SIZE];
	
	byte[] indexBuffer = new byte[INDEX_ENTRY_SIZE];
	byte[] dwordBuffer = new byte[4];
	
	/**
	 * openArea sets this false, and deletions reset it, so the next lookup by number or unique id
	 * reloads the index first.
	 */
	Boolean indexLoaded;
	
	private KludgesParser kp;
	
	/**
	 * getStringFromBuffer reuses sb and preSb, resetting the builder on every call.
	 */
	StringBuilder sb;
	char[] preSb;
	
	Calendar c;
	/**
	 * Local zone offset in minutes, taken once at construction; a zone two hours ahead of UTC
	 * gives 120.
	 */
	int tzOffset;
	
	/**
	 * Write position in bodyBuffer. After writeMessageFrame it equals the bytes written (28 + 238
	 * + kludge bytes + text length), which appendMessage adds to the frames end.
	 */
	int bodyBufferIdx;
	
	/* temp vars for date & time translation */
	int year;
	/**
	 * Outputs of getDatimeFromBuffer; each call overwrites them, so they must be copied out before
	 * the next date-time is decoded.
	 */
	int month;
	int day;
	int hour;
	int minute;
	int second;

	/**
	 * One decoded index entry; seekToUmsgid and getMessageNumberByUmsgid find entries by a linear
	 * scan on umsgid.
	 */
	private class IndexEntry {
		long frameOffset;
		long umsgid;
		long toHash;
	}
	
	private FTNSettings ftnSettings;
	
	Squish(FTNSettings ftnSettings) {
		kp = new KludgesParser();
		sb = new StringBuilder(PRESB_SIZE);
		preSb = new char[PRESB_SIZE];
		cpManager = new CPManager();
		c = Calendar.getInstance();
		TimeZone tz = c.getTimeZone();
		tzOffset = tz.getOffset(System.currentTimeMillis()) / 1000 / 60; // in minutes
		
		this.ftnSettings = ftnSettings;
	}
	
	public CPManager getCpManager() {
		return cpManager;
	}
	
	@Override
	public Boolean isMessageRead(FTNMessage message) throws IOException {
		int readAmount;
		
		// Message n's entry starts at (n-1)*12 and the read flag is in its last byte: message 3
		// reads byte 35 and tests bit 0x80.
		if (message.getNumber() < 1) throw new IllegalArgumentException("Bad message number");
		
		areaIndexFile.seek((message.getNumber() - 1) * INDEX_ENTRY_SIZE + INDEX_ENTRY_SIZE - 1);
		readAmount = areaIndexFile.read(indexBuffer, 0, 1);
		if (0 == readAmount) throw new IOException("Unexpected end of index file");
		return 0 != (indexBuffer[0] & 0x80);
	}
	
	public void loadIndex() throws IOException {
		int i;
		int readAmount;
		boolean reuse = true;
		
		// An index file of 30 bytes gives 2 entries; the 6 extra bytes are never read.
		indexEntries = (int)(areaIndexFile.length() / INDEX_ENTRY_SIZE);
		areaIndexFile.seek(0);
		// The existing array is reused when it has the same size, and its entry objects are
		// refilled in place; a longer one would keep stale entries after the last.
		if (null == areaIndex || areaIndex.length != indexEntries) {
			areaIndex = new IndexEntry[indexEntries];
			reuse = false;
		}
		
		for (i = 0; i < indexEntries; i++) {			
			// Loops until all 12 bytes are in, since a read may return fewer bytes than asked.
			for (int filled = 0; filled < INDEX_ENTRY_SIZE; filled += readAmount) {
				readAmount = areaIndexFile.read(indexBuffer, filled, INDEX_ENTRY_SIZE - filled);
				if (0 == readAmount) throw new IOException("Unexpected end of index file");		
			}
			if (!reuse) areaIndex[i] = new IndexEntry();

			areaIndex[i].frameOffset = getLongFromBufferDWord(indexBuffer, 0);
			areaIndex[i].umsgid = getLongFromBufferDWord(indexBuffer, 4);
			areaIndex[i].toHash = getLongFromBufferDWord(indexBuffer, 8);
		}
		indexLoaded = true;
	}
	
	String indexFilePath;
	
	/**
	 * Creates an empty area on disk: a data file holding only the header, a last-read file with
	 * one zero word and an empty index. The EchoArea is reset to match.
	 */
	@Override
	public void createArea(Area area) throws IOException {
		int i;
		this.area = (EchoArea) area;
		String areaPath = area.getPath();
		byte[] lrBuffer;
		// Finds the last dot to strip the extension, so echo.sqd gives echo.sqi for the index and
		// echo.sql for last-read.
		for (i = areaPath.length() - 1; i > 0; i--) {
			if (areaPath.charAt(i) == '.') break;
		}
		indexFilePath = areaPath.substring(0, i);
		lastReadFilePath = indexFilePath;
		indexFilePath = indexFilePath + ".sqi";
		lastReadFilePath = lastReadFilePath + ".sql";
		File areaFileEntry = new File(areaPath);
		// An existing data file stops creation; an existing index or last-read file is instead
		// truncated and reused.
		if (areaFileEntry.exists()) {
			throw new IOException("Echoarea file " + area.getName() + "unexpectedly appeared during autocreate");
		} else {
			areaFileEntry.createNewFile();
			areaDataFile = new RandomAccessFile(areaFileEntry, "rw");
		}
		
		File file = new File(lastReadFilePath);
		lrBuffer = new byte[] {0,0,0,0};
		if (file.exists()) {
			RandomAccessFile lrFile = new RandomAccessFile(file, "rw");
			lrFile.setLength(0);
			lrFile.write(lrBuffer);
			lrFile.close();
		} else {
			file.createNewFile();
			RandomAccessFile lrFile = new RandomAccessFile(file, "rw");
			lrFile.write(lrBuffer);
			lrFile.close();
		}
		
		file = new File(indexFilePath);
		if (file.exists()) {
			RandomAccessFile idxFile = new RandomAccessFile(file, "rw");
			idxFile.setLength(0);
			idxFile.close();
		} else {
			file.createNewFile();
		}
		
		// Empty-area state: no messages, unique ids start at 1, both chains are empty, and the
		// frames end at 256 so the first frame lands right after the header.
		this.area.setMessagesNumber(0);
		this.area.setHighestMsgNumber(0);
		this.area.setSkipMessagesNumber(0);
		this.area.setHighWater(0);
		this.area.setNextFreeUid(1);
		this.area.setBegFrame(0);
		this.area.setLastFrame(0);
		this.area.setFirstFreeFrame(0);
		this.area.setLastFreeFrame(0);
		this.area.setFramesEnd(HEADER_SIZE);
		this.area.setMaxMessages(ftnSettings.defaultMessagesMaximum);
		this.area.setKeepDays(0);
		this.area.setFrameHeaderSize(FRAME_HEADER_SIZE);
		
		// The header length 256 written as a short gives bytes 0x00,0x01, the pair readAreaHeader
		// checks; bytes 2 and 3 are zeroed.
		putShortToBuffer(areaHeaderBuffer, AREA_HDR_LENGTH_OFFSET, HEADER_SIZE);
		putShortToBuffer(areaHeaderBuffer, 2, 0);
		
		putWordToBuffer(areaHeaderBuffer, AREA_NUM_MSGS_OFFSET, this.area.getMessagesNumber());
		putWordToBuffer(areaHeaderBuffer, AREA_HIGH_MSG_OFFSET, this.area.getHighestMsgNumber());
		putWordToBuffer(areaHeaderBuffer, AREA_SKIP_MSG_OFFSET, this.area.getSkipMessagesNumber());
		putWordToBuffer(areaHeaderBuffer, AREA_HIGHWATER_OFFSET, this.area.getHighWater());
		putWordToBuffer(areaHeaderBuffer, AREA_NEXTUID_OFFSET, this.area.getNextFreeUid());
		// Zeroes the 80-byte path field.
		for (i = 0; i < 20; i++) {
			putWordToBuffer(areaHeaderBuffer, AREA_PATHNAME_OFFSET + i * 4, 0);
		}
		putWordToBuffer(areaHeaderBuffer, AREA_BEGFRAME_OFFSET, this.area.getBegFrame());
		putWordToBuffer(areaHeaderBuffer, AREA_LASTFRAME_OFFSET, this.area.getLastFrame());
		putWordToBuffer(areaHeaderBuffer, AREA_FIRSTFREE_OFFSET, this.area.getFirstFreeFrame());
		putWordToBuffer(areaHeaderBuffer, AREA_LASTFREE_OFFSET, this.area.getLastFreeFrame());
		putWordToBuffer(areaHeaderBuffer, AREA_FRAMESEND_OFFSET, this.area.getFramesEnd());
		putWordToBuffer(areaHeaderBuffer, AREA_MAXMSG_OFFSET, this.area.getMaxMessages());
		putShortToBuffer(areaHeaderBuffer, AREA_KEEPDAYS_OFFSET, this.area.getKeepDays());
		putShortToBuffer(areaHeaderBuffer, AREA_SZSQHDR_OFFSET, this.area.getFrameHeaderSize());
		// 31 reserved words from offset 132 fill bytes 132 to 255, completing the header.
		for (i = 0; i < 31; i++) {
			putWordToBuffer(areaHeaderBuffer, AREA_RESERVED_OFFSET + i * 4, 0);
		}
		
		areaDataFile.write(areaHeaderBuffer);
		// The data file is closed again, so openArea must follow before the area can be used.
		areaDataFile.close();
	}
	
	/**
	 * Writes the low 32 bits little-endian and drops higher bits: 0x100000102 becomes 02 01 00 00.
	 */
	private void putWordToBuffer(byte[] buffer, int offset, long value) {
		int i;
		for (i = 0; i < 4; i++) {
			buffer[offset + i] = (byte)(0xFF & value);
			value >>= 8;
		}		
	}
	
	private void putShortToBuffer(byte[] buffer, int offset, int value) {
		int i;
		for (i = 0; i < 2; i++) {
			buffer[offset + i] = (byte)(value & 0xFF);
			value >>= 8;
		}		
	}

	/**
	 * Marks the message as a normal frame with the MSGUID attribute and the next free unique id,
	 * places it, then updates counters, header words and the index. messageSize leaves out the
	 * 28-byte frame header.
	 */
	@Override
	public void storeNewMessage(FTNMessage message) throws IOException {
		message.setFrameType(FTNMessage.FRAME_TYPE_NORMAL);
		int ctlSize = FTNUtils.calculateKludgesSize(message.getKludges(), true, false);
		int textSize = message.getText().length();
		int messageSize = ctlSize + MESSAGE_HEADER_SIZE + textSize;
		message.setMessageBlockLength(messageSize);
		message.setCtlLength(ctlSize);
		message.setUmsgid(area.getNextFreeUid());
		message.setAttributes(message.getAttributes() | FTNMessage.MSG_ATTR_MSGUID);
		long currFreeFrameOffset = area.getFirstFreeFrame();
		long currentFrameSize = 0;
		// First-fit walk of the free chain: it stops at the first free frame whose data size is at
		// least messageSize, or at offset 0 when none fits, and in that case the message is
		// appended.
		while (0 != currFreeFrameOffset) {
			areaDataFile.seek(currFreeFrameOffset + FRAME_FRAMESIZE_OFFSET);
			areaDataFile.read(dwordBuffer, 0, 4);
			currentFrameSize = getLongFromBufferDWord(dwordBuffer, 0);
			if (currentFrameSize >= messageSize) break;
			areaDataFile.seek(currFreeFrameOffset + FRAME_NEXTFRAME_OFFSET);
			areaDataFile.read(dwordBuffer, 0, 4);
			currFreeFrameOffset = getLongFromBufferDWord(dwordBuffer, 0);
		}
		if (0 == currFreeFrameOffset) {
			appendMessage(message);
		} else {
			// A reused frame keeps its full capacity as its data size, even when the message is
			// smaller.
			message.setFrameDataSize(currentFrameSize);
			storeMesageToFreeFrame(currFreeFrameOffset, message);
		}
		if (0 == (message.getAttributes() & FTNMessage.MSG_ATTR_READ)) {
			area.setUnreadNumber(area.getUnreadNumber() + 1);
		}
		// The count and the highest number both grow by one; updateAreaNumMsg writes the count
		// into both header words.
		area.setMessagesNumber(area.getMessagesNumber() + 1);
		area.setHighestMsgNumber(area.getHighestMsgNumber() + 1);
		updateAreaNumMsg();
		area.setNextFreeUid(message.getUmsgid() + 1);
		updateAreaNextFreeId();
		// Whichever path placed it, the new message is now the chain tail.
		area.setLastFrame(message.getFrameOffset());
		updateAreaLastMessageOffset();
		// The entry goes at the end of the index, matching the message's place at the tail of the
		// chain.
		appendAreaIndex(message.getUmsgid(), message.getFrameOffset(), message.getHashedTo(), message.getAttributes());
	}

	/**
	 * Takes the free frame out of the free chain, links it after the current last message, then
	 * rewrites the whole frame at its offset. The caller must already have set the message's frame
	 * data size to the free frame's size.
	 */
	public void storeMesageToFreeFrame(long frameOffset, FTNMessage message) throws IOException {
		message.setFrameOffset(frameOffset);
		areaDataFile.seek(frameOffset + FRAME_NEXTFRAME_OFFSET);
		// Reads next and then prev, which sit back to back at offsets 4 and 8.
		areaDataFile.read(dwordBuffer, 0, 4);
		message.setNextFrameOffset(getLongFromBufferDWord(dwordBuffer, 0));
		areaDataFile.read(dwordBuffer, 0, 4);
		message.setPrevFrameOffset(getLongFromBufferDWord(dwordBuffer, 0));
		FTNUtils.putWordToBuffer(dwordBuffer, 0, message.getNextFrameOffset());
		// The predecessor's next field, or the header's first-free word if there is no
		// predecessor, takes this frame's next; the successor's prev field, or last-free, takes
		// its prev.
		if (0 == message.getPrevFrameOffset()) {
			area.setFirstFreeFrame(message.getNextFrameOffset());
			areaDataFile.seek(AREA_FIRSTFREE_OFFSET);
		} else {
			areaDataFile.seek(message.getPrevFrameOffset() + FRAME_NEXTFRAME_OFFSET);
		}
		areaDataFile.write(dwordBuffer);
		FTNUtils.putWordToBuffer(dwordBuffer, 0, message.getPrevFrameOffset());
		if (0 == message.getNextFrameOffset()) {
			area.setLastFreeFrame(message.getPrevFrameOffset());
			areaDataFile.seek(AREA_LASTFREE_OFFSET);
		} else {
			areaDataFile.seek(message.getNextFrameOffset() + FRAME_PREVFRAME_OFFSET);			
		}
		areaDataFile.write(dwordBuffer);
		
		// Links the frame at the message tail: the old last frame's next field, or the
		// first-message word when the chain is empty, now points here.
		message.setPrevFrameOffset(area.getLastFrame());
		FTNUtils.putWordToBuffer(dwordBuffer, 0, message.getFrameOffset());
		if (0 == area.getLastFrame()) {
			area.setBegFrame(message.getFrameOffset());
			areaDataFile.seek(AREA_BEGFRAME_OFFSET);
		} else {
			areaDataFile.seek(area.getLastFrame() + FRAME_NEXTFRAME_OFFSET);
		}
		areaDataFile.write(dwordBuffer);
		
		message.setNextFrameOffset(0);
		FTNUtils.putWordToBuffer(dwordBuffer, 0, 0);
		areaDataFile.seek(message.getFrameOffset() + FRAME_NEXTFRAME_OFFSET);
		areaDataFile.write(dwordBuffer);
		
		// writeMessageFrame writes from the current position, so the file must be positioned at
		// the frame start; it also rewrites next and prev with the values set on the message
		// above.
		areaDataFile.seek(message.getFrameOffset());		
		
		writeMessageFrame(message);
	}

	/**
	 * Writes the frame at the frames end, links it after the last message or makes it the first,
	 * and advances the frames end by the bytes written. Its data size equals the message block
	 * length, so the frame has no slack.
	 */
	public void appendMessage(FTNMessage message) throws IOException {
		message.setFrameOffset(area.getFramesEnd());
		message.setNextFrameOffset(0);
		message.setPrevFrameOffset(area.getLastFrame());
		message.setFrameDataSize(message.getMessageBlockLength());
		message.setReplyTo(0);
		areaDataFile.seek(area.getFramesEnd());
		writeMessageFrame(message);
		if (0 != message.getPrevFrameOffset()) {
			linkToNextMessage(message.getPrevFrameOffset(), message.getFrameOffset());			
		} else {
			area.setBegFrame(message.getFrameOffset());
			updateAreaFirstMessageOffset();
		}
		area.setFramesEnd(area.getFramesEnd() + bodyBufferIdx);
		updateAreaFramesEnd();		
	}
	
	/**
	 * Writes the message's attributes ORed with bits into the first word of the stored message
	 * header, just past the 28-byte frame header. When READ is among the bits, the index flag is
	 * set too, by a read-modify-write of the entry's last byte.
	 */
	@Override
	public void setMessageAttributes(FTNMessage message, long bits) throws IOException {
		long attr = message.getAttributes();
		attr |= bits;
		areaDataFile.seek(message.getFrameOffset() + FRAME_HEADER_SIZE);
		putWordToBuffer(messageHeaderBuffer, 0, attr);
		areaDataFile.write(messageHeaderBuffer, 0, 4);
		
		if (0 != (FTNMessage.MSG_ATTR_READ & bits)) { /* read flag is mirrored in the index */
			areaIndexFile.seek((message.getNumber() - 1) * INDEX_ENTRY_SIZE + INDEX_ENTRY_SIZE - 1);
			areaIndexFile.read(indexBuffer, 0, 1);
			indexBuffer[0] |= 0x80;
			areaIndexFile.seek((message.getNumber() - 1) * INDEX_ENTRY_SIZE + INDEX_ENTRY_SIZE - 1);
			areaIndexFile.write(indexBuffer, 0, 1);
		}

	}

	/**
	 * Builds the frame header, message header, kludges and text in bodyBuffer, then writes them in
	 * one call at the current file position, so callers seek first. The field order must match the
	 * offsets readMessageFromCurrPos reads back.
	 */
	private void writeMessageFrame(FTNMessage message)
			throws IOException {
		bodyBufferIdx = 0;
		// readMessageFromCurrPos checks this signature word as its four little-endian bytes.
		putWordToBodyBuffer(0xAFAE4453);
		putWordToBodyBuffer(message.getNextFrameOffset());
		putWordToBodyBuffer(message.getPrevFrameOffset());
		putWordToBodyBuffer(message.getFrameDataSize());
		putWordToBodyBuffer(message.getMessageBlockLength());
		putWordToBodyBuffer(message.getCtlLength());
		// The frame type plus two reserved bytes completes the 28-byte frame header.
		putShortToBodyBuffer(message.getFrameType());
		putShortToBodyBuffer(0);
		putWordToBodyBuffer(message.getAttributes());
		putFixedStringToBodyBuffer(message.getFrom(), 36);
		putFixedStringToBodyBuffer(message.getTo(), 36);
		putFixedStringToBodyBuffer(message.getSubject(), 72);
		putFTNAddressToBodyBuffer(message.getFromAddress());
		putFTNAddressToBodyBuffer(message.getToAddress());
		putDatimeToBodyBuffer(message.getWrittenTime());
		putDatimeToBodyBuffer(message.getArrivedTime());
		putShortToBodyBuffer(message.getSenderTZ());
		putWordToBodyBuffer(message.getReplyTo());
		// Nine zero reply words; readMessageFromCurrPos skips zeros when it collects replies.
		for (int i = 0; i < 9; i++) {
			putWordToBodyBuffer(0);
		}
		putWordToBodyBuffer(message.getUmsgid());
		// Keeps the date string zero-terminated: at most 19 characters, with at least one zero in
		// its 20 bytes.
		putFixedStringZToBodyBuffer(message.getStrDate(), 20);
		putKludgesToBodyBuffer(message.getKludges());
		putTextToBodyBuffer(message.getText());
		areaDataFile.write(bodyBuffer, 0, bodyBufferIdx);
	}

	/**
	 * Opens the index file separately in synchronous mode for each append, writes one entry at its
	 * end and closes it.
	 */
	private void appendAreaIndex(long umsgid, long frameOffset, long toHash, long attributes) throws IOException {
		File idxFileEntry = new File(indexFilePath);
		RandomAccessFile idxFile = new RandomAccessFile(idxFileEntry, "rwd");
		idxFile.seek(idxFileEntry.length());
		writeIndexEntry(idxFile, umsgid, frameOffset, toHash, attributes);
		idxFile.close();
	}

	/**
	 * Writes a 12-byte entry at idxRaf's current position: frame offset, unique id and hash, each
	 * as a little-endian word.
	 */
	private void writeIndexEntry(RandomAccessFile idxRaf, long umsgid, long frameOffset, long toHash, long attributes)
			throws IOException {
		int i;
		byte[] valBuffer = new byte[4];
		for (i = 0; i < 4; i++) {
			valBuffer[i] = (byte)(0xFF & frameOffset);
			frameOffset >>>= 8;
		}
		idxRaf.write(valBuffer);
		for (i = 0; i < 4; i++) {
			valBuffer[i] = (byte)(0xFF & umsgid);
			umsgid >>>= 8;
		}
		idxRaf.write(valBuffer);
		if (0 != (FTNMessage.MSG_ATTR_READ & attributes)) { /* read flag goes to the high bit of the hash */
			// Only the low four bytes are written, so this sets just bit 31, the high bit of byte
			// 11 that isMessageRead tests.
			toHash |= 0xFFFFFFFF80000000L;
		}
		for (i = 0; i < 4; i++) {
			valBuffer[i] = (byte)(0xFF & toHash);
			toHash >>>= 8;
		}
		idxRaf.write(valBuffer);
	}

	/**
	 * Each of these update methods writes one EchoArea value to its fixed header offset, so the
	 * value must be set on the area before the call.
	 */
	private void updateAreaFramesEnd() throws IOException {
		int i;
		byte[] buffer = new byte[4];
		long newNum = area.getFramesEnd();
		for (i = 0; i < 4; i++) {
			buffer[i] = (byte)(0xFF & newNum);
			newNum >>>= 8;
		}
		areaDataFile.seek(AREA_FRAMESEND_OFFSET);
		areaDataFile.write(buffer);
	}

	private void updateAreaLastMessageOffset() throws IOException {
		int i;
		byte[] buffer = new byte[4];
		long newNum = area.getLastFrame();
		for (i = 0; i < 4; i++) {
			buffer[i] = (byte)(0xFF & newNum);
			newNum >>>= 8;
		}
		areaDataFile.seek(AREA_LASTFRAME_OFFSET);
		areaDataFile.write(buffer);
	}

	private void updateAreaFirstMessageOffset() throws IOException {
		int i;
		byte[] buffer = new byte[4];
		long newNum = area.getBegFrame();
		for (i = 0; i < 4; i++) {
			buffer[i] = (byte)(0xFF & newNum);
			newNum >>>= 8;
		}
		areaDataFile.seek(AREA_BEGFRAME_OFFSET);
		areaDataFile.write(buffer);
	}
	
	/**
	 * Writing the count twice in a row also stores it in the highest-message word at offset 8.
	 */
	private void updateAreaNumMsg() throws IOException {
		int i;
		byte[] buffer = new byte[4];
		long newNum = area.getMessagesNumber();
		for (i = 0; i < 4; i++) {
			buffer[i] = (byte)(0xFF & newNum);
			newNum >>>= 8;
		}
		areaDataFile.seek(AREA_NUM_MSGS_OFFSET);
		areaDataFile.write(buffer);
		areaDataFile.write(buffer);
	}
	
	private void updateAreaNextFreeId() throws IOException {
		int i;
		byte[] idBuffer = new byte[4];
		long newId = area.getNextFreeUid();
		for (i = 0; i < 4; i++) {
			idBuffer[i] = (byte)(0xFF & newId);
			newId >>>= 8;
		}
		areaDataFile.seek(AREA_NEXTUID_OFFSET);
		areaDataFile.write(idBuffer, 0, 4);
	}

	/**
	 * Writes only the header word; the EchoArea's high-water value is not changed here.
	 */
	@Override
	public void setHighWater(int messageNumber) throws IOException {
		FTNUtils.putWordToBuffer(dwordBuffer, 0, messageNumber);
		areaDataFile.seek(AREA_HIGHWATER_OFFSET);
		areaDataFile.write(dwordBuffer, 0, 4);
	}	
	
	@Override
	public void setMaxMessages(int value) throws IOException {
		FTNUtils.putWordToBuffer(dwordBuffer, 0, value);
		areaDataFile.seek(AREA_MAXMSG_OFFSET);
		areaDataFile.write(dwordBuffer, 0, 4);
		area.setMaxMessages(value);
	}

	/**
	 * Sets the next field of the frame at prevFrameOffset to nextFrameOffset.
	 */
	private void linkToNextMessage(long prevFrameOffset, long nextFrameOffset)
			throws IOException {
		int i;
		byte[] offsetBuffer = new byte[4];
		for (i = 0; i < 4; i++) {
			offsetBuffer[i] = (byte) (0xFF & nextFrameOffset);
			nextFrameOffset >>>= 8;
		}
		areaDataFile.seek(prevFrameOffset + FRAME_NEXTFRAME_OFFSET);
		areaDataFile.write(offsetBuffer, 0, 4);
	}

	/**
	 * Each kludge is written as 0x01, tag, ": " (a space alone for INTL, FMPT and TOPT), value,
	 * with no separator or terminator between kludges.
	 */
	private void putKludgesToBodyBuffer(ArrayList<Kludge> kludges) {
		for (Kludge kludge : kludges) {
			putByteToBodyBuffer(1);
			putTextToBodyBuffer(kludge.tag);
			putTextToBodyBuffer(FTNUtils.kludgeSeparator(kludge, true));
			putTextToBodyBuffer(kludge.value);
		}
	}

	/**
	 * Writes each char's low 8 bits as one byte, so a character above 255 loses its high bits.
	 */
	private void putTextToBodyBuffer(String text) {
		int i;
		for (i = 0; i < text.length(); i++) {
			putByteToBodyBuffer(text.charAt(i));
		}
	}

	/**
	 * Packs a date-time into one word: day in bits 0-4, month+1 in 5-8, year-1980 in 9-15,
	 * seconds/2 in 16-20, minutes in 21-26, hours in 27-31. For 13:45:31 the upper half is 15 +
	 * 45*32 + 13*2048, and the odd second is lost.
	 */
	private void putDatimeToBodyBuffer(Datime dt) {
		long value = 0;
		value |= dt.day & 0x1f;
		value |= (dt.month + 1 & 0x0f) << 5;
		value |= (dt.year - FIDO_EPOCH & 0x7f) << 9;
		value |= (dt.seconds / 2 & 0x1f) << 16;
		value |= (dt.minutes & 0x3f) << 21;
		value |= (dt.hours & 0x1f) << 27;				
		putWordToBodyBuffer(value);
	}

	/**
	 * Four little-endian shorts, 8 bytes: zone, net, node, point.
	 */
	private void putFTNAddressToBodyBuffer(FTNAddress addr) {
		putShortToBodyBuffer(addr.getZone());
		putShortToBodyBuffer(addr.getNet());
		putShortToBodyBuffer(addr.getNode());
		putShortToBodyBuffer(addr.getPoint());			
	}

	/**
	 * Copies at most fieldLength chars and pads with zeros; 'Bob' in a 36-byte field gives 3 bytes
	 * and then 33 zeros. A string of full length leaves no terminating zero.
	 */
	private void putFixedStringToBodyBuffer(String val, int fieldLength) {
		int fieldIdx = 0;
		for (; fieldIdx < val.length() && fieldIdx < fieldLength; fieldIdx++) {
			putByteToBodyBuffer(val.charAt(fieldIdx));
		}
		for (; fieldIdx < fieldLength; fieldIdx++) {
			putByteToBodyBuffer(0);
		}			
	}

	private void putFixedStringZToBodyBuffer(String val, int fieldLength) {
		int fieldIdx = 0;
		for (; fieldIdx < val.length() && fieldIdx < fieldLength - 1; fieldIdx++) {
			putByteToBodyBuffer(val.charAt(fieldIdx));
		}
		for (; fieldIdx < fieldLength; fieldIdx++) {
			putByteToBodyBuffer(0);
		}			
	}
	
	private void putShortToBodyBuffer(long value) {
		int i;
		for (i = 0; i < 2; i++) {
			putByteToBodyBuffer((int)(0xFFL & value));
			value >>>= 8;
		}
	}

	private void putWordToBodyBuffer(long value) {
		int i;
		for (i = 0; i < 4; i++) {
			putByteToBodyBuffer((int)(0xFFL & value));
			value >>>= 8;
		}		
	}

	/**
	 * Grows the buffer by 16384 bytes as soon as the index reaches its length, so there is always
	 * room for the next byte.
	 */
	private void putByteToBodyBuffer(int value) {
		bodyBuffer[bodyBufferIdx++] = (byte)(value & 0xff);
		if (bodyBufferIdx >= bodyBuffer.length) {
			bodyBuffer = Arrays.copyOf(bodyBuffer, bodyBuffer.length + INITIAL_BODY_BUFFER_SIZE / 2);
		}
	}
	
	/**
	 * Returns false when the data file is missing, and throws when the path names something other
	 * than a regular file.
	 */
	@Override
	public boolean checkAreaExists(Area chkArea) throws IOException {		
		boolean result;
		File areaDbFile = new File(chkArea.getPath());
		if (areaDbFile.exists()) {
			if (areaDbFile.isFile()) {
				result = true;
			} else {
				throw new IOException("Directory entry for echo area " + chkArea.getName() + " is not a file");				
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Re-reads the header, empties the index file, then walks the message chain from the first
	 * frame, appending one entry per normal message, so entry order follows chain order. It needs
	 * the paths set by openArea.
	 */
	@Override
	public void rebuildIndex() throws IOException {
		readAreaHeader();
		File indexFileEntry = new File(indexFilePath);
		FileOutputStream fos = new FileOutputStream(indexFileEntry);
		fos.close();
		FTNMessage rpMessage = getFirstMessageInfo();
		while (null != rpMessage) {
			appendAreaIndex(rpMessage.getUmsgid(), rpMessage.getFrameOffset(), rpMessage.getHashedTo(), rpMessage.getAttributes());
			rpMessage = getNextMessageInfo();
		}
	}

	@Override
	public void openArea(Area area) throws IOException {
		this.area = (EchoArea) area;
		int i;		
		String areaPath = area.getPath();
		// Derives the paths as createArea does. Both files open in rwd mode, so content writes are
		// synchronous; the header is read later, by readInfo or rebuildIndex.
		for (i = areaPath.length() - 1; i > 0; i--) {
			if (areaPath.charAt(i) == '.') break;
		}
		indexFilePath = areaPath.substring(0, i);
		lastReadFilePath = indexFilePath;
		indexFilePath = indexFilePath + ".sqi";
		lastReadFilePath = lastReadFilePath + ".sql";
		areaDataFile = new RandomAccessFile(new File(areaPath), "rwd");
		areaIndexFile = new RandomAccessFile(new File(indexFilePath), "rwd");
		indexLoaded = false;		
	}
	
	/**
	 * Loads the header into the EchoArea, failing if fewer than 256 bytes come back or the stored
	 * length is not 256.
	 */
	private void readAreaHeader() throws IOException {
		areaDataFile.seek(0);
		if (HEADER_SIZE != areaDataFile.read(areaHeaderBuffer, 0, HEADER_SIZE)) {
			throw new IOException("File too small");
		}
		if (areaHeaderBuffer[0] != 0 || 0x1 !=
				areaHeaderBuffer[1]) {
			throw new IOException("Bad SQD header size");
		}
		area.setMessagesNumber((int)getLongFromBufferDWord(areaHeaderBuffer, AREA_NUM_MSGS_OFFSET));
		area.setHighestMsgNumber(getLongFromBufferDWord(areaHeaderBuffer, AREA_HIGH_MSG_OFFSET));
		area.setSkipMessagesNumber(getLongFromBufferDWord(areaHeaderBuffer, AREA_SKIP_MSG_OFFSET));
		area.setHighWater((int)getLongFromBufferDWord(areaHeaderBuffer, AREA_HIGHWATER_OFFSET));
		area.setNextFreeUid(getLongFromBufferDWord(areaHeaderBuffer, AREA_NEXTUID_OFFSET));
		area.setBegFrame(getLongFromBufferDWord(areaHeaderBuffer, AREA_BEGFRAME_OFFSET));
		area.setLastFrame(getLongFromBufferDWord(areaHeaderBuffer, AREA_LASTFRAME_OFFSET));
		area.setFirstFreeFrame(getLongFromBufferDWord(areaHeaderBuffer, AREA_FIRSTFREE_OFFSET));
		area.setLastFreeFrame(getLongFromBufferDWord(areaHeaderBuffer, AREA_LASTFREE_OFFSET));
		area.setFramesEnd(getLongFromBufferDWord(areaHeaderBuffer, AREA_FRAMESEND_OFFSET));
		area.setMaxMessages(getLongFromBufferDWord(areaHeaderBuffer, AREA_MAXMSG_OFFSET));
		// Keep days and frame header size are unsigned little-endian shorts.
		int value = areaHeaderBuffer[AREA_KEEPDAYS_OFFSET + 1] & 0xFF;
		value *= 256;
		value += areaHeaderBuffer[AREA_KEEPDAYS_OFFSET] & 0xFF;
		area.setKeepDays(value);
		value = areaHeaderBuffer[AREA_SZSQHDR_OFFSET + 1] & 0xFF;
		value *= 256;
		value += areaHeaderBuffer[AREA_SZSQHDR_OFFSET] & 0xFF;
		area.setFrameHeaderSize(value);
		messageFrameBuffer = new byte[area.getFrameHeaderSize()];
	}
	
	/**
	 * Reads the header and requires exactly one 12-byte index entry per message (10 messages need
	 * 120 bytes). It then loads last-read, which defaults to 1 when the file is missing or empty.
	 */
	@Override
	public void readInfo() throws IOException, BrokenIndexException {		
		readAreaHeader();
		File chkIdx = new File(indexFilePath);
		if (!chkIdx.exists()) {
			throw new BrokenIndexException("Index file of echoarea " + area.getName() + " not found");
		} else {
			if (chkIdx.length() != area.getMessagesNumber() * INDEX_ENTRY_SIZE) {
				throw new BrokenIndexException("Index file of echoarea " + area.getName() + " seems to be broken");
			}
		}
		File lastRead = new File(lastReadFilePath);
		int lastReadVal = 1;
		if (lastRead.exists() && 0 != lastRead.length()) {
			areaLastReadFile = new RandomAccessFile(lastRead, "r");
			areaLastReadFile.read(dwordBuffer, 0, 4);
			lastReadVal = (int)getLongFromBufferDWord(dwordBuffer, 0);
			areaLastReadFile.close();
		}
		area.setLastRead(lastReadVal);
	}
	
	/**
	 * Sets the cursor and the file position together, so getNextMessageInfo continues from that
	 * frame.
	 */
	public void seekToOffset(long offset, int messageNumber) throws IOException {
		currentOffset = offset;
		currentMessageNumber = messageNumber;
		areaDataFile.seek(offset);
	}
	
	/**
	 * Restarts the cursor at the first message; returns null for an empty chain.
	 */
	@Override
	public FTNMessage getFirstMessageInfo() throws IOException {
		currentOffset = area.getBegFrame();
		currentMessageNumber = 1;
		return 0 == currentOffset ? null : getNextMessageInfo();
	}
	
	/**
	 * Reads frame headers along the next pointers and returns the first normal frame, leaving the
	 * cursor on its successor; returns null at the chain end. Bodies are not read.
	 */
	@Override
	public FTNMessage getNextMessageInfo() throws IOException {
		FTNMessage ftnMessage;
		while (currentOffset != 0) {
			ftnMessage = new FTNMessage();
			ftnMessage.setNumber(currentMessageNumber);
			ftnMessage.setFrameOffset(currentOffset);
			areaDataFile.seek(currentOffset);
			readMessageFromCurrPos(ftnMessage, false);
			currentOffset = ftnMessage.getNextFrameOffset();
			currentMessageNumber++;
			if (ftnMessage.getFrameType() == FTNMessage.FRAME_TYPE_NORMAL) {
				return ftnMessage;
			} else if (FTNMessage.FRAME_TYPE_UPDATE != ftnMessage.getFrameType()) { /* frames of type 3 are skipped */
				throw new IOException("Unexpected frame type");
			}
		}
		return null;
	}
	
	/**
	 * Linear scan of the index; the message number is the entry's position plus one.
	 */
	public void seekToUmsgid(long umsgid) throws IOException {
		if (!indexLoaded) loadIndex();
		int msgNum = 1;
		for (IndexEntry idx : areaIndex) {
			if (idx.umsgid == umsgid) {
				seekToOffset(idx.frameOffset, msgNum);
				return;
			}
			msgNum++;
		}
		throw new IOException("Lost message frame " + String.valueOf(umsgid));		
	}

	@Override
	public int getMessageNumberByUmsgid(long umsgid) throws IOException {
		if (!indexLoaded) loadIndex();
		int msgNum = 1;
		for (IndexEntry idx : areaIndex) {
			if (idx.umsgid == umsgid) {
				return msgNum;
			}
			msgNum++;
		}
		throw new IOException("Lost message frame " + String.valueOf(umsgid));		
	}

	/**
	 * Numbers are 1-based: message n uses entry n-1.
	 */
	@Override
	public void seekToMessage(int messageNumber) throws IOException {
		if (!indexLoaded) loadIndex();
		if (messageNumber > indexEntries) throw new IOException("Attempt to access to non-existing message");
		seekToOffset(areaIndex[messageNumber - 1].frameOffset, messageNumber);
	}
	
	@Override
	public void readMessage(FTNMessage message, int messageNumber, boolean readBody) throws IOException {
		message.setNumber(messageNumber);
		seekToMessage(messageNumber);	
		message.setFrameOffset(areaIndex[messageNumber - 1].frameOffset);
		readMessageFromCurrPos(message, readBody);
	}
	
	/**
	 * Decodes one frame from the current file position, reading in sequence: the frame header,
	 * then, for normal frames only, the message header, the kludges and optionally the body. Any
	 * other frame type returns with only the frame fields set.
	 */
	private void readMessageFromCurrPos(FTNMessage message, boolean readBody) throws IOException {
		if (area.getFrameHeaderSize() != areaDataFile.read(messageFrameBuffer, 0, area.getFrameHeaderSize())) {
			throw new IOException("Cannot read message frame header");
		}
		// Bytes 53 44 AE AF are the little-endian form of the signature word writeMessageFrame
		// writes.
		if (0x53 != (messageFrameBuffer[0] & 0xFF) ||
			0x44 != (messageFrameBuffer[1] & 0xFF) ||
			0xae != (messageFrameBuffer[2] & 0xFF) ||			
			0xaf != (messageFrameBuffer[3] & 0xFF)) {
				throw new IOException("Bad message frame signature");
		}
		message.setNextFrameOffset(getLongFromBufferDWord(messageFrameBuffer, FRAME_NEXTFRAME_OFFSET));
		message.setPrevFrameOffset(getLongFromBufferDWord(messageFrameBuffer, FRAME_PREVFRAME_OFFSET));
		message.setFrameDataSize(getLongFromBufferDWord(messageFrameBuffer, FRAME_FRAMESIZE_OFFSET));
		message.setMessageBlockLength(getLongFromBufferDWord(messageFrameBuffer, FRAME_MSGSIZE_OFFSET));
		message.setCtlLength(getLongFromBufferDWord(messageFrameBuffer, FRAME_CTLSIZE_OFFSET));
		message.setFrameType(getIntFromBufferWord(messageFrameBuffer, FRAME_FRAMETYPE_OFFSET));
		if (message.getFrameType() != FTNMessage.FRAME_TYPE_NORMAL) { /* only normal frames carry a message */
			return;
		}

		if (MESSAGE_HEADER_SIZE != areaDataFile.read(messageHeaderBuffer, 0, MESSAGE_HEADER_SIZE)) {
			throw new IOException("Cannot read message header");
		}
		
		message.setAttributes(getLongFromBufferDWord(messageHeaderBuffer, 0));
		message.setFrom(getStringFromBuffer(messageHeaderBuffer, 4, 36));
		message.setTo(getStringFromBuffer(messageHeaderBuffer, 40, 36));
		message.setSubject(getStringFromBuffer(messageHeaderBuffer, 76, 72));
		getFTNAddressFromBuffer(message.getFromAddress(), messageHeaderBuffer, 148);
		getFTNAddressFromBuffer(message.getToAddress(), messageHeaderBuffer, 156);
		getDatimeFromBuffer(messageHeaderBuffer, 164);
		message.setWrittenTime(year, month, day, hour, minute, second);
		getDatimeFromBuffer(messageHeaderBuffer, 168);
		message.setArrivedTime(year, month, day, hour, minute, second);
		// The high byte is read unmasked, so the zone is signed: bytes C4 FF give -1*256 + 196 =
		// -60.
		int value = messageHeaderBuffer[173];
		value *= 256;
		value += messageHeaderBuffer[172] & 0xFF;
		message.setSenderTZ(value);
		message.setReplyTo(getLongFromBufferDWord(messageHeaderBuffer, 174));
		for (int i = 0; i < 9; i++) {
			long reply = getLongFromBufferDWord(messageHeaderBuffer, 178 + i * 4);
			if (reply != 0) message.addReply(reply);
		}
		message.setUmsgid(getLongFromBufferDWord(messageHeaderBuffer, MESSAGE_UMSGID_OFFSET));
		message.setStrDate(getStringFromBuffer(messageHeaderBuffer, 218, 20));
		message.setEchoArea(area.getName());
		
		// The control buffer grows to the block size plus 1024 spare bytes, up to the 128000 cap.
		int ctlBlockSize = (int) message.getCtlLength();
		if (ctlBlockSize > ctlBufferSize) {
			if (ctlBlockSize > CTL_BUFFER_MAX_SIZE) throw new IOException("Message control block is too large");
			ctlBufferSize = ctlBlockSize + 1024;
			ctlBuffer = new byte[ctlBufferSize];
		}
		
		// Kludges are cleared even for an empty block, so a reused message object keeps none from
		// before.
		message.clearKludges();
		if (ctlBlockSize > 0) {
			if (ctlBlockSize != areaDataFile.read(ctlBuffer, 0, ctlBlockSize)) {
				throw new IOException("Cannot read message control block");				
			}
			kp.parseKludges(ctlBuffer, 0, ctlBlockSize, message);
		}

		cpManager.assignConvertor(message);
		
		if (readBody) {
			// The body is what is left of the message block after the control block and the
			// message header: 500 - 40 - 238 = 222 bytes.
			int bodyLength = (int) message.getMessageBlockLength() - (int) message.getCtlLength() - MESSAGE_HEADER_SIZE; 
			if (bodyLength > bodyBuffer.length) {
				if (bodyLength > BODY_BUFFER_MAX_SIZE) throw new IOException("Message is too large");
				bodyBuffer = new byte[bodyLength + 1024];
			}
			if (bodyLength != areaDataFile.read(bodyBuffer, 0, bodyLength)) {
				throw new IOException("Cannot read message");
			}
			// Bytes up to the first zero become chars one for one; no code page conversion happens
			// here.
			String body = getStringFromBuffer(bodyBuffer, 0, bodyLength);
			message.setText(body);
		}		
	}

	/**
	 * Walks the chain, adds each message to the area and recounts unread messages from the READ
	 * attribute.
	 */
	@Override
	public void readMessagesList() throws IOException {
		int unread = 0;
		FTNMessage ftnMessage = getFirstMessageInfo();
		while (null != ftnMessage) {
			if (FTNMessage.FRAME_TYPE_UPDATE == ftnMessage.getFrameType()) {
				continue;
			}
			if (ftnMessage.getFrameType() != FTNMessage.FRAME_TYPE_NORMAL) {
				throw new IOException("Unexpected frame type");
			}
			area.addMessage(ftnMessage);
			if (0 == (ftnMessage.getAttributes() & FTNMessage.MSG_ATTR_READ)) unread++;
			ftnMessage = getNextMessageInfo();	
		}
		area.setUnreadNumber(unread);
	}	

	/**
	 * Overwrites the first word of the last-read file with the unique id and mirrors it in the
	 * EchoArea.
	 */
	@Override
	public void setLastRead(long umsgid) throws IOException {
		File lastRead = new File(lastReadFilePath);
		areaLastReadFile = new RandomAccessFile(lastRead, "rw");
		areaLastReadFile.seek(0);
		FTNUtils.putWordToBuffer(dwordBuffer, 0, umsgid);
		areaLastReadFile.write(dwordBuffer, 0, 4);
		areaLastReadFile.close();
		area.setLastRead(umsgid);
	}

	/**
	 * Frees messages from the head of the chain while the area holds more than the maximum; a
	 * maximum of 0 means no limit. The index is then rebuilt once for all deletions.
	 */
	@Override
	public void deleteExpiredMessages() throws IOException {
		while (area.getMaxMessages() > 0 && 
				area.getMessagesNumber() > area.getMaxMessages()) {
			FTNMessage message = getFirstMessageInfo();
			freeMessageFrame(message);			
		}
		rebuildIndex();
		indexLoaded = false;
	}

	/**
	 * Removes the frame from the message chain, makes it a free frame at the tail of the free
	 * chain, and updates the header counts and last-read. It relies on the offsets held in message
	 * matching the file.
	 */
	private void freeMessageFrame(FTNMessage message) throws IOException {
		// Messages at or below the high-water number shift down by one, so the mark moves down
		// with them.
		if (message.getNumber() <= area.getHighWater()) {
			area.setHighWater(area.getHighWater() - 1);
			FTNUtils.putWordToBuffer(dwordBuffer, 0, area.getHighWater());
			areaDataFile.seek(AREA_HIGHWATER_OFFSET);
			areaDataFile.write(dwordBuffer);
		}
		if (0 == (message.getAttributes() & FTNMessage.MSG_ATTR_READ)) {
			area.setUnreadNumber(area.getUnreadNumber() - 1);				
		}
		FTNUtils.putWordToBuffer(dwordBuffer, 0, message.getNextFrameOffset());
		// The predecessor's next field, or the first-message word, takes this frame's next; the
		// successor's prev field, or the last-message word, takes its prev. The two checks test
		// that the header's chain ends agree with the frame.
		if (message.getPrevFrameOffset() == 0) {
			if (area.getBegFrame() != message.getFrameOffset()) {
				throw new IOException("Squish message base incosistency found: message has prevous frame offset equal zero, but first message offset of area points to another message.");
			}
			areaDataFile.seek(AREA_BEGFRAME_OFFSET);
			area.setBegFrame(message.getNextFrameOffset());
		} else {
			areaDataFile.seek(message.getPrevFrameOffset() + FRAME_NEXTFRAME_OFFSET);
		}			
		areaDataFile.write(dwordBuffer);
		FTNUtils.putWordToBuffer(dwordBuffer, 0, message.getPrevFrameOffset());
		if (message.getNextFrameOffset() == 0) {
			if (area.getLastFrame() != message.getFrameOffset()) {
				throw new IOException("Squish message base incosistency found: message has next frame offset equal zero, but last message offset of area points to another message.");
			}
			areaDataFile.seek(AREA_LASTFRAME_OFFSET);
			area.setLastFrame(message.getPrevFrameOffset());
		} else {
			areaDataFile.seek(message.getNextFrameOffset() + FRAME_PREVFRAME_OFFSET);			
		}	
		areaDataFile.write(dwordBuffer);
		// Zeroes the message-length and control-length words at 16 and 20 but keeps the frame
		// size, which storeNewMessage's first-fit search reads later.
		areaDataFile.seek(message.getFrameOffset() + FRAME_MSGSIZE_OFFSET);
		FTNUtils.putWordToBuffer(dwordBuffer, 0, 0);
		areaDataFile.write(dwordBuffer, 0, 4);
		areaDataFile.write(dwordBuffer, 0, 4);
		areaDataFile.seek(message.getFrameOffset() + FRAME_FRAMETYPE_OFFSET);
		FTNUtils.putShortToBuffer(dwordBuffer, 0, FTNMessage.FRAME_TYPE_FREE);
		areaDataFile.write(dwordBuffer, 0, 2);
		FTNUtils.putWordToBuffer(dwordBuffer, 0, 0);
		areaDataFile.seek(message.getFrameOffset() + FRAME_NEXTFRAME_OFFSET);
		areaDataFile.write(dwordBuffer);
		// The freed frame becomes the free tail: its next is 0 and its prev is the old last free
		// frame.
		FTNUtils.putWordToBuffer(dwordBuffer, 0, area.getLastFreeFrame());
		areaDataFile.write(dwordBuffer); /* prev frame offset */
		FTNUtils.putWordToBuffer(dwordBuffer, 0, message.getFrameOffset());
		if (area.getLastFreeFrame() != 0) { /* sets next frame offset of last free frame */
			areaDataFile.seek(area.getLastFreeFrame() + FRAME_NEXTFRAME_OFFSET);
			areaDataFile.write(dwordBuffer);
		}
		// If the free chain was empty, this frame also becomes its head.
		if (0 == area.getFirstFreeFrame()) {
			areaDataFile.seek(AREA_FIRSTFREE_OFFSET);
			areaDataFile.write(dwordBuffer);
			area.setFirstFreeFrame(message.getFrameOffset());
		}
		areaDataFile.seek(AREA_LASTFREE_OFFSET);
		areaDataFile.write(dwordBuffer);
		area.setLastFreeFrame(message.getFrameOffset());
		// One message fewer; the count goes into both the count word and the highest-number word.
		area.setMessagesNumber(area.getMessagesNumber() - 1);
		FTNUtils.putWordToBuffer(dwordBuffer, 0, area.getMessagesNumber());
		areaDataFile.seek(AREA_NUM_MSGS_OFFSET); /* number of messages in area */
		areaDataFile.write(dwordBuffer);
		areaDataFile.write(dwordBuffer); /* highest message number in area */
		// When the last-read message is freed, last-read moves to the unique id of the following
		// message, or of the preceding one at the tail, read 28 + 214 bytes into that frame.
		if (area.getMessagesNumber() == 0) {
			setLastRead(0);
		} else if (message.getUmsgid() == area.getLastRead()) {
			if (message.getNextFrameOffset() != 0) {
				areaDataFile.seek(message.getNextFrameOffset() + FRAME_HEADER_SIZE + MESSAGE_UMSGID_OFFSET);
			} else {
				areaDataFile.seek(message.getPrevFrameOffset() + FRAME_HEADER_SIZE + MESSAGE_UMSGID_OFFSET);
			}
			areaDataFile.read(dwordBuffer, 0, 4);
			long newLastRead = getLongFromBufferDWord(dwordBuffer, 0);
			setLastRead(newLastRead);
		}
	}

	/**
	 * After freeing the frame, rewrites the index from the deleted message's slot by walking the
	 * chain from its successor, so later messages move down one number, then truncates to one
	 * entry per message. Deleting message 3 of 5 rewrites the entries at bytes 24 and 36 and cuts
	 * the file to 48 bytes.
	 */
	@Override
	public void deleteMessage(FTNMessage message) throws IOException {
		freeMessageFrame(message);
		File idxFileEntry = new File(indexFilePath);
		RandomAccessFile idxFile = new RandomAccessFile(idxFileEntry, "rwd");
		idxFile.seek((message.getNumber() - 1) * INDEX_ENTRY_SIZE);
		if (0 != message.getNextFrameOffset()) {
			seekToOffset(message.getNextFrameOffset(), message.getNumber());
			FTNMessage rbMessage;
			while (null != (rbMessage = getNextMessageInfo())) {
				writeIndexEntry(idxFile, rbMessage.getUmsgid(), rbMessage.getFrameOffset(), rbMessage.getHashedTo(), rbMessage.getAttributes());				
			}
		}
		idxFile.setLength(area.getMessagesNumber() * INDEX_ENTRY_SIZE);
		idxFile.close();
		indexLoaded = false;
	}

	@Override
	public void closeArea() throws IOException {
		areaDataFile.close();
		areaIndexFile.close();
	}

	/**
	 * Bytes 00 01 00 00 give 256; the result is never negative.
	 */
	private long getLongFromBufferDWord(byte[] buffer, int offset) { // reads little-endian four bytes at offset into long
		long longValue = buffer[offset + 3] & 0xFF;
		longValue *= 256;
		longValue += buffer[offset + 2] & 0xFF;
		longValue *= 256;
		longValue += buffer[offset + 1] & 0xFF;
		longValue *= 256;
		longValue += buffer[offset] & 0xFF;
		return longValue;
	}
	
	private int getIntFromBufferWord(byte[] buffer, int offset) { // reads little-endian two bytes at offset into integer
		int value = buffer[offset + 1] & 0xFF;
		value *= 256;
		value += buffer[offset] & 0xFF;
		return value;
	}
	
	/**
	 * Stops at the first zero byte or at maxLength, mapping each byte 0-255 to the char of the
	 * same value, staged in chunks of 1024 chars.
	 */
	private String getStringFromBuffer(byte[] buffer, int offset, int maxLength) {
		int i;
		int preSbIdx = 0;
		sb.setLength(0);
		for (i = 0; i < maxLength; i++) {
			if (buffer[offset + i] == 0) break;
			preSb[preSbIdx++] = (char)(buffer[offset + i] & 0xff);
			if (preSbIdx >= PRESB_SIZE) {
				sb.append(preSb, 0, preSbIdx);
				preSbIdx = 0;
			}
		}
		if (preSbIdx >= 0) {
			sb.append(preSb, 0, preSbIdx);
		}
		return sb.toString();
	}
	
	private void getFTNAddressFromBuffer(FTNAddress address, byte[] buffer, int offset) {
		int zone, net, node, point;
		zone = buffer[offset + 1] & 0xFF;
		zone *= 256;
		zone += buffer[offset] & 0xFF;		
		net = buffer[offset + 3] & 0xFF;
		net *= 256;
		net += buffer[offset + 2] & 0xFF;		
		node = buffer[offset + 5] & 0xFF;
		node *= 256;
		node += buffer[offset + 4] & 0xFF;		
		point = buffer[offset + 7] & 0xFF;
		point *= 256;
		point += buffer[offset + 6] & 0xFF;
		address.setValues(zone, net, node, point, "");
	}

	/**
	 * Reverses putDatimeToBodyBuffer: month comes back zero-based and seconds are doubled, so they
	 * are always even.
	 */
	private void getDatimeFromBuffer(byte[] buffer, int offset) {
		day = buffer[offset] & 0x1F;
		month = (buffer[offset] & 0xE0) >> 5 | (buffer[offset + 1] & 0x01) << 3;
		month--;
		year = ((buffer[offset + 1] & 0xFE) >> 1) + FIDO_EPOCH;
		second = (buffer[offset + 2] & 0x1F) << 1;
		minute = (buffer[offset + 2] & 0xE0) >> 5 | (buffer[offset + 3] & 0x07) << 3;
		hour = (buffer[offset + 3] & 0xF8) >> 3;
	}

}
