/*
 * Batch file whose reported name ignores the real file name and is rebuilt from the clock on each
 * getName call.
 */
package com.telvarix.aftershock;

import java.io.IOException;
import java.util.Calendar;

public class BatchPacketFile extends BatchFile {
	BatchPacketFile(String path, int postAction) throws IOException {
		super(path, postAction);
	}
	
	@Override
	public String getName() {
		Calendar now = Calendar.getInstance();
		// Seconds since the epoch as eight lower-case hex digits, e.g. 0x65000000 seconds gives
		// 65000000.pkt.
		return String.format("%08x.pkt", now.getTimeInMillis()/1000);
	}
}
