package com.telvarix.aftershock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * OutputStream over a RandomAccessFile, so a file can be checked and positioned before it is
 * written to as a stream. The mode is that of RandomAccessFile, e.g. "rw" or "rwd".
 */
public class RandomAccessOutputStream extends OutputStream {
	private RandomAccessFile raf;

	RandomAccessOutputStream(File file, String mode) throws FileNotFoundException {
		raf = new RandomAccessFile(file, mode);
	}

	public void seek(long pos) throws IOException {
		raf.seek(pos);
	}

	public long getFileSize() throws IOException {
		return raf.length();
	}

	/**
	 * Reads from the current position; returns the number of bytes read, or -1 at the end.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		return raf.read(b, off, len);
	}

	@Override
	public void write(int b) throws IOException {
		raf.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		raf.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		raf.close();
	}
}
