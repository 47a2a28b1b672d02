/*
 * Builds and reads file names in the outbound directory, named after a link's net and node in hex
 * as "%04x%04x"; for example net 5020 and node 1 give "139c0001". newBundleFile, getPacketFile and
 * sendFile name files for the configured uplink. rescan lists that link's, or the given links',
 * file lists and packets as Batch objects in the shared batches field. Each public rescan clears
 * that field first and then returns it.
 */
package com.telvarix.aftershock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class BSO {

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1, since that value runs from 1 for Sunday to 7 for
	 * Saturday.
	 */
	private static final String[] wdays = {
		"su","mo","tu","we","th","fr","sa"
	};
	
	FTNSettings ftnSettings;
	private ArrayList< Batch > batches;

	BSO(FTNSettings ftnSettings) {
		this.ftnSettings = ftnSettings;
		batches = new ArrayList<Batch>();
	}
	
	/**
	 * Tries names such as "139c0001.mo0" on a Monday, with serials counting up from 0. The first
	 * name with no existing file is returned at the top of the next pass. If none is free when the
	 * loop ends, an IOException is thrown.
	 */
	public File newBundleFile() throws IOException {
		Boolean stop = false;		
		StringBuilder currName = new StringBuilder();
		String namePart = String.format("%04x%04x",
			ftnSettings.uplinkAddress.getNet(), ftnSettings.uplinkAddress.getNode());
		int wday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		File bundleFile = null;
		int serial = 0;
		do {
			if (stop) return bundleFile;
			currName.delete(0, currName.length());
			currName.append(ftnSettings.outbound);
			currName.append(File.separator);
			currName.append(namePart);
			currName.append('.');
			currName.append(wdays[wday-1]);
			currName.append(serial);
			bundleFile = new File(currName.toString());
			if (!bundleFile.exists()) {
				stop = true;
			}
		} while (++serial <= 100);

		throw new IOException("Too many bundles in outbound");
	}

	public File getPacketFile(int flavour) {
		// The flavour indexes packetFlavourChars, so FLAVOUR_NORMAL gives ".out" and FLAVOUR_CRASH
		// gives ".cut".
		return new File(
			ftnSettings.outbound + File.separator +
			this.getUplinkFileName() + '.' +
			Batch.packetFlavourChars[flavour] + "ut"
		);
	}

	private String getUplinkFileName() {
		return String.format("%04x%04x", ftnSettings.uplinkAddress.getNet(), ftnSettings.uplinkAddress.getNode());
	}

	public void sendFile(String path, int flavour, int postAction) throws IOException {
		String uplinkFileName = this.getUplinkFileName();
		File outboundDir = this.getOutboundDir();
		// The normal flavour gives a ".flo" list and crash gives ".clo"; the file path is then
		// appended to it through ListBatch.
		ListBatch batch = new ListBatch(
			new File(
				outboundDir.getAbsolutePath() 
				+ File.separator + uplinkFileName 
				+ '.' + Batch.bundleFlavourChars[flavour] 
				+ "lo"
			), flavour
		);
		BatchFile batchFile = new BatchFile(path, postAction);
		batch.appendFile(batchFile);
	}

	public ArrayList<Batch> rescan() throws IOException {
		batches.clear();
		return this.rescan(ftnSettings.uplinkAddress);
	}

	public ArrayList<Batch> rescan(ArrayList<FTNAddress> linkAddresses) throws IOException {
		batches.clear();
		// Every address adds to the same list, so the result holds the batches of all the given
		// links.
		for (FTNAddress linkAddress : linkAddresses) {
			this.rescan(linkAddress);
		}
		return batches;
	}
	
	private ArrayList<Batch> rescan(FTNAddress linkAddress) throws IOException {
		
		String linkFileName = String.format("%04x%04x",
			linkAddress.getNet(), linkAddress.getNode()); 
		File outboundDir = this.getOutboundDir();
		File[] outboundFiles = outboundDir.listFiles();
		
		for (File outboundFile : outboundFiles) {
			
			String[] filenameArray;
			filenameArray = outboundFile.getName().split("\\.");
			// Only names with exactly two dot-separated parts, the link's name and a three-letter
			// extension are considered.
			if (filenameArray.length != 2) continue;
			if (!linkFileName.equals(filenameArray[0]) || filenameArray[1].length() != 3)
				continue;

			// unpacked .lo list of files for batching
			String outfileType = filenameArray[1].substring(1); 
			if (outfileType.equalsIgnoreCase("lo")) {
				int flavour;
				// Only crash and direct flavours are picked up; the continue inside the switch
				// skips to the next file.
				switch ( filenameArray[1].charAt(0) ) {
				case 'C': case 'c': flavour = Batch.FLAVOUR_CRASH; break;
				case 'D': case 'd': flavour = Batch.FLAVOUR_DIRECT; break;
				default: continue;
				}
				ListBatch batch = new ListBatch(outboundFile, flavour);
				batch.load();
				batches.add(batch);
			}

			// outgoing .ut packet
			if (outfileType.equalsIgnoreCase("ut")) { 
				int flavour;
				switch ( filenameArray[1].charAt(0) ) {
				case 'C': case 'c': flavour = Batch.FLAVOUR_CRASH; break;
				case 'D': case 'd': flavour = Batch.FLAVOUR_DIRECT; break;
				default: continue;
				}
				PacketBatch batch = new PacketBatch(outboundFile.toString(), flavour);
				batches.add(batch);				
			}

		}
		
		return batches;
		
	}
	
	
	/**
	 * An empty outbound setting throws the unchecked IllegalArgumentException, while a missing
	 * path or a non-directory throws FileNotFoundException.
	 */
	private File getOutboundDir() throws IOException {
		if (ftnSettings.outbound.length() == 0)
			throw new IllegalArgumentException("Internal error: Outbound path is not set");
		File outboundDir = new File(ftnSettings.outbound);
		if (!outboundDir.exists())
			throw new FileNotFoundException("Outbound directory does not exist");
		if (!outboundDir.isDirectory()) 
			throw new FileNotFoundException("path " + ftnSettings.outbound + " is not a directory for outbound files");
		return outboundDir;		
	}

}
