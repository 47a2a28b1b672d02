/*
 * A batch holding one packet file of the given flavour; marking it sent deletes that file.
 */
package com.telvarix.aftershock;

import java.io.IOException;

public class PacketBatch extends Batch {

	PacketBatch(String fileName, int flavour) throws IOException {
		batchFiles.add(new BatchPacketFile(fileName, flavour));
	}
	
	@Override
	public void markFileSent(int index) throws IOException {
		BatchFile ent = batchFiles.get(index);
		ent.getFile().delete();
	}
	
}
