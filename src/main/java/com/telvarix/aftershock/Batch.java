package com.telvarix.aftershock;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Base for outbound batches. The FLAVOUR_* constants index both character arrays.
 */
public class Batch {

	public static final int FLAVOUR_CRASH = 0;
	public static final int FLAVOUR_DIRECT = 1;
	public static final int FLAVOUR_HOLD = 2;
	public static final int FLAVOUR_NORMAL = 3;
	public static final int FLAVOUR_IMMEDIATE = 4;

	/** c - crash, d - direct, h - hold, f - default/normal, 
		i - immediate. */
	public static final char[] bundleFlavourChars = {'c','d','h','f','i'};

	/** c - crash, d - direct, h - hold, o - default/normal, 
		i - immediate. Packets only. */
	public static final char[] packetFlavourChars = {'c','d','h','o','i'};

	protected int flavour;
	protected ArrayList< BatchFile > batchFiles;
	
	Batch() {
		batchFiles = new ArrayList<BatchFile>();
	}

	/**
	 * Empty here; subclasses may override it.
	 */
	public void updateBatchFile() throws IOException {
	}

	public void markFileSent(int fileIndex) throws IOException {
	}
	
	
}
