package com.telvarix.aftershock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Batch of the files named in a BSO list (".clo", ".dlo" and so on), one path a line. A leading
 * '^' deletes the file once it is sent, '#' truncates it and a bare path leaves it alone. A sent
 * file gets its post action and its line leaves the list; a list with nothing left is deleted.
 */
public class ListBatch extends Batch {
	private File listFile;

	ListBatch(File listFile, int flavour) {
		this.listFile = listFile;
		this.flavour = flavour;
	}

	/**
	 * Reads the list into batchFiles; lines naming no existing file are skipped.
	 */
	public void load() throws IOException {
		batchFiles.clear();
		BufferedReader reader = new BufferedReader(new FileReader(listFile));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int postAction = BatchFile.POST_ACTION_NOTHING;
				if (line.startsWith("^")) {
					postAction = BatchFile.POST_ACTION_REMOVE;
				} else if (line.startsWith("#")) {
					postAction = BatchFile.POST_ACTION_TRUNCATE;
				}
				if (postAction != BatchFile.POST_ACTION_NOTHING)
					line = line.substring(1);
				if (line.length() > 0 && new File(line).isFile())
					batchFiles.add(new BatchFile(line, postAction));
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Adds the file to the batch and its line to the end of the list, creating the list if needed.
	 */
	public void appendFile(BatchFile batchFile) throws IOException {
		Writer out = new FileWriter(listFile, true);
		try {
			out.write(listLine(batchFile));
		} finally {
			out.close();
		}
		batchFiles.add(batchFile);
	}

	/**
	 * Applies the post action of the confirmed file and takes its line out of the list.
	 */
	@Override
	public void markFileSent(int index) throws IOException {
		BatchFile ent = batchFiles.get(index);
		if (ent.getPostAction() == BatchFile.POST_ACTION_REMOVE) {
			ent.getFile().delete();
		} else if (ent.getPostAction() == BatchFile.POST_ACTION_TRUNCATE && ent.getFile().exists()) {
			new FileOutputStream(ent.getFile()).close();
		}
		ent.markSent();
		updateBatchFile();
	}

	/**
	 * Writes the list again with the files not sent yet; deletes it when none is left.
	 */
	@Override
	public void updateBatchFile() throws IOException {
		StringBuilder list = new StringBuilder();
		for (BatchFile ent : batchFiles) {
			if (!ent.isSent())
				list.append(listLine(ent));
		}
		if (list.length() == 0) {
			listFile.delete();
			return;
		}
		Writer out = new FileWriter(listFile);
		try {
			out.write(list.toString());
		} finally {
			out.close();
		}
	}

	private static String listLine(BatchFile batchFile) {
		String prefix = "";
		if (batchFile.getPostAction() == BatchFile.POST_ACTION_REMOVE) {
			prefix = "^";
		} else if (batchFile.getPostAction() == BatchFile.POST_ACTION_TRUNCATE) {
			prefix = "#";
		}
		return prefix + batchFile.getPath() + "\n";
	}
}
