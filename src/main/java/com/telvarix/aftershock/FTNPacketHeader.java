/*
 * Converts a fixed-layout binary packet header between a byte array and the fields of this class.
 * parseBuffer decodes a received header and fillBuffer encodes one to send. Each field is a 2-byte
 * word at a fixed offset, read low byte first except the capability word and the extended product
 * code, which are read high byte first. The product code and product version are each split across
 * two words and rebuilt from both. The two methods are not exact inverses: fillBuffer stamps the
 * current time and a fixed version instead of the parsed ones, and writes fields parseBuffer never
 * reads.
 */
package com.telvarix.aftershock;

import java.io.IOException;
import java.util.Calendar;

public class FTNPacketHeader {

	/**
	 * Byte offsets from the start of the header. Every field is two bytes, so offsets step by 2,
	 * except the 8-byte password at 26, which pushes the next field to 34.
	 */
	final static int ORIG_NODE_OFFSET = 0;
	final static int DEST_NODE_OFFSET=2;  // Destination node
	final static int YEAR_OFFSET = 4;
	final static int MONTH_OFFSET = 6;
	final static int DAY_OFFSET = 8;
	final static int HOUR_OFFSET = 10;
	final static int MINUTE_OFFSET = 12;
	final static int SECOND_OFFSET = 14;
	final static int BAUD_OFFSET = 16;
	final static int PKT_VERSION_OFFSET = 18;
	final static int ORIG_NET_OFFSET = 20;
	final static int DEST_NET_OFFSET = 22;
	final static int PROD_CODE_OFFSET = 24;  // Product code (lo byte)
	final static int PASSWORD_OFFSET = 26; // Password, zero-terminated, up to 8 chars
	final static int ORIG_ZONE_OFFSET = 34; // Originating 'zone' (lsb-version)
	final static int DEST_ZONE_OFFSET = 36; // Destination 'zone' (lsb-version)
	final static int AUX_NET_OFFSET = 38;
	final static int CAPABILITY_WORD_OFFSET = 40; // Swapped order
	final static int PRODCODE_EXT_OFFSET = 42; // MSB form of product code
	final static int ORIG_ZONE2_OFFSET = 46;
	final static int DEST_ZONE2_OFFSET = 48;
	final static int ORIG_POINT_OFFSET = 50;
	final static int DEST_POINT_OFFSET = 52;
	final static int PROD_DATA_OFFSET = 54;
	final static int PROD_DATA2_OFFSET = 56;
	// Second copy of the capability word, low byte first
	final static int CAPABILITY_WORD2_OFFSET = 44; 

	/**
	 * Written by fillBuffer in place of the version field, which only parseBuffer sets.
	 */
	final static int PACKET_VERSION = 2;

	int origNode;
	int destNode;
	int year;
	int month;
	int day;
	int hour;
	int minute;
	int second;
	int baud;
	int version;
	int origNet;
	int destNet;
	/**
	 * Built by parseBuffer from two words. The low byte of productCode and the high byte of
	 * productVersion come from the word at PROD_CODE_OFFSET; the other halves come from the word
	 * at PRODCODE_EXT_OFFSET.
	 */
	int productCode;
	int productVersion;
	String password;
	int origZone;
	int destZone;
	int auxNet;
	int capabilityWord;
	int origPoint;
	int destPoint;

