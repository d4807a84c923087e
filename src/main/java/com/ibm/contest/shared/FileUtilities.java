package com.ibm.contest.shared;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A collection of static methods possibly-useful when handling files.
 * 
 */
public class FileUtilities {

	/**
	 * Captured once at class load; later changes to user.dir are not seen.
	 */
	public static final String CURRENT_WORKING_DIR_S = System
			.getProperty("user.dir");
	public static final File CURRENT_WORKING_DIR = new File(
			System.getProperty("user.dir"));
	
	public static void forceRename(File src, File dst) throws IOException {
		if (!src.exists()) {
			throw new FileNotFoundException(src.toString());
		}
		// The delete result is used only to choose the error message. Between delete and rename,
		// dst does not exist.
		boolean deleted = dst.delete();
		boolean renamed = src.renameTo(dst);
		if (!renamed) {
			String msg;
			if (dst.exists()) {
				if (!deleted) {
					msg = "deletion failed for " + dst;
				} else {
					msg = "unknown problem - perhaps concurrent creation of "
							+ dst;
				}
			} else {
				msg = "renaming of " + src + " to " + dst
						+ " failed for an unknown reason";
			}
			throw new IOException(msg);
		}
	}

	/**
	 * Copy everything remaining in <b>is</b> to <b>os</b>. Neither stream is closed.
	 * 
	 * @param bufferSize
	 *            the size of the internal buffer, in bytes. If non-positive, a default size (10000)
	 *            is used.
	 */
	public static void copyStream(InputStream is, OutputStream os,
			int bufferSize) throws IOException {
		// Non-positive sizes fall back to 10000 bytes.
		if (bufferSize <= 0) {
			bufferSize = 10000;
		}
		byte[] buffer = new byte[bufferSize];
		int readBytes;
		// read returns -1 only at end of stream; each chunk is written before reading the next.
		while ((readBytes = is.read(buffer)) != -1) {
			os.write(buffer, 0, readBytes);
		}
	}
	
	/**
	 * @param names
	 *            full file names to accept
	 * @param suffixes
	 *            suffixes (without the dot) to accept, matched case-insensitively against the end
	 *            of the file name preceded by a dot.
	 * @param files
	 *            collector for file objects.
	 */
	public static void getFilesInDir(File root, boolean recursive, Set<String> names,
			Set<String> suffixes, Collection<File> files) throws IOException {
		// Names match exactly and case-sensitively; suffixes ignore case, e.g. "TXT" accepts
		// "a.txt" and "b.TxT".
		getFilesInDir(root, recursive, new NamesAndSuffixesFilter(names, suffixes), files);
	}
	
	private static class NamesAndSuffixesFilter implements FilenameFilter {
		final Set<String> names;
		final Collection<String> lowerCaseSuffixesWithDots = new LinkedList<String>();

		
		NamesAndSuffixesFilter(Set<String> names, Set<String> suffixes) {
			this.names = names;
			fillUpLowerCaseSuffixesWithDots(suffixes);
		}
	    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_CONVERT_CASE", justification = "see matchSuffix()")
		private void fillUpLowerCaseSuffixesWithDots(Set<String> givenSuffixes) {
			for (String givenSuffix : givenSuffixes) {
				// Stored lowercased with a leading dot, so "txt" matches "a.txt" but not "atxt".
				lowerCaseSuffixesWithDots
						.add('.' + givenSuffix.toLowerCase());
			}
		}

		public boolean accept(File ignoredDir, String name) {
			if (names.contains(name) || matchSuffix(name)) {
				return true;
			}
			return false;
		}

		// For file suffix matching only
		@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_CONVERT_CASE", justification = "For file suffixes only")
		private boolean matchSuffix(String name) {
			for (String suffix : lowerCaseSuffixesWithDots) {
				if (name.toLowerCase().endsWith(suffix)) {
					return true;
				}
			}
			return false;
		}

	}

	public static Collection<File> getFilesInDir(File root, FilenameFilter filter)
			throws IOException {
		Collection<File> c = new LinkedList<File>();
		// Always recursive.
		getFilesInDir(root, true, filter, c);
		return c;
	}
	
	
	private static void getFilesInDir(File root, boolean recursive, FilenameFilter filter,
			Collection<File> files) throws IOException {
		// A null result is a FileNotFoundException for a non-directory and an IOException
		// otherwise.
		File[] children = root.listFiles();
		if (children == null) {
			if (!root.isDirectory()) {
				throw new FileNotFoundException("not a directory: " + root);
			}
			throw new IOException(
					"Unknown problem in traversing directory " + root);
		}
		for (int i = 0; i < children.length; i++) {
			File child = children[i];
			// Directories never reach the filter; with recursion on, every subdirectory is
			// descended into.
			if (child.isDirectory()) {
				if (recursive) {
					getFilesInDir(child, recursive, filter, files);
				}
			} else if (child.isFile() && filter.accept(root, child.getName())) {
				files.add(child);
			}
		}
	}

