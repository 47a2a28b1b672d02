package com.telvarix.aftershock;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Scans incoming directory for FTN bundles and packets. Processes them
 * and stores echomail and netmail messages into appropriate areas.
 */
public class Tosser {
	public static int PRODUCT_CODE = 0x1BFF;
	public static int PRODUCT_VERSION = 0x01;
	
	public static final int PACKET_HEADER_SIZE = 58;
	public static final int COMPATIBLE_PACKET_VERSION = 2;
	public static final int COMPATIBLE_MESSAGE_TYPE = 2;

	private Context context;
	private BackendHelper backend;
	private Squish squishWorker;
	private SDM sdmWorker;
	private KludgesParser kp;

	FTNSettings ftnSettings;
	
	private StringBuilder sbMsg;
	static final int PRESB_SIZE = 1024;
	char[] preSb; // For strings buffering for faster StringBuilder append
	int bodyBufferIdx;
	byte[] packetHeaderBuffer = new byte[PACKET_HEADER_SIZE];

	// Areas for different messages types
	LinkedHashMap<String, EchoArea> targetAreas; // EchoAreas
	Area netmailArea; // NetMail
	Area badmailArea; // BadMail
	Area dupemailArea; // Dupes

	private ArrayList<FTNMessage> areaExistingMessages;
	private ArrayList<FTNMessage> badMessages;
	private ArrayList<FTNMessage> dupeMessages;

	private ArrayList<File> echomailBundles;
	private ArrayList<File> netmailPackets;

	ArrayList<EchoArea> echoAreas;

	// Time fields
	int day;
	int month;
	int year;
	int hour;
	int minute;
	int second;

	private byte[] wordBuffer; // For faster storing of 2-bytes values in packed
								// messages
	private byte[] bodyBuffer; // For fast storing of message body in packed
								// messages

	private Handler h;

	Tosser(FTNSettings ftnSettings, Context context) {
		this.ftnSettings = ftnSettings;
		this.context = context;
		sbMsg = new StringBuilder(16384);

		preSb = new char[PRESB_SIZE];

		squishWorker = new Squish(ftnSettings);
		sdmWorker = new SDM();

		targetAreas = new LinkedHashMap<String, EchoArea>();
		areaExistingMessages = new ArrayList<FTNMessage>();
		badMessages = new ArrayList<FTNMessage>();
		dupeMessages = new ArrayList<FTNMessage>();

		echoAreas = new ArrayList<EchoArea>();

		wordBuffer = new byte[2];
		bodyBuffer = new byte[16384];
	}