	public void parseBuffer(byte[] buffer) throws IOException {
		// Cleared first because the bytes below are OR-ed in; without this, a second parse on the
		// same object would mix in bits from the previous header.
		productCode=0;
		productVersion=0;
		origNode= getWordFromBuffer(buffer, ORIG_NODE_OFFSET);
		destNode= getWordFromBuffer(buffer, DEST_NODE_OFFSET);
		year= getWordFromBuffer(buffer, YEAR_OFFSET);
		month= getWordFromBuffer(buffer, MONTH_OFFSET);
		day= getWordFromBuffer(buffer, DAY_OFFSET);
		hour= getWordFromBuffer(buffer, HOUR_OFFSET);
		minute= getWordFromBuffer(buffer, MINUTE_OFFSET);
		second= getWordFromBuffer(buffer, SECOND_OFFSET);
		baud= getWordFromBuffer(buffer, BAUD_OFFSET);
		version= getWordFromBuffer(buffer, PKT_VERSION_OFFSET);
		origNet= getWordFromBuffer(buffer, ORIG_NET_OFFSET);
		destNet= getWordFromBuffer(buffer, DEST_NET_OFFSET);
		// Example: bytes 0x12,0x34 at 24 give tmp 0x3412, so productCode takes 0x12 and
		// productVersion takes 0x3400. Bytes 0x56,0x78 at 42 then give 0x5678, adding 0x5600 and
		// 0x78 for productCode 0x5612 and productVersion 0x3478.
		int tmp= getWordFromBuffer(buffer, PROD_CODE_OFFSET);
		productCode |= tmp & 0xFF;
		productVersion |= tmp & 0xFF00;
		password= getStringFromBuffer(buffer, PASSWORD_OFFSET, 8);
		origZone= getWordFromBuffer(buffer, ORIG_ZONE_OFFSET);
		destZone= getWordFromBuffer(buffer, DEST_ZONE_OFFSET);
		auxNet= getWordFromBuffer(buffer, AUX_NET_OFFSET);
		// Read high byte first, unlike the words around it. fillBuffer writes this value here with
		// the reversed-order writer and again at CAPABILITY_WORD2_OFFSET, which parseBuffer never
		// reads.
		capabilityWord = getRevWordFromBuffer(buffer, CAPABILITY_WORD_OFFSET);
		tmp = getRevWordFromBuffer(buffer, PRODCODE_EXT_OFFSET);
		productCode |= tmp & 0xFF00;
		productVersion |= tmp & 0xFF;
		origPoint = getWordFromBuffer(buffer, ORIG_POINT_OFFSET);
		destPoint = getWordFromBuffer(buffer, DEST_POINT_OFFSET);
		// A net of 0xFFFF is replaced: with a nonzero origPoint the aux net is used, otherwise
		// destNet. This relies on origPoint and auxNet having been read above.
		if (0xFFFF == origNet) {
			if (origPoint != 0)
				origNet = auxNet;
			else
				origNet = destNet;
		}
		// Checked last, so when this exception is thrown every field already holds the rejected
		// header's values.
		if (destZone==0) {
			throw new IOException("Zero zone in packet header is not supported");
		}
	}

