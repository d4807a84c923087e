package com.ibm.focus.gui.utils;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.focus.utils.JarPathLocator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class saves and loads recent files (model, dialog). there is no guaranty that recent files really still exists
 * 
 */
public class RecentFilesManager {
	private static Logger logger = Logger.getLogger("com.ibm.focus.gui.utils");

	private static final String FOCUS_RECENT_FILES_FILE_NAME = "FoCuSRecentFiles";
	/**
	 * rememberRecentFile removes at most one entry per call, which keeps this bound because
	 * entries are added one at a time.
	 */
	private static final int RECENT_FILES_COUNT = 5;

	/** recent files file */
	private static volatile File focusRecentFilesPath = null;

	/**
	 * function initializes the recent files file path
	 * 
	 * @throws IOException
	 */
	private static void setPath() throws IOException {
		// Resolved once and cached. A missing output directory throws here instead of falling
		// back, and since nothing is cached then, the next call checks again.
		if (focusRecentFilesPath == null) {
			if (System.getProperty("focus.outdir") != null) {
				// first try to read configuration file from output dir if exists
				File parent = new File(System.getProperty("focus.outdir"));
				if (parent.isDirectory()) {
					focusRecentFilesPath = new File(parent, FOCUS_RECENT_FILES_FILE_NAME).getAbsoluteFile();
				} else {
					throw new IOException("Focus Output Directory: " + parent.getAbsolutePath() + " doesn't exist");
				}
			} else {
				try {
					File parent = JarPathLocator.getPath("focus.jar").getParentFile().getAbsoluteFile();
					// If the jar cannot be located, the name is resolved against the current
					// working directory.
					focusRecentFilesPath = new File(parent, FOCUS_RECENT_FILES_FILE_NAME).getAbsoluteFile();
				} catch (IOException e) {
					// take file from current working dir
					focusRecentFilesPath = new File(FOCUS_RECENT_FILES_FILE_NAME).getAbsoluteFile();
					
				}
			}
		}
	}

	/**
	 * this function retrieves recent files list
	 * @return the recent files list that is stored in the recent file. Throws exception in case of there is a problem with the file.
	 * @throws IOException in case of parsing problem
	 */
	public static ArrayList<String> retrieveRecentFiles() throws IOException {
		// Returns an empty list when the file does not exist yet.
		setPath();
		ArrayList<String> linesFromFile = new ArrayList<>();
		if (focusRecentFilesPath.exists()) {
			FileUtilities.readFile(focusRecentFilesPath, linesFromFile);
		}
		return linesFromFile;
	}

	/**
	 * this function saves a file for later retrieval in recent files list, if it doesn't exist already and removes the oldest one. 
	 * @param modelFile the model to remember in recent list. Assumed to exists.
	 * @return true if successful
	 */
	public static boolean rememberRecentFile(File modelFile) {
		// Any IOException, including a missing output directory from setPath(), is logged and
		// reported as false.
		try {
			setPath();
			ArrayList<String> linesFromFile = new ArrayList<>();
			// Entries match by exact absolute path string, so paths differing only in letter case
			// count as different files.
			String line = modelFile.getAbsolutePath();
			
			// load current recent files list
			if (focusRecentFilesPath.exists()) {
				FileUtilities.readFile(focusRecentFilesPath, linesFromFile);
				int index = -1;
				for (int i = 0; i < linesFromFile.size(); i++) {
					if (linesFromFile.get(i).equals(line)) {
						index = i;
						break;
					}
				}
				if (index > -1) {
					// remove the current model file path from wherever it is not to create duplicates
					linesFromFile.remove( index );
				}
				// put current model first in the list
				linesFromFile.add(0, line);
				// Example: with five entries and a new path, the list grows to six and the last,
				// oldest entry is dropped; reopening a listed file only moves it to the front.
				if (linesFromFile.size() > RECENT_FILES_COUNT) {
					// keep only the last 5 recent file
					linesFromFile.remove(linesFromFile.size() - 1 );
				}
			} else {
				// the recent files file don't exist yet - write it with current file
				linesFromFile =  new ArrayList<>();
				linesFromFile.add(line);
			}

			// save modified list to the file
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(focusRecentFilesPath)));
			for (String lineFromFile : linesFromFile) {
				writer.println(lineFromFile);
			}
			writer.close();

			return true;
		} catch (IOException e) {
			logger.log(Level.WARNING, "problem in internal configuration file " + e.getMessage());
			return false;
		}

	}

}