	/**
	 * Add lines from <b>file</b> to <b>collection</b>. Don't add empty lines.
	 */
	public static void readFile(File file, Collection<String> collection)
			throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are stored trimmed, so whitespace-only lines are skipped too.
				line = line.trim();
				if (line.length() != 0) {
					collection.add(line);
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Copy a file.
	 * <p>
	 * The destination file is overwritten if it already exists.
	 * 
	 * @param srcPath
	 *            must be a file
	 * @param dstPath
	 *            can be a file or a directory. If the destination is an existing directory, the
	 *            resulting copy will have the source's name. If <b>dstPath</b> is an existing
	 *            file, it is overwritten.
	 * 
	 * @throws IOException
	 *             If the source or destination could not be accessed using the java.io facilities
	 *             (diskfull, lack of permissions). Notably, if the file already exists and
	 *             cannot be overwritten, an IOException is thrown.
	 * 
	 * 
	 */
	public static void copyFile(File srcPath, File dstPath) throws IOException {
		// For an existing directory the target becomes dst/<source name>.
		if (dstPath.isDirectory()) {
			dstPath = new File(dstPath, srcPath.getName());
		}
		FileInputStream src = new FileInputStream(srcPath);
		try {
			FileOutputStream dst;
			try {
				dst = new FileOutputStream(dstPath);
			} catch (FileNotFoundException e) {
				// Distinguishes an existing file that cannot be overwritten from a path that
				// cannot be created.
				if (dstPath.exists()) {
					throw new IOException("Could not overwrite " + dstPath);
				}
				throw e;
			}
			try {
				copyStream(src, dst, 0);
			} finally {
				dst.close();
			}
		} finally {
			src.close();
		}
	}

	/**
	 * Try to delete the given file; if it fails, do nothing.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "The very point of this method")
	public static void attemptToDeleteFile(File f) {
		f.delete();
	}

	/**
	 * Read the remaining contents of a stream into a byte array. The stream is not closed.
	 * 
	 * @return contents of the stream as a byte array.
	 */
	public static byte[] inputStreamToByteArray(InputStream is)
			throws IOException {
		// available() is only an estimate and may be 0; copyStream then uses its default buffer of
		// 10000 bytes.
		int size = is.available();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
		copyStream(is, baos, size);
		return baos.toByteArray();
	}

	/**
	 * Map file names to all the directories containing them.
	 * 
	 * @param directories
	 *            can be null
	 * @param filter
	 *            accepts which files are to be included
	 * @param unreadableSubdirs
	 *            collects directories that could not be read
	 * @return null if no files were found; else, non empty. The sets in it are not empty. Returns
	 *         <tt>null</tt> also if <b>directories</b> was <tt>null</tt>.
	 * @throws IOException
	 *             only in case of malformed paths
	 */
	public static Map<String, Set<File>> mapFilesToDirectories(
			List<File> directories, FileFilter filter,
			 List<File> unreadableSubdirs)
			throws IOException {
		if (directories == null) {
			return null;
		}
		Map<String, Set<File>> fileToDir = new HashMap<String, Set<File>>();
		for (File dir : directories) {
			// One non-directory aborts the whole call, and entries already mapped are discarded.
			if (!dir.isDirectory()) {
				throw new IllegalArgumentException("[" + dir.getCanonicalPath()
						+ "] is not a directory");
			}
			// Canonical paths make one directory reached by different paths count as the same set
			// element.
			File dirCanonical = dir.getCanonicalFile();
			mapFilesToDirectoriesRec(dirCanonical, fileToDir,
					filter, unreadableSubdirs);
		}
		if (fileToDir.isEmpty()) {
			return null;
		}
		return fileToDir;
	}

	/**
	 * @return number of files found
	 */
	private static int mapFilesToDirectoriesRec(File dir,
			Map<String, Set<File>> fileToDir,
			FileFilter filter,
			List<File> unreadableSubdirs) {
		int count = 0;
		File[] children = dir.listFiles();
		// Unreadable directories are recorded, not thrown; unreadableSubdirs must then be
		// non-null.
		if (children == null) {
			unreadableSubdirs.add(dir);
			return 0;
		}
		for (int i = 0; i < children.length; i++) {
			File child = children[i];
			if (child.isDirectory()) {
				count += mapFilesToDirectoriesRec(child,
						fileToDir, filter, unreadableSubdirs);
			} else if (child.isFile() && filter.accept(child)) {
				String fileName = child.getName();
				Set<File> dirs = fileToDir.get(fileName);
				if (dirs == null) {
					dirs = new HashSet<File>();
					fileToDir.put(fileName, dirs);
				}
				// Maps each name to its containing directories, e.g. a/x.txt and b/c/x.txt give
				// "x.txt" -> {a, b/c}.
				dirs.add(dir);
				count++;
			}
		}
		return count;
	}

	/**
	 * Make a directory if it does not exists.
	 * 
	 * Go to some lengths to handle concurrency situations.
	 * 
	 * @throws IOException
	 *             when it makes sense to conclude that it's not possible to make sure a directory
	 *             with this (absolute) name exists.
	 */
	public static void mkdirIfNotExisting(File f) throws IOException {
		// We do not invoke exists() at first - that'd give a false positive
		// in the case of a dangling symlink (or the occasional "file" - named
		// thing)
		boolean created = f.mkdirs();
		// mkdirs returns false if the directory already exists. Success only requires a directory
		// to exist afterwards, whoever created it.
		if ((!created) && (!f.isDirectory())) {
			throw new IOException("failed to created directory: " + f);
		}
	}
	
	public static void writeLinesToFile(File file, Collection<String> lines) throws IOException {
		// Overwrites the file; each line ends with the platform line separator.
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		try {
			for (String line : lines) {
				writer.write(line);
				writer.newLine();
			}
		} finally {
			writer.close();
		}
	}

	public static boolean isEqualTo(File file, List<String> lines) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			Iterator<String> iter = lines.iterator();
			String line;
			while (true) {
				line = reader.readLine();
				if (line == null || (!iter.hasNext())) {
					break;
				}
				// File lines are trimmed before comparing, but list entries are not.
				if (!line.trim().equals(iter.next())) {
					return false;
				}
			}
			// Equal only if both ran out together; extra lines on either side give false.
			return line == null && !iter.hasNext();
		} finally {
			reader.close();
		}
	}

}