	public void fillBuffer(byte[] buffer) {
		// The date and time come from this clock, not from the year..second fields. Calendar.MONTH
		// counts from 0, so January is written as 0.
		Calendar c = Calendar.getInstance();
		
		FTNUtils.putShortToBuffer(buffer, ORIG_NODE_OFFSET, origNode);
		FTNUtils.putShortToBuffer(buffer, DEST_NODE_OFFSET, destNode);
		FTNUtils.putShortToBuffer(buffer, YEAR_OFFSET, c.get(Calendar.YEAR));
		FTNUtils.putShortToBuffer(buffer, MONTH_OFFSET, c.get(Calendar.MONTH));
		FTNUtils.putShortToBuffer(buffer, DAY_OFFSET, c.get(Calendar.DAY_OF_MONTH));
		FTNUtils.putShortToBuffer(buffer, HOUR_OFFSET, c.get(Calendar.HOUR_OF_DAY));
		FTNUtils.putShortToBuffer(buffer, MINUTE_OFFSET, c.get(Calendar.MINUTE));
		FTNUtils.putShortToBuffer(buffer, SECOND_OFFSET, c.get(Calendar.SECOND));
		FTNUtils.putShortToBuffer(buffer, BAUD_OFFSET, baud);
		FTNUtils.putShortToBuffer(buffer, PKT_VERSION_OFFSET, PACKET_VERSION);
		FTNUtils.putShortToBuffer(buffer, ORIG_NET_OFFSET, origNet);
		FTNUtils.putShortToBuffer(buffer, DEST_NET_OFFSET, destNet);
		// Packs the halves back the way parseBuffer splits them: productCode 0x5612 with
		// productVersion 0x3478 gives 0x3412 here and 0x5678 for the extended word.
		int tmp=(productCode & 0xFF) | (productVersion & 0xFF00);
		FTNUtils.putShortToBuffer(buffer, PROD_CODE_OFFSET, tmp);
		FTNUtils.putFixedStringToBuffer(buffer, PASSWORD_OFFSET, password, 8);
		FTNUtils.putShortToBuffer(buffer, ORIG_ZONE_OFFSET, origZone);
		FTNUtils.putShortToBuffer(buffer, DEST_ZONE_OFFSET, destZone);
		// Aux net is always written as 0, whatever auxNet holds.
		FTNUtils.putShortToBuffer(buffer, AUX_NET_OFFSET, 0);
		FTNUtils.putRevShortToBuffer(buffer, CAPABILITY_WORD_OFFSET, capabilityWord);
		tmp= (productCode & 0xFF00) | (productVersion & 0xFF); 
		FTNUtils.putRevShortToBuffer(buffer, PRODCODE_EXT_OFFSET, tmp);
		FTNUtils.putShortToBuffer(buffer, CAPABILITY_WORD2_OFFSET, capabilityWord);
		FTNUtils.putShortToBuffer(buffer, ORIG_ZONE2_OFFSET, origZone);
		FTNUtils.putShortToBuffer(buffer, DEST_ZONE2_OFFSET, destZone);
		FTNUtils.putShortToBuffer(buffer, ORIG_POINT_OFFSET, origPoint);
		FTNUtils.putShortToBuffer(buffer, DEST_POINT_OFFSET, destPoint);
		FTNUtils.putShortToBuffer(buffer, PROD_DATA_OFFSET, 0);
		FTNUtils.putShortToBuffer(buffer, PROD_DATA2_OFFSET, 0);
	}

	public int getOrigNode() { return origNode; }
	public int getDestNode() { return destNode; }
	public int getOrigNet() { return origNet; }
	public int getDestNet() { return destNet; }
	public int getOrigZone() { return origZone; }
	public int getDestZone() { return destZone; }
	public String getPassword() { return password; }
	public int getVersion() { return version; }
	
	public void setOrigNode(int value) { origNode=value; }
	public void setDestNode(int value) { destNode = value; }
	public void setBaudRate(int value) { baud=value; }
	public void setOrigNet(int value) { origNet = value; }
	public void setDestNet(int value) { destNet = value; }
	public void setOrigZone(int value) { origZone = value; }
	public void setDestZone(int value) { destZone = value; }
	public void setProductCode(int value) { productCode = value; }
	public void setPassword(String value) { password = value; }
	public void setProductVersion(int value) { productVersion = value; }
	public void setCapabilityWord(int value) { capabilityWord = value; }
	public void setOrigPoint(int value) { origPoint = value; }
	public void setDestPoint(int value) { destPoint = value; }

	/**
	 * Low byte first: bytes 0x34,0x12 give 0x1234. Masking with 0xFF stops a signed byte from
	 * sign-extending, so the result always falls in 0..65535.
	 */
	private int getWordFromBuffer(byte[] buffer, int offset) {
		int value=(buffer[offset+1]) & 0x000000FF;
		value*=256;
		value+=buffer[offset] & 0x000000FF;
		return value;
	}
	/**
	 * High byte first: bytes 0x34,0x12 give 0x3412.
	 */
	private int getRevWordFromBuffer(byte[] buffer, int offset) {
		int value=(buffer[offset]) & 0x000000FF;
		value*=256;
		value+=buffer[offset+1] & 0x000000FF;
		return value;
	}
	/**
	 * Copies up to maxLength bytes, stopping at the first zero byte, and maps each byte to the
	 * char of the same value 0..255. A field with no zero byte yields exactly maxLength chars.
	 */
	private String getStringFromBuffer(byte[] buffer, int offset, int maxLength) {
		StringBuilder sb = new StringBuilder(maxLength);
		for (int i=0; i<maxLength && buffer[offset+i]!=0 ; i++) {
			sb.append((char)(buffer[offset+i] & 0xFF));
		}
		return sb.toString();
	}

}
