package com.ibm.contest.shared.files;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.contest.shared.controlledprocess.ExecutionLoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Static file helpers. deleteRecursively and its helpers throw IOException, while delete and
 * clearDirectory throw RuntimeException.
 */
public class FileUtil {


	/**
	 * This method will take the given offsetString and replace all the spaces with underscores
	 * Example of string sample name: "My Input Data"
	 * For the above example, it should return: "My_Input_Data"
	 * @param offsetString
	 * @return new String with all spaces now underscores.
	 * Throws NullPointerException if null is passed in
	 */
	public static String changeSpacesToUnderscore(final String offsetString){
		return offsetString.replace(' ', '_');
	}
	
	/**
	 * This method will take the given offset string and replace all underscores with spaces
	 * Example: "My_Input_Data"
	 * For the above example, this method should return "My Input Data"
	 * @param offsetString
	 * @return new String with all underscores now spaces.
	 * Throws NullPointerException if null is passed in
	 */
	public static String changeUnderscoreToSpaces(final String offsetString){
		return offsetString.replace('_', ' ');
	}

	/**
	 * Copies every child of dir, recursively, into destDir under the same name.
	 */
	public static void copyChildren(File dir, File destDir) throws IOException {
		// list() is null when dir is not a directory or cannot be read, and then nothing is
		// copied.
		String[] children = dir.list();
		
		if (children != null) {
			for (String child : children) {
				File childFile = new File(dir, child);
				File childDestFile = new File(destDir, child);
				// copyDirectory also handles plain files, so each child may be a single file or a
				// whole subtree.
				copyDirectory(childFile, childDestFile);
			}
		}
	}

	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			// An existing target directory is merged into, not cleared.
			if (!targetLocation.exists()) {
				mkDirs(targetLocation);
			}
			String[] children = sourceLocation.list();
			if (children != null) {
				for (String child : children) {
					copyDirectory(new File(sourceLocation, child), new File(targetLocation, child));
				}
			}
		} else {
			// Every non-directory, including a missing source, goes to copyFile, which throws for
			// a missing source.
			copyFile(sourceLocation, targetLocation);
		}
	}

	/**
	 * Copies the given fromFile to the given toFile, creating any necessary directories.
	 * Throws {@link IOException} if toFile is not accessible or there is an error reading
	 * the fromFile.
	 * @param fromFile
	 * @param toFile
	 * @throws IOException
	 */
	public static void copyFile(File fromFile, File toFile) throws IOException {
		if(!fromFile.exists())
			throw ExceptionMessages.buildFailedCopy(fromFile.getPath(), toFile.getAbsolutePath(), "The file " + fromFile.getAbsolutePath() + " does not exist");

		// An existing target is truncated by FileOutputStream and overwritten.
		if(!toFile.exists()) {
		  File parent = toFile.getParentFile();
		  if(parent != null && !parent.exists()) {
		      if(!parent.mkdirs()) {
		    	  throw ExceptionMessages.buildFailedCopy(fromFile.getPath(), toFile.getAbsolutePath(), "The file " + fromFile.getAbsolutePath() + " does not exist");
		      }
		  }
		  if(!toFile.createNewFile()) {
			  throw ExceptionMessages.buildFailedCopy(fromFile.getPath(), toFile.getAbsolutePath(), "The file " + fromFile.getAbsolutePath() + " does not exist");
		  }
		}		

		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {
		    fileInputStream = new FileInputStream(fromFile);
		    fileOutputStream = new FileOutputStream(toFile);
		    inChannel = fileInputStream.getChannel();
		    outChannel = fileOutputStream.getChannel();

		    long size = inChannel.size();
		    long position = 0;
		    // transferTo may move fewer bytes than asked, so the loop runs until size bytes are
		    // copied. Size is read once, so growth during the copy is not copied.
		    while (position < size) {
		      position += inChannel.transferTo(position, size - position, outChannel);
		    }
		} finally {

			// Closing each stream also closes its channel.
			if(fileInputStream != null)
		      fileInputStream.close();
			if(fileOutputStream != null)
		      fileOutputStream.close();
		}
    }

	/**
	 * Recursively deletes all files and directories contained, directly or indirectly, under this dir.
	 * Does not delete this dir.  Does nothing if this file is not a directory.
	 * @throws IOException 
	 */
	public static void recursiveDeleteChildren(final File file) throws IOException {
        // Null means not a directory or unreadable, and then nothing is deleted.
        String[] dir= file.list();
        
        if (dir != null) {   			
          for(String s : dir){
            File f = new File(file, s);
            deleteRecursively(f);
          }
        }   
	}
	
	/**
	 * Recursively deletes all dirs and files contained within this file.
	 * @param file
	 * @throws IOException
	 */
	public static void deleteRecursively(final File file) throws IOException {
		// Children go first because File.delete fails on a non-empty directory.
		deleteKids(file);
		deleteFile(file);
	}
	
    public static void deleteKids(final File f) throws IOException {
    	if (f.exists()) {
    		// listFiles is null for plain files, which ends the recursion.
    		final File[] kids= f.listFiles();
    		
    		if (kids != null) {   			
    			deleteKids(kids);
    		}
    	}
    }

    public static void deleteFile(final File file) throws IOException {
		// delete() reports failure only by returning false. A missing file also gives false, so it
		// throws here.
		boolean success = file.delete();	
		
		if (!success) {
			throw ExceptionMessages.buildFailedDelete(file.getPath(), null);
		}	
	}
    
    /**
     * Stops at the first failure and leaves the later kids in place.
     */
    private static void deleteKids(final File[] kids) throws IOException {
        for (final File kid : kids) {
            deleteRecursively(kid);
	    }
	}
    
	/*
	 * Read/write file
	 */
    
	/**
	 * Returns the content of the given file assuming the default encoding.
	 * @param file
	 * @return
	 */
	//TODO get this method re-implemented using FileUtilities
	public static String readFile(final File file) throws IOException {
		if (file == null) {
			throw new IllegalArgumentException();
		}

		final FileReader fileReader = new FileReader(file);
		final BufferedReader reader = new BufferedReader(fileReader);
		try {
			final char cbuf[] = new char[256];
			final StringBuilder sb = new StringBuilder();
			// read returns -1 at end of stream, which ends the loop.
			for (int len = reader.read(cbuf); len > 0; len = reader.read(cbuf)) {
				sb.append(cbuf, 0, len);
			}
			return sb.toString();
		} finally {
			reader.close();
			fileReader.close();
		}
	}

	/**
	 * Writes content to file assuming the default encoding.
	 * @param file
	 * @param content
	 * @param mkDirs if true, makes any required parent directories
	 * @throws IOException
	 */
	//TODO get this method re-implemented using FileUtilities
	public static void writeFile(File file, String content, boolean mkDirs) throws IOException {
		if (file == null) {
			throw new IllegalArgumentException();
		}
		
		if (mkDirs) {
		    mkParentDirs(file);
		}

		// Existing content is replaced, not appended.
		final FileWriter fileWriter = new FileWriter(file);
		final BufferedWriter writer = new BufferedWriter(fileWriter);

		try {
			writer.write(content);
		} finally {
			writer.close();
			fileWriter.close();
		}
	}
	
	
	/*
	 * Directory utils
	 */
	//TODO combine mkDirs and mkParentDirs into the same method or create a new method that is equivalent to calling the first method with the second as an argument
	/**
	 * Makes specified directory, if it doesn't exist.
	 * Throws {@link IOException} if operation fails.
	 * @param dir
	 * @throws IOException
	 */
	public static void mkDirs(final File dir) throws IOException {
		// An existing path counts as success, even when it is a plain file.
		if (!dir.exists() && !dir.mkdirs()) {
			throw ExceptionMessages.buildFailedToCreateDirectory(dir.getAbsolutePath());
		}
	}

    /**
     * Make directory for given file, if it doesn't exist.
     * Throws {@link IOException} if operation fails.
     * @param file
     * @throws IOException
     */
	public static void mkParentDirs(final File file) throws IOException {
		final File parent = file.getParentFile();

		// A path with no parent part, such as a bare name, needs no directory.
		if (parent != null) {
			mkDirs(parent);
		}
	}
    
	final public static Logger el = ExecutionLoggerFactory.get("buildOrRegression");

	public static void deleteFileIfExists(File file) {
		// Deletion is tried first. A missing file is only logged, while a file that still exists
		// afterwards throws.
		if (file.delete()) {
			el.fine("deleted file: "+file);
		} else {
			if (file.exists()) {
				throw new RuntimeException("could not delete "+file);
			} else {
				el.fine("file not deleted because does not exist: "+file);
			}
		}
	}

	static public void clearDirectory(File directory) {
		File[] filesAndDirs = directory.listFiles();
		// Null means not a directory or unreadable.
		if (filesAndDirs==null)
			throw new RuntimeException("not a readable directory: "+directory);
		// delete in reverse order of listing
		for (int i=filesAndDirs.length-1;i>=0;--i) {
			final File fileOrDir = filesAndDirs[i];
			delete(fileOrDir);
		}
	}

	static public void delete(File fileOrDir) {
		// A directory is emptied first, then falls through to delete itself.
		if (fileOrDir.isDirectory())
			clearDirectory(fileOrDir);
		else if (!fileOrDir.exists()) {
			el.fine("file or directory do not exist: "+fileOrDir);
			return;
		}
		if (fileOrDir.delete())
			el.fine("deleted "+fileOrDir);
		else
			throw new RuntimeException("Could not delete: "+fileOrDir);
	}


	/**
	 * Shared immutable empty sets; adding to them throws UnsupportedOperationException.
	 */
	public static final Set<File> EMPTY_FILE_SET = Collections.emptySet();
	public static final Set<String> EMPTY_STRING_SET = Collections.emptySet();
	public static void deleteFilesBySuffix(final File root, final boolean recurse, final Set<String> suffixes) throws IOException {
		// A root that is not a directory is ignored without error.
		if (!root.isDirectory()) return;
		final Collection<File> files = new LinkedList<File>();
		// All matching files are collected before any deletion, so deleting does not disturb the
		// listing.
		FileUtilities.getFilesInDir(root,recurse,EMPTY_STRING_SET, suffixes, files);
		for (File f : files) {
			// delete throws RuntimeException, not IOException, on failure.
			delete(f);
		}
	}

}