	public void tossIn(Handler handler) throws IOException {
		kp = new KludgesParser();
		h = handler;
		echomailBundles = new ArrayList<File>();
		netmailPackets = new ArrayList<File>();
		netmailArea = new Area("NetMail", ftnSettings.netmailPath);
		badmailArea = new Area("BadMail", ftnSettings.badmailPath);
		dupemailArea = new Area("Dupes", ftnSettings.dupemailPath);
		scanInbound(ftnSettings.inboundSecure);
		backend = new BackendHelper(squishWorker, ftnSettings,context);
		if (echomailBundles.size() > 0) {
			// Sorting bundles list by date/time
			if(echomailBundles.size() > 1) {
				Collections.sort(echomailBundles, new Comparator<File>() {
					public int compare(final File object1, final File object2) {
						return Long.signum(object1.lastModified() - object2.lastModified());
					}
				});
			}
			processBundles();
		}
		if (netmailPackets.size() > 0) {
			// Sorting packets list by date/time
			if(netmailPackets.size() > 1) {
				Collections.sort(netmailPackets, new Comparator<File>() {
					public int compare(final File object1, final File object2) {
						return Long.signum(object1.lastModified() - object2.lastModified());
					}
				});
			}
			processPackets();
		}

		// Checking BadMail area messages
		if (badMessages.size() > 0) {
			backend.setWorker(sdmWorker);
			backend.openArea(badmailArea);
			try {
				backend.readInfo();
			} catch (BrokenIndexException e) {
				throw new IOException(e.getMessage());
			}
			for (FTNMessage msg : badMessages) {
				backend.storeNewMessage(msg);
			}
			backend.closeArea();
			backend.finish();

			if (!ftnSettings.mailAlarm) {
				ftnSettings.setMailAlarm(true);
			}
		}

		// Checking Dupes area messages
		if (dupeMessages.size() > 0) {
			backend.setWorker(sdmWorker);
			backend.openArea(dupemailArea);
			try {
				backend.readInfo();
			} catch (BrokenIndexException e) {
				throw new IOException(e.getMessage());
			}
			for (FTNMessage msg : dupeMessages) {
				backend.storeNewMessage(msg);
			}
			backend.closeArea();
			backend.finish();

			if (!ftnSettings.mailAlarm) {
				ftnSettings.setMailAlarm(true);
			}
		}

		backend.setWorker(squishWorker);
		if(targetAreas.size() > 0) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putShort("status", MailerService.STATUS_TOSS_PACK);
			msg.setData(bundle);
			h.sendMessage(msg);
			for (Map.Entry<String, EchoArea> entry : targetAreas.entrySet()) {
				EchoArea echoArea = entry.getValue();
				backend.openArea(echoArea);
				try {
					backend.readInfo();
				} catch (BrokenIndexException e) {
					Message bmsg = new Message();
					Bundle bundle2 = new Bundle();
					bundle2.putShort("status", MailerService.STATUS_INDEX_REPAIR);
					bundle2.putString("details",
							echoArea.getName());
					bmsg.setData(bundle2);
					h.sendMessage(bmsg);
					backend.rebuildIndex();

					try {
						backend.readInfo();
					} catch (Exception e2) {
						throw new IOException(e2.getMessage());
					}
				}
				Message bmsg = new Message();
				Bundle bundle2 = new Bundle();
				bundle2.putShort("status", MailerService.STATUS_INTOSS_PURGE);
				bundle2.putString("details",
						echoArea.getName());
				bmsg.setData(bundle2);
				h.sendMessage(bmsg);
				backend.deleteExpiredMessages();
				backend.closeArea();
			}
		}
		backend.finish();
	}

	public void tossOut(Handler handler) throws IOException {
		h = handler;
		getAreasList();
		ArrayList<FTNMessage> messagesToSend = new ArrayList<FTNMessage>();
		ArrayList<FTNMessage> mailMessagesToSend = new ArrayList<FTNMessage>();
		BSO outbound = new BSO(ftnSettings);
		backend = new BackendHelper(squishWorker, ftnSettings,context);
		for (EchoArea area : echoAreas) {
			Boolean sendFromArea = false;
			try {
				int newHighWater = 0;
				int unread = 0;
				int highWater = 0;
				backend.openArea(area);
				try {
					backend.readInfo();
				} catch (BrokenIndexException e) {
					Message amsg = new Message();
					Bundle bundle = new Bundle();
					bundle.putShort("status", MailerService.STATUS_INDEX_REPAIR);
					bundle.putString("details",
							area.getName());
					amsg.setData(bundle);
					h.sendMessage(amsg);
					backend.rebuildIndex();
					try {
						backend.readInfo();
					} catch (Exception e2) {
						throw new IOException(e2.getMessage());
					}
				}
				// Checking for only non-empty areas
				if (area.getMessagesNumber() != 0) {
					// Checking for up-link
					if (area.getUplink() == null
							|| area.getUplink().isEqualTo(
									ftnSettings.uplinkAddress)) {
						highWater = area.getHighWater();
						newHighWater = highWater;
						// Checking for previously scanned messages
						if (highWater == 0 || !area.isUnreadKnown()) {
							// Starting from first message
							backend.seekToMessage(1);
						} else {
							// Skipping already scanned messages
							backend.seekToMessage(highWater);
							backend.getNextMessageInfo();
						}
						FTNMessage msg = backend.getNextMessageInfo();
						// Getting info structs
						while (msg != null) {
							newHighWater = msg.getNumber();
							if (0 == (msg.getAttributes() & FTNMessage.MSG_ATTR_READ)) {
								unread++;
							}
							// Checking that message has LOCAL and no SENT
							// attribute
							if ((msg.getAttributes() & (FTNMessage.MSG_ATTR_LOCAL | FTNMessage.MSG_ATTR_SENT)) == FTNMessage.MSG_ATTR_LOCAL) {
								backend.setMessageAttributes(msg,
										FTNMessage.MSG_ATTR_SENT);
								// Up-link address exists
								if (area.getUplink() != null) {
									sendFromArea = true;
									backend.readMessage(msg, msg.getNumber(),
											true);
									msg.setAttributes(msg.getAttributes()
											& ~(FTNMessage.MSG_ATTR_READ | FTNMessage.MSG_ATTR_LOCAL));
									messagesToSend.add(msg);
								}
							}
							msg = backend.getNextMessageInfo();
						}
						if (sendFromArea) {
							Message amsg = new Message();
							Bundle bundle = new Bundle();
							bundle.putShort("status", MailerService.STATUS_OUTTOSS_NEWMSG);
							bundle.putString("details",
									area.getName());
							amsg.setData(bundle);
							h.sendMessage(amsg);
						}
						if (newHighWater != highWater) {
							backend.setHighWater(newHighWater);
						}
						// Setting unread messages number when it is not
						// known yet
						if (!area.isUnreadKnown()) {
							backend.setUnreadNumber(unread);
						}
						backend.closeArea();
					}
				}
			} catch (IOException e) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putShort("status", MailerService.STATUS_TEXT);
				bundle.putString("text",
						"Unable to open area " + area.getName() + ": "
								+ e.getMessage());
				msg.setData(bundle);
				h.sendMessage(msg);
			}
		}
		SDMArea area = new SDMArea("NetMail", ftnSettings.netmailPath);
		try {
			backend.setWorker(sdmWorker);
			backend.openArea(area);
			try {
				backend.readInfo();
			} catch (BrokenIndexException e) {
				throw new IOException();
			}
			if (area.getMessagesNumber() != 0) {
				int unread = 0;
				backend.seekToMessage(1);
				FTNMessage msg = backend.getNextMessageInfo();
				while (msg != null) {
					if (0 == (msg.getAttributes() & FTNMessage.MSG_ATTR_READ)) {
						unread++;
					}
					// Checking that message has LOCAL and no SENT attribute
					if ((msg.getAttributes() & (FTNMessage.MSG_ATTR_LOCAL | FTNMessage.MSG_ATTR_SENT)) == FTNMessage.MSG_ATTR_LOCAL) {
						// Checking for loopback mail
						boolean isLoopbackMail = false;
						for (FTNAddress addr : ftnSettings.systemAddresses) {
							if (msg.toAddress.isEqualTo(addr)) {
								isLoopbackMail = true;
								break;
							}
						}
						if (!isLoopbackMail) {
							backend.readMessage(msg, msg.getNumber(), true);
							backend.setMessageAttributes(msg,
									FTNMessage.MSG_ATTR_SENT);
							msg.setAttributes(msg.getAttributes()
									& ~(FTNMessage.MSG_ATTR_READ | FTNMessage.MSG_ATTR_LOCAL));
							mailMessagesToSend.add(msg);
						}
					}
					msg = backend.getNextMessageInfo();
				}
				// Setting unread messages number when this number has changed
				if (!area.isUnreadKnown() || area.getUnreadNumber() != unread) {
					backend.setUnreadNumber(unread);
				}
			}
			backend.closeArea();
		} catch (IOException e) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putShort("status", MailerService.STATUS_TEXT);
			bundle.putString("text",
					"Unable to open area " + area.getName() + ": "
							+ e.getMessage());
			msg.setData(bundle);
			h.sendMessage(msg);
		}
		backend.finish();
		// Packing NetMail messages to 0 packet file
		if (mailMessagesToSend.size() > 0) {
			Message amsg = new Message();
			Bundle bundle = new Bundle();
			bundle.putShort("status", MailerService.STATUS_OUTTOSS_NEWMSG);
			bundle.putString("details", area.getName());
			amsg.setData(bundle);
			h.sendMessage(amsg);

			File packetFile = outbound.getPacketFile(0);
			OutputStream packetOut = null;
			try {
				// If .pkt file already exists - opening it for appending
				if (packetFile.exists() && 0 != packetFile.length()) {
					RandomAccessOutputStream raos = new RandomAccessOutputStream(
							packetFile, "rwd");
					packetOut = raos;
					raos.seek(raos.getFileSize() - 2);
					raos.read(wordBuffer, 0, 2);
					// Checking validity of the packet
					if (wordBuffer[0] != 0 || wordBuffer[1] != 0) {
						throw new IOException(
								"A broken packed found in outbound directory");
					}
					// Saving current position
					long packetPos = raos.getFileSize() - 2;
					raos.seek(packetPos);

					for (FTNMessage msg : mailMessagesToSend) {
						writePackedMessage(msg, raos);
					}
					raos.write(0);
					raos.write(0);
					raos.close();
				} else {
					// .pkt file for specific up-link address was not found -
					// creating a new one
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(packetFile));
					packetOut = bos;
					// Forming a new packet
					FTNAddress myAddr = ftnSettings.systemAddresses.get(0);
					FTNPacketHeader ph = new FTNPacketHeader();
					ph.setOrigPoint(myAddr.point);
					ph.setDestPoint(ftnSettings.uplinkAddress.point);
					ph.setOrigNode(myAddr.node);
					ph.setDestNode(ftnSettings.uplinkAddress.node);
					ph.setOrigNet(myAddr.net);
					ph.setDestNet(ftnSettings.uplinkAddress.net);
					ph.setOrigZone(myAddr.zone);
					ph.setDestZone(ftnSettings.uplinkAddress.zone);
					ph.setCapabilityWord(1);
					ph.setBaudRate(19200);
					ph.setPassword(ftnSettings.uplinkPassword);
					ph.setProductCode(PRODUCT_CODE);
					ph.setProductVersion(PRODUCT_VERSION);
					ph.fillBuffer(packetHeaderBuffer);
					bos.write(packetHeaderBuffer);

					for (FTNMessage msg : mailMessagesToSend) {
						writePackedMessage(msg, bos);
					}
					bos.write(0);
					bos.write(0);
					bos.close();
				}
			} catch (IOException e) {
				try {
					if (packetOut != null)
						packetOut.close();
				} catch (IOException e2) {
				}
				Message msg = new Message();
				Bundle bundle2 = new Bundle();
				bundle2.putShort("status", MailerService.STATUS_TEXT);
				bundle2.putString("text",
						"Bundle forming error: " + e.getMessage());
				msg.setData(bundle2);
				h.sendMessage(msg);
			}
		}
		if (messagesToSend.size() > 0) {
			// Creating new bundle
			File bundleFile = outbound.newBundleFile();
			FileOutputStream dest = new FileOutputStream(bundleFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			try {
				String packetFileName = String.format("%08x",
						(System.currentTimeMillis() / 1000l))
						+ ".pkt";
				ZipEntry entry = new ZipEntry(packetFileName);
				out.putNextEntry(entry);

				// Forming a new packet
				FTNAddress myAddr = ftnSettings.systemAddresses.get(0);
				FTNPacketHeader ph = new FTNPacketHeader();
				ph.setOrigPoint(myAddr.point);
				ph.setDestPoint(ftnSettings.uplinkAddress.point);
				ph.setOrigNode(myAddr.node);
				ph.setDestNode(ftnSettings.uplinkAddress.node);
				ph.setOrigNet(myAddr.net);
				ph.setDestNet(ftnSettings.uplinkAddress.net);
				ph.setOrigZone(myAddr.zone);
				ph.setDestZone(ftnSettings.uplinkAddress.zone);
				ph.setCapabilityWord(1);
				ph.setBaudRate(19200);
				ph.setPassword(ftnSettings.uplinkPassword);
				ph.setProductCode(PRODUCT_CODE);
				ph.setProductVersion(PRODUCT_VERSION);
				ph.fillBuffer(packetHeaderBuffer);
				out.write(packetHeaderBuffer);

				for (FTNMessage msg : messagesToSend) {
					writePackedMessage(msg, out);
				}
				out.write(0);
				out.write(0);
				out.closeEntry();
				outbound.sendFile(bundleFile.getAbsolutePath(), 0, 1);
			} catch (IOException e) {
				Message msg = new Message();
				Bundle bundle2 = new Bundle();
				bundle2.putShort("status", MailerService.STATUS_TEXT);
				bundle2.putString("text",
						"Bundle forming error: " + e.getMessage());
				msg.setData(bundle2);
				h.sendMessage(msg);
			} finally {
				out.close();
			}
		}

	}
	private void moveBundle(File file){
		File newFile;
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			newFile = new File(ftnSettings.bundlesPath + '/' + file.getName());
			newFile.createNewFile();
			inStream = new FileInputStream(file);
			outStream = new FileOutputStream(newFile);

			inChannel = inStream.getChannel();
			outChannel = outStream.getChannel();
			long size = inChannel.size();
			inChannel.transferTo(0, size, outChannel);

		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				if (inStream != null)
					inStream.close();
			} catch (Throwable t) {
			}
			try {
				if (outStream != null)
					outStream.close();
			} catch (Throwable t) {
			}
			try {
				if ((inChannel != null) && (inChannel.isOpen()))
					inChannel.close();
			} catch (Throwable t) {
			}
			try {
				if ((outChannel != null) && (outChannel.isOpen()))
					outChannel.close();
			} catch (Throwable t) {
			}
		}
		file.delete();
	}
	private void processBundles() throws FileNotFoundException, IOException {
		for (int i = 0; i < echomailBundles.size(); i++) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putShort("status", MailerService.STATUS_TOSS_BUNDLE);
			bundle.putString("filename",
					echomailBundles.get(i).getName());
			msg.setData(bundle);
			h.sendMessage(msg);
			if (!processBundle(echomailBundles.get(i))) {
				// A bundle with no packet read, or not read to its end, is kept under a name the inbound scan skips
				echomailBundles.get(i).renameTo(new File(echomailBundles.get(i).getPath() + ".bad"));
			} else if (ftnSettings.storageType.equals("ext")) {
				moveBundle(echomailBundles.get(i));
			} else {
				echomailBundles.get(i).delete();
			}
		}
	}

	private void processPackets() throws FileNotFoundException, IOException {
		for (int i = 0; i < netmailPackets.size(); i++) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putShort("status", MailerService.STATUS_TOSS_INPACKET);
			bundle.putString("filename",
					netmailPackets.get(i).getName());
			msg.setData(bundle);
			h.sendMessage(msg);
			processPacketFile(netmailPackets.get(i));
			if (ftnSettings.storageType.equals("ext")) {
				moveBundle(netmailPackets.get(i));
			} else {
				netmailPackets.get(i).delete();
			}
		}
	}
	
	private boolean processBundle(File bundle) throws FileNotFoundException, IOException {
		boolean read = false;
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
				new FileInputStream(bundle)));
		try {
			ZipEntry ze;

			while ((ze = zin.getNextEntry()) != null) {
				
				processPacket(zin);
				zin.closeEntry();
				read = true;

			}
		} catch (IOException e) {
			read = false;
			Message msg = new Message();
			Bundle bundle2 = new Bundle();
			bundle2.putShort("status", MailerService.STATUS_BUNDLE_READ_ERR);
			bundle2.putString("details", e.getMessage());
			msg.setData(bundle2);
			h.sendMessage(msg);
		} finally {
			zin.close();
		}


		// Checking for dupes
		backend.setWorker(squishWorker);
		for (Map.Entry<String, EchoArea> entry : targetAreas.entrySet()) {
			EchoArea echoArea = entry.getValue();
			if (!backend.checkAreaExists(echoArea)) {
				backend.createArea(echoArea);
			}
			backend.openArea(echoArea);
			try {
				backend.readInfo();
			} catch (BrokenIndexException e) {
				Message amsg = new Message();
				Bundle bundle2 = new Bundle();
				bundle2.putShort("status", MailerService.STATUS_INDEX_REPAIR);
				bundle2.putString("details",
						echoArea.getName());
				amsg.setData(bundle2);
				h.sendMessage(amsg);
				backend.rebuildIndex();

				try {
					backend.readInfo();
				} catch (Exception e2) {
					throw new IOException(e2.getMessage());
				}
			}
			Message msg = new Message();
			Bundle bundle3 = new Bundle();
			bundle3.putShort("status", MailerService.STATUS_TOSS_AREA);
			bundle3.putString("details",
					echoArea.getName());
			msg.setData(bundle3);
			h.sendMessage(msg);
			backend.readMessagesList();
			for (FTNMessage newMsg : echoArea.getNewMessages()) {
				if (newMsg.getMsgidKludge() != null) {
					Boolean dupe = false;
					for (FTNMessage chkMsg : echoArea.getMessages()) {
						if (chkMsg.getMsgidKludge() != null
								&& chkMsg.getMsgidKludge().value.equals(newMsg
										.getMsgidKludge().value)) {
							// Checking for allowable difference time
							int ydiff = Math.abs(chkMsg.getWrittenTime().year
									- newMsg.getWrittenTime().year);
							if (ydiff < 3) {
								Message fmsg = new Message();
								Bundle bundle2 = new Bundle();
								bundle2.putShort("status", MailerService.STATUS_TOSS_DUPE);
								bundle2.putString("details",
										newMsg.getMsgidKludge().value);
								fmsg.setData(bundle2);
								h.sendMessage(fmsg);
								dupe = true;
								break;
							}
						}
					}
					if (dupe) {
						dupeMessages.add(newMsg);
					} else {
						backend.storeNewMessage(newMsg);
						if (!ftnSettings.echoAlarm) {
							ftnSettings.setEchoAlarm(true);
						}
					}
				} else {
					backend.storeNewMessage(newMsg);
					if (!ftnSettings.echoAlarm) {
						ftnSettings.setEchoAlarm(true);
					}
				}
			}
			backend.closeArea();
			echoArea.getNewMessages().clear();
			areaExistingMessages.clear();
		}
		// Checking NetMail area for new messages
		if (netmailArea.getNewMessages().size() > 0) {
			backend.setWorker(sdmWorker);
			Message msg = new Message();
			Bundle bundle2 = new Bundle();
			bundle2.putShort("status", MailerService.STATUS_TOSS_AREA);
			bundle2.putString("details",
					netmailArea.getName());
			msg.setData(bundle2);
			h.sendMessage(msg);
			backend.openArea(netmailArea);
			try {
				backend.readInfo();
			} catch (BrokenIndexException e) {
				throw new IOException(e.getMessage());
			}
			backend.readMessagesList();

			for (FTNMessage newMsg : netmailArea.getNewMessages()) {
				if (newMsg.getMsgidKludge() != null) {
					Boolean dupe = false;
					for (FTNMessage chkMsg : netmailArea.getMessages()) {
						if (chkMsg.getMsgidKludge() != null
								&& chkMsg.getMsgidKludge().value.equals(newMsg
										.getMsgidKludge().value)) {
							// Checking for allowable difference time
							int ydiff = Math.abs(chkMsg.getWrittenTime().year
									- newMsg.getWrittenTime().year);
							if (ydiff < 3) {
								Message amsg = new Message();
								Bundle bundle3 = new Bundle();
								bundle3.putShort("status", MailerService.STATUS_TOSS_DUPE);
								bundle3.putString("details",
										newMsg.getMsgidKludge().value);
								amsg.setData(bundle3);
								h.sendMessage(amsg);
								dupe = true;
								break;
							}
						}
					}
					if (dupe) {
						dupeMessages.add(newMsg);
					} else {
						backend.storeNewMessage(newMsg);
						if (!ftnSettings.mailAlarm) {
							ftnSettings.setMailAlarm(true);
						}
					}
				} else {
					backend.storeNewMessage(newMsg);
					if (!ftnSettings.mailAlarm) {
						ftnSettings.setMailAlarm(true);
					}
				}
			}
			backend.closeArea();
			netmailArea.getNewMessages().clear();
		}
		return read;
	}
	private void processPacketFile(File packetFile)
			throws FileNotFoundException, IOException {

		FileInputStream pkt = new FileInputStream(packetFile);
		try {
			processPacket(pkt);
		} finally {
			pkt.close();
		}

		// Checking for dupes
		backend.setWorker(squishWorker);
		for (Map.Entry<String, EchoArea> entry : targetAreas.entrySet()) {
			EchoArea echoArea = entry.getValue();
			if (!backend.checkAreaExists(echoArea)) {
				backend.createArea(echoArea);
			}
			backend.openArea(echoArea);
			try {
				backend.readInfo();
			} catch (BrokenIndexException e) {
				Message amsg = new Message();
				Bundle bundle2 = new Bundle();
				bundle2.putShort("status", MailerService.STATUS_INDEX_REPAIR);
				bundle2.putString("details",
						echoArea.getName());
				amsg.setData(bundle2);
				h.sendMessage(amsg);
				backend.rebuildIndex();

				try {
					backend.readInfo();
				} catch (Exception e2) {
					throw new IOException(e2.getMessage());
				}
			}
			Message msg = new Message();
			Bundle bundle3 = new Bundle();
			bundle3.putShort("status", MailerService.STATUS_TOSS_AREA);
			bundle3.putString("details",
					echoArea.getName());
			msg.setData(bundle3);
			h.sendMessage(msg);
			backend.readMessagesList();
			for (FTNMessage newMsg : echoArea.getNewMessages()) {
				if (newMsg.getMsgidKludge() != null) {
					Boolean dupe = false;
					for (FTNMessage chkMsg : echoArea.getMessages()) {
						if (chkMsg.getMsgidKludge() != null
								&& chkMsg.getMsgidKludge().value.equals(newMsg
										.getMsgidKludge().value)) {
							// Checking for allowable difference time
							int ydiff = Math.abs(chkMsg.getWrittenTime().year
									- newMsg.getWrittenTime().year);
							if (ydiff < 3) {
								Message fmsg = new Message();
								Bundle bundle2 = new Bundle();
								bundle2.putShort("status", MailerService.STATUS_TOSS_DUPE);
								bundle2.putString("details",
										newMsg.getMsgidKludge().value);
								fmsg.setData(bundle2);
								h.sendMessage(fmsg);
								dupe = true;
								break;
							}
						}
					}
					if (dupe) {
						dupeMessages.add(newMsg);
					} else {
						backend.storeNewMessage(newMsg);
						if (!ftnSettings.echoAlarm) {
							ftnSettings.setEchoAlarm(true);
						}
					}
				} else {
					backend.storeNewMessage(newMsg);
					if (!ftnSettings.echoAlarm) {
						ftnSettings.setEchoAlarm(true);
					}
				}
			}
			backend.closeArea();
			echoArea.getNewMessages().clear();
			areaExistingMessages.clear();
		}
		// Checking NetMail area for new messages
		if (netmailArea.getNewMessages().size() > 0) {
			backend.setWorker(sdmWorker);
			Message msg = new Message();
			Bundle bundle2 = new Bundle();
			bundle2.putShort("status", MailerService.STATUS_TOSS_AREA);
			bundle2.putString("details",
					netmailArea.getName());
			msg.setData(bundle2);
			h.sendMessage(msg);
			backend.openArea(netmailArea);
			try {
				backend.readInfo();
			} catch (BrokenIndexException e) {
				throw new IOException(e.getMessage());
			}
			backend.readMessagesList();

			for (FTNMessage newMsg : netmailArea.getNewMessages()) {
				if (newMsg.getMsgidKludge() != null) {
					Boolean dupe = false;
					for (FTNMessage chkMsg : netmailArea.getMessages()) {
						if (chkMsg.getMsgidKludge() != null
								&& chkMsg.getMsgidKludge().value.equals(newMsg
										.getMsgidKludge().value)) {
							// Checking for allowable difference time
							int ydiff = Math.abs(chkMsg.getWrittenTime().year
									- newMsg.getWrittenTime().year);
							if (ydiff < 3) {
								Message amsg = new Message();
								Bundle bundle3 = new Bundle();
								bundle3.putShort("status", MailerService.STATUS_TOSS_DUPE);
								bundle3.putString("details",
										newMsg.getMsgidKludge().value);
								amsg.setData(bundle3);
								h.sendMessage(amsg);
								dupe = true;
								break;
							}
						}
					}
					if (dupe) {
						dupeMessages.add(newMsg);
					} else {
						backend.storeNewMessage(newMsg);
						if (!ftnSettings.mailAlarm) {
							ftnSettings.setMailAlarm(true);
						}
					}
				} else {
					backend.storeNewMessage(newMsg);
					if (!ftnSettings.mailAlarm) {
						ftnSettings.setMailAlarm(true);
					}
				}
			}
			backend.closeArea();
			netmailArea.getNewMessages().clear();
		}

	}
	private void processPacket(InputStream pkt) throws IOException {
		if (PACKET_HEADER_SIZE != pkt.read(packetHeaderBuffer, 0,
				PACKET_HEADER_SIZE)) {
			throw new IOException("Bad packet header");
		}
		FTNPacketHeader ph = new FTNPacketHeader();
		ph.parseBuffer(packetHeaderBuffer);
		Boolean packetMatches = false;
		for(int i = 0; i < ftnSettings.systemAddresses.size(); i++){
			if(ftnSettings.systemAddresses.get(i).getZone() == ph.getDestZone() &&
				ftnSettings.systemAddresses.get(i).getNet() == ph.getDestNet() &&
				ftnSettings.systemAddresses.get(i).getNode() == ph.getDestNode()){
				packetMatches = true;
				break;
			}
		}
		// Checking addresses
		if (!packetMatches) {
			StringBuilder details = new StringBuilder();
			details.append(ph.getDestZone()).append(':').append(
					ph.getDestNet()).append('/').append(ph.getDestNode());
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putShort("status", MailerService.STATUS_TOSS_PKTNOTFORUS);
			bundle.putString("details", details
					.toString());
			msg.setData(bundle);
			h.sendMessage(msg);

			skipIn(pkt);
			return;
		}
		// Checking packet format version
		if (COMPATIBLE_PACKET_VERSION != ph.getVersion()) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putShort("status", MailerService.STATUS_TOSS_PKTBADVER);
			bundle.putString("details", String
					.valueOf(ph.getVersion()));
			msg.setData(bundle);
			h.sendMessage(msg);

			skipIn(pkt);
			return;
		}
		// Processing messages
		int res;
		do {
			res = readPackedMessage(pkt);
		} while (res == COMPATIBLE_MESSAGE_TYPE);
		// Error while messages reading
		if (res != 0) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putShort("status", MailerService.STATUS_TOSS_MSGBADTYPE);
			bundle.putString("details", String
					.valueOf(res));
			msg.setData(bundle);
			h.sendMessage(msg);

		}
		skipIn(pkt);
	}

	private void writePackedMessage(FTNMessage msg, OutputStream out)
			throws IOException {
		// Writing message type indicator
		storeWord(COMPATIBLE_MESSAGE_TYPE, out);
		// storing message header values
		storeWord(msg.fromAddress.node, out);
		storeWord(msg.toAddress.node, out);
		storeWord(msg.fromAddress.net, out);
		storeWord(msg.toAddress.net, out);
		storeWord((int) (msg.getAttributes() & 0xFFFFl), out);
		storeWord(0, out);
		storeStringZ(msg.getStrDate(), out);
		storeStringZ(msg.getTo(), out);
		storeStringZ(msg.getFrom(), out);
		storeStringZ(msg.getSubject(), out);
		// Area field if message is an echomail message
		if (msg.echoArea.length() != 0) {
			storeString("AREA:" + msg.echoArea + '\r', out);
		}
		// Loading kludges
		int kludgesBlockSize = FTNUtils.calculateKludgesSize(msg.getKludges(),
				true, true);
		if (bodyBuffer.length < kludgesBlockSize) {
			bodyBuffer = new byte[kludgesBlockSize + PRESB_SIZE];
		}
		FTNUtils.putKludgesToBodyBuffer(bodyBuffer, 0, msg.getKludges(), true,
				true);
		out.write(bodyBuffer, 0, kludgesBlockSize);
		// Loading message's body
		if (bodyBuffer.length < msg.getText().length()) {
			bodyBuffer = new byte[msg.getText().length() + PRESB_SIZE];
		}
		FTNUtils.putTextToBuffer(bodyBuffer, 0, msg.getText());
		out.write(bodyBuffer, 0, msg.getText().length());
		// Writing SEEN-BY and PATH kludges for echomail messages
		if (msg.echoArea.length() != 0) {
			sbMsg.delete(0, sbMsg.length());
			sbMsg.append("SEEN-BY: ").append(
					ftnSettings.systemAddresses.get(0).toString2d()).append(
					'\r');
			FTNUtils.putTextToBuffer(bodyBuffer, 0, sbMsg);
			out.write(bodyBuffer, 0, sbMsg.length());

			sbMsg.delete(0, sbMsg.length());
			sbMsg.append('\u0001').append("PATH: ").append(
					ftnSettings.systemAddresses.get(0).toString2d()).append(
					'\r');
			FTNUtils.putTextToBuffer(bodyBuffer, 0, sbMsg);
			out.write(bodyBuffer, 0, sbMsg.length());
		}
		out.write(0);

	}

	private int readPackedMessage(InputStream pkt) throws IOException {
		int res;
		res = fetchWord(pkt);
		if (COMPATIBLE_MESSAGE_TYPE == res) {
			FTNMessage msg = new FTNMessage();
			// Fetching node addresses
			int iOrigNode;
			iOrigNode = fetchWord(pkt);
			int iDestNode;
			iDestNode = fetchWord(pkt);
			int iOrigNet;
			iOrigNet = fetchWord(pkt);
			int iDestNet;
			iDestNet = fetchWord(pkt);
			msg.getFromAddress().setValues(0, iOrigNet, iOrigNode, 0, "");
			msg.getToAddress().setValues(0, iDestNet, iDestNode, 0, "");
			// Reading message attributes, clearing READ and LOCAL bits
			long msgAttr;
			msgAttr = fetchWord(pkt);
			msgAttr &= ~(FTNMessage.MSG_ATTR_READ | FTNMessage.MSG_ATTR_LOCAL);
			msg.setAttributes(msgAttr);
			skipWord(pkt);
			// Reading and parsing message's datetime field
			fetchString(pkt);
			if (sbMsg.length() > 20) {
				throw new IOException(
						"Bad message header: time field too long");
			}
			msg.setStrDate(sbMsg.toString());
			msg.getWrittenTime().parseFTSC(sbMsg);
			msg.getArrivedTime().setCurrent();
			// Fetching "TO" field
			fetchString(pkt);
			if (sbMsg.length() > FTNMessage.USERNAME_MAX_LENGTH) {
				throw new IOException(
						"Bad message header: toUserName field too long");
			}
			msg.setTo(sbMsg.toString());
			// Fetching "FROM" field
			fetchString(pkt);
			if (sbMsg.length() > FTNMessage.USERNAME_MAX_LENGTH) {
				throw new IOException(
						"Bad message header: fromUserName field too long");
			}
			msg.setFrom(sbMsg.toString());
			// Fetching "SUBJECT" field
			fetchString(pkt);
			if (sbMsg.length() > FTNMessage.SUBJECT_MAX_LENGTH) {
				throw new IOException(
						"Bad message header: subject field too long");
			}
			msg.setSubject(sbMsg.toString());
			// Fetching body of the message
			fetchBody(pkt);
			int msgTextPos = kp.parseKludges(bodyBuffer, 0, 0, msg);
			// Loading message text into StringBuilder
			getStringFromBuffer(bodyBuffer, msgTextPos, bodyBufferIdx
					- msgTextPos);
			msg.setText(sbMsg.toString());
			msg.correctAddress();
			if (msg.getEchoAreaName().length() != 0) {
				// Placing message to echomail area
				EchoArea tarea = targetAreas.get(msg.getEchoAreaName());
				if (tarea == null) {
					// There is no such area
					String areaFileName = msg.getEchoAreaName().toLowerCase(
							Locale.getDefault()) + ".sqd";
					if (!isPlainFileName(areaFileName)) {
						// Area name does not form a file name inside
						// the messages directory
						badMessages.add(msg);
						return res;
					}
					tarea = new EchoArea(msg.getEchoAreaName(),
							ftnSettings.msgPath
									+ '/'
									+ areaFileName);
					tarea.setUplink(ftnSettings.uplinkAddress);
					targetAreas.put(msg.getEchoAreaName(), tarea);
				}
				tarea.addNewMessage(msg);
			} else {
				// Placing message to netmail area
				netmailArea.addNewMessage(msg);
			}
		}

		return res;
	}

	private boolean isPlainFileName(String name) {
		return name.length() != 0 && new File(name).getName().equals(name);
	}

	private void fetchString(InputStream pkt) throws IOException {
		int chr;
		sbMsg.setLength(0);
		while (true) {
			chr = pkt.read();
			if (0 == chr) {
				break;
			} else if (-1 == chr) {
				throw new IOException("Unexpected end of file");
			} else {
				sbMsg.append((char) chr);
			}
		}
	}

	private void fetchBody(InputStream pkt) throws IOException {
		int chr;
		bodyBufferIdx = 0;
		while (true) {
			chr = pkt.read();
			if (0 == chr) {
				break;
			} else if (-1 == chr) {
				throw new IOException("Unexpected end of file");
			} else {
				bodyBuffer[bodyBufferIdx++] = (byte) (chr & 0xFF);
				if (bodyBufferIdx >= bodyBuffer.length) {
					bodyBuffer = Arrays.copyOf(bodyBuffer, bodyBuffer.length
							+ PRESB_SIZE * 16);
				}
			}
		}
	}

	private int fetchWord(InputStream pkt) throws IOException {
		int chk = pkt.read(wordBuffer);
		if (chk == -1) {
			throw new IOException("Unexpected end of file");
		} else if (chk != wordBuffer.length) {
			if (pkt.read(wordBuffer, 1, 1) == -1) {
				throw new IOException("Unexpected end of file");
			}
		}
		return getWordFromBuffer(wordBuffer, 0);
	}

	private void skipWord(InputStream pkt) throws IOException {
		int chk = pkt.read(wordBuffer);
		if (chk == -1) {
			throw new IOException("Unexpected end of file");
		} else if (chk != wordBuffer.length) {
			if (pkt.read(wordBuffer, 1, 1) == -1) {
				throw new IOException("Unexpected end of file");
			}
		}
	}

	private void storeWord(int val, OutputStream out) throws IOException {
		FTNUtils.putShortToBuffer(wordBuffer, 0, val);
		out.write(wordBuffer);
	}

	private void storeStringZ(String str, OutputStream out) throws IOException {
		int strLength = str.length();
		for (int i = 0; i < strLength; i++) {
			out.write(str.charAt(i) & 0xFF);
		}
		out.write(0);
	}

	private void storeString(String str, OutputStream out) throws IOException {
		int strLength = str.length();
		for (int i = 0; i < strLength; i++) {
			out.write(str.charAt(i) & 0xFF);
		}
	}
	/****************************************************************************
	 * Scanning of inbound directory for bundles and separated packets files to
	 * process
	 * 
	 * @param inbound
	 *            directory name
	 * @throws IOException
	 *             if there is any processing error
	 ***************************************************************************/
	public void scanInbound(String inbound) throws IOException {
		File inDir = new File(inbound);
		if (inDir.isDirectory()) {
			File[] files = inDir.listFiles();
			for (File inFile : files) {
				if (inFile.isFile()) {
					// Checking for traditional FidoNet zip bundle
					String[] nameParts = inFile.getName().split("\\.");
					if (nameParts.length == 2) {
						if (isBundle(nameParts)) {
							echomailBundles.add(inFile);
						} else if (isPacket(nameParts)) {
							netmailPackets.add(inFile);
						}
					}
				}
			}
		} else {
			throw new IOException("scanInbound: Given path is not a directory");
		}
	}

	/***************************************************************************
	 * Checking if incoming file is a FTN echomail bundle of known day-of-week
	 * format
	 * 
	 * @param nameParts
	 *            array of strings with split filename (2 strings expected)
	 * @return whether file name is acceptable for scanning
	 **************************************************************************/
	private Boolean isBundle(String[] nameParts) {
		if (nameParts[0].length() == 8 && nameParts[1].length() == 3
				&& Character.isDigit(nameParts[1].charAt(2))) {
			// Checking for valid hex letters in file name
			for (int i = 0; i < nameParts[0].length(); i++) {
				Character ch = Character
						.toUpperCase(nameParts[0].charAt(i));
				if (!Character.isDigit(ch)
						&& (ch.compareTo('A') < 0
						|| ch.compareTo('F') > 0)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	/***************************************************************************
	 * Checking if incoming file is a FidoNet packet (.pkt)
	 * 
	 * @param nameParts
	 *            array of strings with split filename (2 strings expected)
	 * @return whether file name is acceptable for scanning
	 **************************************************************************/
	private Boolean isPacket(String[] nameParts) {
		if (nameParts[0].length() == 8 && nameParts[1].length() == 3) {
			// Checking for valid hex letters in file name
			for (int i = 0; i < nameParts[0].length(); i++) {
				Character ch = Character
						.toUpperCase(nameParts[0].charAt(i));
				if (!Character.isDigit(ch)
						&& (ch.compareTo('A') < 0
						|| ch.compareTo('F') > 0)) {
					return false;
				}
			}
			return nameParts[1].equalsIgnoreCase("pkt");
		} else {
			return false;
		}
	}

	/***************************************************************************
	 * Skipping a whole stream without any processing
	 * 
	 * @param in
	 *            input stream to skip
	 **************************************************************************/
	private void skipIn(InputStream in) throws IOException {
		byte[] emptyBuf = new byte[1024];
		while (true) {
			if (in.read(emptyBuf) == -1) {
				break;
			}
		}
	}

	/***************************************************************************
	 * Getting integer value stored in intel format from a byte array buffer
	 * 
	 * @param buffer
	 *            input buffer
	 * @param offset
	 *            value offset in the buffer
	 * @return integer value
	 **************************************************************************/
	private int getWordFromBuffer(byte[] buffer, int offset) {
		int res = (buffer[offset + 1] & 0xFF);
		res *= 256;
		res += (buffer[offset] & 0xFF);
		return res;
	}

	/***************************************************************************
	 * Getting string stored in a byte array buffer to the StringBuilder
	 * 
	 * @param buffer
	 *            input buffer
	 * @param offset
	 *            array offset
	 * @param maxLen
	 *            the maximal length of the string
	 **************************************************************************/
	private void getStringFromBuffer(byte[] buffer, int offset, int maxLen) {
		int preSbIdx = 0;
		int i = 0;
		sbMsg.setLength(0);
		while (i < maxLen && buffer[offset + i] != 0) {
			preSb[preSbIdx++] = (char) (buffer[offset + i] & 0xFF);

			if (preSbIdx >= PRESB_SIZE) {
				sbMsg.append(preSb, 0, preSbIdx);
				preSbIdx = 0;
			}
			i++;
		}
		if (preSbIdx > 0) {
			sbMsg.append(preSb, 0, preSbIdx);
		}
	}
	private void getAreasList() throws FileNotFoundException {
		File f = new File(ftnSettings.msgPath);
		File[] files = f.listFiles();
		if (files == null) {
			throw new FileNotFoundException("Cannot read the echo areas folder " + ftnSettings.msgPath);
		}
		String sqdExtension = "SQD";
		for (File inFile : files) {
			if (inFile.isFile()) {
				String areaName = inFile.getName();
				areaName = areaName.toUpperCase(Locale.getDefault());
				String[] nameParts = areaName.split("\\.");
				if (nameParts.length >= 2)
					if (sqdExtension.equals(nameParts[nameParts.length - 1])) {
						areaName = areaName.substring(0, areaName.length()
								- sqdExtension.length() - 1);
						EchoArea area = new EchoArea(areaName, inFile.getAbsolutePath());
						echoAreas.add(area);
					}
			}
		}
	}
}
