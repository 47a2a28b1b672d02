/*
 * Runs framed I/O over a stream pair with two worker threads that the constructor starts: a
 * receiver that fills inputBuffer one frame at a time and a sender that writes outputBuffer
 * whenever a frame is queued. The owning thread and the workers share state only through the
 * volatile flags, and each side interrupts the other to cut its sleep short. A caller polls
 * gotNewFrame, reads getFrameSize bytes of inputBuffer, then calls readNextFrame to release it. It
 * queues output with sendCmd or sendDataFrame, which fail while senderBusy is true, and stopIO
 * ends both loops.
 */
package com.telvarix.aftershock;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public class BinkpIO {
	/**
	 * Room for the two-byte header plus the largest 15-bit length.
	 */
	static final int BUFFER_SIZE = 32768+2;
	static final int MAX_DATA_SIZE = 32767;
	/**
	 * inputBuffer holds only the frame body, while outputBuffer holds the header and the body.
	 * Both are shared with the worker threads without locking and are guarded by _gotNewFrame and
	 * _sendBufferBusy.
	 */
	public byte[] inputBuffer = new byte[BUFFER_SIZE]; 
	public byte[] outputBuffer = new byte[BUFFER_SIZE];
	private volatile boolean _gotNewFrame = false;
	private volatile boolean _sendBufferBusy = false;
	private volatile boolean _stopIO = false;
	private volatile boolean _readingFinished = false;
	private volatile boolean _readError = false;
	private volatile boolean _writingFinished;
	private volatile boolean _writeError;
	
	private InputStream in; 
	private OutputStream out; 
	private volatile int readFrameSize;
	private volatile int writeBlockSize;
	private String readErrorMessage; 
	private String writeErrorMessage;
	private Thread master;
	private Thread receiver;
	private Thread sender;
	BinkpIO(InputStream inStream, OutputStream outStream, Thread master) {
		in = inStream;
		out = outStream;
		readFrameSize = 0;
		writeBlockSize = 0;
		readErrorMessage = "";
		writeErrorMessage = "";
		this.master = master;
		
		Runnable receiverTask = new Runnable() {
			public void run() {
				readFrames();
			}
		};
		
		Runnable senderTask = new Runnable() {
			public void run() {
				sendFrames();
			}
		};
		receiver = new Thread(receiverTask);
		receiver.start();
		sender = new Thread(senderTask);
		sender.start();
	}

	/**
	 * Setting the flag before interrupting lets the workers tell a shutdown from a wake-up, and
	 * the interrupts end their sleeps at once.
	 */
	public void stopIO() {
		_stopIO = true;
		receiver.interrupt();
		sender.interrupt();
	}
	
	public boolean readingFinished() {
		return _readingFinished;
	}
	
	public boolean sendingFinished() {
		return _writingFinished;
	}
	
	/**
	 * Errors found by the sender thread surface here as exceptions, so a polling caller learns of
	 * them; false means a new frame may be queued.
	 */
	public boolean senderBusy() throws IOException {
		if (_writeError) { 
			throw new IOException(writeErrorMessage); 
		}
		if(_writingFinished) {
			throw new IOException("Sending I/O finished"); 
		}
		return _sendBufferBusy;
	}
	
	public boolean gotNewFrame() throws IOException {
		if (_readError) { 
			throw new IOException(readErrorMessage); 
		}
		if(_readingFinished) {
			throw new IOException("Receiving I/O finished"); 
		}
		return _gotNewFrame;
	}
	
	/**
	 * Raw header value: the top bit (0x8000) is still set for command frames, so callers mask with
	 * 0x7fff to get the body length.
	 */
	public int getFrameSize() {
		return readFrameSize;
	}
	
	/**
	 * The caller must be done with inputBuffer before this call, because clearing the flag lets
	 * the receiver overwrite it with the next frame.
	 */
	public void readNextFrame() throws IOException {
		if (_readError) { 
			throw new IOException(readErrorMessage); 
		}
		if(_readingFinished) {
			throw new IOException("Reading I/O finished"); 
		}
		_gotNewFrame = false;
	}
	
	public void sendCmd(byte cmd, String text) throws IOException {
		if (_sendBufferBusy) { 
			throw new IOException("Sending buffer busy"); 
		}
		
		// The length counts the command byte. For example, a 10-character text gives 11, written
		// as 0x80 0x0B, followed by the command and the text bytes masked to seven bits.
		int frameSize = text.length()+1;
		outputBuffer[0] = (byte)(frameSize/256 | 0x80);
		outputBuffer[1] = (byte)(frameSize & 0xff);
		outputBuffer[2] = cmd;
		for (int i=0; i<text.length() && i+3<BUFFER_SIZE; i++) {
			outputBuffer[i+3] = (byte)(text.charAt(i) & 0x7f);
		}

		writeBlockSize = frameSize + 2;
		_sendBufferBusy = true;
		// Interrupting the sender ends its ten-second sleep, so the frame goes out without
		// waiting.
		sender.interrupt();
	}
	
	public void sendDataFrame(byte[] buffer, int size) throws IOException {
		if(_writingFinished) {
			throw new IOException("I/O finished, will not send data anymore"); 
		}
		
		if (size > MAX_DATA_SIZE) {
			throw new IOException("Frame data block for sending is too large");  
		}


		if (_sendBufferBusy) { 
			throw new IOException("Sending buffer busy"); 
		}
		
		// Data frames keep the top header bit clear; for example, size 300 gives 0x01 0x2C.
		outputBuffer[0] = (byte)((size/256)&0x7f);
		outputBuffer[1] = (byte)(size&0xff);
		for (int i=0; i<size; i++) {
			outputBuffer[i+2] = buffer[i];
		}
		writeBlockSize = size+2; 
		_sendBufferBusy = true;
		sender.interrupt();
	}
	
	/**
	 * Reads one frame: the high length byte, then the low byte, then the body into inputBuffer.
	 * Socket timeouts are swallowed and retried, so each wait rechecks _stopIO.
	 */
	private void readFrame() throws IOException {
		try {
			int bytesReceived = 0;
			while(!_stopIO && bytesReceived == 0) {
				try {
					readFrameSize = in.read()*256;
					bytesReceived = 1;
				} catch (SocketTimeoutException e) { }
			}
			while (!_stopIO && 1 == bytesReceived) {
				try {
					readFrameSize+=in.read();
					bytesReceived = 2;
				} catch (SocketTimeoutException e) { }
			}
			bytesReceived = 0;
			// Drops the command bit to get the body length.
			int realFrameSize = readFrameSize & 0x7fff;
			while (!_stopIO && bytesReceived < realFrameSize) {
				try {
					int readCount = in.read(inputBuffer, bytesReceived, realFrameSize - bytesReceived);
					if (readCount < 0) { 
						throw new IOException("Unexpected socket shutdown");
					}
					bytesReceived += readCount; 
				} catch (SocketTimeoutException e) { }
			}
		} catch (IOException e) {
			Log.d("IN", "IOException: " + e.getMessage());
			// Failures caused by stopIO are not reported as read errors.
			if (!_stopIO) {
				_readError = true;
				readErrorMessage = e.getMessage();
			}
		}
	}
	
	/**
	 * Receiver thread loop: it reads a frame only while none is waiting, marks it ready unless
	 * reading failed, and interrupts the master thread either way. Otherwise it polls every 10 ms
	 * until readNextFrame clears the flag.
	 */
	private void readFrames() {
		_readingFinished = false;
		_readError = false;
		_stopIO = false;
		
		try {
			while (!_stopIO && !_readError) {
				if (!_gotNewFrame) { 
					readFrame();
					if (!_readError) {
						_gotNewFrame = true;
					}
					master.interrupt();
				} else {
					Thread.sleep(10);
				}
			}
		} catch(IOException e) {
			_readError = true;
			readErrorMessage = e.getMessage();
		} catch (InterruptedException e) {
			if (!_stopIO) {
				_readError = true;
				readErrorMessage = "Unexpected interruption";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Set on every exit, so gotNewFrame and readNextFrame stop callers from waiting on a
		// receiver that has ended.
		_readingFinished = true;
	}

	/**
	 * Sender thread loop: it writes the queued block, clears the busy flag and interrupts the
	 * master. When idle it sleeps up to ten seconds, and an interrupt ends the loop only if stopIO
	 * was requested.
	 */
	private void sendFrames() {
		_writingFinished = false;
		_writeError = false;
		_stopIO = false;
		
		try {
			while (!_stopIO && !_writeError) {
				if (_sendBufferBusy) {
					out.write(outputBuffer, 0, writeBlockSize);
					_sendBufferBusy = false;
					master.interrupt();
				} else {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						if (_stopIO) {
							throw e;
						}
					}
				}
			}
		} catch (IOException e) {
			_writeError = true;
			writeErrorMessage = e.getMessage();
		} catch (InterruptedException e) {
			if (!_stopIO) {
				_readError = true;
				readErrorMessage = "Unexpected interruption";
			}
		}
		
		_writingFinished = true;
	}
}
