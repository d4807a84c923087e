/*
 * Finds a jar by name on the class path, matching each entry's name suffix and searching inside
 * directory entries, and caches the first result, or the failure, for all later calls.
 */
package com.ibm.focus.utils;

import com.ibm.contest.shared.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class JarPathLocator {
	private static volatile File jarPath = null;

	private static boolean failed = false;

	/**
	 * The cached jarPath or failure is returned for any jarName, not only the one first asked for.
	 */
	public static File getPath(String jarName) throws IOException {
		if (jarPath != null)
			return jarPath;

		if (failed)
			throw new IOException("Could not locate " + jarName
					+ " in the classpath");

		String currentCP = System.getProperty("java.class.path");

		String[] cpElements = currentCP.split(System
				.getProperty("path.separator"));

		for (String cpEl : cpElements) {
			// A plain suffix test: "lib/focus.jar" matches "focus.jar", as does any entry whose
			// path ends in that text.
			if (cpEl.endsWith(jarName)) {
				jarPath = new File(cpEl).getAbsoluteFile();
				break;
			}

			File dir = new File(cpEl);
			if (!dir.isDirectory())
				continue;

			ArrayList<File> files = new ArrayList<File>();
			HashSet<String> fileNames = new HashSet<String>();
			fileNames.add(jarName);
			FileUtilities.getFilesInDir(dir, true,
					fileNames, new HashSet<String>(), files);
			if (files.size() > 0) {
				assert files.size() == 1;
				jarPath = files.get(0).getAbsoluteFile();
				break;
			}
		}

		if (jarPath == null) {
			failed = true;
			throw new IOException("Could not locate " + jarName
					+ " in the classpath");
		}

		return jarPath;
	}
}
