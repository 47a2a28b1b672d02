/*
 * Runs binkp mailer sessions over a TCP socket, either answering an incoming connection
 * (answerCall) or calling the configured uplink (pollNode). Both wrap the socket streams in a
 * BinkpIO and then run a polling loop, doIncomingSession or doSession. On each pass the loop
 * checks the inactivity timeout, handles at most one received frame, and advances a sender state
 * machine that sends the info lines, addresses, password and the outbound files from BSO batches.
 * Received files go to the inbound or secure inbound directory, and progress reaches the caller's
 * Handler as Message bundles keyed by "status". The loops share instance fields such as bpio, the
 * state bytes, the activity and error flags and the send buffer; when a loop ends, its method
 * waits for the last frame to go out, then stops BinkpIO and closes the socket if reading or
 * sending has not finished.
 */
package com.telvarix.aftershock;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Binkp {
	/**
	 * Command codes, matched against inputBuffer[0] of a frame whose length word has bit 0x8000
	 * set; the rest of that frame is the command's text argument.
	 */
	static final byte M_NUL = 0x00;
	static final byte M_ADR = 0x01;
	static final byte M_PWD = 0x02;
	static final byte M_FILE = 0x03;
	static final byte M_OK = 0x04;
	static final byte M_EOB = 0x05;
	static final byte M_GOT = 0x06;
	static final byte M_ERR = 0x07;
	static final byte M_BSY = 0x08;
	static final byte M_GET = 0x09;
	static final byte M_SKIP = 0x0a;
	
	//socket timeout for socket.connect()
	static final int CONNTECT_TIMEOUT = 30000;
	//session timeout in msecs if no reads or writes to socket occurs
	static final int SESSION_TIMEOUT = 60000;
	
	Handler watchDog;
	/**
	 * Cleared at the start of each loop pass and set again by sendCmd, sendDataFrame and frame
	 * receipt; a pass that ends with it false makes the next pass sleep up to 10 s.
	 */
	boolean active;
	/**
	 * Set by either loop on inactivity; both loops exit on it, and it turns the session result
	 * into a failure.
	 */
	private boolean timeout;
	/**
	 * Set by any protocol or local I/O error; the loops break on it, and the session methods
	 * return its negation.
	 */
	private Boolean sessionError;
	
	/**
	 * Values 0 to 14 drive sessionState in doSession, which walks the handshake in this order;
	 * doIncomingSession uses only STATE_COMPLETED from this set.
	 */
	static final byte STATE_SEND_INFO_SYS = 0;
	static final byte STATE_SEND_INFO_ZYZ = 1;
	static final byte STATE_SEND_INFO_LOC = 2;
	static final byte STATE_SEND_INFO_NDL = 3;
	static final byte STATE_SEND_INFO_TIME = 4;
	static final byte STATE_SEND_INFO_VER = 5;
	static final byte STATE_SEND_ADR = 6;
	static final byte STATE_RCV_ADR = 7;
	static final byte STATE_SEND_PWD = 8;
	static final byte STATE_RCV_PWDCFM = 9;
	static final byte STATE_SEND_EOB = 10;
	static final byte STATE_WAIT_DATA = 11;
	static final byte STATE_RECEIVE_FILE = 12;
	static final byte STATE_RECEIVE_WERROR = 13;
	static final byte STATE_COMPLETED=14;
	
	/**
	 * Values start at 15 so that doIncomingSession can keep them in the same sessionState byte as
	 * STATE_COMPLETED (14) without the two meanings colliding.
	 */
	static final byte SESSION_STATE_HANDSHAKE = 15;
	static final byte SESSION_STATE_WAIT_DATA = 16;
	static final byte SESSION_STATE_RECEIVING = 17;
	
	/**
	 * Receive-side state of the current session; a loop ends only when it is STATE_COMPLETED and
	 * senderState is SENDER_COMPLETED.
	 */
	private byte sessionState;
	
	
	/**
	 * Sender states are compared only for equality, so their numbers follow no order.
	 * SENDER_STATE_START and SENDER_STATE_SENDING move through the outbound files,
	 * SENDER_WAIT_CONFIRM waits for the remote's M_GOT, and the SENDER_SEND_INFO_* steps send the
	 * handshake lines on the answering side.
	 */
	static final byte SENDER_STATE_START=1;
	static final byte SENDER_STATE_SENDING = 2;
	static final byte SENDER_WAIT_CONFIRM = 3;
	static final byte SENDER_STATE_IDLE=5;
	static final byte SENDER_SEND_ADR=12;
	static final byte SENDER_SEND_FILES = 13;
	static final byte SENDER_COMPLETED=4;
	static final byte SENDER_STATE_HANDSHAKE = 0;
	static final byte SENDER_SEND_INFO_VER=11;
	static final byte SENDER_SEND_INFO_TIME=10;
	static final byte SENDER_SEND_INFO_NDL=9;
	static final byte SENDER_SEND_INFO_LOC=8;
	static final byte SENDER_SEND_INFO_ZYZ=7;
	static final byte SENDER_SEND_INFO_SYS=6;
	
	
	/**
	 * Send-side state of the current session; the sender switch in each loop reads it once per
	 * pass when BinkpIO is not busy.
	 */
	private byte senderState;
	
	/**
	 * Outbound batches to send: pollNode fills it with every batch from a full BSO rescan, and
	 * doIncomingSession with the batches for the remote's addresses in a secure session.
	 */
	ArrayList<Batch> batches=null;
	/**
	 * Position within batches for doSession; doIncomingSession declares locals with the same names
	 * and uses those.
	 */
	private int batchIndex;
	private int batchFileIndex;
	
	BinkpIO bpio;
	/**
	 * Holds one outgoing data frame; both session methods allocate it at BinkpIO.MAX_DATA_SIZE,
	 * and sendBufferFill keeps the byte count of the last file read, which is -1 at end of file.
	 */
	byte sendBuffer[];
	int sendBufferFill=0;

	/**
	 * Milliseconds of the last frame sent or received, the base for the SESSION_TIMEOUT check.
	 */
	long lastActivityTime=0;
	
	/**
	 * Answer to remote binkp connection
	 * 
	 * @param context - pointer MailerService to get system string resources
	 * @param settings - pointer to FTNSettigns class instance
	 * @param ClientSocket - connected socket to remote binkp
	 *
	 * @return true if session successfully completed
	 */
	public Boolean answerCall(MailerService context, FTNSettings settings, Socket ClientSocket, Handler h) {
		// With a 500 ms SO_TIMEOUT a blocking read on this socket throws SocketTimeoutException
		// after half a second instead of waiting indefinitely. A failure to set it is only
		// reported, and the session goes ahead.
		try {
			ClientSocket.setSoTimeout(500);
		} catch (SocketException e) {
			sendMessage(MailerService.STATUS_TEXT, 
					context.getResources().getString(R.string.socket_timeout_set_error)+": "+e.getMessage(), h);
		}	
		InputStream in;
		OutputStream out;
			try {
				in = ClientSocket.getInputStream();
				out = ClientSocket.getOutputStream();
				
				// The current thread is handed to BinkpIO along with the streams, so it is the
				// thread that runs the session loop below.
				bpio = new BinkpIO(in, out, Thread.currentThread());

				// The boolean result of the session is not used here: answerCall returns true
				// whenever the streams open and close without an IOException, and the session
				// outcome reaches the user only through the status texts sent from
				// doIncomingSession.
				doIncomingSession(context, settings, ClientSocket, h, false);
				
				try {
						// Flushing before closing writes out anything still buffered; closing a
						// socket's stream also closes the socket, so the close below finds it
						// closed or closes it again.
						out.flush();
						in.close();
						out.close();
				} catch (IOException e) {
					sendMessage(MailerService.STATUS_TEXT, 
							context.getResources().getString(R.string.conn_close_failed)+": "+e.getMessage(), h);
					return false;
				}

			} catch (IOException e) {
				sendMessage(MailerService.STATUS_TEXT, 
						context.getResources().getString(R.string.conn_failed)+": "+e.getMessage(), h);
				return false;
			}

			try {
				ClientSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return true;
	}
	
	/**
	 * Answering-side session. Info lines and M_ADR are sent first, then the remote's M_ADR and
	 * M_PWD settle whether the session is secure and release the sender. Only a secure session
	 * offers files, and the loop ends once both sides have exchanged M_EOB, or on an error or a
	 * timeout.
	 */
	private boolean doIncomingSession(MailerService context, FTNSettings settings, Socket s, Handler h, boolean OutgoingOnly) {
		int frameSize;
		
		// The receive side starts in SESSION_STATE_HANDSHAKE, and only M_PWD moves it to
		// SESSION_STATE_WAIT_DATA, so M_FILE or M_EOB before a password is answered with M_ERR.
		sessionState = SESSION_STATE_HANDSHAKE;
		senderState = SENDER_SEND_INFO_SYS;
		
		StringBuilder remoteAddressesText = new StringBuilder();
		StringBuilder remotePassword = new StringBuilder();
		ArrayList<FTNAddress> remoteAddresses = new ArrayList<FTNAddress>();
		BSO outbound = new BSO(settings);
		// MAX_DATA_SIZE (0x7fff) is the largest payload a 15-bit frame length can describe, so each
		// read below fits in one data frame.
		sendBuffer = new byte[BinkpIO.MAX_DATA_SIZE];
		
		
	
		// addrReceived becomes true only after a successful parse of M_ADR, and M_PWD without it
		// ends the session; sessionHandshaked holds the sender in SENDER_SEND_FILES until the
		// password has been answered.
		boolean addrReceived = false;
		boolean sessionHandshaked = false;
		
		boolean sessionSecure = false;
		
		// Local counters used by the sender and the M_GOT handler below; they shadow the fields of
		// the same name, and the rescan resets them to zero.
		int batchIndex=0;
		int batchFileIndex=0;
		
		Binkp.RCFileInfo receivingFile = null;
		BatchFile	currSendingFile=null;
		RandomAccessFile sndRaf = null;
		
		active = true;
		sessionError = false;
		lastActivityTime = Calendar.getInstance().getTimeInMillis();
		
		// main session loop
		
		try {
			while (!((sessionState == STATE_COMPLETED) && (senderState == SENDER_COMPLETED))) {

				if (sessionError || timeout)
					break;

				/**
				 * check if last data receive/transmit operation was more than SESSION_TIMEOUT
				 * msecs ago
				 */

				if ((Calendar.getInstance().getTimeInMillis() - lastActivityTime) > Binkp.SESSION_TIMEOUT) {
					timeout = true;
					bpio.stopIO();
					continue;
				}
				/**
				 * wait when nothing was read or sent on the previous pass
				 */

				if (!(Thread.currentThread().isInterrupted()) && !active) {
					// The sleep ends early only if this thread is interrupted; without an
					// interrupt, an idle pass adds 10 s of delay before the next frame is looked
					// at.
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
					}
				}
				
				active = false;
				
				// A received frame is left pending while the sender is busy, so it is handled on a
				// later pass, after the reply path is free.
				if (bpio.gotNewFrame()) {
					if (bpio.senderBusy()) {
						continue;
					}

					active = true;
					lastActivityTime = Calendar.getInstance().getTimeInMillis();

					// The 16-bit length word carries the payload length in its low 15 bits and a
					// command flag in bit 0x8000. For example 0x8005 is a command frame whose
					// first byte is the code and whose remaining 4 bytes are the argument, while
					// 0x0400 is 1024 bytes of file data.
					frameSize = bpio.getFrameSize() & 0x7fff;
					if ((bpio.getFrameSize() & 0x8000) != 0) {
						
						switch (bpio.inputBuffer[0]) {
						case Binkp.M_NUL:
							String binkpMessage = "";
							for (int i = 1; i < frameSize; i++)
								binkpMessage += (char) bpio.inputBuffer[i];

							sendMessage(MailerService.STATUS_TEXT, binkpMessage, h);
							break;
						case Binkp.M_ADR:
							// The builder is emptied first so that a repeated M_ADR replaces the
							// previous address text instead of adding to it.
							remoteAddressesText.delete(0, remoteAddressesText.length());
							for(int i=1; i<frameSize; i++)
								remoteAddressesText.append((char)bpio.inputBuffer[i]);
							sendMessage(MailerService.STATUS_TEXT, 
									context.getResources().getString(R.string.remote_addrs)+" "+remoteAddressesText.toString(), h);		
							try {
								// A list that FTNAddress.parseList rejects ends the session with
								// M_ERR and leaves addrReceived false.
								FTNAddress.parseList(remoteAddresses, remoteAddressesText.toString());
								addrReceived=true;
							} catch (IllegalArgumentException e) {
								sendMessage(MailerService.STATUS_TEXT, 
										context.getResources().getString(R.string.malformed_remote_addrs), h);
								sendCmd(Binkp.M_ERR, "malformed address data");
								sessionError=true;
							}
							break;
						case Binkp.M_PWD:
							remotePassword.delete(0, remotePassword.length());
							for(int i=1; i<frameSize; i++)
								remotePassword.append((char)bpio.inputBuffer[i]);
							
							if(OutgoingOnly) //We expected password confirmation from client!
							{
								sessionError = true;
								sendCmd(Binkp.M_ERR, "Unexpected password command received");
							} else {
								if(addrReceived) {
									// M_OK carries "secure" or "insecure" back to the caller, and
									// either answer completes the handshake; only the secure case
									// later lets the sender rescan and offer files.
									sessionSecure = checkPassword(settings, remoteAddresses, remotePassword.toString());
									if (sessionSecure) {
										sendCmd(Binkp.M_OK, "secure");
										sendMessage(MailerService.STATUS_TEXT, context.getResources().getString(R.string.secure_session), h);
									} else {
										sendCmd(Binkp.M_OK, "insecure");
										sendMessage(MailerService.STATUS_TEXT, context.getResources().getString(R.string.insecure_session), h);
									}
									sessionHandshaked = true;
									sessionState = SESSION_STATE_WAIT_DATA;
								} else {
									sessionError = true;
									sendCmd(Binkp.M_ERR, "Unexpected M_PWD received, M_ADR expected");
								}
							}
							break;
						case Binkp.M_EOB:
							if (SESSION_STATE_WAIT_DATA != sessionState) {
								sessionError = true;
								sendCmd(Binkp.M_ERR, "Unexpected M_EOB received");
								sendMessage(MailerService.STATUS_TEXT, "Unexpected M_EOB received", h);
							} else {
								sendMessage(MailerService.STATUS_TEXT, context.getResources().getString(R.string.eob), h);
								sessionState = Binkp.STATE_COMPLETED;
							}
							break;
						case Binkp.M_FILE:
							if (SESSION_STATE_WAIT_DATA != sessionState) {
								sessionError = true;
								sendCmd(Binkp.M_ERR, "Unexpected M_FILE received");
								sendMessage(MailerService.STATUS_TEXT, "Unexpected M_FILE received", h);
							} else {
								
								try{
									receivingFile = new RCFileInfo(bpio.inputBuffer, frameSize);	
								} catch (IllegalArgumentException e) {
									sendMessage(MailerService.STATUS_TEXT, "Remote host provided bad file name", h);
									sendCmd(Binkp.M_ERR, "Bad file name");
									sessionError = true;
									
									break;
								}
								
								/**
								 * Check for duplicating file name: an existing file of the
								 * same size is overwritten, otherwise another file name is
								 * invented by incrementing the digits before the extension
								 */
								StringBuilder localPath = new StringBuilder(256);
								
								// Files from a secure session are stored under inboundSecure and
								// all others under inbound, so the directory shows whether the
								// password matched.
								if(sessionSecure) {
									localPath.append(settings.inboundSecure);
								} else {
									localPath.append(settings.inbound);
								}
								
								localPath.append(File.separator);
								localPath.append(receivingFile.name);
								receivingFile.path = localPath.toString();
								
								receivingFile.entry = new File(receivingFile.path);
								// Example of the renaming: if "in/a.pkt" exists with another size,
								// the character before the dot is 'a', not a digit, so '1' is
								// inserted, giving "in/a1.pkt". A further clash turns that into
								// "in/a2.pkt", and "in/a9.pkt" becomes "in/a10.pkt" because '9'
								// wraps to '0' and the scan moves one character left. Without a
								// dot after the last '/', the digits at the very end of the name
								// are incremented instead.
								while(receivingFile.entry.exists()) {
									if(receivingFile.entry.length() != receivingFile.size) {
										int lastNamePos = localPath.lastIndexOf("."); 
										int lastPathPos = localPath.lastIndexOf("/");
										if(-1 != lastNamePos && lastNamePos >= lastPathPos) {
											lastNamePos--;
										} else {
											lastNamePos = localPath.length()-1;
										}
										boolean invented=false;
										for( int invpos=lastNamePos; !invented; invpos-- ) {
											char c= localPath.charAt(invpos);
											if(!Character.isDigit(c)) {
												localPath.insert(invpos+1, '1');
												invented = true;
											} else {
												c++;
												if(c>'9') {
													c='0';
													localPath.setCharAt(invpos, c);
												} else {
													localPath.setCharAt(invpos, c);
													invented = true;
												}
											}
										}
										receivingFile.path = localPath.toString();
										receivingFile.entry = new File(receivingFile.path);
									} else {
										break;
									}
								}
								
								try {
									// FileOutputStream on an existing file truncates it, which is
									// how a same-sized earlier copy gets replaced.
									receivingFile.receivingOut = new FileOutputStream(receivingFile.entry);
								} catch (IOException e) {
									Message msg = new Message();
									Bundle bundle = new Bundle();
									
									bundle.putShort("status", MailerService.STATUS_FILE_WERROR);
									bundle.putString("filename", receivingFile.name);
									bundle.putString("details", e.getMessage());
									msg.setData(bundle);
									h.sendMessage(msg);
									
									sendCmd(Binkp.M_ERR, "Local media write error");
									if(null != receivingFile.receivingOut) {
										try {
											receivingFile.receivingOut.close();
										} catch (IOException e1) {
											e1.printStackTrace();
										}
										receivingFile.receivingOut = null;
									}
									sessionError = true;
									break;
								}							
								
								Message msg = new Message();
								Bundle bundle = new Bundle();
								
								bundle.putShort("status", MailerService.STATUS_FILE_RECEIVE);
								bundle.putString("filename", receivingFile.name);
								bundle.putString("filesize", String.valueOf(receivingFile.size));
								msg.setData(bundle);
								h.sendMessage(msg);
								
								// From here on, data frames are appended to receivingOut until
								// bytesToReceive is reached.
								sessionState = SESSION_STATE_RECEIVING;
							}
							break;
						case Binkp.M_GOT:
							// The pass that finds the end of the file may not have run yet: an
							// M_GOT after the last block was sent confirms the file all the same.
							if (SENDER_STATE_SENDING == senderState && sndRaf.getFilePointer() >= sndRaf.length())
								senderState = SENDER_WAIT_CONFIRM;
							if (SENDER_WAIT_CONFIRM != senderState) {
								sendMessage(MailerService.STATUS_TEXT, "Unexpected M_GOT", h);
								sendCmd(M_ERR, "Unexpected M_GOT");
								sessionError = true;
								
							} else {
								Message msg = new Message();
								Bundle bundle = new Bundle();
								
								bundle.putShort("status", MailerService.STATUS_FILE_SENT);
								bundle.putString("filename",
										currSendingFile.getName());
								msg.setData(bundle);
								h.sendMessage(msg);
								
								// The confirmed file is closed and marked sent, then the indexes
								// move to the next file, or to the next batch after the last file
								// of this one.
								sndRaf.close();
								// markFileSent runs only after the remote confirms with M_GOT, so
								// an unconfirmed file stays in the batch for a later session.
								batches.get(batchIndex).markFileSent(batchFileIndex);
								
								batchFileIndex += 1;
								if (batchFileIndex >= batches.get(batchIndex).batchFiles.size()) {
									batchFileIndex = 0;
									batchIndex += 1;
								}
								senderState = SENDER_STATE_START;
							}
							break;
						case Binkp.M_ERR:
							String errorMessage = "";
							for(int i=1; i<frameSize; i++)
								errorMessage += (char)bpio.inputBuffer[i];
							sendMessage(MailerService.STATUS_TEXT, 
									context.getResources().getString(R.string.session_error_rcvd)+": "+errorMessage, h);
							sessionError = true;
							break;
						case Binkp.M_GET:
							
							// M_GET is accepted only while a file is being sent or waits for
							// M_GOT, since it asks for the current file from a new offset.
							if ((SENDER_STATE_SENDING != senderState) && (SENDER_WAIT_CONFIRM != senderState)) {
								sendMessage(MailerService.STATUS_TEXT, "Unexpected M_GET received", h);
								sendCmd(M_ERR, "Unexpected M_GET received");
								sessionError = true;
								
							} else {
								RCFileInfo resendingFile;
								try{
									resendingFile = new RCFileInfo(bpio.inputBuffer, frameSize);
								
									// Name, timestamp and size must all match the file in
									// progress; the offset is the only value the remote may
									// choose.
									if(resendingFile.name.equals(currSendingFile.getName()) && 
											resendingFile.time == currSendingFile.getTime() &&
											resendingFile.size == currSendingFile.getSize()) {
								
											// Going back from SENDER_WAIT_CONFIRM to
											// SENDER_STATE_SENDING makes the sender read again
											// from the new position. Example: M_GET "f 5000 t
											// 2048" seeks to byte 2048 and repeats M_FILE "f 5000
											// t 2048" before the remaining 2952 bytes.
											if (SENDER_WAIT_CONFIRM == senderState) {
												senderState = SENDER_STATE_SENDING;
										}
										sndRaf.seek(resendingFile.offset);
										sendCmd(M_FILE, currSendingFile.getName() + " " + 
												String.valueOf(currSendingFile.getSize()) + " " +
												String.valueOf(currSendingFile.getTime()) + " " +
												String.valueOf(resendingFile.offset));
										
										Message msg = new Message();
										Bundle bundle = new Bundle();
										
										bundle.putShort("status", MailerService.STATUS_FILE_RESENDING);
										bundle.putString("filename",
												currSendingFile.getName());
										bundle
												.putString("offset", String
														.valueOf(resendingFile.offset));
										
										msg.setData(bundle);
										h.sendMessage(msg);
									
									} else {
										sendMessage(MailerService.STATUS_TEXT, "Wrong argumnents of M_GET command received", h);
										sendCmd(M_ERR, "Your M_GET arguments do not match currently sending file");
										sessionError = true;
										
									}
								
								} catch (IllegalArgumentException e) {
									Message msg = new Message();
									Bundle bundle = new Bundle();
									
									bundle.putShort("status", MailerService.STATUS_TEXT);
									bundle.putString("text", "Remote provided illegal file name in M_GET command");
									msg.setData(bundle);
									h.sendMessage(msg);

									sessionError = true;
									sendCmd(Binkp.M_ERR, "Your M_GET arguments contains illegal file name");
									
									break;
								}
							
								
							}
							break;
						default:
							break;
						}
					} else {
						// Data frames count only while a file is open for receiving; at any other
						// time their bytes are dropped.
						if (SESSION_STATE_RECEIVING == sessionState) {
							receivingFile.bytesReceived += frameSize;
							/**
							 * write data received to file, checking write errors
							 */
							try {
								receivingFile.receivingOut.write(bpio.inputBuffer, 0, frameSize);
							} catch (IOException e) {
								
								Message msg = new Message();
								Bundle bundle = new Bundle();
								
								bundle.putShort("status", MailerService.STATUS_FILE_WERROR);
								bundle.putString("filename", receivingFile.name);
								bundle.putString("details", e.getMessage());
								msg.setData(bundle);
								h.sendMessage(msg);
								
								sendCmd(Binkp.M_ERR, "Local media write error");
								if(null != receivingFile.receivingOut) {
									try {
										receivingFile.receivingOut.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									receivingFile.receivingOut = null;
								}
								sessionError = true;
								break;
							}
							
							// Example: for M_FILE "x 1000 t 400", bytesToReceive is 600, so the
							// file is closed on the first frame that brings the total to 600 or
							// more.
							if (receivingFile.bytesReceived >= receivingFile.bytesToReceive) {
								receivingFile.receiveCompleted = true;
								boolean timeChangeResult;
								
								try {
									receivingFile.receivingOut.close();
									// The binkp timestamp is in seconds and setLastModified takes
									// milliseconds, hence the factor of 1000; a false result is
									// reported as STATUS_FILE_SETTIMEPROBLEM but does not fail the
									// session.
									timeChangeResult = receivingFile.entry.setLastModified(receivingFile.time*1000);
								} catch (IOException e) {
									
									Message msg = new Message();
									Bundle bundle = new Bundle();
									
									bundle.putShort("status", MailerService.STATUS_FILE_WERROR);
									bundle.putString("filename", receivingFile.name);
									bundle.putString("details", e.getMessage());
									msg.setData(bundle);
									h.sendMessage(msg);
									
									sendCmd(Binkp.M_ERR, "Local media write error");
									if(null != receivingFile.receivingOut) {
										try {
											receivingFile.receivingOut.close();
										} catch (IOException e1) {
											e1.printStackTrace();
										}
										receivingFile.receivingOut = null;
									}
									sessionError = true;
									break;
								}
								
								receivingFile.receiveCompleted = false;
								
								// M_GOT echoes the decoded name, size and timestamp, which tells
								// the remote it can mark the file as sent.
								sendCmd(M_GOT, receivingFile.name + " " + String.valueOf(receivingFile.size) + " " + String.valueOf(receivingFile.time));
								
								Message msg = new Message();
								Bundle bundle = new Bundle();
								
								bundle.putShort("status", MailerService.STATUS_FILE_RECEIVED);
								bundle.putString("filename", receivingFile.name);
								bundle.putLong("filesize", receivingFile.size);

								Calendar now = Calendar.getInstance();
								bundle.putLong("time", now.getTimeInMillis()-receivingFile.receiveStartTime);
								msg.setData(bundle);
								h.sendMessage(msg);
								
								if(!timeChangeResult) {
									msg = new Message();
									bundle = new Bundle();
									bundle.putShort("status", MailerService.STATUS_FILE_SETTIMEPROBLEM);
									bundle.putString("filename", receivingFile.name);
									msg.setData(bundle);
									h.sendMessage(msg);
								}
								
								sessionState = SESSION_STATE_WAIT_DATA;								
							}
						} else {
							/**
							 * Ignore all data received when not receiving file
							 */
						}
					}
					// The next frame is requested only after this frame's bytes have been read
					// from inputBuffer, for both command and data frames.
					bpio.readNextFrame();
				}

				if (bpio.senderBusy()) {
					continue;
				}
				
				// Sender steps, at most one per pass. The info lines SYS, ZYZ, LOC, NDL, TIME and
				// VER go first, then M_ADR, then a wait for the password exchange. After that the
				// sender either sends M_EOB at once or rescans the outbound and sends each file as
				// M_FILE, data frames and a wait for M_GOT, ending with M_EOB.
				switch(senderState)
				{
				case SENDER_STATE_START:
					// After the last batch the sender sends M_EOB and completes; the loop then
					// ends as soon as the remote's M_EOB has set STATE_COMPLETED.
					if(batchIndex>=batches.size()) {
						sendCmd(M_EOB, "");
						senderState=SENDER_COMPLETED;
						continue;
					}
					
					// Reached only by a batch with no files: M_GOT moves past a batch after its
					// last file, whose markFileSent has updated the batch file already.
					if(batchFileIndex>=batches.get(batchIndex).batchFiles.size()) {
						batches.get(batchIndex).updateBatchFile();
						batchFileIndex=0;
						batchIndex++;
						continue;
					}
					
					currSendingFile=batches.get(batchIndex).batchFiles.get(batchFileIndex);
					sendCmd(M_FILE, currSendingFile.getName()+" "+
							String.valueOf(currSendingFile.getSize())+" "+
							String.valueOf(currSendingFile.getTime())+" 0");
					
					Message msg = new Message();
					Bundle bundle = new Bundle();
					
					bundle.putShort("status", MailerService.STATUS_FILE_SENDING);
					bundle.putString("filename", currSendingFile.getName());
					bundle.putString("filesize", String.valueOf(currSendingFile.getSize()));
					msg.setData(bundle);
					h.sendMessage(msg);

					// The file is opened after M_FILE is queued, and reading starts at offset 0 as
					// announced; only M_GET can move the read position.
					sndRaf = new RandomAccessFile(currSendingFile.getFile(), "r");						
					senderState = SENDER_STATE_SENDING;
					
					break;
				case SENDER_STATE_SENDING:
					// A read may return fewer bytes than the buffer holds, and each read becomes
					// exactly one data frame of that length.
					sendBufferFill = sndRaf.read(sendBuffer, 0, sendBuffer.length);
					
					if (-1 != sendBufferFill) {
						sendDataFrame(sendBuffer, sendBufferFill);
					} else {
						// An empty file still gets one empty data frame, which ends it for the
						// remote.
						if (0 == currSendingFile.getSize())
							sendDataFrame(sendBuffer, 0);
						senderState = SENDER_WAIT_CONFIRM;
					}
					
					break;
				case SENDER_SEND_ADR:
					String tmp="";
					for(FTNAddress addr: settings.systemAddresses) {
						if(tmp.length()>0)
							tmp+=' ';
						tmp+=addr.toString();
					}
					sendCmd(M_ADR, tmp);
					senderState=SENDER_SEND_FILES;
					break;
				case SENDER_SEND_FILES:
					// Stays in this state, without queuing anything, until M_PWD has been handled,
					// because the file list depends on the remote's addresses and on whether its
					// password matched.
					if(!sessionHandshaked)
						break;
					
					if (!sessionSecure) {
						// do not pass anything about outgoing files if
						// session is not secure
						sendCmd(M_EOB, "");
						senderState=SENDER_COMPLETED;
					} else {
						try {
							// Only outbound for the addresses the remote presented is collected,
							// so files for other nodes are not offered here.
							batches = outbound.rescan(remoteAddresses);
						} catch (IOException e) {
							sendMessage(MailerService.STATUS_TEXT, "Outbound rescan error", h);
							sendCmd(Binkp.M_ERR, "Outbound rescan error");
							sessionError=true;
							break;
							
						}
						batchIndex=0;
						batchFileIndex=0;
						senderState=SENDER_STATE_START;
					}
					break;
				case SENDER_SEND_INFO_SYS:
					sendCmd(M_NUL, "SYS "+settings.systemName);
					senderState=SENDER_SEND_INFO_ZYZ;
					break;
				case SENDER_SEND_INFO_ZYZ:
					sendCmd(M_NUL, "ZYZ "+settings.sysopName);
					senderState=SENDER_SEND_INFO_LOC;
					break;	
				case SENDER_SEND_INFO_LOC:
					// LOC and NDL are sent only when configured; an empty value skips the line and
					// the sender moves on.
					if(settings.Location.length()>0)
						sendCmd(M_NUL, "LOC "+settings.Location);
					senderState=SENDER_SEND_INFO_NDL;
					break;
				case SENDER_SEND_INFO_NDL:
					if(settings.nodelistAttrs.length()>0)
						sendCmd(M_NUL, "NDL "+settings.nodelistAttrs);
					senderState=SENDER_SEND_INFO_TIME;
					break;
				case SENDER_SEND_INFO_TIME:
					// A fixed en_US locale keeps day and month names in English whatever the
					// device language.
					Locale locale = new Locale("en","US");
					SimpleDateFormat format=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", locale);
					Date dt = new Date();
					String currentDateTimeString = format.format(dt); 
					sendCmd(M_NUL, "TIME "+currentDateTimeString);
					senderState=SENDER_SEND_INFO_VER;
					break;
				case SENDER_SEND_INFO_VER:
					sendCmd(M_NUL, "VER "+settings.version);
					senderState=SENDER_SEND_ADR;
					break;
				default:	
					break;	
				}
			}
			// Files cut off by an error or a timeout are closed here.
			if (null != sndRaf)
				sndRaf.close();
			if (null != receivingFile && null != receivingFile.receivingOut)
				receivingFile.receivingOut.close();

		} catch (IOException e) {
			sendMessage(MailerService.STATUS_TEXT, 
					context.getResources().getString(R.string.peer_error)+" "+e.getMessage(), h);
			sessionError = true;
		}
		waitForSender();
		// The watchdog allows at most 100 rounds of 200 ms, about 20 s. The first round that still
		// finds reading or sending unfinished closes the socket so that blocked I/O can end.
		int watchDog = 0;
		if (!(bpio.readingFinished() && bpio.sendingFinished())) {
			bpio.stopIO();
	
			/**
			 * Instead of properly waiting for read & send threads termination we
			 * use some kind of simple watchdog timer, after what we resort to
			 * closing remote socket, with some information loss possible, but
			 * bulletproof behavor
			 */
			while (!(bpio.readingFinished() && bpio.sendingFinished()) && (watchDog < 100)) {
				try {
					Thread.sleep(200);
					
					if (!(bpio.readingFinished() && bpio.sendingFinished())) {
						if(!s.isClosed()) {
							try {
									s.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
						}
					}
				} catch (InterruptedException e) {
				}
				watchDog++;
			}
		}
		
		// A timeout is turned into a session error here, so the final status text reports the poll
		// as failed.
		if (timeout) {
			sendMessage(MailerService.STATUS_TEXT, context.getResources().getString(R.string.session_timeout), h);
			sessionError = true;
		}

		if(!sessionError)
			sendMessage(MailerService.STATUS_TEXT, context.getResources().getString(R.string.poll_success), h);
		else
			sendMessage(MailerService.STATUS_TEXT, context.getResources().getString(R.string.poll_failed), h);
			
		return !sessionError;
	}	
	
	/**
	 * Outgoing poll of the uplink: rescans every outbound batch, resolves and connects to
	 * settings.uplinkInetAddress, runs doSession, and returns its result unless the connection
	 * fails or the streams cannot be closed.
	 */
	public Boolean pollNode(FTNSettings settings, Handler h) {
		Socket s;
		InetAddress uplinkInetAddress = null;
		String targetHost = settings.uplinkInetAddress;
		BSO outbound = new BSO(settings);
		sendBuffer = new byte[BinkpIO.MAX_DATA_SIZE];
		
		try {
			// The rescan runs before any network work, so an outbound error ends the poll without
			// a connection attempt.
			batches = outbound.rescan();
		} catch (IOException e) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putShort("status", MailerService.STATUS_TEXT);
			bundle.putString("text", e.getMessage());

			msg.setData(bundle);

			h.sendMessage(msg);
			return false;
		}
		
		try {
			uplinkInetAddress = InetAddress.getByName(targetHost);
		} catch (UnknownHostException e) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putShort("status", MailerService.UNKNOWN_HOST);
			bundle.putString("address", targetHost);
			bundle.putString("details", e.getMessage());

			msg.setData(bundle);

			h.sendMessage(msg);
			return false;
		}

		InputStream in;
		OutputStream out;
		try {
			s = new Socket();
			// The 30 s limit applies only to establishing the connection; once connected, reads
			// use the 500 ms socket timeout set next.
			s.connect(new InetSocketAddress(uplinkInetAddress,
					settings.uplinkInetPort),
					Binkp.CONNTECT_TIMEOUT);
			s.setSoTimeout(500);

			in = s.getInputStream();
			out = s.getOutputStream();
			
			bpio = new BinkpIO(in, out, Thread.currentThread());
			
		    Boolean sessionOk = doSession(settings, s, h);
		    
			try {
				out.flush();
				in.close();
				out.close();
			} catch (IOException e) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putShort("status", MailerService.CONNECTION_CLOSE_FAILED);
				bundle.putString("details", e.getMessage());
				msg.setData(bundle);
				h.sendMessage(msg);
				
				return false;
			}
			
			return sessionOk;
		} catch (IOException e) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putShort("status", MailerService.CONNECTION_FAILED);
			bundle.putString("address", targetHost);
			bundle.putString("details", e.getMessage());
			msg.setData(bundle);
			h.sendMessage(msg);
			
			return false;
		}
	}
	
	/**
	 * Every command sent counts as activity, which restarts the inactivity timer and keeps the
	 * next loop pass from sleeping.
	 */
	private void sendCmd(byte Ctl, String Arg) throws IOException {
		lastActivityTime = Calendar.getInstance().getTimeInMillis();
		active = true;
		bpio.sendCmd(Ctl, Arg);
	}
	
	/**
	 * Same activity bookkeeping as sendCmd for data frames; a zero size is used to send the empty
	 * frame for an empty file.
	 */
	private void sendDataFrame(byte[] buffer, int size) throws IOException {
		lastActivityTime = Calendar.getInstance().getTimeInMillis();
		active = true;
		bpio.sendDataFrame(buffer, size);
	}
	
	/**
	 * Calling side of a session. sessionState walks the info lines, M_ADR and M_PWD, then waits
	 * for the remote's M_ADR and for M_OK or M_ERR. After a confirmed password it receives files
	 * while senderState sends batches, and it returns true only when both sides reached M_EOB
	 * without an error or a timeout.
	 */
	private Boolean doSession(FTNSettings settings, Socket s, Handler h) {
		int frameSize;
		
		sessionState = STATE_SEND_INFO_SYS;
		// SENDER_STATE_HANDSHAKE has no case in the sender switch, so no file goes out until the
		// password is confirmed and senderState is set to SENDER_STATE_START.
		senderState = SENDER_STATE_HANDSHAKE;
		batchIndex = 0;
		batchFileIndex = 0;
		timeout = false;
		
		BatchFile currSendingFile = null;
		RandomAccessFile sndRaf = null;
		long fileReceiveStartTime = 0;
		
		// On this side, security depends only on whether an uplink password is configured; the
		// remote's M_OK text is reported but not checked.
		Boolean sessionSecure = false;
		Boolean addrReceived = false;
		Boolean eobReceived = false;
		Boolean passwordConfirmed = false;
		Boolean passwordDenied = false;
		String passwordResponse = "";
		Boolean fileSendReceived = false;
		// This method keeps its own receive counters and stream instead of those in RCFileInfo;
		// the M_FILE handler resets them for each file.
		long bytesToReceive = 0;
		long bytesReceived = 0;
		Boolean receiveCompleted = false;
		
		sessionError = false;
		RCFileInfo receivingFile = null;
		FileOutputStream receivingOut = null;
		String fileErrorMessage = "";
		
		lastActivityTime = Calendar.getInstance().getTimeInMillis();
		active = true;
		
		// main session loop
		
		try {
			while (!((sessionState == STATE_COMPLETED) && (senderState == SENDER_COMPLETED))) {
				
				if (sessionError || timeout)
					break;
				
				if ((Calendar.getInstance().getTimeInMillis() - lastActivityTime) > Binkp.SESSION_TIMEOUT) {
					timeout = true;
					bpio.stopIO();
					continue;
				}
				
				if (!(Thread.currentThread().isInterrupted()) && !active) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
					}
				}
				
				active = false;
				
				// Each pass runs the sender switch first, then the session switch, and handles a
				// received frame last, each step gated by senderBusy.
				if (!bpio.senderBusy()) {
					switch (senderState) {
					case SENDER_STATE_START:
						if (batchIndex >= batches.size()) {
							sendCmd(M_EOB, "");
							senderState = SENDER_COMPLETED;
							break;
						}
						
						// Reached when a batch has no files; a batch whose last file was confirmed
						// has already moved batchIndex on in the M_GOT handler.
						if (batchFileIndex >= batches.get(batchIndex).batchFiles.size()) {
							batches.get(batchIndex).updateBatchFile();
							batchFileIndex = 0;
							batchIndex++;
							break;
						}
						
						currSendingFile = batches.get(batchIndex).batchFiles.get(batchFileIndex);
						sendCmd(M_FILE, currSendingFile.getName() + " " +
								String.valueOf(currSendingFile.getSize()) + " " +
								String.valueOf(currSendingFile.getTime()) + " 0");
						
						Message msg = new Message();
						Bundle bundle = new Bundle();
						
						bundle.putShort("status", MailerService.STATUS_FILE_SENDING);
						bundle.putString("filename", currSendingFile.getName());
						bundle.putString("filesize", String.valueOf(currSendingFile.getSize()));
						msg.setData(bundle);
						h.sendMessage(msg);
						
						sndRaf = new RandomAccessFile(currSendingFile.getFile(), "r");
						senderState = SENDER_STATE_SENDING;
						break;
					case SENDER_STATE_SENDING:
						sendBufferFill = sndRaf.read(sendBuffer, 0, sendBuffer.length);
						
						if (-1 != sendBufferFill) {
							sendDataFrame(sendBuffer, sendBufferFill);
						} else {
							// Same empty data frame for an empty file as on the answering side.
							if (0 == currSendingFile.getSize())
								sendDataFrame(sendBuffer, 0);
							senderState = SENDER_WAIT_CONFIRM;
						}
						break;
					default:
						break;
					}
				}
				
				// Because this switch runs before frame handling, an M_FILE stored on one pass
				// opens its file on a later pass before the next frame is handled, so no data
				// frame arrives while sessionState is still STATE_WAIT_DATA.
				if (!bpio.senderBusy()) {
					switch (sessionState) {
					case STATE_SEND_INFO_SYS:
						sendCmd(M_NUL, "SYS " + settings.systemName);
						sessionState = STATE_SEND_INFO_ZYZ;
						break;
					case STATE_SEND_INFO_ZYZ:
						sendCmd(M_NUL, "ZYZ " + settings.sysopName);
						sessionState = STATE_SEND_INFO_LOC;
						break;
					case STATE_SEND_INFO_LOC:
						if (settings.Location.length() > 0)
							sendCmd(M_NUL, "LOC " + settings.Location);
						sessionState = STATE_SEND_INFO_NDL;
						break;
					case STATE_SEND_INFO_NDL:
						if (settings.nodelistAttrs.length() > 0)
							sendCmd(M_NUL, "NDL " + settings.nodelistAttrs);
						sessionState = STATE_SEND_INFO_TIME;
						break;
					case STATE_SEND_INFO_TIME: {
						Locale locale = new Locale("en", "US");
						SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", locale);
						Date dt = new Date();
						String currentDateTimeString = format.format(dt);
						sendCmd(M_NUL, "TIME " + currentDateTimeString);
						sessionState = STATE_SEND_INFO_VER;
						break;
					}
					case STATE_SEND_INFO_VER:
						sendCmd(M_NUL, "VER " + settings.version);
						sessionState = STATE_SEND_ADR;
						break;
					case STATE_SEND_ADR: {
						String myAddrs = "";
						for (FTNAddress addr : settings.systemAddresses) {
							if (myAddrs.length() > 0)
								myAddrs += ' ';
							myAddrs += addr.toString();
						}
						sendCmd(M_ADR, myAddrs);
						sessionState = STATE_SEND_PWD;
						break;
					}
					// After sending M_PWD, the session waits here until the remote's M_ADR has
					// been seen, then waits for the password reply.
					case STATE_RCV_ADR:
						if (addrReceived)
							sessionState = STATE_RCV_PWDCFM;
						break;
					// "-" stands for no password; it is sent when uplinkPassword is empty, and the
					// session stays insecure.
					case STATE_SEND_PWD:
						if (settings.uplinkPassword.length() > 0) {
							sendCmd(M_PWD, settings.uplinkPassword);
							sessionSecure = true;
						} else {
							sendCmd(M_PWD, "-");
						}
						sessionState = STATE_RCV_ADR;
						break;
					// Nothing happens until the M_OK or M_ERR handler sets one of the two flags; a
					// denial ends the session with STATUS_PASSWORD_DENIED.
					case STATE_RCV_PWDCFM: {
						if (!passwordConfirmed && !passwordDenied)
							break;
						
						Message msg = new Message();
						Bundle bundle = new Bundle();
						
						if (passwordDenied) {
							bundle.putShort("status", MailerService.STATUS_PASSWORD_DENIED);
							bundle.putString("text", passwordResponse);
							msg.setData(bundle);
							h.sendMessage(msg);
							sessionError = true;
							break;
						}
						
						if (settings.uplinkPassword.length() > 0) {
							bundle.putShort("status", MailerService.STATUS_PASSWORD_ACCEPTED);
							bundle.putString("text", passwordResponse);
						} else {
							bundle.putShort("status", MailerService.STATUS_SESSION_INSECURE);
						}
						msg.setData(bundle);
						h.sendMessage(msg);
						
						senderState = SENDER_STATE_START;
						sessionState = STATE_WAIT_DATA;
						break;
					}
					case STATE_WAIT_DATA: {
						// STATE_COMPLETED is set on the pass after M_EOB arrives, and the loop
						// ends once the sender has also completed.
						if (eobReceived)
							sessionState = STATE_COMPLETED;
						
						if (fileSendReceived) {
							/**
							 * Check for duplicating file name: an existing file of the
							 * same size is overwritten, otherwise another file name is
							 * invented by incrementing the digits before the extension
							 */
							StringBuilder localPath = new StringBuilder(256);
							
							if (sessionSecure) {
								localPath.append(settings.inboundSecure);
							} else {
								localPath.append(settings.inbound);
							}
							
							localPath.append(File.separator);
							localPath.append(receivingFile.name);
							receivingFile.path = localPath.toString();
							
							receivingFile.entry = new File(receivingFile.path);
							while (receivingFile.entry.exists()) {
								if (receivingFile.entry.length() != receivingFile.size) {
									int lastNamePos = localPath.lastIndexOf(".");
									int lastPathPos = localPath.lastIndexOf("/");
									if (-1 != lastNamePos && lastNamePos >= lastPathPos) {
										lastNamePos--;
									} else {
										lastNamePos = localPath.length() - 1;
									}
									boolean invented = false;
									for (int invpos = lastNamePos; !invented; invpos--) {
										char c = localPath.charAt(invpos);
										if (!Character.isDigit(c)) {
											localPath.insert(invpos + 1, '1');
											invented = true;
										} else {
											c++;
											if (c > '9') {
												c = '0';
												localPath.setCharAt(invpos, c);
											} else {
												localPath.setCharAt(invpos, c);
												invented = true;
											}
										}
									}
									receivingFile.path = localPath.toString();
									receivingFile.entry = new File(receivingFile.path);
								} else {
									break;
								}
							}
							
							try {
								// A failed open moves the session to STATE_RECEIVE_WERROR, which
								// on the next pass reports the error, sends M_ERR and fails the
								// session.
								receivingOut = new FileOutputStream(receivingFile.entry);
							} catch (IOException e) {
								sessionState = STATE_RECEIVE_WERROR;
								fileErrorMessage = e.getMessage();
								break;
							}
							fileSendReceived = false;
							
							Message msg = new Message();
							Bundle bundle = new Bundle();
							
							bundle.putShort("status", MailerService.STATUS_FILE_RECEIVE);
							bundle.putString("filename", receivingFile.name);
							bundle.putString("filesize", String.valueOf(receivingFile.size));
							msg.setData(bundle);
							h.sendMessage(msg);
							
							sessionState = STATE_RECEIVE_FILE;
						}
						break;
					}
					case STATE_RECEIVE_FILE: {
						// receiveCompleted is set by the data-frame handler; closing the file,
						// fixing its time and replying with M_GOT all happen here on a later pass.
						if (receiveCompleted) {
							boolean timeChangeResult;
							
							try {
								receivingOut.close();
								timeChangeResult = receivingFile.entry.setLastModified(receivingFile.time*1000);
							} catch (IOException e) {
								receivingOut = null;
								sessionState = STATE_RECEIVE_WERROR;
								fileErrorMessage = e.getMessage();
								break;
							}
							
							receiveCompleted = false;
							sessionState = STATE_WAIT_DATA;
							
							sendCmd(M_GOT, receivingFile.name + " " + String.valueOf(receivingFile.size) + " " + String.valueOf(receivingFile.time));
							
							Message msg = new Message();
							Bundle bundle = new Bundle();
							
							bundle.putShort("status", MailerService.STATUS_FILE_RECEIVED);
							bundle.putString("filename", receivingFile.name);
							bundle.putLong("filesize", receivingFile.size);
							bundle.putLong("time", Calendar.getInstance().getTimeInMillis() - fileReceiveStartTime);
							msg.setData(bundle);
							h.sendMessage(msg);
							
							if (!timeChangeResult) {
								msg = new Message();
								bundle = new Bundle();
								bundle.putShort("status", MailerService.STATUS_FILE_SETTIMEPROBLEM);
								bundle.putString("filename", receivingFile.name);
								msg.setData(bundle);
								h.sendMessage(msg);
							}
						}
						break;
					}
					case STATE_RECEIVE_WERROR: {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						
						bundle.putShort("status", MailerService.STATUS_FILE_WERROR);
						bundle.putString("filename", receivingFile.name);
						bundle.putString("details", fileErrorMessage);
						msg.setData(bundle);
						h.sendMessage(msg);
						
						sessionError = true;
						sendCmd(M_ERR, "Local media write error");
						if (null != receivingOut) {
							try {
								receivingOut.close();
							} catch (IOException e) {
							}
							receivingOut = null;
						}
						break;
					}
					default:
						break;
					}
				}
				
				// Frame handling from here on uses continue, so bpio.readNextFrame at the bottom
				// runs only for a frame that was actually handled.
				if (!bpio.gotNewFrame())
					continue;
				
				if (bpio.senderBusy())
					continue;
				
				active = true;
				lastActivityTime = Calendar.getInstance().getTimeInMillis();
				
				frameSize = bpio.getFrameSize() & 0x7fff;
				if ((bpio.getFrameSize() & 0x8000) != 0) {
					
					switch (bpio.inputBuffer[0]) {
					case Binkp.M_NUL: {
						String binkpMessage = "";
						for (int i = 1; i < frameSize; i++)
							binkpMessage += (char) bpio.inputBuffer[i];
						
						sendMessage(MailerService.STATUS_TEXT, binkpMessage, h);
						break;
					}
					case Binkp.M_ADR: {
						String remoteAddrs = "";
						for (int i = 1; i < frameSize; i++)
							remoteAddrs += (char) bpio.inputBuffer[i];
						
						sendMessage(MailerService.STATUS_ADDRS, remoteAddrs, h);
						addrReceived = true;
						break;
					}
					// Only the file's details are stored here; the inbound file is opened by
					// STATE_WAIT_DATA on a later pass.
					case Binkp.M_FILE:
						if (STATE_WAIT_DATA == sessionState) {
							try {
								receivingFile = new RCFileInfo(bpio.inputBuffer, frameSize);
							} catch (IllegalArgumentException e) {
								sendMessage(MailerService.STATUS_TEXT, "Remote host provided bad file name", h);
								sessionError = true;
								sendCmd(M_ERR, "Bad file name");
								break;
							}
							// Example: size 5000 with offset 3000 expects 2000 bytes, and
							// bytesReceived counts from zero for this file.
							bytesToReceive = receivingFile.size - receivingFile.offset;
							bytesReceived = 0;
							fileSendReceived = true;
							receiveCompleted = false;
							fileReceiveStartTime = Calendar.getInstance().getTimeInMillis();
						} else {
							sendMessage(MailerService.STATUS_TEXT, "Unexpected M_FILE received", h);
							sessionError = true;
							sendCmd(M_ERR, "Not ready to receive file");
						}
						break;
					// M_OK counts as the password answer only while one is awaited; at other times
					// it is ignored.
					case Binkp.M_OK:
						if (STATE_RCV_PWDCFM == sessionState) {
							passwordConfirmed = true;
							passwordResponse = "";
							for (int i = 1; i < frameSize; i++)
								passwordResponse += (char) bpio.inputBuffer[i];
						}
						break;
					case Binkp.M_EOB: {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putShort("status", MailerService.STATUS_EOB);
						msg.setData(bundle);
						h.sendMessage(msg);
						
						eobReceived = true;
						break;
					}
					// M_GOT is accepted only in SENDER_WAIT_CONFIRM, which is set on the pass that
					// reads the end of the file.
					case Binkp.M_GOT:
						if (SENDER_WAIT_CONFIRM != senderState) {
							sendMessage(MailerService.STATUS_TEXT, "Unexpected M_GOT received", h);
							eobReceived = true;
							sessionError = true;
							sendCmd(M_ERR, "Unexpected M_GOT");
						} else {
							Message msg = new Message();
							Bundle bundle = new Bundle();
							
							bundle.putShort("status", MailerService.STATUS_FILE_SENT);
							bundle.putString("filename", currSendingFile.getName());
							msg.setData(bundle);
							h.sendMessage(msg);
							
							sndRaf.close();
							batches.get(batchIndex).markFileSent(batchFileIndex);
							
							batchFileIndex += 1;
							if (batchFileIndex >= batches.get(batchIndex).batchFiles.size()) {
								batchFileIndex = 0;
								batchIndex += 1;
							}
							senderState = SENDER_STATE_START;
						}
						break;
					// An M_ERR that arrives while a password answer is awaited is stored as the
					// denial text; M_ERR in any other state is not acted on in this switch.
					case Binkp.M_ERR:
						if (STATE_RCV_PWDCFM == sessionState) {
							passwordDenied = true;
							passwordResponse = "";
							for (int i = 1; i < frameSize; i++)
								passwordResponse += (char) bpio.inputBuffer[i];
						}
						break;
					case Binkp.M_GET:
						if ((SENDER_STATE_SENDING != senderState) && (SENDER_WAIT_CONFIRM != senderState)) {
							sendMessage(MailerService.STATUS_TEXT, "Unexpected M_GET received", h);
							eobReceived = true;
							sessionError = true;
							sendCmd(M_ERR, "Not ready to receive file");
						} else {
							RCFileInfo resendingFile;
							try {
								resendingFile = new RCFileInfo(bpio.inputBuffer, frameSize);
							} catch (IllegalArgumentException e) {
								sendMessage(MailerService.STATUS_TEXT, "Remote provided illegal file name in M_GET command", h);
								sessionError = true;
								sendCmd(M_ERR, "Your M_GET arguments contains illegal file name");
								break;
							}
							
							if (resendingFile.name.equals(currSendingFile.getName()) &&
									resendingFile.time == currSendingFile.getTime() &&
									resendingFile.size == currSendingFile.getSize()) {
								
								if (SENDER_WAIT_CONFIRM == senderState) {
									senderState = SENDER_STATE_SENDING;
								}
								sndRaf.seek(resendingFile.offset);
								sendCmd(M_FILE, currSendingFile.getName() + " " +
										String.valueOf(currSendingFile.getSize()) + " " +
										String.valueOf(currSendingFile.getTime()) + " " +
										String.valueOf(resendingFile.offset));
								
								Message msg = new Message();
								Bundle bundle = new Bundle();
								
								bundle.putShort("status", MailerService.STATUS_FILE_RESENDING);
								bundle.putString("filename", currSendingFile.getName());
								bundle.putString("offset", String.valueOf(resendingFile.offset));
								msg.setData(bundle);
								h.sendMessage(msg);
							} else {
								sendMessage(MailerService.STATUS_TEXT, "Wrong argumnents of M_GET command received", h);
								sessionError = true;
								sendCmd(M_ERR, "Your M_GET arguments do not match currently sending file");
							}
						}
						break;
					default:
						// Unknown codes are reported with their low seven bits and otherwise
						// ignored, and the session continues.
						sendMessage(MailerService.STATUS_TEXT, "Unknown command received from remote node :"
								+ String.valueOf(bpio.inputBuffer[0] & 0x7f), h);
						break;
					}
				} else if (STATE_RECEIVE_FILE == sessionState) {
					bytesReceived += frameSize;
					try {
						// A write failure only records the message and the new state; the M_ERR
						// and the user report come from STATE_RECEIVE_WERROR on the next pass.
						receivingOut.write(bpio.inputBuffer, 0, frameSize);
					} catch (IOException e) {
						// reported to remote and user in STATE_RECEIVE_WERROR
						sessionState = STATE_RECEIVE_WERROR;
						fileErrorMessage = e.getMessage();
					}
					
					if (bytesReceived >= bytesToReceive)
						receiveCompleted = true;
				}
				bpio.readNextFrame();
			}
			// Files cut off by an error or a timeout are closed here.
			if (null != sndRaf)
				sndRaf.close();
			if (null != receivingOut)
				receivingOut.close();
		} catch (IOException e) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putShort("status", MailerService.SESSION_PEER_ERROR);
			bundle.putString("details", e.getMessage());
			msg.setData(bundle);
			h.sendMessage(msg);
			sessionError = true;
		}
		
		waitForSender();
		int watchDog = 0;
		// The same shutdown as on the answering side: up to 100 rounds of 200 ms, closing the
		// socket if reading or sending is still running.
		if (!(bpio.readingFinished() && bpio.sendingFinished())) {
			bpio.stopIO();
			
			/**
			 * Simple watchdog timer instead of waiting for read & send threads
			 * termination, closing the socket if they are still running
			 */
			while (!(bpio.readingFinished() && bpio.sendingFinished()) && (watchDog < 100)) {
				try {
					Thread.sleep(200);
					
					if (!(bpio.readingFinished() && bpio.sendingFinished())) {
						if (!s.isClosed()) {
							try {
								s.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (InterruptedException e) {
				}
				watchDog++;
			}
		}
		
		if (timeout) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putShort("status", MailerService.STATUS_SESSION_TIMEOUT);
			msg.setData(bundle);
			h.sendMessage(msg);
			sessionError = true;
		}
		
		return !sessionError;
	}
	
	/**
	 * Lets the sender write the frame queued last, such as the closing M_EOB, before stopIO ends
	 * its thread. Gives up on a failed session, a timeout, or after SESSION_TIMEOUT.
	 */
	private void waitForSender() {
		long end = Calendar.getInstance().getTimeInMillis() + SESSION_TIMEOUT;
		try {
			// bpio.senderBusy() can throw IOException, which ends the wait at once; otherwise it
			// polls every 10 ms, up to about 6000 times within the 60 s limit.
			while (!sessionError && !timeout && bpio.senderBusy() && Calendar.getInstance().getTimeInMillis() < end) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Sends the plain status form used throughout: a Message whose bundle holds the code under
	 * "status" and the text under "text".
	 */
	private void sendMessage(short code, String message, Handler h) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putShort("status", code);
		bundle.putString("text", message);
		msg.setData(bundle);
		h.sendMessage(msg);
	}
	
	/**
	 * Session is secure only if remote presents uplink address and its password
	 */
	private boolean checkPassword(FTNSettings settings, ArrayList<FTNAddress> remoteAddresses, String remotePassword) {
		// "-" means the remote sent no password, and with no uplink password set there is none to
		// match, so the session is insecure. Otherwise only the first remote address equal to the
		// uplink address decides, by comparing passwords exactly.
		if (remotePassword.equals("-") || settings.uplinkPassword.length() == 0)
			return false;
		
		for (FTNAddress remoteAddress : remoteAddresses) {
			if (remoteAddress.isEqualTo(settings.uplinkAddress))
				return settings.uplinkPassword.equals(remotePassword);
		}
		return false;
	}
	
	
	/**
	 * Parsed argument of M_FILE or M_GET, "name size time offset". doIncomingSession also uses its
	 * path, stream and counters for the file being received; doSession uses only the parsed
	 * values, entry and path.
	 */
	private class RCFileInfo {
		File 	entry = null;
		String	path = "";
		String name;
		long size;
		long time;
		long offset;
		boolean receiveCompleted;
		long bytesToReceive;
		long bytesReceived;
		long receiveStartTime;
		FileOutputStream receivingOut;
		
		/**
		 * Copies the argument from byte 1 up to frameSize or the first NUL, then reads the name,
		 * size, timestamp and offset as space-separated tokens. Any missing token or bad name
		 * throws IllegalArgumentException, and tokens after the offset are ignored.
		 */
		public RCFileInfo(byte[] inputBuffer, int frameSize) throws IllegalArgumentException {
			String fileInfo = "";
			int pos;
			char c;
			int state;
			int com = 0;
			
			for(int i = 1; i<frameSize; i++ ) {
				if(inputBuffer[i] != 0)
					fileInfo += (char)inputBuffer[i];
				else
					break;
			}
			
			// A backslash starts an escape of two hex digits, and "x" after the backslash is
			// skipped. For example "a\x20b" and "a\20b" both decode to "a b", while "a\zz" throws.
			// The name token ends at the first space.
			for(pos = 0, state = 0, name = ""; pos<fileInfo.length();) {				
				c=fileInfo.charAt(pos++);
				// A '/' anywhere in the raw name is rejected, because the name is appended
				// directly to an inbound directory path.
				if(' ' == c)
					break;
				else 
					if('/'== c)
						throw new IllegalArgumentException("Bad file name");
				
				switch(state) {
				case 0:
					if('\\' == c) {
						state = 1;
					}	else {
						name += c;
					}
					break;
				case 1:
					if('x' == c) 
						state = 1;
					else {
						if(-1 != Character.digit(c, 16)) {
							com = Character.digit(c, 16)*16;
							state = 2;
						} else {
							throw new IllegalArgumentException("Bad file name");
						}
					}
					break;
				case 2:
					if(-1 != Character.digit(c, 16)) {
						com += Character.digit(c, 16);
						// An escaped '/' (hex 2f) is rejected too, so decoding cannot put a path
						// separator into name.
						if('/' == (char)com) 
							throw new IllegalArgumentException("Bad file name");
						name += (char)com;
						state = 0;
					} else {
						throw new IllegalArgumentException("Bad file name");
					}
					break;
				}
			}
			if(name.length()==0)
				throw new IllegalArgumentException("Empty file name");
			
			// skip spaces between arguments
			while((pos<fileInfo.length()) && (fileInfo.charAt(pos) == ' '))
				pos++;
			
			String fileSizeVal="";
			for(; pos<fileInfo.length();) {
				c=fileInfo.charAt(pos++);
				if(' ' == c)
					break;
				
				fileSizeVal+=c;
			}
			if(fileSizeVal.length()==0)
				throw new IllegalArgumentException("No file size provided");
			
			// skip spaces between arguments
			while((pos<fileInfo.length()) && (fileInfo.charAt(pos) == ' '))
				pos++;
			
			String fileTimeVal="";
			for(; pos<fileInfo.length();) {
				c=fileInfo.charAt(pos++);
				if(' ' == c)
					break;
				
				fileTimeVal+=c;
			}
			
			if(fileTimeVal.length()==0)
				throw new IllegalArgumentException("No file timestame provided");
			
			// skip spaces between arguments
			while((pos<fileInfo.length()) && (fileInfo.charAt(pos) == ' '))
				pos++;		
			
			String fileOffsetVal="";
			for(; pos<fileInfo.length();) {
				c=fileInfo.charAt(pos++);
				if(' ' == c)
					break;

				fileOffsetVal+=c;
			}
			
			if(fileOffsetVal.length()==0)
				throw new IllegalArgumentException("No file offset provided");
			
			// Integer.valueOf throws NumberFormatException, a subclass of
			// IllegalArgumentException, so a size or offset that is not a number or is above
			// 2147483647 reaches the callers' bad-file-name handling.
			size = Integer.valueOf(fileSizeVal);
			time = Long.valueOf(fileTimeVal);
			offset = Integer.valueOf(fileOffsetVal);
			receiveCompleted = false;
			
			// Example: size 1000 with offset 400 gives 600 bytes still to come; an offset of 0
			// means the whole file.
			bytesToReceive = size-offset;
			bytesReceived = 0;
			
			Calendar now = Calendar.getInstance();
			// Start of the transfer, used by doIncomingSession to report elapsed milliseconds with
			// STATUS_FILE_RECEIVED.
			receiveStartTime = now.getTimeInMillis();
		}
		
	}
	
}
