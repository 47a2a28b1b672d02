/*
 * Wraps a file queued for batch transfer: the constructor checks that it exists and records its
 * size and modification time once, postAction holds one of the POST_ACTION codes, and markSent
 * sets the flag that isSent reports.
 */
package com.telvarix.aftershock;

import java.io.File;
import java.io.IOException;

public class BatchFile {
	public static final int POST_ACTION_NOTHING = 0;
	public static final int POST_ACTION_REMOVE = 1;
	public static final int POST_ACTION_TRUNCATE = 2;
	Boolean sent = false;
	
	private File file;
	private int postAction;
	private long fileSize;
	private long fileTime;
	
	BatchFile (String path, int postAction) throws IOException {
		file = new File(path);
		if (!file.exists()) {
			throw new IOException("File not found: "+path);
		}
		this.postAction = postAction;
		fileSize = file.length();
		// lastModified is in milliseconds, so dividing by 1000 stores whole seconds; neither size
		// nor time is refreshed after construction.
		fileTime = file.lastModified()/1000;
	}
	
	public void markSent() {
		sent = true;
	}
	
	public File getFile() {
		return file;
	}
	
	public String getPath() {
		return file.getAbsolutePath();
	}
	
	public int getPostAction() {
		return postAction;
	}
	
	public long getTime() {
		return fileTime;
	}
	
	public long getSize() {
		return fileSize;
	}
	
	public String getName() {
		return file.getName();
	}
	
	public Boolean isSent() {
		return sent;
	}
}
